// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.game;

/** The phone's vibration motor. */
public class Vibrator{
	/** Runs the motor for ms milliseconds. */
	public static void triggerVibrator(int ms){System.out.println("Vibrator: "+ms+" ms");}
}
