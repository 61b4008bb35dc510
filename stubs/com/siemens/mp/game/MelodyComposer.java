// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.game;

/** Builds a melody note by note. */
public class MelodyComposer{
	/** Tempo in beats per minute. */
	protected int bpm;
	/** Notes appended so far. */
	protected int notes;

	public void setBPM(int bpm){this.bpm=bpm;}
	/** note and length are the phone's codes for pitch and duration. */
	public void appendNote(int note,int length){notes++;}
	public Melody getMelody(){return new Melody(bpm,notes);}
}
