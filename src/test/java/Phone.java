import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator with no window, started as the README's start command starts it,
 * and steps the game one frame at a time.
 */
class Phone {
	static GameMidlet midlet;
	static GameScreen screen;
	/**
	 * What the phone stand-ins printed since the last clear.
	 */
	static ByteArrayOutputStream printed=new ByteArrayOutputStream();

	static synchronized GameMidlet start() throws Exception {
		if(midlet==null){
			final PrintStream out=System.out;
			System.setOut(new PrintStream(new java.io.OutputStream(){
				public void write(int b){out.write(b);synchronized(printed){printed.write(b);}}
			},true));
			Headless.main(new String[]{"--appclassloader","system","--propertiesjad","game.jad","GameMidlet"});
			midlet=(GameMidlet)MIDletBridge.getCurrentMIDlet();
			screen=midlet.screen;
			waitFor("the splash to end",()->midlet.state!=0);
		}
		return midlet;
	}
	/**
	 * Ends the MIDlet as its exit command does and starts a new one on the same record store, as
	 * the phone does when the game is started again.
	 */
	static GameMidlet restart() throws Exception {
		start();
		midlet.commandAction(midlet.exit,screen);
		midlet=new GameMidlet();
		MIDletBridge.setCurrentMIDlet(midlet);
		midlet.startApp();
		screen=midlet.screen;
		return midlet;
	}
	static String printed(){synchronized(printed){String s=printed.toString();printed.reset();return s;}}
	static void waitFor(String what,java.util.concurrent.Callable<Boolean> done) throws Exception {
		for(int i=0;i<100;i++){if(done.call())return;Thread.sleep(50);}
		throw new AssertionError("timed out waiting for "+what);
	}
	/**
	 * The menu, woken by its first key.
	 */
	static GameScreen menu() throws Exception {
		start();
		if(midlet.state!=1)midlet.setState(1);
		// the score and help screens draw into the buffer that the menu loop makes when it starts
		waitFor("the menu's buffer",()->screen.bufferGraphics!=null);
		if(!screen.menuReady)press(53);
		return screen;
	}
	static void press(int keyCode){screen.keyPressed(keyCode);screen.keyReleased(keyCode);}
	/**
	 * Holds a key down for that many frames.
	 */
	static void hold(int keyCode,int frames){screen.keyPressed(keyCode);step(frames);screen.keyReleased(keyCode);}
	/**
	 * Rows y to y+h of the back buffer of the menu, score and help screens, once two reads 60 ms
	 * apart agree, so that no half-drawn frame is taken.
	 */
	static int[] settled(int y,int h) throws Exception {
		int[] a=new int[176*h],b=a.clone();
		do{System.arraycopy(b,0,a,0,a.length);Thread.sleep(60);screen.loadingImage.getRGB(b,0,176,0,y,176,h);}while(!java.util.Arrays.equals(a,b));
		return b;
	}
	/**
	 * Starts a game from the menu and loads the level, with the game thread stopped so that the
	 * test steps the frames.
	 */
	static GameScreen play(int level) throws Exception {
		menu();
		midlet.commandAction(midlet.play,screen);
		stopGame();
		screen.level=level;
		screen.loadLevel(level);
		step(2);
		printed();
		return screen;
	}
	/**
	 * Stops the game loop and waits for its last frame to end.
	 */
	static void stopGame() throws InterruptedException {Thread t=screen.gameThread;screen.gameThread=null;if(t!=null)t.join(5000);}
	/**
	 * Plays the level with the player standing in the cell of its enemy i, or up rows above it.
	 */
	static Enemy nearEnemy(int level,int i,int up) throws Exception {
		play(level);Enemy e=(Enemy)screen.enemies.elementAt(i);
		place(e.posX/screen.tileWidth,e.id/screen.mapCols-up);screen.onGround=up==0;screen.cooldown=0;return e;
	}
	static void step(int frames){for(int i=0;i<frames;i++)screen.updateGame(0);}
	/**
	 * Puts the player's feet on the top of cell (col, row+1), that is standing in cell (col, row).
	 */
	static void place(int col,int row){
		screen.worldX=col*screen.tileWidth;screen.worldY=(row+1)*screen.tileHeight+1;
		screen.velX=0;screen.velY=0;screen.onGround=false;
	}
	/**
	 * Sets a cell in both the cell bytes and the map.
	 */
	static void tile(int col,int row,int tile){
		screen.cells[col+row*screen.mapCols]=(byte)tile;
		screen.levelMap.setCell(col,row,tile);
	}
}
