/*
 * Checks what the game tells the phone's sound, vibration and light classes by reading back their
 * printed lines through Phone.printed. All tests share one game, and restore turns sound and
 * vibration back on and closes any end image after each test.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sounds, vibration and backlight as the phone stand-ins are told them. */
public class SoundTest {
	static GameMidlet m;
	static GameScreen s;
	/** Starts the game once; the tests share it. */
	@BeforeClass public static void start() throws Exception {m=Phone.start();}
	@After public void restore(){m.soundOn=m.vibrateOn=true;Phone.screen.showEnd=false;}
	/** Plays level 1 with the player standing in the cell of its enemy 2, rows above it. */
	static Enemy near(int up) throws Exception {Enemy e=Phone.nearEnemy(1,2,up);s=Phone.screen;m=Phone.midlet;return e;}
	/**
	 * For example, 161 gives "_A1.mid".
	 */
	static String mid(int id){return "_"+Integer.toHexString(id).toUpperCase()+".mid";}
	/** Loses a life and answers what the phone was told. */
	static String die(){s.damagePlayer(100);Phone.step(6);return Phone.printed();}

	@Test public void gameEventsPlayTheirSoundsOnlyWhenSoundIsOn() throws Exception {
		near(0);s.killCount=5;
		Phone.hold(53,2);
		String p=Phone.printed();
		// The first sound must start, then stop, before 166.dat starts.
		int a=p.indexOf("Player: start _A1.mid, loop 1, volume 100"),b=p.indexOf("Player: stop _A1.mid",a),c=p.indexOf("Player: start 166.dat, loop 1, volume 100");
		assertTrue(p,a>=0&&a<b&&b<c);
		assertTrue(die().contains("Melody: play 120 bpm, 3 notes"));
		m.commandAction(m.sound,s);assertFalse(m.soundOn);
		// With sound off, the game-over death plays neither player nor melody.
		s.lives=0;s.playSound(162);p=die();
		assertTrue(s.showEnd);assertFalse(p,p.contains("Player")||p.contains("Melody"));
	}
	@Test public void eachSoundIsLoadedOnceAndStopsTheOthers() throws Exception {
		near(0);int last=0;
		// Id 163 plays as a melody and the others as players. Each start stops the sound before
		// it, and soundIds holds each id once, 161 included.
		for(int id:new int[]{161,162,164,165,167,163,161}){
			s.playSound(id);String p=Phone.printed();
			assertTrue(p,p.contains(id==163?"Melody: play 120 bpm, 3 notes":"Player: start "+mid(id)));
			assertTrue(p,last==0||p.contains(last==163?"Melody: stop":"Player: stop "+mid(last)));
			assertEquals(s.soundIds.indexOf(id),s.soundIds.lastIndexOf(id));last=id;
		}
	}
	@Test public void melodyDataGivesTempoAndWholeNotes() throws Exception {
		near(0);
		java.io.File f=new java.io.File(new java.io.File(SoundTest.class.getResource("Phone.class").toURI()).getParent(),"9.dat");
		java.io.FileOutputStream o=new java.io.FileOutputStream(f);o.write(new byte[]{1,(byte)0x90,60,4,64,8,67});o.close();
		// The file is written next to Phone.class on the classpath and deleted even if playing
		// fails.
		try{s.playSound(9);}finally{f.delete();}
		assertTrue(Phone.printed().contains("Melody: play 400 bpm, 2 notes"));
	}
	@Test public void landingsAndHitsVibrateOnlyWhenVibrationIsOn() throws Exception {
		for(int on=1;on>=0;on--){
			// Starting two rows above the enemy, the player reaches it within 4 frames.
			near(2);if(on==0)m.commandAction(m.vibration,s);
			Phone.step(4);String p=Phone.printed();
			assertEquals(on==1,p.contains("Vibrator: 50 ms"));assertEquals(on==1,p.contains("Vibrator: 20 ms"));
		}
	}
	@Test public void backlightIsOnWhileAGameRuns() throws Exception {
		Phone.menu();Phone.printed();
		// Clearing gameThread stops the loop while the light line is read.
		m.commandAction(m.play,Phone.screen);Phone.screen.gameThread=null;
		assertTrue(Phone.printed().contains("Light: on"));
		Phone.press(-6);
		assertEquals(1,m.state);assertTrue(Phone.printed().contains("Light: off"));
	}
}
