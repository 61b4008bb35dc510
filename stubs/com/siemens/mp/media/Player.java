// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.media;

/** Plays one sound. */
public interface Player extends Controllable{
	void realize();
	void prefetch();
	void start();
	void stop();
	/** Times to play; -1 repeats until stopped. */
	void setLoopCount(int count);
}
