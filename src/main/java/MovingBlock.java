import com.siemens.mp.color_game.TiledLayer;

/**
 * A platform that moves back and forth along its path, horizontally (from its marker to the right)
 * or vertically (from its marker upwards).
 */
public class MovingBlock {
	public TiledLayer layer;
	/**
	 * Its current left and top, world px; its size in px.
	 */
	public int left,top,width,height;
	/**
	 * 0 moves horizontally, else vertically.
	 */
	public int dir;
	/**
	 * +1 moves away from the start (right, or up), -1 back to it.
	 */
	public int heading=1;
	/**
	 * Speed in px per frame.
	 */
	public int speed;
	/**
	 * Its motion this frame, horizontal and vertical, handed to a player who stands or jumps on it.
	 */
	public int moveX,moveY;
	/**
	 * Its left and top at the start of the path.
	 */
	int startX,startY;
	/**
	 * How far along the path it is and the path's length (one tile per path byte), px.
	 */
	int offset,range;

	/**
	 * The four level bytes are the direction, the speed, the width in tiles and the tile drawn.
	 */
	public MovingBlock(int col,int row,int dir,int speed,int tiles,int tile,int offset,byte[] path,GameScreen screen){
		this.dir=dir;this.speed=speed;this.offset=offset;
		range=path.length*screen.tileWidth;
		width=tiles*screen.tileWidth;height=screen.tileHeight;
		startX=col*screen.tileWidth;startY=row*screen.tileHeight;
		layer=new TiledLayer(tiles,1,screen.tileSheet,screen.tileWidth,screen.tileHeight);
		for(int i=0;i<tiles;i++)layer.setCell(i,0,tile);
		place();
	}
	public void update(){
		// It turns before a step that would leave the path, so heading*speed is always its motion.
		if(offset+heading*speed<0||offset+heading*speed>range)heading=-heading;
		offset+=heading*speed;
		moveX=dir==0?heading*speed:0;
		moveY=dir==0?0:-heading*speed;
		place();
	}
	void place(){
		left=dir==0?startX+offset:startX;
		top=dir==0?startY:startY-offset;
		layer.setPosition(left,top);
	}
}
