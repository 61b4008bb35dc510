import javax.microedition.lcdui.Image;

/**
 * An enemy of the level. It wakes near the view, walks and turns at walls and ledges, hurts the
 * player on touch and dies when its hp run out.
 */
public class Enemy {
	/**
	 * Enemies walk 2 px per frame instead of 1 (config 612).
	 */
	public static boolean fastMode=false;
	/**
	 * The image of each type 1 to 6, a strip of four square frames: two walking left, two right.
	 */
	static Image[] images=new Image[7];
	/**
	 * The sound data of a dying enemy (sound 166), or null when none is shipped.
	 */
	static byte[] cry;
	/**
	 * The cell index of its marker.
	 */
	public int id;
	/**
	 * Set while it is within a screen of the player; only then it moves and can be hit.
	 */
	public boolean active=false;
	/**
	 * World px of its sprite's top-left.
	 */
	public int posX,posY;
	public FrameSprite sprite;
	/**
	 * 0 not yet woken, 1 walking, 2 dying.
	 */
	public int state=0;
	/**
	 * Its type: 1 to 3 can be hit and take that many hits of 10, 4 to 6 cannot be hit.
	 */
	public int type;
	public int hp;
	/**
	 * 0 left, 1 right.
	 */
	public int facing=0;
	/**
	 * Frames walked, or frames spent dying.
	 */
	int timer;
	GameScreen screen;

	/**
	 * The enemy stands on the bottom of cell (col, row).
	 */
	public Enemy(GameScreen screen,int type,int col,int row){
		this.screen=screen;this.type=type;hp=type*10;
		sprite=new FrameSprite(images[type],images[type].getHeight(),images[type].getHeight());
		posX=col*screen.tileWidth;
		posY=(row+1)*screen.tileHeight-sprite.getHeight();
	}
	public static void loadImages(GameMidlet midlet){for(int i=1;i<7;i++)images[i]=midlet.loadImage(100+i);}
	public static void loadSounds(GameMidlet midlet){cry=GameMidlet.readSound(166);}
	public void init(){sprite.setPosition(posX,posY);screen.addLayer(screen.spriteLayer,sprite);}
	public void release(){screen.removeLayer(screen.spriteLayer,sprite);}
	/**
	 * Mode 2 makes it die.
	 */
	public void setMode(int m){state=m;timer=0;}
	/**
	 * A hit: takes power from its hp and knocks it knockX px unless a wall is there. Below 1 hp it
	 * counts as a kill and dies. A dying enemy and types 4 to 6 take no hits.
	 */
	public void push(int power,int knockX){
		if(state==2||type>=4)return;
		hp-=power;
		int x=posX+knockX;
		if(!solid(knockX<0?x:x+sprite.getWidth()-1,posY+sprite.getHeight()-1))posX=x;
		sprite.setPosition(posX,posY);
		if(hp<1){
			setMode(2);
			screen.onTileEvent(34,(posX+sprite.getWidth()/2)/screen.tileWidth+(posY+sprite.getHeight()/2)/screen.tileHeight*screen.mapCols);
			if(cry!=null)screen.playSoundIfEnabled(166);
		}
	}
	/**
	 * Moves it one frame and answers whether it is still in play: a dying enemy blinks for six
	 * frames and then leaves.
	 */
	public boolean alive(){
		if(state==2){
			sprite.setVisible(++timer%2==0);
			if(timer<7)return true;
			release();
			return false;
		}
		int w=sprite.getWidth(),h=sprite.getHeight();
		active=Math.abs(posX-screen.worldX)<screen.getWidth()&&Math.abs(posY-screen.worldY)<screen.getHeight();
		if(!active)return true;
		state=1;
		// It falls 4 px per frame until its feet meet ground, then stands on the row's top.
		if(!ground(posX+w/2,posY+h))posY+=4;
		else{
			posY=(posY+h)/screen.tileHeight*screen.tileHeight-h;
			int x=posX+(facing==0?-1:1)*(fastMode?2:1),lead=facing==0?x:x+w-1;
			if(solid(lead,posY)||solid(lead,posY+h-1)||!ground(lead,posY+h))facing=1-facing;
			else posX=x;
			sprite.setFrame(facing*2+(++timer/3)%2);
		}
		sprite.setPosition(posX,posY);
		if(screen.cooldown==0&&screen.health>0&&sprite.hitBy(screen.player)){
			screen.damagePlayer(20);
			screen.cooldown=15;
			screen.pendingSound=true;
		}
		return true;
	}
	/**
	 * The tile at world px (x, y); a point outside the map is solid.
	 */
	int tileAt(int x,int y){
		if(x<0||y<0||x>=screen.mapWidth||y>=screen.mapHeight)return screen.tileSolidMin;
		return screen.cells[x/screen.tileWidth+y/screen.tileHeight*screen.mapCols];
	}
	boolean solid(int x,int y){int t=tileAt(x,y);return t>=screen.tileSolidMin&&t<=screen.tileSolidMax;}
	/**
	 * Ground is what the player stands on too: tileFirst to tileSolidMax, but never 9 or 27.
	 */
	boolean ground(int x,int y){int t=tileAt(x,y);return t>=screen.tileFirst&&t<=screen.tileSolidMax&&t!=9&&t!=27;}
}
