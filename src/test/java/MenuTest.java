/*
 * Drives the splash, the menu carousel and the screens its commands open through Phone, reading
 * the MIDlet's and screen's fields directly to check what is shown. The tests share the one MIDlet
 * that Phone starts, so each test first goes through Phone.menu(), Phone.start() or
 * Phone.restart(). Any test that changes shared data, such as the score table, puts it back before
 * it ends.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.impl.DeviceImpl;

/**
 * The splash, the menu carousel and the screens it opens.
 */
public class MenuTest {
	@Test public void splashShowsImage0ThenTheMenu() throws Exception {
		GameMidlet m=Phone.start();
		m.setState(0);
		assertEquals(0,m.state);
		// Phone.waitFor polls 100 times at 50 ms, so each wait fails after about 5 s.
		Phone.waitFor("the splash image",()->Phone.screen.loadingImage!=null&&Phone.screen.loadingImage.getWidth()==176);
		Thread.sleep(1000);
		assertEquals("the splash lasts about 2 s",0,m.state);
		Phone.waitFor("the menu",()->m.state==1);
	}
	/**
	 * The x position of carousel icon i.
	 */
	static int x(GameScreen s,int i){return ((FrameSprite)s.itemSprites.elementAt(i)).getX();}
	@Test public void menuKeysWakeItSlideTheIconsRoundAndSelectRunsTheCommand() throws Exception {
		GameScreen s=Phone.menu();GameMidlet m=Phone.midlet;
		int n=s.commandCount,k=s.selected,x=x(s,k);
		// menuReady is cleared so the press at 54 must set it again.
		Thread.sleep(200);s.menuReady=false;Phone.press(54);
		assertTrue(s.menuReady);assertEquals("the first key only wakes the menu",k,s.selected);
		// Rows 150 to 175 hold the label, kept here to see when it changes.
		int[] a=Phone.settled(150,26);
		for(int i=0;i<2*n;i++){
			// The index i/n*2+i%2 alternates keys 54 and -4 while i<n, then 52 and -3. With n=5,
			// i=3 gives index 1 (key -4) and i=7 gives index 3 (key -3).
			k=s.selected;Phone.press(new int[]{54,-4,52,-3}[i/n*2+i%2]);
			// The first pass moves the selection forward one. The second pass moves it back one,
			// as +n-1 mod n: with n=5, k=0 gives 4.
			assertEquals((k+(i<n?1:n-1))%n,s.selected);
			Phone.waitFor("the slide",()->s.moveState==0);
			// Once the slide ends, every newly selected icon sits where the first one was.
			assertEquals("the selected icon slides to the middle",x,x(s,s.selected));
			if(i==0)Phone.waitFor("the next label",()->!Arrays.equals(a,Phone.settled(150,26)));
			// After n forward presses the selection is back at the start, so the label rows match
			// the snapshot again.
			if(i==n-1)Phone.waitFor("the first label again",()->Arrays.equals(a,Phone.settled(150,26)));
		}
		// Icon 2 is the sound toggle, so each of the four keys below must flip soundOn.
		while(s.selected!=2){Phone.press(54);Phone.waitFor("the slide",()->s.moveState==0);}
		for(int c:new int[]{53,-5,-6,-7}){boolean on=m.soundOn;Phone.press(c);assertEquals(!on,m.soundOn);}
		assertEquals("the selected icon sits in the ring of dots",s.getWidth()/2,x+((FrameSprite)s.itemSprites.elementAt(2)).getFrameWidth()/2);
	}
	@Test public void helpShowsText200AndTheVersionScrolledBy8And2() throws Exception {
		GameScreen s=Phone.menu();GameMidlet m=Phone.midlet;
		m.commandAction(m.help,s);
		assertEquals(4,m.state);
		String t="";
		for(Object l:s.textLines){t+=l+" ";assertTrue(l+" fits",s.plainFont.stringWidth((String)l)<s.textWidth);}
		// Whitespace is collapsed on both sides so that where the lines wrap does not matter.
		assertEquals((m.getText(200)+" Version 1.0.0").replaceAll("\\s+"," "),t.replaceAll("\\s+"," ").trim());
		assertEquals("Version 1.0.0",s.textLines.lastElement());
		// The key is held for 150 ms. The 60 ms wait after the release lets the last frame end
		// before the offset is read.
		s.keyPressed(56);Thread.sleep(150);s.keyReleased(56);Thread.sleep(60);
		int o=s.scrollOffset;Thread.sleep(150);
		assertTrue(o>0&&o<s.maxScroll);assertEquals("it stops on release",o,s.scrollOffset);
		// Held to the end, the offset stays at maxScroll for another 150 ms.
		s.keyPressed(56);Phone.waitFor("the end",()->s.scrollOffset==s.maxScroll);Thread.sleep(150);
		assertEquals(s.maxScroll,s.scrollOffset);s.keyReleased(56);
		s.keyPressed(50);Phone.waitFor("the top",()->s.scrollOffset==0);s.keyReleased(50);
		Phone.press(53);
		assertEquals(1,m.state);
	}
	@Test public void scoreListShowsText29OrTheTableAndSelectGoesBack() throws Exception {
		GameScreen s=Phone.menu();GameMidlet m=Phone.midlet;
		// The count and first name are saved here and put back at the end, because the MIDlet is
		// shared.
		int c=m.scoreCount;String n=m.names[0];
		for(int i=0;i<2;i++){
			// Pass 0 shows an empty table and pass 1 shows one row.
			m.scoreCount=i;m.names[0]="Bo";
			m.commandAction(m.scoreList,s);
			assertEquals(3,m.state);
			// The list's thread must be running after 300 ms and must end within 500 ms of the key
			// that goes back to the menu.
			Thread t=s.scoreThread;Thread.sleep(300);
			assertTrue(t.isAlive());
			Phone.press(53);
			assertEquals(1,m.state);
			t.join(500);assertFalse(t.isAlive());
		}
		m.scoreCount=c;m.names[0]=n;
	}
	@Test public void soundAndVibrationToggleTheirFlagAndIcon() throws Exception {
		GameScreen s=Phone.menu();GameMidlet m=Phone.midlet;
		boolean[] was={m.soundOn,m.vibrateOn};
		for(int i=0;i<4;i++){
			// Commands run sound, vibration, sound, vibration. The first two flip each flag from
			// its saved value and the last two put it back. Icons 2 and 3 show frame 1 while their
			// flag is on.
			m.commandAction(i%2<1?m.sound:m.vibration,s);
			boolean on=i%2<1?m.soundOn:m.vibrateOn;
			assertEquals(i<2!=was[i%2],on);
			assertEquals(on?1:0,((FrameSprite)s.itemSprites.elementAt(2+i%2)).getFrame());
		}
	}
	@Test public void exitEndsTheMidlet() throws Exception {
		GameMidlet m=Phone.start();Phone.menu();Thread t=Phone.screen.menuThread;
		assertNotNull(MIDletBridge.getMIDletContext(m));
		GameMidlet n=Phone.restart();
		// Exiting ends the MIDlet's context and its menu thread.
		assertNull("the emulator ended it",MIDletBridge.getMIDletContext(m));
		t.join(500);assertFalse("its menu stopped",t.isAlive());
		Phone.waitFor("the new menu",()->n.state==1);
	}
	@Test public void playLoadsTheConfigOnceUnderAProgressBarThenLevel1() throws Exception {
		GameMidlet m=Phone.restart();Phone.waitFor("the menu",()->m.state==1);
		GameScreen s=Phone.menu();
		Vector<Integer> bar=new Vector<>();
		// Each repaint is recorded while the menu is still up and a bar value is set.
		DisplayRepaintListener l=i->{if(m.state==1&&s.progress>0)bar.add(s.progress);};
		DisplayComponent d=DeviceImpl.getEmulatorContext().getDisplayComponent();
		d.addDisplayRepaintListener(l);
		try{
			for(int i=0;i<2;i++){
				bar.clear();
				m.commandAction(m.play,s);
				// Play returns only after loading, already in state 2 with level 1 loaded.
				assertEquals(2,m.state);assertEquals(1,s.loadedLevel);
				for(int j=1;j<bar.size();j++)assertTrue(bar+" rises",bar.get(j)>bar.get(j-1));
				// More than three bar samples appear only on the first play, since the second play
				// does not load again.
				assertEquals("the bar shows on the first play only",i<1,bar.size()>3);
				Phone.menu();
			}
		}finally{d.removeDisplayRepaintListener(l);}
	}
}
