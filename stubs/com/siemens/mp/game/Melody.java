// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.game;

/** A melody made by a MelodyComposer; one plays at a time. */
public class Melody{
	/** Tempo in beats per minute, and the number of notes. */
	protected int bpm,notes;

	Melody(int bpm,int notes){this.bpm=bpm;this.notes=notes;}
	public void play(){System.out.println("Melody: play "+bpm+" bpm, "+notes+" notes");}
	/** Stops the melody playing. */
	public static void stop(){System.out.println("Melody: stop");}
}
