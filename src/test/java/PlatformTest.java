/*
 * Plays levels 6, 7 and 10 frame by frame through Phone.play, checking moving blocks and the cell
 * traps held in s.triggers.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Moving platforms (MovingBlock) and traps (Trigger) in the game loop. */
public class PlatformTest {
	/**
	 * Set by each test before stepIn is used.
	 */
	static GameScreen s;
	/** Stands the player in cell i and steps a frame; answers the cell's trigger. */
	static Trigger stepIn(int i){Phone.place(i%s.mapCols,i/s.mapCols);s.onGround=true;Phone.step(1);return (Trigger)s.triggers.get(new Integer(i));}
	/** The win image stays up until a key closes it. */
	@After public void close(){Phone.screen.showEnd=false;}

	@Test public void blocksTravelBackAndForthAlongTheirPath() throws Exception {
		for(int l=6;l<8;l++){
			s=Phone.play(l);
			for(Object o:s.movingBlocks){
				MovingBlock b=(MovingBlock)o;int lo=999,hi=-999;
				// Level 6 blocks move vertically (dir not 0) and level 7 blocks horizontally,
				// keeping the other axis at its start.
				assertEquals(l==6,b.dir!=0);
				// 2*range/speed+2 frames cover one round trip, for example 34 frames for range 32
				// at speed 2.
				for(int i=0;i<2*b.range/b.speed+2;i++){
					Phone.step(1);int p=b.dir==0?b.left-b.startX:b.startY-b.top;lo=Math.min(lo,p);hi=Math.max(hi,p);
					assertEquals(b.dir==0?b.startY:b.startX,b.dir==0?b.top:b.left);
				}
				assertEquals(0,lo);assertEquals(b.range,hi);
			}
		}
	}
	@Test public void playerIsCarriedByABlockAndJumpsOffWithItsMotion() throws Exception {
		for(int l=6;l<8;l++){
			s=Phone.play(l);MovingBlock b=(MovingBlock)s.movingBlocks.elementAt(0);
			// The player is set 4 px into the block with its feet at top+1 and left 3 frames to
			// settle.
			s.worldX=b.left+4;s.worldY=b.top+1;s.velX=s.velY=0;Phone.step(3);int x=s.worldX-b.left;
			for(int i=0;i<10;i++){Phone.step(1);assertEquals(x,s.worldX-b.left);assertEquals(b.top+1,s.worldY);}
			Phone.hold(50,1);
			// Jumping adds the block's motion: with heading 1 and speed 2, a level 6 jump gives
			// velY = -2-jumpVel.
			int v=b.heading*b.speed;assertEquals(l==7?v:0,s.velX);assertEquals(l==6?-v-s.jumpVel:-s.jumpVel,s.velY);
		}
	}
	@Test public void trapsFireOnceAndDoWhatTheirBytesSay() throws Exception {
		s=Phone.play(7);s.lastSoundTime=0;String p="";
		for(Object k:s.triggers.keySet()){
			int i=(Integer)k,sc=s.score,n=s.enemies.size();
			Trigger t=stepIn(i);
			// A fired trap turns its cell into tile 49 and adds ten times its reward.
			assertEquals(49,s.cells[i]);assertEquals(sc+t.reward*10,s.score);
			String q=Phone.printed();p+=q;assertTrue(q.contains("Vibrator: 50 ms"));
			// A kind 2 trap spawns its enemy last in the list, in the trap's column, one row up.
			if(t.kind==2){Enemy e=(Enemy)s.enemies.elementAt(n);assertEquals(t.enemyType,e.type);assertEquals(i%s.mapCols*8,e.posX);assertEquals((i/s.mapCols-1)*8+4,e.posY+16);}
			// Stepping in again changes nothing.
			stepIn(i);assertEquals(sc+t.reward*10,s.score);
		}
		assertTrue(p.contains("Player: start _A7.mid"));
	}
	@Test public void level10IsWonWhenItsTriggerCountdownEnds() throws Exception {
		s=Phone.play(10);
		Trigger t=stepIn((Integer)s.triggers.keys().nextElement());
		assertEquals(1,t.kind);assertEquals(t.delay*10,s.endCountdown);
		// This stops 15 frames short of the end, when the popup with text 249 shows.
		Phone.step(t.delay*10-15);
		assertEquals(1,s.popupState);assertEquals(s.midlet.getText(249),s.popupText);
		javax.microedition.lcdui.Graphics g=javax.microedition.lcdui.Image.createImage(176,176).getGraphics();
		for(int i=0;i<20;i++)s.paintGame(g);
		// The countdown holds at 15 while the popup is up.
		Phone.step(5);assertEquals(15,s.endCountdown);
		// Key 53 closes the popup, and the last 15 frames then reach level 11 and the end image.
		s.keyPressed(53);s.keyReleased(53);
		for(int i=0;i<30;i++)s.paintGame(g);
		Phone.step(15);
		assertEquals(11,s.level);assertTrue(s.showEnd);assertSame(s.midlet.loadImage(18),s.screenImage);
	}
}
