// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.game;

/** The phone's speaker. */
public class Sound{
	/** Plays a tone of freq Hz for ms milliseconds. */
	public static void playTone(int freq,int ms){System.out.println("Sound: tone "+freq+" Hz "+ms+" ms");}
}
