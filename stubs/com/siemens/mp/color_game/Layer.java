// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;

/** Something drawn at a position: a sprite or a tiled layer. */
public abstract class Layer{
	/** Top-left corner, in the coordinates of whoever paints it. */
	protected int x,y;
	/** Size in px. */
	protected int width,height;
	/** False keeps a LayerManager from drawing it. */
	protected boolean visible=true;

	public int getX(){return x;}
	public int getY(){return y;}
	public int getWidth(){return width;}
	public int getHeight(){return height;}
	public void setPosition(int x,int y){this.x=x;this.y=y;}
	public boolean isVisible(){return visible;}
	public void setVisible(boolean visible){this.visible=visible;}
	/** Draws the layer at its position. */
	public abstract void paint(Graphics g);
}
