// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A grid of cells, each showing a tile of an image: 0 is empty, n the n-th tile counted row by row from 1. */
public class TiledLayer extends Layer{
	protected Image image;
	/** Size of one tile in px, and tiles per row of the image. */
	protected int tileWidth,tileHeight,tileCols;
	/** Size of the grid in cells. */
	protected int cols,rows;
	/** Tile numbers, row by row. */
	protected int[] cells;

	public TiledLayer(int cols,int rows,Image image,int tileWidth,int tileHeight){
		this.cols=cols;this.rows=rows;this.image=image;this.tileWidth=tileWidth;this.tileHeight=tileHeight;
		tileCols=image.getWidth()/tileWidth;cells=new int[cols*rows];
		width=cols*tileWidth;height=rows*tileHeight;
	}
	public void setCell(int col,int row,int tile){cells[row*cols+col]=tile;}
	public int getCell(int col,int row){return cells[row*cols+col];}
	public int getColumns(){return cols;}
	public int getRows(){return rows;}
	/** Draws only the cells within the clip. */
	public void paint(Graphics g){
		int cx=g.getClipX()-x,cy=g.getClipY()-y;
		int c0=Math.max(0,cx/tileWidth),c1=Math.min(cols-1,(cx+g.getClipWidth()-1)/tileWidth);
		int r0=Math.max(0,cy/tileHeight),r1=Math.min(rows-1,(cy+g.getClipHeight()-1)/tileHeight);
		for(int r=r0;r<=r1;r++)for(int c=c0;c<=c1;c++){
			int t=cells[r*cols+c]-1;
			if(t>=0)g.drawRegion(image,t%tileCols*tileWidth,t/tileCols*tileHeight,tileWidth,tileHeight,0,x+c*tileWidth,y+r*tileHeight,Graphics.TOP|Graphics.LEFT);
		}
	}
}
