// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.color_game;

/** The phone's game canvas: here MIDP's own. */
public abstract class GameCanvas extends javax.microedition.lcdui.game.GameCanvas{
	/** suppressKeyEvents: true keeps keyPressed/keyReleased from being called. */
	protected GameCanvas(boolean suppressKeyEvents){super(suppressKeyEvents);}
}
