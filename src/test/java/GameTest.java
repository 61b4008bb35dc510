/*
 * Runs the game through GameMidlet and Phone and checks the whole play: starting from the menu,
 * the number keys, pickups and hazards, the message popup, deaths and game over, each level's end
 * and bonus, the lava, shifting cells and returning enemies of levels 4, 9 and 5, which tiles are
 * ground or wall, and the layout of the shipped level files. Tests change cells with Phone.tile
 * and move the player with Phone.place, so a cell column c is at x c*8 with the 8 px tiles they
 * assume. The helpers compare images and the HUD by their pixels.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The game as GameMidlet runs it: keys, tiles, deaths, level ends, special levels and level files. */
public class GameTest {
	/**
	 * The screen and midlet that p sets for the level now played.
	 */
	static GameScreen s;static GameMidlet m;
	static void p(int l)throws Exception{s=Phone.play(l);m=Phone.midlet;}
	/** Drops the player from one row up onto floor row f. */
	static void on(int c,int f){Phone.place(c,f-2);Phone.step(3);}
	/**
	 * Puts tile t at (c, r) and lets one frame pass, so a tile in the player's cells is taken.
	 */
	static void at(int c,int r,int t){Phone.tile(c,r,t);Phone.step(1);}
	/**
	 * The ground rule that Enemy.ground uses, with its range written as 1 to 29 and 9 and 27 left
	 * out.
	 */
	static boolean g(int t){return t>0&&t<30&&t!=9&&t!=27;}
	/**
	 * The image's ARGB pixels, row by row, to compare images by content.
	 */
	static int[] px(Image i){int w=i.getWidth(),a[]=new int[w*i.getHeight()];i.getRGB(a,0,w,0,0,w,i.getHeight());return a;}
	/**
	 * Paints n game frames into a throwaway 176 by 176 image.
	 */
	static void paint(int n){while(n-->0)s.paintGame(Image.createImage(176,176).getGraphics());}
	/**
	 * A hash of the HUD buffer's pixels, which changes only when the HUD is redrawn.
	 */
	static int hud(){return Arrays.hashCode(px(s.hudBuffer));}

	@Test public void playStartsLevel1WithTheMapFollowingThePlayerAndTheHud() throws Exception {
		s=Phone.menu();m=Phone.midlet;m.commandAction(m.play,s);Phone.stopGame();
		assertEquals(2,m.state);assertEquals(1,s.loadedLevel);assertEquals(4,s.lives);assertEquals(s.spawnX,s.worldX);
		Phone.step(3);int h=hud();s.damagePlayer(40);Phone.step(2);
		// Health falls at once, but the HUD pixels change only on the third frame after.
		assertEquals("redrawn on the third frame",h,hud());Phone.step(1);assertNotEquals(h,hud());
		// The map is drawn at 80-worldX clamped to -208..0, so it follows the player except near
		// the map's edges.
		for(int c=6;c<40;c+=15){on(c,9);paint(1);assertEquals(Math.max(-208,Math.min(0,80-s.worldX)),s.levelMap.getX());}
	}
	@Test public void keysWalkJumpSteerAndCrouch() throws Exception {
		// A floor of tile 16 along row 31 gives room to walk and jump.
		p(4);for(int c=16;c<39;c++)Phone.tile(c,31,16);on(27,31);int x=s.worldX,y=s.worldY;
		Phone.hold(54,3);assertTrue(s.worldX>x&&s.facing==1);x=s.worldX;Phone.hold(52,3);assertTrue(s.worldX<x&&s.facing==0);
		// Key 2 jumps straight up and lands in the same place after eight more frames; 1 and 3
		// jump left and right.
		Phone.step(3);x=s.worldX;Phone.hold(50,2);assertTrue(s.worldY<y&&!s.onGround);Phone.step(8);assertEquals(y,s.worldY);assertEquals(x,s.worldX);
		Phone.hold(49,2);assertTrue(s.worldX<x&&s.worldY<y);Phone.step(8);assertEquals(y,s.worldY);
		x=s.worldX;Phone.hold(51,2);assertTrue(s.worldX>x&&s.worldY<y);Phone.step(8);
		// Left and right steer during a jump.
		Phone.hold(50,1);x=s.worldX;Phone.hold(52,3);assertTrue("steers in the air",s.velX<0&&s.worldX<x&&s.facing==0&&!s.onGround);Phone.step(8);
		// Holding 8 crouches; the view is at 96-worldY, then pans down 5 px a frame.
		s.keyPressed(56);Phone.step(6);assertEquals(3,s.playerState);assertEquals(96-s.worldY,s.viewY);
		Phone.step(1);assertEquals("view pans down",91-s.worldY,s.viewY);s.keyReleased(56);
	}
	@Test public void keysAttackCrouchAttackAndShootOnceCharged() throws Exception {
		p(1);Enemy e=(Enemy)s.enemies.get(0);on(e.posX/8,9);
		// 5 attacks ahead, 7 attacks facing left and 9 facing right.
		Phone.hold(53,2);assertTrue(s.attacking);assertEquals(2,e.state);
		Phone.step(3);Phone.hold(55,1);assertTrue(s.attacking&&s.facing==0);Phone.step(3);Phone.hold(57,1);assertTrue(s.attacking&&s.facing==1);
		// At stage 3, key 0 fires nothing at charge 219, yet fires three frames later.
		Phone.step(3);s.stage=3;s.shotCharge=219;Phone.hold(48,1);assertEquals("not charged",0,s.projectiles.size());
		Phone.step(3);Phone.hold(48,1);assertEquals(1,s.projectiles.size());
	}
	@Test public void leftSoftKeyReturnsToTheMenuAlsoFromTheGameOverImage() throws Exception {
		p(1);Phone.press(-6);assertEquals(1,m.state);
		p(1);s.lives=0;s.damagePlayer(100);Phone.step(4);Phone.press(-6);assertEquals(1,m.state);
		// A new game after leaving the game-over image starts afresh, with showEnd off.
		p(1);assertEquals("the next game goes on",2,m.state);assertFalse(s.showEnd);
	}
	@Test public void chargedShotFliesAndHitsAnEnemyOrEndsAtAWallOrInTime() throws Exception {
		p(1);s.stage=3;Enemy e=(Enemy)s.enemies.get(1);on(e.posX/8-5,9);
		s.shotCharge=221;Phone.hold(48,1);Projectile r=(Projectile)s.projectiles.get(0);int x=r.layer.getX(),f=s.floaters.size();
		// The shot moves 8 px per frame.
		Phone.step(1);assertEquals(x+8,r.layer.getX());
		for(int i=0;i<6&&s.projectiles.size()>0;i++)Phone.step(1);
		// Hitting the enemy ends the shot, adds one floater and kills the enemy.
		assertEquals(0,s.projectiles.size());assertEquals(f+1,s.floaters.size());assertEquals(2,e.state);
		// A solid tile 16 at column 28, two rows up, ends the shot on its first frame.
		on(25,9);Phone.tile(28,7,16);s.shotCharge=221;Phone.hold(48,1);Phone.step(1);assertEquals("a wall ends it",0,s.projectiles.size());
		// With the wall gone it flies the 20 frames of its life and then ends.
		Phone.step(2);Phone.tile(28,7,0);s.shotCharge=221;Phone.hold(48,1);Phone.step(18);assertEquals(1,s.projectiles.size());
		Phone.step(1);assertEquals("its life ends it",0,s.projectiles.size());
	}
	@Test public void pickupsScoreHealSpeedUpKeyLivesAndCheckpoint() throws Exception {
		p(1);on(30,9);int sc=s.score,l=s.lives;
		// gemCount 18: the 19th gem gives no life, the 20th does.
		s.gemCount=18;at(30,8,33);assertEquals(l,s.lives);at(30,8,33);assertEquals("20th gem",l+1,s.lives);
		// Tile 37 heals 40 health; 32 fills it to 100.
		s.health=50;at(30,8,37);assertEquals(90,s.health);at(30,8,32);assertEquals(100,s.health);
		// These pickups together add 95 points, and a taken tile is cleared in cells and in the
		// map.
		at(30,8,38);assertEquals(sc+95,s.score);assertEquals(0,s.cells[30+8*48]);assertEquals(0,s.levelMap.getCell(30,8));
		at(30,8,31);assertEquals(79,s.speedTimer);
		// Tile 30 puts each active enemy in mode 2.
		at(30,8,30);int k=0;for(Object o:s.enemies)if(((Enemy)o).active){k++;assertEquals(2,((Enemy)o).state);}assertTrue(k>0);
		// Tile 39 is a checkpoint: after death the player returns to x 240 (column 30), y 73.
		at(30,8,39);s.damagePlayer(100);Phone.step(9);assertEquals(240,s.worldX);assertEquals(73,s.worldY);
	}
	@Test public void twoBigFruitsCloseTogetherGiveTheBigFormForAWhile() throws Exception {
		// Two big fruits (35) 199 frames apart leave the player at 16 px.
		p(1);s.enemies.clear();on(30,9);at(30,8,35);Phone.step(198);at(30,8,35);assertEquals("too far apart",16,s.player.getWidth());
		// Two close together give the 24 px form, screen shake, a stronger jump and a stronger
		// attack.
		at(30,8,35);assertEquals(24,s.player.getWidth());assertEquals(24,s.player.getHeight());assertTrue(s.shake>0&&s.jumpVel>8&&s.attackPower>10);
		// After 195 more frames the form still holds; the next frame returns 16 px, ends the shake
		// and resets jumpVel to 8.
		Phone.step(195);assertEquals(24,s.playerWidth);Phone.step(1);assertEquals(16,s.player.getWidth());assertTrue(s.shake<0);assertEquals(8,s.jumpVel);
	}
	@Test public void messageTilePopupSlidesInScrollsAndCloses() throws Exception {
		// Stands on the first tile event's cell with levelMark set to 0, put back at the end.
		p(1);int[] e=s.tileEvents[0];int lm=s.levelMark,y=0;s.levelMark=0;on(e[1]%s.mapCols,e[1]/s.mapCols+1);
		// The popup number is the event's first value, its text is id 230 plus that number.
		assertEquals(e[0],s.popupState);assertEquals(m.getText(230+e[0]),s.popupText);
		for(int i=0;i<9;i++){paint(1);assertTrue(s.popupY>y);y=s.popupY;}
		// 8 and 2 scroll the popup, and while it is open the player does not move.
		Phone.press(56);Phone.press(56);Phone.press(50);assertEquals(1,s.popupScroll);int x=s.worldX;Phone.hold(54,3);assertEquals("frozen",x,s.worldX);
		// 5 closes it and stores the popup number as record 1's first byte.
		Phone.press(53);assertEquals(0,s.popupState);assertEquals(e[0],m.readBytes(1)[0]);
		paint(12);assertTrue(s.popupY<1);s.levelMark=lm;
	}
	@Test public void hazardsKillAndACrumblingFloorDropsThePlayerBelowTheMap() throws Exception {
		p(1);
		// In the player's cell, tiles 40 to 47 and 50 kill; 48 and 49 do not.
		for(int t=40;t<51;t++){s.loadLevel(1);Phone.tile(30,8,t);on(30,9);assertEquals(""+t,t<48||t==50,s.health<1);}
		// Tile 5 is a crumbling floor; rows 15 to 19 are emptied so the fall leaves the map.
		s.loadLevel(1);Phone.tile(30,8,0);Phone.tile(30,9,5);for(int r=15;r<20;r++)Phone.tile(30,r,0);
		Phone.place(30,7);Phone.step(2);int i=30+9*48,l=s.lives;
		// It goes 5, 6, 7, 8, one step per frame, then becomes 0.
		for(int k=5;k<9;k++){assertEquals(k,s.cells[i]);Phone.step(1);}assertEquals(0,s.cells[i]);
		for(int k=0;k<30&&s.playerState!=5;k++)Phone.step(1);assertTrue(s.worldY>s.mapHeight);
		// Falling off the map costs a life, and the floor is 5 again in cells and map.
		Phone.step(5);assertEquals(l-1,s.lives);assertEquals(5,s.cells[i]);assertEquals(5,s.levelMap.getCell(30,9));
		Phone.step(3);assertEquals("back at the spawn",s.spawnX,s.worldX);assertEquals(s.spawnY+1,s.worldY);
		// On level 7 a taken big-form pickup returns when the level reloads.
		p(7);int b=0;while(s.cells[b]!=35)b++;Phone.tile(b%s.mapCols,b/s.mapCols,0);s.levelPending=true;Phone.step(1);
		assertEquals("a big-form pickup taken before comes back",35,s.levelMap.getCell(b%s.mapCols,b/s.mapCols));
	}
	@Test public void deathCostsALifeAndRestartsTheLevelAndGameOverEndsTheGame() throws Exception {
		p(1);on(30,9);s.damagePlayer(100);
		assertEquals(5,s.playerState);assertTrue(s.deathSprite.isVisible()&&!s.player.isVisible());
		// The death sprite shows frames 1 to 4, one per frame, and the level then restarts.
		for(int k=1;k<5;k++){Phone.step(1);assertEquals(k,s.deathSprite.getFrame());}
		assertEquals(3,s.lives);assertTrue(s.levelPending);Phone.step(1);
		assertEquals(s.spawnX,s.worldX);assertEquals(100,s.health);assertEquals(1,s.loadedLevel);
		s.lives=0;s.damagePlayer(100);Phone.step(4);boolean e=s.showEnd;int[] i=px(s.screenImage),n={m.scoreCount,m.scores[7]};
		// With a full table whose lowest score is 1, this score does not enter it, so 5 leads to
		// the menu; the table is put back afterwards.
		m.scoreCount=8;m.scores[7]=1;try{Phone.press(53);Phone.step(1);}finally{m.scoreCount=n[0];m.scores[7]=n[1];}
		assertTrue(e);assertArrayEquals(px(m.loadImage(17)),i);assertEquals("a low score goes to the menu",1,m.state);
	}
	@Test public void eachLevelEndsInItsRegionWithABonusAndTheNextLoads() throws Exception {
		p(1);String a=m.getParam("area");
		// For each of levels 1 to 9 four numbers: first and last column, first and last row of the
		// region where the level ends.
		int[] R={0,5,0,9,0,1,0,99,21,99,63,99,0,3,0,21,57,99,12,99,47,99,0,5,56,99,22,99,38,99,0,99,67,99,14,99};
		try{for(int l=1;l<11;l++){
			if(l<10){int w=s.mapCols,c=0,f=0,j=4*l-4;byte[] b=s.cells;
				// Finds a ground cell in the region with the two cells above it and those to their
				// right empty, where the player fits.
				for(int i=2*w;i<s.mapHeight/8*w&&c==0;i++){int x=i%w,y=i/w;if(x>=R[j]&&x<=R[j+1]&&y>=R[j+2]&&y<=R[j+3]&&g(b[i])&&(b[i-w]|b[i-2*w]|b[i-w+1]|b[i-2*w+1])==0){c=x;f=y;}}
				assertTrue("free spot at the end of level "+l,c>0);
				// On level 3 the first try sends the player back to the spawn with text 302; with
				// stage set to 2 the next try ends the level.
				if(l==3){Phone.place(c,f-1);Phone.step(1);assertEquals(s.spawnX,s.worldX);assertEquals(m.getText(302),s.popupText);s.stage=2;}
				Phone.place(c,f-1);
			}else{Trigger t=(Trigger)s.triggers.elements().nextElement();Phone.place(t.col,t.row-1);Phone.step(2);assertTrue(s.endCountdown>0);}
			int sc=s.score,lv=s.lives;for(int k=0;k<99&&s.level==l;k++)Phone.step(1);
			// Each end adds 500 times the level number, and every third level one life.
			assertEquals(l+1,s.level);assertEquals(sc+500*l,s.score);assertEquals(lv+(l%3==0?1:0),s.lives);
			if(l<10){Phone.step(1);assertEquals(l+1,s.loadedLevel);}
		}
		// After level 10 the countdown is spent and the win image 18 fills the screen.
		assertEquals(0,s.endCountdown);assertTrue(s.showEnd);assertArrayEquals(px(m.loadImage(18)),px(s.screenImage));
		}finally{s.showEnd=false;if(a==null)m.params.remove("area");else m.params.put("area",a);}
	}
	@Test public void risingLavaShiftingColumnsAndReturningEnemies() throws Exception {
		p(4);int w=s.mapCols,n=0;s.tileTick=0;
		// On level 4, every 30 frames the row above the lava fills with tile 40.
		for(int k=0;k<2;k++){int r=s.lavaRow/w-1;Phone.step(29);assertNotEquals(40,s.cells[r*w+5]);Phone.step(1);
			for(int c=0;c<w;c++)assertEquals(40,s.cells[r*w+c]);assertTrue(s.levelMap.getCell(5,r)>=40);}
		p(9);w=s.mapCols;byte[] b=s.cells.clone();Phone.step(3);
		// Level 9 shifts cells only in columns 4 to 67, and the map always matches the cells.
		for(int i=0;i<b.length;i++){if(b[i]!=s.cells[i]){n++;assertTrue(i%w>3&&i%w<68);}if(i<s.mapHeight/8*w)assertEquals(s.cells[i],s.levelMap.getCell(i%w,i/w));}
		assertTrue(n>0);
		p(5);Enemy e=(Enemy)s.enemies.get(0);on(e.posX/8,16);Phone.hold(53,2);assertEquals(2,e.state);
		Phone.step(70);assertEquals(1,s.effects.size());Phone.step(1);assertEquals(0,s.effects.size());
		// On level 5 the kill returns after 70 frames as an enemy of the same type, within 8 px of
		// where it died.
		Enemy r=(Enemy)s.enemies.lastElement();assertTrue(r!=e&&r.type==e.type&&Math.abs(r.posX-e.posX)<8);
	}
	@Test public void groundWallsCeilingsAndOneWayPlatforms() throws Exception {
		p(1);
		for(int t=1;t<30;t++){
			// For each tile 1 to 29, the player lands on it exactly when g says it is ground.
			s.loadLevel(1);Phone.tile(30,5,t);Phone.tile(33,7,t);Phone.place(30,3);Phone.step(2);assertEquals("ground "+t,g(t),s.onGround);
			// Tiles above 15 are walls that stop the walk short of column 33.
			on(30,9);Phone.hold(54,8);assertEquals("wall "+t,t>15,s.worldX<257);
		}
		// Tile 1 above the head lets a jump pass up through it; tile 16 stops it.
		for(int t=1;t<17;t+=15){s.loadLevel(1);Phone.tile(30,5,t);Phone.tile(31,5,t);on(30,9);Phone.hold(50,3);assertEquals("tile "+t+" a row above the head",t>15,s.worldY>65);}
	}
	@Test public void everyShippedLevelFileLoadsWithItsMarkersReplaced() throws Exception {
		p(1);
		// A file is width, height and one byte per cell; negative bytes are markers 1 to 5.
		for(int l=1;l<11;l++){byte[] b=GameMidlet.read("/l"+l+".lvl");int w=b[0],n=w*b[1],k[]=new int[6];
			for(int i=0;i<n;i++)if(b[i+2]<0)k[-b[i+2]]++;
			// At most 2300 cells and one spawn; each marker 2, 3, 4 and 5 adds 1, 5, 4 and 2 bytes
			// after the cells.
			assertTrue(n<=2300);assertEquals(1,k[1]);assertEquals(2+n+k[2]+5*k[3]+4*k[4]+2*k[5],b.length);
			// Each cell is 8 by 8 px.
			s.loadLevelData(l);assertEquals(w,s.mapCols);assertEquals(n*64,s.mapWidth*s.mapHeight);
			for(int i=0;i<n;i++)assertTrue(s.cells[i]>=0);
			// The spawn marker is the cell one row above spawnY/8.
			assertEquals(-1,b[2+s.spawnX/8+(s.spawnY/8-1)*w]);
			assertEquals(k[2],s.tileEvents.length);assertEquals(k[3],s.triggers.size());assertEquals(k[4],s.movingBlocks.size());assertEquals(k[5],s.enemies.size());
			// Markers 2 to 5 become tile events, triggers, moving blocks and enemies; a tile
			// event's cell becomes tile 36.
			for(int[] e:s.tileEvents)assertEquals(36,s.cells[e[1]]);
		}
	}
}
