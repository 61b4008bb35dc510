// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.color_game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** An ordered list of layers; index 0 is drawn on top. */
public class LayerManager{
	protected Vector layers=new Vector();

	/** Adds a layer at the bottom; one already there moves to the bottom. */
	public void append(Layer l){layers.removeElement(l);layers.addElement(l);}
	public void remove(Layer l){layers.removeElement(l);}
	public int getSize(){return layers.size();}
	public Layer getLayerAt(int i){return (Layer)layers.elementAt(i);}
	/** Draws the visible layers moved by (x, y), from the last to the first. */
	public void paint(Graphics g,int x,int y){
		g.translate(x,y);
		for(int i=layers.size()-1;i>=0;i--){Layer l=(Layer)layers.elementAt(i);if(l.isVisible())l.paint(g);}
		g.translate(-x,-y);
	}
}
