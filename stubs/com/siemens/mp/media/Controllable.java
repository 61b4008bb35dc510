// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.media;

/** Something with controls, such as a Player's volume. */
public interface Controllable{
	/** The control of that type ("VolumeControl"), or null. */
	Object getControl(String type);
}
