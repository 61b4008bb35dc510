/*
 * Checks the score table through whole games, with restarts. A score that enters the table asks
 * for a name in a TextBox, and ok inserts it and shows the list. Other scores go back to the menu.
 * The rows and the furthest area are read back by a new MIDlet.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The score table: the name asked at the end of a game, its order and limit, and what a restart keeps.
 */
public class ScoreTest {
	/**
	 * Restarts and waits until the new MIDlet shows its menu.
	 */
	static GameMidlet restart() throws Exception {GameMidlet m=Phone.restart();Phone.waitFor("the menu",()->m.state==1);return m;}
	/**
	 * Loses the last life of a game with that score and closes the game-over image.
	 */
	static void end(int score) throws Exception {
		// With no lives left, the hit ends the game. Up to 9 frames are allowed for the end image,
		// then key 53 closes it.
		GameScreen s=Phone.play(1);s.score=score;s.lives=0;s.damagePlayer(100);
		for(int i=0;i<9&&!s.showEnd;i++)Phone.step(1);
		Phone.press(53);Phone.step(1);
	}
	@Test public void aScoreThatEntersTheTableAsksTheNameOthersGoToTheMenu() throws Exception {
		GameMidlet m=Phone.start();Display d=Display.getDisplay(m);
		m.scoreCount=7;
		// Rows are 800 down to 200. A score of 450 lands at index 4 ahead of 400, making 8 rows.
		for(int i=0;i<7;i++){m.names[i]="P";m.scores[i]=800-i*100;}
		end(450);
		Phone.waitFor("the name box",()->d.getCurrent() instanceof TextBox);
		TextBox b=(TextBox)d.getCurrent();b.setString("Ann");
		m.commandAction(m.ok,b);
		assertEquals(3,m.state);assertEquals(8,m.scoreCount);
		assertEquals("Ann",m.names[4]);assertEquals(450,m.scores[4]);assertEquals(400,m.scores[5]);
		// The table is now full and ends at 200. An equal score goes below older ones, so 200 is
		// left out and the game returns to the menu.
		end(200);
		assertEquals(1,m.state);assertSame(Phone.screen,d.getCurrent());
	}
	@Test public void theTableComesBackAfterARestartAndItsListScrolls() throws Exception {
		GameMidlet m=Phone.start();
		m.scoreCount=0;m.addScore("ABCDEFGHIJKLM",900);m.addScore("Bo",90);
		m=restart();
		assertEquals(2,m.scoreCount);assertEquals("ABCDEFGHIJKLM",m.names[0]);assertEquals("Bo",m.names[1]);assertEquals(90,m.scores[1]);
		GameScreen s=Phone.menu();
		int[][] a=new int[2][];
		for(int i=0;i<2;i++){
			m.commandAction(m.scoreList,s);
			Phone.waitFor("the list",()->s.frame>1);
			a[i]=Phone.settled(0,176);
			// After the first capture the name is set to ten letters plus "..", and the second
			// screen must match the first.
			Phone.menu();m.names[0]="ABCDEFGHIJ..";
		}
		assertArrayEquals("a long name shows as 10 letters and ..",a[0],a[1]);
		m.commandAction(m.scoreList,s);
		Phone.waitFor("the list",()->s.frame>1);
		// Waits for one frame to pass, then sets frame 50 so the list scrolls.
		for(long f=s.frame;s.frame==f;)Thread.sleep(1);
		s.frame=50;
		Phone.waitFor("the list to scroll",()->!Arrays.equals(a[0],Phone.settled(0,176)));
		Phone.menu();
	}
	@Test public void theFurthestAreaAndRecord1AreReadBackAfterARestart() throws Exception {
		GameScreen s=Phone.play(3);GameMidlet m=Phone.midlet;
		m.setParam("area","0",false);
		// At this spot in stage 2, two frames load level 4.
		s.stage=2;Phone.place(22,64);Phone.step(2);
		assertEquals(4,s.loadedLevel);
		s.popupState=s.levelMark=7;s.popupY=s.groundY;Phone.press(53);
		m=restart();
		assertEquals("4",m.getParam("area"));assertEquals(7,m.readBytes(1)[0]);
		// The area is reset so later tests start from it.
		m.setParam("area","0",true);
	}
	@Test public void addScoreKeepsHighestFirstOlderAboveEqualAndAtMost8Rows() throws Exception {
		GameMidlet m=Phone.start();m.scoreCount=0;
		// Nine scores go into eight rows, so the lowest, 10, is dropped. The two 70s and the two
		// 50s keep their adding order.
		int[] in={50,70,50,90,10,70,30,20,60};
		for(int i=0;i<9;i++)m.addScore("n"+i,in[i]);
		assertEquals(8,m.scoreCount);
		assertEquals("n3 n1 n5 n8 n0 n2 n6 n7",String.join(" ",m.names));
		assertArrayEquals(new int[]{90,70,70,60,50,50,30,20},m.scores);
	}
}
