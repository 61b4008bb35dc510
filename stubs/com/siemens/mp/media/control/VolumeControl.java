// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.media.control;

/** A Player's volume. */
public interface VolumeControl{
	/** level: 0 silent to 100 full. */
	void setLevel(int level);
}
