// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A layer showing one frame of an image; frames are cut row by row, frame 0 top left. */
public class Sprite extends Layer{
	protected Image image;
	/** Size of one frame in px. */
	protected int frameWidth,frameHeight;
	/** Frames per row of the image, and in all. */
	protected int frameCols,frameCount;
	/** The frame shown. */
	protected int frame;

	public Sprite(Image image,int frameWidth,int frameHeight){
		this.image=image;this.frameWidth=frameWidth;this.frameHeight=frameHeight;
		width=frameWidth;height=frameHeight;
		frameCols=image.getWidth()/frameWidth;frameCount=frameCols*(image.getHeight()/frameHeight);
	}
	/** A number past the last frame or below 0 is taken modulo the frame count. */
	public void setFrame(int i){frame=(i%frameCount+frameCount)%frameCount;}
	public int getFrame(){return frame;}
	public void paint(Graphics g){
		g.drawRegion(image,frame%frameCols*frameWidth,frame/frameCols*frameHeight,frameWidth,frameHeight,0,x,y,Graphics.TOP|Graphics.LEFT);
	}
}
