import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.Sprite;

import javax.microedition.lcdui.Image;

/**
 * A sprite with a collision box. Frame numbers past the last frame wrap round.
 */
public class FrameSprite extends Sprite {
	/**
	 * The collision box, relative to the sprite's top-left; the whole frame until set.
	 */
	public int collX,collY,collWidth,collHeight;

	public FrameSprite(Image image,int frameWidth,int frameHeight){
		super(image,frameWidth,frameHeight);
		collWidth=frameWidth;collHeight=frameHeight;
	}
	public int getFrameWidth(){return getWidth();}
	public int getFrameHeight(){return getHeight();}
	public void setCollisionRectangle(int x,int y,int width,int height){collX=x;collY=y;collWidth=width;collHeight=height;}
	/**
	 * Whether the other layer's box (its collision box if it is a FrameSprite) overlaps this one's,
	 * both in world coordinates.
	 */
	public boolean hitBy(Layer other){
		int x=other.getX(),y=other.getY(),w=other.getWidth(),h=other.getHeight();
		if(other instanceof FrameSprite){FrameSprite f=(FrameSprite)other;x+=f.collX;y+=f.collY;w=f.collWidth;h=f.collHeight;}
		return x<getX()+collX+collWidth&&getX()+collX<x+w&&y<getY()+collY+collHeight&&getY()+collY<y+h;
	}
}
