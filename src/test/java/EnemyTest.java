/*
 * Drives levels through Phone's game loop and checks enemies from start to end: they stand on
 * their marker cells and wake within a screen of the view, walk and turn, hurt the player once per
 * cooldown, take attack and shot hits by type, blink out when killed, stay gone on level 4 and
 * return on level 5. Each test sets the shared screen s through Phone.play or near, and restore
 * resets the static fastMode so one test cannot speed up the enemies of the next.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import com.siemens.mp.color_game.LayerManager;

/** The levels' enemies (Enemy) as the game loop moves, hurts and kills them. */
public class EnemyTest {
	/**
	 * The screen of the level now played; add and shoot work on it, so a test must set it first.
	 */
	static GameScreen s;
	/** Plays level n with the player standing in the cell of its enemy i. */
	static Enemy near(int n,int i) throws Exception {Enemy e=Phone.nearEnemy(n,i,0);s=Phone.screen;return e;}
	/** Holds 5 through one attack. */
	static void attack(){Phone.hold(53,1);Phone.step(2);}
	/** Adds an enemy of type t standing in cell (c, r), as the level loader does. */
	static Enemy add(int t,int c,int r){Enemy e=new Enemy(s,t,c,r);e.id=c+r*s.mapCols;e.init();s.enemies.addElement(e);return e;}
	/** Fires a charged shot and lets it fly. */
	static void shoot(){s.shotCharge=300;Phone.hold(48,1);Phone.step(6);}
	/**
	 * fastMode is static and outlives the test that sets it.
	 */
	@After public void restore(){Enemy.fastMode=false;}

	@Test public void enemiesStandOnTheirCellsAndWakeNearTheView() throws Exception {
		s=Phone.play(3);
		Enemy far=null;LayerManager m=(LayerManager)s.layerManagers.elementAt(s.spriteLayer);
		for(Object o:s.enemies){
			Enemy e=(Enemy)o;int k=m.getSize();
			while(k-->0&&m.getLayerAt(k)!=e.sprite);
			assertTrue(k>=0);
			// An enemy stands on the bottom of its cell: with 8 px rows and a 16 px sprite, a
			// marker in row r gives posY (r+1)*8-16.
			assertEquals((e.id/s.mapCols+1)*8,e.posY+16);
			// state becomes 1 only on a frame where the enemy is active.
			assertEquals(e.active,e.state==1);
			// An enemy not yet woken has not left its marker's column, 8 px per column.
			if(!e.active){assertEquals(e.id%s.mapCols*8,e.posX);if(far==null)far=e;}
		}
		// Four columns (32 px) left of the first sleeping enemy is within a screen, so one frame
		// wakes it.
		Phone.place(far.posX/8-4,far.id/s.mapCols);Phone.step(1);
		assertTrue(far.active);assertEquals(1,far.state);
	}
	@Test public void enemiesWalkAndTurnAtWallsAndLedges() throws Exception {
		s=Phone.play(1);Enemy e=(Enemy)s.enemies.elementAt(3);
		int c=e.id%s.mapCols,r=e.id/s.mapCols,min=999,max=0;
		// Wall tile 16 two columns left, and a gap under the column three to the right, bound its
		// walk.
		Phone.tile(c-2,r,16);Phone.tile(c+3,r+1,0);
		for(int i=0;i<40;i++){Phone.step(1);min=Math.min(min,e.posX);max=Math.max(max,e.posX);}
		// Going left from (c-1)*8, the next lead px (c-1)*8-1 is in the wall; going right from
		// (c+1)*8, the lead px x+15 is (c+3)*8, over the gap, so both ends turn it.
		assertEquals((c-1)*8,min);assertEquals((c+1)*8,max);
		e.posX=c*8;e.facing=1;Phone.step(1);assertEquals(c*8+1,e.posX);
		// Facing right it walks 1 px a frame, then 2 with fastMode: c*8+1, then c*8+3.
		Enemy.fastMode=true;Phone.step(1);assertEquals(c*8+3,e.posX);
	}
	@Test public void touchCostsHealthOncePerCooldownWithVibration() throws Exception {
		Enemy e=near(1,2);int c=e.id%s.mapCols,r=e.id/s.mapCols;
		Phone.tile(c-2,r,16);Phone.tile(c+2,r,16);Phone.place(c,r);s.onGround=true;
		// One touch costs 20 health and sets cooldown to 15; the alive call hurts only at cooldown
		// 0.
		Phone.step(2);assertEquals(80,s.health);
		assertTrue(Phone.printed().contains("Vibrator: 20 ms"));
		// Health stays at 80 while the cooldown runs down, and the next touch costs another 20.
		Phone.step(13);assertEquals(80,s.health);
		Phone.step(1);assertEquals(60,s.health);
	}
	@Test public void attackKnocksBackAndKillsCountingTowardsTheStage() throws Exception {
		// killCount is preset so that this kill reaches stage 1.
		Enemy e=near(2,1);int x=e.posX,sc=s.score;s.killCount=5;
		attack();
		// One attack leaves 10 hp and knocks it right, away from the player, but it is not dying.
		assertEquals(10,e.hp);assertEquals(1,e.state);assertTrue(e.posX>x);
		attack();
		assertEquals(2,e.state);assertEquals(sc+10,s.score);assertEquals(1,s.stage);
		assertEquals(s.midlet.getText(300)+1+s.midlet.getText(301),s.popupText);
		// A dying enemy flips its visibility each frame and is gone once its timer reaches 7.
		boolean v=e.sprite.isVisible();Phone.step(1);assertTrue(v!=e.sprite.isVisible());
		Phone.step(6);assertFalse(s.enemies.contains(e));
	}
	@Test public void shotKillsButDyingEnemiesAndTypes4To6TakeNoHits() throws Exception {
		Enemy e=near(1,2);int c=e.id%s.mapCols,r=e.id/s.mapCols;
		// g stands three columns right, in the shot's path.
		Enemy g=add(6,c+3,r);
		attack();assertEquals(2,e.state);
		// hp stays 0: push returns at once for a dying enemy.
		attack();assertEquals(0,e.hp);
		// Type 6 keeps all 60 hp, yet the shot is spent on it.
		shoot();assertEquals(60,g.hp);assertEquals(0,s.projectiles.size());
		g.release();s.enemies.removeElement(g);g=add(3,c+3,r);
		// A type 3 in the same cell dies to the shot, the second kill after e.
		shoot();assertEquals(2,g.state);assertEquals(2,s.killCount);
	}
	@Test public void keyPutsEveryActiveEnemyInMode2() throws Exception {
		s=Phone.play(1);int c=s.spawnX/8,r=s.spawnY/8-1,n=0;
		// Tile 30 above the spawn is taken on the next frame and puts only the active enemies in
		// mode 2.
		Phone.tile(c,r,30);Phone.step(1);
		for(Object o:s.enemies){Enemy e=(Enemy)o;assertEquals(e.active,e.state==2);if(e.active)n++;}
		assertTrue(n>0&&n<s.enemies.size());
		// Enemies in mode 2 take no hits, so the shot adds no kill.
		shoot();assertEquals(0,s.killCount);
	}
	@Test public void killsStayGoneOnLevel4AndComeBackOnLevel5() throws Exception {
		s=Phone.play(4);
		Enemy e=add(1,s.spawnX/8,s.spawnY/8-1);
		attack();assertEquals(2,e.state);
		// Takes the first gem cell (tile 33) as if the player touched it.
		int g=0;while(s.cells[g]!=33)g++;s.onTileEvent(33,g);
		s.levelPending=true;Phone.step(1);
		// On level 4 a kill is remembered by its marker's cell id, and the gem's cell stays empty
		// in the map.
		assertTrue(s.collectedIds.contains(new Integer(e.id)));
		assertEquals("a collected gem is not drawn again",0,s.levelMap.getCell(g%40,g/40));
		e=near(5,1);int n=s.enemies.size();
		attack();attack();assertEquals(2,e.state);
		// On level 5 the kill waits as an Effect: still queued after 69 frames, and on the 70th it
		// becomes a new enemy of the same type.
		Phone.step(69);assertEquals(1,s.effects.size());
		Phone.step(1);assertEquals(0,s.effects.size());
		assertEquals(n,s.enemies.size());assertEquals(e.type,((Enemy)s.enemies.lastElement()).type);
	}
	@Test public void levels1To3HoldEnoughKillsForStage2() throws Exception {
		int n=0;
		for(int l=1;l<4;l++){
			s=Phone.play(l);
			for(Object o:s.enemies)if(((Enemy)o).type<4)n++;
			// Tile 34 cells count as kills too; mapHeight/8 is the number of rows.
			for(int i=s.mapCols*s.mapHeight/8;i-->0;)if(s.cells[i]==34)n++;
		}
		assertTrue(n>=17);
	}
}
