// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.game;

/** The phone's backlight. */
public class Light{
	public static void setLightOn(){System.out.println("Light: on");}
	public static void setLightOff(){System.out.println("Light: off");}
}
