import javax.microedition.lcdui.Image;

/**
 * A charged shot: it flies straight until its life runs out or it meets a wall or the map's edge.
 */
public class Projectile {
	/**
	 * The screen whose map stops shots; GameMidlet sets it.
	 */
	static GameScreen screen;
	public FrameSprite layer;
	/**
	 * Frames left to fly; 0 ends the shot.
	 */
	public int life=20;
	/**
	 * -1 flies left, 1 right; speed is in px per frame.
	 */
	int dir,speed;

	public Projectile(int dir,int speed,int x,int y,Image image){
		this.dir=dir;this.speed=speed;
		layer=new FrameSprite(image,image.getWidth(),image.getHeight());
		layer.setPosition(x,y);
	}
	public void update(){
		int x=layer.getX()+dir*speed,y=layer.getY();
		layer.setPosition(x,y);
		x+=layer.getWidth()/2;y+=layer.getHeight()/2;
		if(x<0||x>=screen.mapWidth||y<0||y>=screen.mapHeight){life=0;return;}
		byte tile=screen.cells[x/screen.tileWidth+y/screen.tileHeight*screen.mapCols];
		if(--life>0&&tile>=screen.tileSolidMin&&tile<=screen.tileSolidMax)life=0;
	}
}
