/*
 * Runs every screen of a small platform game on one canvas: a timed splash, a sliding icon menu, a
 * scrolling score table, a scrolling text page and the game itself. Each screen is a loop on its
 * own thread, and run() picks the loop by comparing the current thread with the thread fields.
 * Setting a thread field to null, or to a new thread, makes the old loop leave at its next check,
 * which is how stopThreads and the start methods switch screens. Key events become bits in
 * keyMask; handleKeys first lets handleInput drive the menus and then turns the bits into keyType,
 * keyDir and pendingKey, which updateGame reads each frame. Levels are byte cell grids read by
 * loadLevelData into cells and mirrored in levelMap; updateGame moves the player against those
 * cells, and paintGame draws the map and sprite layers offset by viewX and viewY.
 */
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.color_game.TiledLayer;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.media.Controllable;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.Player;
import com.siemens.mp.media.control.VolumeControl;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameCanvas implements Runnable {

	// ---- game engine fields ----
	LayerManager layerManager;
	/**
	 * Managers are only ever appended here, so an index returned by addLayerManager stays valid;
	 * the layer helpers below look a manager up by that index.
	 */
	Vector layerManagers=new Vector();
	public GameMidlet midlet;
	Image sceneImage;
	/**
	 * sounds, soundKinds and soundIds are parallel: one index holds the object, its kind (1 for a
	 * MelodyComposer, 3 or 5 for a Player) and the numeric sound id. startSound appends to all
	 * three, and on a failed player creation it removes the id and kind again so the indexes stay
	 * aligned.
	 */
	Vector sounds=new Vector();
	Vector soundKinds=new Vector();
	Vector soundIds=new Vector();
	/**
	 * Passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
	 */
	private int volume=100;
	public Thread gameThread=null;
	/**
	 * Milliseconds per frame, set by setFrameDelay as 1000/fps; the constructor passes 9, giving
	 * 111 ms.
	 */
	int frameDelay=0;
	public boolean useGameActions=false;
	/**
	 * Read from sound resource 5 and indexed by an angle in 0..255; runMenuLoop divides entries by
	 * 127 and reads the x term a quarter turn (64 steps) ahead of the y term.
	 */
	public byte[] sinTable;
	/**
	 * One bit per key in keyMask: bits 0 to 9 are the digit keys, 10 is star, 11 is pound, 14 and
	 * 15 are the two configured keys, and 22 to 26 are game actions when useGameActions is set.
	 */
	public final static int BIT_0=0x1;
	public final static int BIT_1=0x2;
	public final static int BIT_2=0x4;
	public final static int BIT_3=0x8;
	public final static int BIT_4=0x10;
	public final static int BIT_5=0x20;
	public final static int BIT_6=0x40;
	public final static int BIT_7=0x80;
	public final static int BIT_8=0x100;
	public final static int BIT_9=0x200;
	public final static int BIT_10=0x400;
	public final static int BIT_11=0x800;
	public final static int BIT_12=0x1000;
	public final static int BIT_13=0x2000;
	public final static int BIT_14=0x4000;
	public final static int BIT_15=0x8000;
	public final static int BIT_16=0x10000;
	public final static int BIT_17=0x20000;
	public final static int BIT_18=0x40000;
	public final static int BIT_19=0x80000;
	public final static int BIT_20=0x100000;
	public final static int BIT_21=0x200000;
	public final static int BIT_22=0x400000;
	public final static int BIT_23=0x800000;
	public final static int BIT_24=0x1000000;
	public final static int BIT_25=0x2000000;
	public final static int BIT_26=0x4000000;
	/**
	 * Number of extra device key codes, read from configs 5000 and 5001 by init.
	 */
	public final static int KEY_COUNT=2;
	public int[] keyCodes=new int[KEY_COUNT];
	/**
	 * Held key bits, rebuilt by keyPressed and cleared by keyReleased; handleKeys receives the
	 * whole mask, so several held keys can be seen at once.
	 */
	protected long keyMask;
	public final static int COUNT_7=7;
	public final static int COUNT_20=20;
	public final static int COUNT_10=10;

	// ---- menu fields ----
	Thread menuThread = null;
	Thread scoreThread=null;
	Thread loadingThread=null;
	Thread textThread=null;
	/**
	 * progress is a percentage used by paintLoading to size the bar; selected indexes commands;
	 * scrollState is 1 to scroll the text up, 6 to scroll it down and 0 to stop.
	 */
	int progress=0;
	int selected=0;
	int scrollState=0;
	Image menuBackground=null;
	/**
	 * Gets a copy of the menu background with every other pixel, in a checkerboard offset by row
	 * parity, painted in bgColor.
	 */
	Image ditherBuffer=null;
	/**
	 * Holds the splash image during runLoadingScreen; runMenuLoop then replaces it with a
	 * canvas-sized off-screen buffer that the menu, score and text loops draw into and
	 * paintLoading copies to the screen.
	 */
	Image loadingImage=null;
	Graphics bufferGraphics=null;
	Command commands[];
	Command selectedCommand;
	long frame=0;
	/**
	 * moveStart is the time the current menu slide began; moveState is 0 when idle, 2 when items
	 * slide left and 5 when they slide right.
	 */
	long moveStart=-1;
	int moveState=0;
	int commandCount;
	boolean menuReady=false;
	Font titleFont;
	Vector itemSprites;
	int startXs[];
	int minX,maxX,itemSpacing,menuLayerIndex;
	int textColor=0;
	int bgColor=0;
	/**
	 * Text page area sized from the canvas at construction, leaving room for the title bar and the
	 * scrollbar.
	 */
	int textWidth=getWidth()-10;
	int textHeight=getHeight()-26;
	/**
	 * Scratch state shared by initText and runTextLoop; breakIdx and rowY are reused for line
	 * breaking and again for drawing.
	 */
	int lineWidth,lineHeight,rowY=2,textPos,lineLen,breakIdx,spaceIdx,maxScroll=0;
	Font boldFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
	Font plainFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
	String text,rest,lineText,title;
	Vector textLines;
	int scrollOffset=0;

	static final int DEFAULT_GAP=20;

	// ---- game state fields ----
	boolean skipFrame=false;
	boolean firstRun=true;
	boolean dirty=false;
	/**
	 * Index of the player and sprite layer manager; -1 until loadConfig creates it on its first
	 * call.
	 */
	public int spriteLayer=-1;
	int score,level;
	/**
	 * tileTick paces scrollLava (one step every 30 frames) and waterTick paces scrollWater (one
	 * step every 3 frames).
	 */
	byte tileTick=0,waterTick=0;
	/**
	 * Cell index of the rising hazard front; loadLevel sets it to 1999 and scrollLava moves it
	 * backwards through the array.
	 */
	int lavaRow;
	Image spareImage;
	long timeA, timeB;
	/**
	 * keyDir is 2 for left and 5 for right; keyType is 1 for a jump and 6 for the crouch-like
	 * stance; pendingKey holds ACTION_CODE while an attack is requested.
	 */
	int keyDir,keyType,pendingKey;
	long lastKeys;
	boolean pendingSound=false;
	int groundY;
	int lives;
	int health;
	boolean levelPending;
	static final int MODE_0=0;
	static final int MODE_1=1;
	int effectTicks;
	byte lavaPhase;
	int facing=1,velX,velY,worldX,worldY,animFrame;
	/**
	 * playerState follows the code: 0 and 1 walk left and right (equal to facing), 3 and 4 are the
	 * keyType 6 stance, 5 is dead, 6 to 9 are airborne (6+facing*2, plus 1 while falling) and
	 * ACTION_CODE marks an attack.
	 */
	static final int STATE_0=0,STATE_1=1,STATE_2=2,STATE_3=3,STATE_5=5,STATE_6=6;
	static final int ACTION_CODE=1001;
	/**
	 * bigTimer above BIG_TIME means the big form. Each tile 35 adds BIG_OFFSET and updateGame
	 * subtracts 1 per frame, so one pickup at 0 gives 199 and no change, while a second pickup at,
	 * say, 150 gives 349, crosses 200 and switches form for 149 frames.
	 */
	static final int BIG_TIME=200;
	static final int BIG_OFFSET=BIG_TIME-1;
	/**
	 * shotCharge must exceed this before a projectile can be fired.
	 */
	static final int CHARGE_LIMIT=220;
	int screenWidth;
	boolean spareFlag=false;
	Graphics bgGraphics;
	/**
	 * Starts at 2, which no walk, stance or airborne rule produces, so the first frame always sees
	 * a state change.
	 */
	int playerState=2;

	// ---- current player sprite size ----
	int playerHeight,playerWidth;

	int spareInt2;
	/**
	 * Per-state animation frame ranges, indexed by playerState; firstFrames, lastFrames and
	 * idleFrames point at the normal set or at one of the two big sets. The idle tables are
	 * indexed by facing.
	 */
	byte[] normalFirstFrames={0x12,0x02,0x00,0x11,0x06,0x11,0x10,0x0F,0x07,0x08,0x09,0x0C};
	byte[] normalLastFrames={0x14,0x05,0x02,0x11,0x06,0x11,0x10,0x0F,0x07,0x08,0x0B,0x0E};
	byte[] animBigFirstFrames={0x08,0x04,0x00,0x0C,0x00,0x0C,0x09,0x0A,0x05,0x06,0x08,0x08};
	byte[] animBigLastFrames={0x0B,0x07,0x00,0x0F,0x04,0x0F,0x0B,0x0B,0x05,0x06,0x0B,0x0B};
	byte[] stillBigFirstFrames={0x05,0x01,0x00,0x09,0x00,0x09,0x06,0x07,0x02,0x03,0x05,0x05};
	byte[] stillBigLastFrames={0x08,0x04,0x00,0x09,0x00,0x09,0x08,0x08,0x02,0x03,0x08,0x08};
	byte[] animBigIdleFrames={12,0};
	byte[] stillBigIdleFrames={9,0};
	byte[] normalIdleFrames={21,0};
	byte[] firstFrames;   // first animation frame per state
	byte[] lastFrames; // last animation frame per state
	byte[] idleFrames;    // idle frame base per facing
	byte[] bigLastFrames;
	byte[] bigFirstFrames;
	byte[] bigIdleFrames;
	boolean hasEndScreen=false;
	/**
	 * Counts idle frames so the idle animation cycles through idleFrames[facing] plus 0..2 (0..3
	 * in the big form).
	 */
	int animTick=0;
	/**
	 * viewX and viewY are the map's screen offset, never positive and clamped in updateGame so the
	 * view stays inside the map.
	 */
	int viewX,viewY,parallaxPct,spareD,spareE,spareF;
	int cameraX=30;
	int cameraY=40;
	/**
	 * Cell indexes that held tile 35 when the level file was read; a replay of the same level
	 * writes 35 back into them.
	 */
	int[] solidCells;
	int solidCount;
	public boolean fastEnemies=false;
	/**
	 * Tile ids read from configs 200 to 222 by loadConfig. updateGame treats
	 * tileSolidMin..tileSolidMax as walls, tileBlockMin..tileEnemyMax as deadly, and cells between
	 * tileSolidMax and tileBlockMin as pickups.
	 */
	byte tileFirst;
	byte tileSpikes;
	byte tileSolidMin;
	byte tileSolidMax;
	byte tileKey;
	byte tileSpeedUp;
	byte tileHeal;
	byte tileBonus;
	byte tileExit;
	byte tileStart;
	byte tileDoor;
	byte tileTriggerMin;
	byte tileTriggerMax;
	byte tileBlockMin;
	byte tileBlockMax;
	byte tileBlockFill;
	byte tileEnemyMax;
	byte tileFlag;
	byte tileTrap;
	byte tileTrapFill;
	byte tileEffectMin;
	byte tileEffectMax;
	byte tileDeadly;
	byte[] spareTable1;
	byte[] spareTable2;
	byte[] spareTable3;
	byte[] spareTable4;
	boolean bigMode=false;
	Image playerSheet,tileSheet;
	Vector enemies=new Vector();
	/**
	 * Maps an Integer cell index to the Trigger built for a -3 marker at that cell.
	 */
	Hashtable triggers=new Hashtable();
	FrameSprite[] spareSprites;
	byte[] spareBytes5={0x01,0x01,0x01};
	byte[] palette1;
	byte[] palette2;
	byte[] frameOffsets={0x04,0x08,0x0C};
	byte[][] spareTables5;
	byte[][] spareTables6;
	FrameSprite pendingLayer;
	boolean attacking=false;
	boolean exitPending=false;
	boolean showEnd=false;
	/**
	 * speedTimer is set to 80 by the speed-up tile and counts down each frame; while it is above 0
	 * gravity adds 2 scaled pixels per frame, otherwise at least 3.
	 */
	int cooldown;
	int speedTimer=1;
	public int tileWidth;
	public int tileHeight;
	/**
	 * Every pixel constant in the game is multiplied by scaleNum and then divided by scaleDen,
	 * truncating: with 3 and 2, the 6 pixel fall cap becomes 9 and a 1 pixel nudge becomes 1.
	 */
	public int scaleNum,scaleDen;
	/**
	 * loadedLevel of -1 forces loadLevel to read the file; spawnX and spawnY are pixel positions
	 * of the spawn cell's bottom-left corner.
	 */
	int gemCount,loadedLevel=-1,spawnX,spawnY,areaNum,spareL;
	Image bgImage;
	boolean onGround;
	boolean onBlock;
	boolean bonusLevel;
	boolean hudBlink=false;
	/**
	 * mapWidth and mapHeight hold cell counts while loadLevelData reads the file and pixel sizes
	 * afterwards, so mapWidth/tileWidth is the column count; mapCols stays in cells.
	 */
	public int mapHeight;
	public int mapWidth;
	public int mapCols;
	/**
	 * Index in movingBlocks of the block the player stands on, or -1.
	 */
	int bounceIdx=-1;
	FrameSprite player,spareSprite,deathSprite;
	int stepCount=0;
	public LevelMap levelMap;
	/**
	 * Level grid in row-major order; a level larger than 2300 cells makes readFully throw and
	 * loadLevelData return without building the map.
	 */
	byte[] cells=new byte[2300];
	int hazardCount;
	/**
	 * Deadly cells animated each frame; loadLevelData records only the first 40.
	 */
	int[] hazardCells=new int[40];
	Image hudBar,hudBuffer;
	Image spareImage2;
	Image spareImage3;
	Image screenImage,barImage,endImage,winImage;
	Image exitImage;
	boolean loadFailed=false;
	Graphics hudGraphics;
	int spareT,popupScroll,standTicks;
	boolean jumpLatched=false;
	int tileLeft,tileRight;
	/**
	 * changedTiles lists cells stepping through the effect tile range. cellChanges packs the cell
	 * index in the low 16 bits and its original tile in bits 16 to 23: cell 1234 with tile 20 is
	 * stored as 1234+20*65536.
	 */
	Vector changedTiles=new Vector();
	Vector cellChanges=new Vector();
	boolean lowMemory=false;
	Image digitImage;
	Image fontImage;
	/**
	 * drawText uses a character's position here as its glyph index; other characters map to
	 * ch-65+14, so 'A' is glyph 14 and 'Z' 39, and '[' and '\\' (standing for '!' and '?') are 40
	 * and 41, giving the 42 glyphs of the font strip.
	 */
	static final String CHARSET=".,:-0123456789";
	boolean spareF1,lavaDown,spareF2;
	public boolean hasBg=false;
	int spareN1;
	int tileValue,slideDist,tileIdx,loopIdx,lastState;
	long spareL2,spareL3;
	byte tileTemp;
	boolean wasOnGround=true,useImageBg;
	String popupMsg="";
	int popupTicks,grayColor=0xCCCCCC;
	Vector movingBlocks  = new Vector();
	Vector floaters      = new Vector();
	Vector floaterDirs   = new Vector();
	Image floatImage;
	public int blockLayer;
	/**
	 * camXs[1] sits a quarter of the free width from the left and camXs[2] the same distance from
	 * the right; the active value is camXs[facing+1].
	 */
	int bounceBoost=0,bounceDelta=0,camXs[]=new int[3];
	Image popupFrame,popupTile;
	int hitHalfW,hitX;
	/**
	 * popupState above 0 means a popup is open; popupY is how far it has slid in; levelMark is the
	 * highest event number already shown.
	 */
	int popupState=0,popupY=0,popupChar=0,levelMark=0;
	String popupText="";
	Image popupImage;
	/**
	 * Frames left of the form-change flash; positive counts down after becoming big and negative
	 * counts up after shrinking.
	 */
	int shake=0;
	FrameSprite flashSprite,bigDeathSprite;
	/**
	 * killCount resets each time updateDifficulty advances stage.
	 */
	int bigTimer=0,killCount=0,stage=0;
	int maxSpeedX=2,jumpVel=2,kickVel=2;
	int attackPower=10,attackFrames=0;
	public int endCountdown=-1;
	Image bigPlayerImage;
	int normalWidth,normalHeight,bigWidth,bigHeight,hitLeft,hitTop,halfW,hitHeight;
	Image hudIcons;
	int deathX=0;
	/**
	 * shotCharge grows each frame from stage 3 on; above 220 a shot is possible.
	 */
	int effectLayer,projLayer,shotCharge=0;
	boolean attackReady=false;
	Image projImage,bonusImage;
	Vector projectiles=new Vector();
	/**
	 * Only used on level 4: cells emptied and enemy ids killed there, replayed when the level is
	 * loaded again.
	 */
	Vector collectedIds=null;
	Vector effects=null;
	int dustTimer;
	FrameSprite dustSprite;
	/**
	 * One-byte record stored under id 1 by handleKeys when a popup closes.
	 */
	byte[] markRecord=new byte[1];
	/**
	 * One row per -2 marker: the event number read from the file and the cell index it sits on.
	 */
	int[][] tileEvents;
	Image heartImage;
	FrameSprite heartSprite;
	/**
	 * Starts at 3 so the first damage shows the heart sprite; updateGame raises it by two per
	 * frame while it is below 3.
	 */
	int heartTimer=3;
	boolean loaded;
	int spareCfg;
	/**
	 * Shared by playSoundThrottled and canPlaySound to allow at most one throttled sound per
	 * second.
	 */
	long lastSoundTime=0;
	/**
	 * Frames left before updateHud redraws; updateGame keeps calling updateHud while it is above
	 * 0.
	 */
	int hudTimer=-1;

	// hud layout values read by loadHudConfig
	int hudPadX,hudBarH,hudBarMax,hudPadY,hudBarX,hudBarW,hudIconX,hudBarY;
	int hudLevelX,hudLevelY,hudScoreX,hudScoreY,hudLivesX,hudLivesY;

	int[] levelCodesA = {0x2A,0x2A,0x34,0x36,0x33,0x23};
	int[] levelCodesB = {0x2A,0x2A,0x35,0x38,0x35,0x23};
	int spareM,spareS;

	public void setMidlet(GameMidlet midlet){this.midlet=midlet;}
	/**
	 * Also leaves the new manager in layerManager.
	 */
	public int addLayerManager(){layerManager=new LayerManager();layerManagers.addElement(layerManager);return layerManagers.size()-1;}
	public void paint(Graphics g){paintGame(g);}
	public void playTone(int note,int duration){Sound.playTone(note,duration);}
	/**
	 * The first two bytes are the tempo, high byte first (0x00,0x78 gives 120 BPM), followed by
	 * note and length byte pairs masked to 0..255. A trailing odd byte makes the index run past
	 * the array; the exception ends the loop and the notes already appended are kept.
	 */
	private MelodyComposer buildMelody(byte[] data){
		MelodyComposer mc=new MelodyComposer();
		int i=0;
		mc.setBPM((data[i++]<<8)|(data[i++]&0xff));
		try{
			while(i<data.length){
				mc.appendNote(data[i++]&0xff,data[i++]&0xff);
			}
		}catch(Exception e){}
		return mc;
	}
	public void playSound(int id){startSound(id,false);}
	/**
	 * Stops any playing sound first, so only one sound plays at a time. A cached id replays its
	 * stored object; otherwise the resources /_<HEX>.mid, .mmf and .mel are probed in that order
	 * (id 161 gives /_A1.mid), and if none exists the data comes from GameMidlet.readSound. Every
	 * exception is swallowed.
	 */
	public void startSound(int id,boolean looping){
		if(!midlet.soundOn)return;
		stopSounds();
		Player p=null;
		try{
			// The position of id in soundIds is also the position of its kind and object.
			if(soundIds.indexOf(new Integer(id))>-1){
				int type=((Integer)soundKinds.elementAt(soundIds.indexOf(new Integer(id)))).intValue();
				if(type==1)((MelodyComposer)sounds.elementAt(soundIds.indexOf(new Integer(id)))).getMelody().play();
				else if(type==3||type==5){
					p=(Player)sounds.elementAt(soundIds.indexOf(new Integer(id)));
					VolumeControl vc=(VolumeControl)((Controllable)p).getControl("VolumeControl");
					if(vc!=null)vc.setLevel(volume);
					// A loop count of -1 repeats the sound until stopped; 1 plays it once.
					p.setLoopCount(looping?-1:1);
					p.start();
				}
			} else {
				String format="";
				// The stream is opened only to test that the resource exists, then closed.
				InputStream in=getClass().getResourceAsStream("/_"+Integer.toHexString(id).toUpperCase()+".mid");if(in!=null){in.close();format="mid";}
				if(format.equals("")){
					in=getClass().getResourceAsStream("/_"+Integer.toHexString(id).toUpperCase()+".mmf");if(in!=null){in.close();format="mmf";}
				}
				if(format.equals("")){
					in=getClass().getResourceAsStream("/_"+Integer.toHexString(id).toUpperCase()+".mel");if(in!=null){in.close();format="mel";}
				}
				if(!format.equals("")){
					soundIds.addElement(new Integer(id));
					if(format.equals("mel")){
						soundKinds.addElement(new Integer(1));
						DataInputStream dis=new DataInputStream(getClass().getResourceAsStream("/_"+Integer.toHexString(id).toUpperCase()+".mel"));
						ByteArrayOutputStream baos=new ByteArrayOutputStream();
						int b;
						while((b=dis.read())!=-1)baos.write(b);
						dis.close();
						byte[] data=baos.toByteArray();
						baos.close();
						MelodyComposer mc=buildMelody(data);
						sounds.addElement(mc);
						mc.getMelody().play();
					} else {
						soundKinds.addElement(new Integer(format.equals("mid")?3:5));
						try{
							p=Manager.createPlayer("_"+Integer.toHexString(id).toUpperCase()+"."+format);
						}catch(Exception e){
							// The player was not added, so the id and kind appended above are
							// removed to keep the three vectors aligned.
							soundKinds.removeElementAt(soundKinds.size()-1);
							soundIds.removeElementAt(soundIds.size()-1);
							return;
						}
						// realize and prefetch acquire the resources before start, so the first
						// start does not wait for loading.
						p.realize();
						p.prefetch();
						VolumeControl vc=(VolumeControl)((Controllable)p).getControl("VolumeControl");
						if(vc!=null)vc.setLevel(volume);
						sounds.addElement(p);
						p.setLoopCount(looping?-1:1);
						p.start();
					}
				} else {
					// Without a resource file the data comes from the midlet, and getSoundType
					// decides whether it is a melody (1) or a MIDI player.
					byte[] data=GameMidlet.readSound(id);
					if(data==null)return;
					int type=midlet.getSoundType();
					soundIds.addElement(new Integer(id));
					soundKinds.addElement(new Integer(type));
					if(type==1){
						MelodyComposer mc=buildMelody(data);
						sounds.addElement(mc);
						mc.getMelody().play();
					} else {
						try{
							p=Manager.createPlayer(GameMidlet.soundPath(id),"device://midi");
						}catch(Exception e){
							soundKinds.removeElementAt(soundKinds.size()-1);
							soundIds.removeElementAt(soundIds.size()-1);
							return;
						}
						p.realize();
						p.prefetch();
						VolumeControl vc=(VolumeControl)((Controllable)p).getControl("VolumeControl");
						if(vc!=null)vc.setLevel(volume);
						sounds.addElement(p);
						p.setLoopCount(looping?-1:1);
						p.start();
					}
				}
			}
		}catch(Exception e){}
	}
	/**
	 * Melody.stop is static and stops any melody; each player is stopped on its own. Each entry
	 * has its own try so one failure does not skip the rest.
	 */
	public void stopSounds(){
		for(int i=0;i<soundIds.size();i++){
			try{
				int type=((Integer)soundKinds.elementAt(i)).intValue();
				if(type==1){
					Melody.stop();
				} else if(type==3||type==5){
					((Player)sounds.elementAt(i)).stop();
				}
			}catch(Exception e){}
		}
	}
	public void addLayer(int i,Layer layer){((LayerManager)layerManagers.elementAt(i)).append(layer);}
	public void removeLayer(int i,Layer layer){((LayerManager)layerManagers.elementAt(i)).remove(layer);}
	/**
	 * An index past the end is ignored.
	 */
	public void removeLayerAt(int i,int index){LayerManager lm=(LayerManager)layerManagers.elementAt(i);if(index<lm.getSize()) lm.remove(lm.getLayerAt(index));}
	/**
	 * Removes the first layer sz times, since each removal shifts the remaining layers down to
	 * index 0.
	 */
	public void clearLayers(int i){LayerManager lm=(LayerManager)layerManagers.elementAt(i);int sz=lm.getSize(); for(int j=0;j<sz;j++) lm.remove(lm.getLayerAt(0));}
	public void paintLayers(int i,Graphics g,int x,int y){((LayerManager)layerManagers.elementAt(i)).paint(g,x,y);}
	public void vibrate(long duration){if(midlet.vibrateOn)Vibrator.triggerVibrator((int)duration);}
	public void setLight(boolean on){if(on)Light.setLightOn();else Light.setLightOff();}
	/**
	 * The two configured key codes are stored as unsigned 16-bit values; anything above 32767 is
	 * turned back into a negative code, so 65530 becomes -6.
	 */
	public void init(GameMidlet mi){
		setMidlet(mi);
		sinTable=GameMidlet.readSound(5);
		for(int i=0;i<KEY_COUNT;i++){
			keyCodes[i]=mi.getConfig(5000+i);
			if(keyCodes[i]>32767)keyCodes[i]-=65536;
		}
	}
	public void setFrameDelay(int fps){frameDelay=1000/fps;}
	/**
	 * Runs until gameThread is replaced or nulled. Each frame updates, repaints and waits for the
	 * paint, then sleeps what is left of frameDelay but at least 5 ms: with 111 ms and a 30 ms
	 * frame it sleeps 81 ms.
	 */
	public void runGameLoop(){
		long lastTime=System.currentTimeMillis();
		while(Thread.currentThread()==gameThread&&gameThread!=null){
			long now=System.currentTimeMillis();
			long elapsed=now-lastTime;
			lastTime=now;
			updateGame(elapsed);
			repaint();
			serviceRepaints();
			try{
				Thread.sleep(Math.max(5,frameDelay-(System.currentTimeMillis()-now)));
			}catch(Exception e){}
		}
	}
	/**
	 * Digit, star, pound and the two configured keys set their own bits. Any other key is mapped
	 * through getGameAction, and when useGameActions is false the arrows and fire set the same
	 * bits as 4, 6, 2, 8 and 5, so both inputs steer alike.
	 */
	public void keyPressed(int keyCode){
		int key=0;
		if(keyCode == Canvas.KEY_NUM0) keyMask|=BIT_0;
		else if(keyCode == Canvas.KEY_NUM1) keyMask|=BIT_1;
		else if(keyCode == Canvas.KEY_NUM2) keyMask|=BIT_2;
		else if(keyCode == Canvas.KEY_NUM3) keyMask|=BIT_3;
		else if(keyCode == Canvas.KEY_NUM4) keyMask|=BIT_4;
		else if(keyCode == Canvas.KEY_NUM5) keyMask|=BIT_5;
		else if(keyCode == Canvas.KEY_NUM6) keyMask|=BIT_6;
		else if(keyCode == Canvas.KEY_NUM7) keyMask|=BIT_7;
		else if(keyCode == Canvas.KEY_NUM8) keyMask|=BIT_8;
		else if(keyCode == Canvas.KEY_NUM9) keyMask|=BIT_9;
		else if(keyCode == Canvas.KEY_POUND) keyMask|=BIT_11;
		else if(keyCode == Canvas.KEY_STAR) keyMask|=BIT_10;
		else if(keyCode == keyCodes[0]) keyMask|=BIT_14;
		else if(keyCode == keyCodes[1]) keyMask|=BIT_15;
		else{
			try{key = getGameAction(keyCode);}catch(Exception e){}
		if(key == Canvas.LEFT) {if(useGameActions) keyMask|=BIT_22; else keyMask|=BIT_4;}
		else if(key == Canvas.RIGHT) {if(useGameActions) keyMask|=BIT_23; else keyMask|=BIT_6;}
		else if(key == Canvas.UP) {if(useGameActions) keyMask|=BIT_24; else keyMask|=BIT_2;}
		else if(key == Canvas.DOWN) {if(useGameActions) keyMask|=BIT_25; else keyMask|=BIT_8;}
		else if(key == Canvas.FIRE) {if(useGameActions) keyMask|=BIT_26; else keyMask|=BIT_5;}
		}
		// Passes the accumulated mask, so handleKeys also sees keys still held from earlier
		// presses.
		if(keyMask!=0) handleKeys(keyMask);
	}
	public final void keyReleased(int keyCode){
		// Any release empties the whole mask, so the clears that follow find nothing left to
		// remove.
		keyMask=0;
		int key=0;
		try{key = getGameAction(keyCode);}catch(Exception e){}
		if(key == Canvas.LEFT) {if(useGameActions) keyMask&=~BIT_22; else keyMask&=~BIT_4;}
		else if(key == Canvas.RIGHT) {if(useGameActions) keyMask&=~BIT_23; else keyMask&=~BIT_6;}
		else if(key == Canvas.UP) {if(useGameActions) keyMask&=~BIT_24; else keyMask&=~BIT_2;}
		else if(key == Canvas.DOWN) {if(useGameActions) keyMask&=~BIT_25; else keyMask&=~BIT_8;}
		else if(key == Canvas.FIRE) {if(useGameActions) keyMask&=~BIT_26; else keyMask&=~BIT_5;}
		if(keyCode == Canvas.KEY_NUM0) keyMask&=~BIT_0;
		else if(keyCode == Canvas.KEY_NUM1) keyMask&=~BIT_1;
		else if(keyCode == Canvas.KEY_NUM2) keyMask&=~BIT_2;
		else if(keyCode == Canvas.KEY_NUM3) keyMask&=~BIT_3;
		else if(keyCode == Canvas.KEY_NUM4) keyMask&=~BIT_4;
		else if(keyCode == Canvas.KEY_NUM5) keyMask&=~BIT_5;
		else if(keyCode == Canvas.KEY_NUM6) keyMask&=~BIT_6;
		else if(keyCode == Canvas.KEY_NUM7) keyMask&=~BIT_7;
		else if(keyCode == Canvas.KEY_NUM8) keyMask&=~BIT_8;
		else if(keyCode == Canvas.KEY_NUM9) keyMask&=~BIT_9;
		else if(keyCode == Canvas.KEY_POUND) keyMask&=~BIT_11;
		else if(keyCode == Canvas.KEY_STAR) keyMask&=~BIT_10;
		else if(keyCode == keyCodes[0]) keyMask&=~BIT_14;
		else if(keyCode == keyCodes[1]) keyMask&=~BIT_15;
		// Passes the emptied mask; resetInput also drops keyType, keyDir, pendingKey and the jump
		// latch.
		resetInput(keyMask);
	}
	public void initGame(GameMidlet mi){init(mi);}

	// menu functions
	public void setCommands(Command commands[]){
		// Menu icons come from image 6+priority of each command and are cut into square frames of
		// the smaller image side, frame 1 being the highlighted look. The loop stops at the first
		// null entry, which sets commandCount.
		this.commands=commands;
		menuLayerIndex=addLayerManager();
		itemSprites=new Vector();
		int x=0;
		Image image=null;
		FrameSprite imageSprite=null;
		for(commandCount=0;commandCount<commands.length&&commands[commandCount]!=null;commandCount++){
			image=midlet.loadImage(6+commands[commandCount].getPriority());
			imageSprite=new FrameSprite(image,Math.min(image.getWidth(),image.getHeight()),Math.min(image.getWidth(),image.getHeight()));
			itemSprites.addElement(imageSprite);
			x=(getWidth()-image.getWidth())/2;
			itemSpacing=image.getWidth()*2;
			addLayer(menuLayerIndex,imageSprite);
		}
		// minX and maxX span commandCount slots around the centred slot x. With 4 commands, x=100
		// and spacing 40: minX=20 and maxX=140, and the loop below places items at 100, 140, 20
		// and 60, wrapping past maxX, so item 0 starts centred.
		minX=x-(commandCount/2)*itemSpacing;
		maxX=x+(commandCount-1-(commandCount/2))*itemSpacing;
		for(int i=0;i<commandCount;i++){
			((FrameSprite)itemSprites.elementAt(i)).setPosition(x,midlet.getConfig(5002));
			x+=itemSpacing;
			if(x>maxX)x=minX;
		}
		// Colours are built from three config values as red<<16, green<<8 and blue.
		textColor=(midlet.getConfig(5003)<<16)+(midlet.getConfig(5004)<<8)+midlet.getConfig(5005);
		bgColor =(midlet.getConfig(5006)<<16)+(midlet.getConfig(5007)<<8)+midlet.getConfig(5008);
		selectedCommand=commands[selected];
	}
	void setItemFrame(int index,boolean on){((FrameSprite)itemSprites.elementAt(index)).setFrame(on?1:0);}
	public void startGameThread(){gameThread=new Thread(this);gameThread.start();}
	public void stopThreads(){
		textThread=null;
		scoreThread=null;
		gameThread=null;
		loadingThread=null;
		menuThread=null;
	}
	/**
	 * All five loops share this Runnable; a thread that matches no field, for example one whose
	 * field was already cleared, returns at once.
	 */
	public void run(){
		Thread currentThread=Thread.currentThread();
		if(currentThread==loadingThread) runLoadingScreen();
		else if(currentThread==menuThread) runMenuLoop();
		else if(currentThread==gameThread) runGameLoop();
		else if(currentThread==scoreThread) runScoreLoop();
		else if(currentThread==textThread) runTextLoop();
	}
	public void startLoadingThread(){loadingThread=new Thread(this);loadingThread.start();}
	/**
	 * Shows image 0 for two seconds if it loads, then drops it and moves the midlet to state 1,
	 * the menu; any failure skips the wait.
	 */
	public void runLoadingScreen(){
		try{
			loadingImage=midlet.loadImage(0);
			if(loadingImage!=null){
				repaint();
				serviceRepaints();
				try{
					Thread.sleep(2000);
				}catch(Exception e){}
			}
		}catch(Exception e){}
		loadingImage=null;
		midlet.setState(1);
	}
	public void startMenuThread(){menuThread=new Thread(this);menuThread.start();}
	/**
	 * Draws into loadingImage every 50 ms until menuThread is cleared. Icons are drawn only once
	 * menuReady is set, which handleInput does on the first key press in state 1.
	 */
	public void runMenuLoop(){
		Graphics g;
		int canvasW=getWidth(),canvasH=getHeight();
		int iconCenterX=getWidth()/2;
		// Centre of the selected icon, which always sits at the screen centre after a slide.
		int iconCenterY=midlet.getConfig(5002)+((FrameSprite)itemSprites.elementAt(0)).getFrameHeight()/2;
		// Orbit radius of the dots: a quarter of the shorter screen side.
		int radius=Math.min(canvasW,canvasH)/4;
		frame=0;
		// The background and its dithered copy are built once and kept for later menu visits.
		if(menuBackground==null){
			menuBackground=midlet.loadImage(2);
			ditherBuffer=Image.createImage(menuBackground.getWidth(),menuBackground.getHeight());
			Graphics g2=ditherBuffer.getGraphics();
			g2.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			g2.setColor(bgColor);
			for(int y=0;y<getHeight();y++)
				for(int x=y%2;x<getWidth();x+=2)
					g2.drawLine(x,y,x,y);
		}
		loadingImage=Image.createImage(getWidth(),getHeight());
		bufferGraphics=loadingImage.getGraphics();
		titleFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		while(menuThread!=null){
			g=bufferGraphics;
			g.drawImage(menuBackground,0,0,Graphics.TOP|Graphics.LEFT);
			if(menuReady){
				if(moveState!=0){
					int s=-1;
					if(moveState==5)s=1;
					// One step per 20 ms; steps 0 to 10 cover one itemSpacing in 200 ms.
					int moveStep=(int)((System.currentTimeMillis()-moveStart)/20);
					if(moveStep<=10){
						for(int i=0;i<commandCount;i++){
							Layer ci=(Layer)itemSprites.elementAt(i);
							// Items move from their snapshot by step/10 of the spacing: spacing 40
							// at step 5 is a 20 pixel shift.
							ci.setPosition(startXs[i]+s*itemSpacing*moveStep/10,ci.getY());
						}
					}else{
						// After the slide, an item that left the row on one side jumps to the
						// other end, so the row keeps its wrap-around order.
						for(int i=0;i<commandCount;i++){
							Layer ci=(Layer)itemSprites.elementAt(i);
							if(ci.getX()<minX)ci.setPosition(maxX,ci.getY());
							else if(ci.getX()>maxX)ci.setPosition(minX,ci.getY());
							else ci.setPosition(startXs[i]+s*itemSpacing,ci.getY());
						}
						moveState=0;
					}
				}
				paintLayers(menuLayerIndex,g,0,0);
				// The angle advances 4 of 256 units per frame, a full turn every 64 frames; the
				// second trail starts half a turn (128) away.
				int angle=(int)((frame*4)%256);
				int startAngle=angle;
				// two rotating trails of dots around the selected icon
				for(int r=0;r<2;r++){
					for(int i=0;i<5;i++){
						// Five dots per trail, each 10 units further on, one pixel larger and
						// lighter grey (127, 159, 191, 223, 255 per channel).
						g.setColor((127+i*32<<16)+(127+i*32<<8)+(127+i*32));
						g.fillArc(
							sinTable[(angle+64)%256]*radius/127+iconCenterX-1-i/2,
							sinTable[angle]*radius/127+iconCenterY-1-i/2,
							2+i,2+i,0,360
						);
						angle=(angle+10)%256;
					}
					angle=(startAngle+128)%256;
				}
				// Label strip along the bottom, cleared in bgColor and then written in textColor.
				int yy=getHeight()-titleFont.getHeight()-1;
				g.setFont(titleFont);
				String title=commands[selected].getLabel();
				g.setColor(bgColor);
				g.fillRect(0,yy-1,getWidth(),titleFont.getHeight());
				g.setColor(textColor);
				g.drawString(title,canvasW/2,yy,Graphics.TOP|Graphics.HCENTER);
			}
			repaint();
			frame++;
			try{
				Thread.sleep(50);
			}catch(Exception e){}
		}
	}
	public void startScoreThread(){scoreThread=new Thread(this);scoreThread.start();}
	/**
	 * Builds the lines once, then redraws them every 100 ms until scoreThread is cleared.
	 */
	public void runScoreLoop(){
		Graphics g;
		titleFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_SMALL);
		int canvasW=getWidth(),canvasH=getHeight();
		int lineH=titleFont.getHeight();
		// Smallest bottom line position seen so far; it bounds how far x scrolls before the list
		// restarts from below the clip area.
		int mG=10000;

		g=bufferGraphics;
		g.setFont(titleFont);
		int k=0;
		// There are 25 slots: a title plus three per score, so at most 8 scores fit.
		String[] x1=new String[25];
		x1[k++]=midlet.getText(1);
		if(midlet.scoreCount!=0){
			for(int y=0;y<midlet.scoreCount;y++){
				x1[k++]=""+(y+1);
				// Names longer than 12 characters are cut to 10 plus "..".
				if(midlet.names[y].length()>12) x1[k++]=midlet.names[y].substring(0,10)+"..";
				else x1[k++]=midlet.names[y];
				x1[k++]=""+midlet.scores[y];
			}
		}else{
			String text=midlet.getText(29);
			// With no scores, the message splits at the first space at or after its middle; a 20
			// character text is searched from index 9. Without such a space the second line stays
			// empty.
			int i0=text.indexOf(' ',text.length()/2-1);
			if(i0!=-1){
				x1[k++]=text.substring(0,i0);
				x1[k++]=text.substring(i0+1);
			}else{x1[k++]=text;x1[k++]="";}
		}
		frame=0;
		int x=0;
		int pX=5;
		int cW=canvasW-10;
		int pY=10;
		int cH=canvasH-20;
		while(scoreThread!=null){
			g=bufferGraphics;
			g.setColor(bgColor);g.fillRect(0,0,getWidth(),getHeight());
			g.setClip(pX,pY,cW,cH);
			g.setColor(textColor);
			int k2=0;
			// scroll the score list once it has been shown for a while
			if(midlet.scoreCount>0&&frame>50){if(x<mG+canvasH+pY)x++;else x=-cH;}
			// Entries draw in the order x1 was filled: title, then per score its rank, name and
			// points.
			int y=pY+lineH-x;
			g.drawString(x1[k2++],getWidth()/2,y,Graphics.HCENTER|Graphics.BASELINE);
			y+=lineH;
			if(midlet.scoreCount!=0){
				for(int i3=0;i3<midlet.scoreCount;i3++){
					g.setColor(textColor);
					// Rank right-aligned at pX+10, name left-aligned at pX+20, points
					// right-aligned one line lower.
					g.drawString(x1[k2++],pX+10,y,Graphics.BASELINE|Graphics.RIGHT);
					g.drawString(x1[k2++],pX+20,y,Graphics.BASELINE|Graphics.LEFT);
					y+=lineH;
					g.drawString(x1[k2++],pX+cW,y,Graphics.BASELINE|Graphics.RIGHT);
					y+=lineH;
				}
			}else{
				g.drawString(x1[k2++],canvasW/2,y,Graphics.HCENTER|Graphics.BASELINE);
				y+=lineH;
				g.drawString(x1[k2++],canvasW/2,y,Graphics.HCENTER|Graphics.BASELINE);
			}
			if(y<mG)mG=y;
			g.setClip(0,0,canvasW,canvasH);
			repaint();
			frame++;
			try{
				Thread.sleep(100);
			}catch(Exception e){}
		}
	}
	/**
	 * Breaks the about text into lines no wider than textWidth and starts textThread to show it.
	 * Each pass tries an explicit newline first, then word wrap, then character wrap, and advances
	 * textPos by lineLen.
	 */
	public void initText(){
		textLines=new Vector();
		// The text is message 200, the midlet's separator and the MIDlet-Version property.
		text=midlet.getText(200)+midlet.separator+midlet.getAppProperty("MIDlet-Version");
		title=midlet.getText(2);
		lineHeight=plainFont.getHeight();
		// A backslash in the stored text marks a line break.
		text=text.replace('\\','\n');
		// split the text into lines that fit the text width
		for(textPos=0;textPos<text.length();textPos+=lineLen){
			lineWidth=0;rest=text.substring(textPos);
			// The part before the newline is measured in the bold font though lines are drawn in
			// the plain font; lineLen is then raised by one to consume the newline itself.
			if((breakIdx=rest.indexOf('\n'))!=-1&&(lineWidth=boldFont.stringWidth(rest.substring(0,breakIdx)))<textWidth){
				lineLen=breakIdx;lineText=rest.substring(0,lineLen);lineLen++;
			}else{
				// Word wrap: breakIdx steps from space to space, and lineLen keeps the last end
				// that still fit. For "aa bb cc" where only "aa bb " fits, lineLen ends at 6, the
				// line keeps its trailing space and the next line starts at "cc".
				if((breakIdx=rest.indexOf(' '))!=-1&&plainFont.stringWidth(rest.substring(0,breakIdx))<textWidth){
					do{
						lineLen=breakIdx;
						if(breakIdx<rest.length()&&(spaceIdx=rest.substring(breakIdx).indexOf(' '))!=-1)breakIdx+=spaceIdx+1;
						else breakIdx=rest.length();
					}while(lineLen<rest.length()&&plainFont.stringWidth(rest.substring(0,breakIdx))<textWidth);
				}else{
					// Character wrap for text with no space that fits: grow until the width is
					// reached, then step back one character.
					lineLen=0;
					do{lineLen++;}while(lineLen<rest.length()&&plainFont.stringWidth(rest.substring(0,lineLen))<textWidth);
					if(plainFont.stringWidth(rest.substring(0,lineLen))>=textWidth)lineLen--;
				}
				lineText=rest.substring(0,lineLen);
			}
			textLines.addElement(lineText);
		}
		// Height of all lines plus one spare line, less the visible height, never below 0: 20
		// lines of 12 pixels in a 150 pixel area gives 102.
		maxScroll=Math.max(0,(textLines.size()+1)*lineHeight-textHeight);
		textThread=new Thread(this);textThread.start();
	}
	/**
	 * Scrolls 8 pixels per 50 ms frame while scrollState is 1 or 6, clamped to 0..maxScroll.
	 */
	public void runTextLoop(){
		Graphics g;
		while(textThread==Thread.currentThread()){
			g=bufferGraphics;
			g.setColor(bgColor);g.fillRect(0,0,getWidth(),getHeight());
			if(scrollState==1)scrollOffset=Math.max(0,scrollOffset-8);
			else if(scrollState==6)scrollOffset=Math.min(maxScroll,scrollOffset+8);
			g.setColor(textColor);g.setFont(boldFont);g.setClip(0,0,getWidth(),getHeight());
			g.fillRect(0,0,getWidth(),boldFont.getHeight()+1);
			g.setColor(bgColor);g.drawString(title,2,2,Graphics.TOP|Graphics.LEFT);
			g.setColor(textColor);
			g.drawRect(getWidth()-6,16,4,textHeight);
			// The 16 pixel thumb moves across textHeight-16 in step with scrollOffset; Math.max
			// keeps the divisor at 1 when the text fits and maxScroll is 0.
			g.fillRect(getWidth()-6,16+scrollOffset*(textHeight-16)/Math.max(1,maxScroll),4,16);
			g.setClip(2,16,textWidth,textHeight);
			// The first drawn line is scrollOffset/lineHeight, and rows start at whole-line steps,
			// so the text moves a line at a time.
			rowY=16;breakIdx=scrollOffset/lineHeight;
			g.setFont(plainFont);
			while(rowY<16+textHeight&&breakIdx<textLines.size()){
				g.drawString((String)textLines.elementAt(breakIdx),2,rowY,Graphics.TOP|Graphics.LEFT);
				breakIdx++;
				rowY+=lineHeight;
			}
			g.setClip(0,0,getWidth(),getHeight());
			repaint();
			try{
				Thread.sleep(50);
			}catch(Exception e){}
		}
	}

	public void setProgress(int p){progress=p;repaint();serviceRepaints();}
	/**
	 * In state 1 shows the off-screen menu buffer with a progress bar over the label strip; in
	 * states 0, 3 and 4 centres the image on black. Other states draw nothing.
	 */
	public void paintLoading(Graphics g){
		int state=midlet.state;
		g.setClip(0,0,getWidth(),getHeight());
		if(state==1&&loadingImage!=null){
			g.drawImage(loadingImage,0,0,0);
			int y=getHeight()-titleFont.getHeight()-1;
			if(progress>0){
				g.setColor(bgColor);
				g.fillRect(0,y-1,getWidth(),titleFont.getHeight());
			}
			g.setColor(textColor);
			// Bar width is proportional: on a 240 pixel screen, progress 50 fills 120 pixels.
			g.fillRect(0,y-1,getWidth()*progress/100,titleFont.getHeight());
		}else if((state==3||state==4||state==0)&&loadingImage!=null){
			g.setColor(0);
			g.fillRect(0,0,getWidth(),getHeight());
			g.drawImage(loadingImage,(getWidth()-loadingImage.getWidth())/2,(getHeight()-loadingImage.getHeight())/2,0);
		}
	}
	/**
	 * Menu input. In state 2 (the game) only key 14 acts, returning to the menu. Elsewhere left/up
	 * and right/down move the selection with wrap-around, or scroll the text page in state 4, and
	 * a select key runs the chosen command or leaves a score or text page.
	 */
	public void handleInput(long keys){
		// The first key press in the menu only reveals the icons.
		if(!menuReady&&midlet.state==1){menuReady=true;return;}
		if(moveState!=0)return;
		// keyReleased(0) clears the held keys so the press is not handled again.
		if((keys&BIT_14)>0&&midlet.state==2){midlet.setState(1);keyReleased(0);return;}
		if(midlet.state==2) return;
		// Left or up takes the else branches below; only when neither is held can right or down
		// move forward.
		if((keys&BIT_4)<=0&&(keys&BIT_2)<=0&&(keys&BIT_22)<=0){
			if((keys&BIT_6)>0||(keys&BIT_8)>0||(keys&BIT_23)>0){
				if(midlet.state==1){
					moveState=2;selected=selected==commandCount-1?0:selected+1;
				}else if(midlet.state==4){
					scrollState=6;
				}
				// Clearing keys makes the select test below return, so a forward move never also
				// runs a command.
				keys=0;
			}
		}else if(midlet.state==1){
			moveState=5;selected=selected==0?commandCount-1:selected-1;
		}else if(midlet.state==4){
			scrollState=1;
		}
		// A slide started: record each icon's x so runMenuLoop can animate from it.
		if(moveState>0){
			selectedCommand=commands[selected];
			startXs=new int[commandCount];moveStart=System.currentTimeMillis();
			for(int i=0;i<commandCount;i++) startXs[i]=((FrameSprite)itemSprites.elementAt(i)).getX();
		}
		// Only 5, fire and the two configured keys select.
		if((keys&BIT_5)<=0&&(keys&BIT_26)<=0&&(keys&BIT_14)<=0&&(keys&BIT_15)<=0)return;
		// With a score or text thread running, the select keys return to the menu instead of
		// running a command; nothing runs while the loading thread is set.
		if(scoreThread==null&&textThread==null){
			if(loadingThread==null){
				midlet.commandAction(selectedCommand,this);
				keyReleased(0);
			}
		}else{
			midlet.setState(1);
			keyReleased(0);
		}
	}
	/**
	 * Releasing a key stops text page scrolling.
	 */
	public void resetKeys(long keys){
		scrollState=0;
	}

	public void vibrateOnEvent(long ms){if(midlet.vibrateOn)vibrate(ms);}
	public void playSoundIfEnabled(int id){if(midlet.soundOn)playSound(id);}

	public GameScreen(GameMidlet midlet){
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		initGame(midlet);
		setFrameDelay(9);
	}
	/**
	 * Reads tile ids, sizes and flags from config, loads images and builds the sprites, calling
	 * setProgress between steps so the loading bar advances. Layer managers and sprites are
	 * created only on the first call, guarded by firstRun, so later calls reuse them.
	 */
	public void loadConfig(){
		tileFirst      = (byte)midlet.getConfig(200);
		tileSpikes     = (byte)midlet.getConfig(201);
		tileSolidMin   = (byte)midlet.getConfig(202);
		tileSolidMax   = (byte)midlet.getConfig(203);
		tileKey        = (byte)midlet.getConfig(204);
		tileSpeedUp    = (byte)midlet.getConfig(205);
		tileHeal       = (byte)midlet.getConfig(206);
		tileBonus      = (byte)midlet.getConfig(207);
		tileExit       = (byte)midlet.getConfig(208);
		tileStart      = (byte)midlet.getConfig(209);
		tileDoor       = (byte)midlet.getConfig(210);
		tileTriggerMin = (byte)midlet.getConfig(211);
		tileTriggerMax = (byte)midlet.getConfig(212);
		tileBlockMin   = (byte)midlet.getConfig(213);
		tileBlockMax   = (byte)midlet.getConfig(214);
		tileBlockFill  = (byte)midlet.getConfig(215);
		tileEnemyMax   = (byte)midlet.getConfig(216);
		tileFlag       = (byte)midlet.getConfig(217);
		tileTrap       = (byte)midlet.getConfig(218);
		tileTrapFill   = (byte)midlet.getConfig(219);
		tileEffectMin  = (byte)midlet.getConfig(220);
		tileEffectMax  = (byte)midlet.getConfig(221);
		tileDeadly     = (byte)midlet.getConfig(222);
		bigWidth=midlet.getConfig(230);
		bigHeight=midlet.getConfig(231);
		hasEndScreen=midlet.getConfig(602)==1;
		lowMemory=midlet.getConfig(611)==1;
		// Also stored in a static of Enemy so every enemy sees the same setting.
		Enemy.fastMode=fastEnemies=midlet.getConfig(612)==1;
		spareCfg=midlet.getConfig(630);
		// setProgress repaints and waits for the paint, so each step shows before loading
		// continues.
		setProgress(5);
		playerSheet=midlet.loadImage(208);
		tileSheet=midlet.loadImage(52);
		Enemy.loadImages(midlet);
		// effectLayer gets the first game manager index, before the sprite, block and projectile
		// managers made below.
		if(firstRun)effectLayer=addLayerManager();
		hudIcons=midlet.loadImage(209);
		barImage=midlet.loadImage(215);
		setProgress(10);
		projImage=midlet.loadImage(217);
		bonusImage=midlet.loadImage(218);
		heartImage=midlet.loadImage(221);
		useImageBg=midlet.getConfig(185)==1;
		bgImage=midlet.loadImage(80);
		setProgress(15);
		exitImage=midlet.loadImage(219);
		if(firstRun)dustSprite=new FrameSprite(exitImage,midlet.getConfig(305),midlet.getConfig(306));
		if(firstRun)heartSprite=new FrameSprite(heartImage,midlet.getConfig(305),midlet.getConfig(306));
		// Config 613 picks the big form's animation tables and nulls the other set. A null
		// animBigIdleFrames later marks the second choice.
		setProgress(30);
		// pick the animation tables for the big form
		if((byte)midlet.getConfig(613)==1){bigLastFrames=animBigLastFrames;bigFirstFrames=animBigFirstFrames;stillBigLastFrames=null;bigIdleFrames=animBigIdleFrames;stillBigIdleFrames=null;stillBigFirstFrames=null;}
		else{bigLastFrames=stillBigLastFrames;bigFirstFrames=stillBigFirstFrames;bigIdleFrames=stillBigIdleFrames;animBigIdleFrames=null;animBigLastFrames=null;animBigFirstFrames=null;}
		hasBg=midlet.getConfig(152)==1;
		if(hasBg){
			floatImage=midlet.loadImage(220);
		}
		if(midlet.getConfig(600)==1&&hasEndScreen)endImage=midlet.loadImage(17);
		playerWidth=normalWidth=midlet.getConfig(162);
		playerHeight=normalHeight=midlet.getConfig(163);
		tileWidth=midlet.getConfig(160);
		tileHeight=midlet.getConfig(161);
		scaleNum=midlet.getConfig(168);
		scaleDen=midlet.getConfig(235);
		setProgress(50);
		halfW=playerWidth/2;
		hitHeight=playerHeight;
		hitHalfW=playerWidth/2;
		hitX=0;
		// Three values each from configs 190, 192, 194 and 191, 193, 195.
		palette1=new byte[]{(byte)midlet.getConfig(190),(byte)midlet.getConfig(192),(byte)midlet.getConfig(194)};
		palette2=new byte[]{(byte)midlet.getConfig(191),(byte)midlet.getConfig(193),(byte)midlet.getConfig(195)};
		if(firstRun){
			firstRun=false;
			try{
			spriteLayer=addLayerManager();
			blockLayer=addLayerManager();
			projLayer=addLayerManager();
			digitImage=midlet.loadImage(16);
			fontImage=midlet.loadImage(19);
			setProgress(60);
			hudBar=midlet.loadImage(48);
			hudBuffer=Image.createImage(hudBar.getWidth(),hudBar.getHeight());
			hudBuffer.getGraphics().drawImage(hudBar,0,0,Graphics.TOP|Graphics.LEFT);
			// The play area ends where the HUD bar begins; paintGame clips the level to groundY
			// and draws the HUD below it.
			groundY=getHeight()-hudBuffer.getHeight();
			setProgress(70);
			// cameraY centres the player's feet area vertically; cameraX centres the sprite
			// horizontally.
			cameraY=(getHeight()+playerHeight)/2;
			cameraX=(getWidth()-playerWidth)/2;
			camXs[0]=cameraX;
			// With a 176 pixel screen and a 24 pixel sprite: camXs[0]=76, camXs[1]=38,
			// camXs[2]=114.
			camXs[1]=(getWidth()-playerWidth)/4;
			camXs[2]=getWidth()-playerWidth-camXs[1];
			cameraX=camXs[facing+1];
			setProgress(75);
			player=new FrameSprite(playerSheet,playerWidth,playerHeight);
			Image deathImage=midlet.loadImage(210);
			deathSprite=new FrameSprite(deathImage,midlet.getConfig(603),midlet.getConfig(604));
			setProgress(80);
			bigPlayerImage=midlet.loadImage(211);
			popupFrame=midlet.loadImage(212);
			popupTile=midlet.loadImage(213);
			Image flashImage=midlet.loadImage(216);
			flashSprite=new FrameSprite(flashImage,flashImage.getWidth()/3,flashImage.getHeight()/2);
			loadHudConfig();
			Image bigDeathImage=midlet.loadImage(214);
			bigDeathSprite=new FrameSprite(bigDeathImage,midlet.getConfig(605),midlet.getConfig(606));
			bigDeathSprite.setVisible(false);
			setProgress(85);
			System.gc();
			Enemy.loadSounds(midlet);
			System.gc();
			setProgress(90);
			addLayer(spriteLayer,player);
			addLayer(spriteLayer,deathSprite);
			addLayer(spriteLayer,flashSprite);
			addLayer(spriteLayer,bigDeathSprite);
			addLayer(effectLayer,dustSprite);
			addLayer(effectLayer,heartSprite);
			player.setVisible(true);
			setProgress(100);
			screenWidth=getWidth();
			// The stored mark is read if present, but its byte and levelMark are set to 0 here, so
			// popups start from event 0 in each session.
			if(midlet.readBytes(1)!=null)markRecord=midlet.readBytes(1);else markRecord[0]=0;
			markRecord[0]=0;
			levelMark=0;hudGraphics=hudBuffer.getGraphics();
			if(hasEndScreen)GameMidlet.resetCache();
			setProgress(0);
			}catch(Exception e){}
		}
	}
	public void start(){startGameThread();}
	public void stop(){stopThreads();}
	/**
	 * Starts a new game at level 1 with full lives and score 0, reading the highest reached area
	 * from the "area" parameter and releasing the end and win images.
	 */
	public void restartLevel(){
		resetState();
		String p=midlet.getParam("area");
		areaNum=0;
		if(p!=null){
			areaNum=Integer.parseInt(p);
			// Areas above 3 set bonusLevel and clear levelPending before loadLevel runs below.
			if(areaNum>3){
				midlet.getText(230);
				bonusLevel=true;
				levelPending=false;
			}
		}
		collectedIds=null;
		if(!hasEndScreen)endImage=null;
		try{if(!hasEndScreen&&lowMemory) System.gc();}catch(Exception e){}
		screenImage=null;winImage=null;if(lowMemory)System.gc();
		killCount=0;
		level=1;stage=0;
		loadLevel(level);
	}
	/**
	 * Lowers health and refreshes the HUD; the heart sprite appears at most once per few frames
	 * because heartTimer must exceed 2. The first drop below 1 moves the player into state 5 and
	 * swaps in a death sprite.
	 */
	public void damagePlayer(int amount){
		health-=amount;updateHud();
		if(heartTimer>2){
			heartTimer=0;
			heartSprite.setVisible(true);
			heartSprite.setPosition(worldX+(facing==0?playerWidth*3/4:playerWidth/4),worldY-playerHeight/2);
			heartSprite.setFrame(GameMidlet.randomInt(3)*3);
		}
		// playerState 5 guards against running the death setup again while deadly tiles keep
		// calling this every frame.
		if(health<1&&playerState!=5){
			deathX=player.getX();
			// The death sprite starts 10 scaled pixels behind the player: to the right when facing
			// left (0), to the left when facing right.
			deathX+=facing==0?10*scaleNum/scaleDen:-(10*scaleNum/scaleDen);
			health=0;velX=0;velY=0;
			playerState=5;
			player.setVisible(false);
			// The big form uses its own death sprite and start frame.
			if(bigTimer>BIG_TIME){
				bigDeathSprite.setVisible(true);
				bigDeathSprite.setPosition(deathX,player.getY());
				bigDeathSprite.setFrame(facing==0?9:0);
			}else{
				deathSprite.setVisible(true);
				deathSprite.setPosition(deathX,player.getY());
				deathSprite.setFrame(facing==0?7:0);
			}
			dirty=true;
		}
	}
	/**
	 * Sets levelPending so the next updateGame calls loadLevel.
	 */
	public void resetState(){loadedLevel=-1;level=1;gemCount=0;score=0;levelPending=true;lives=4;}
	/**
	 * In the normal form the rectangle covers the half of the frame on the facing side, inset by
	 * configs 164 and 165 for attacks or 166 and 167 otherwise. With a 32 pixel frame facing left
	 * (0) and an inset of 2, x is 18 and the width 12. The big form uses the whole frame inset by
	 * configs 232 and 233.
	 */
	void setHitbox(int mode){
		// mode 3: attack hitbox, otherwise body hitbox
		if(player==null)return;
			if(!bigMode){
				if(mode==3&&facing==0) player.setCollisionRectangle(normalWidth/2+midlet.getConfig(164),midlet.getConfig(165),normalWidth/2-midlet.getConfig(164)*2,playerHeight-midlet.getConfig(165));
				else if(mode==3) player.setCollisionRectangle(midlet.getConfig(164),midlet.getConfig(165),normalWidth/2-midlet.getConfig(164)*2,playerHeight-midlet.getConfig(165));
				else if(facing==0) player.setCollisionRectangle(normalWidth/2+midlet.getConfig(166),midlet.getConfig(167),normalWidth/2-midlet.getConfig(166)*2,playerHeight-midlet.getConfig(167));
				else player.setCollisionRectangle(midlet.getConfig(166),midlet.getConfig(167),normalWidth/2-midlet.getConfig(166)*2,playerHeight-midlet.getConfig(167));
			}else player.setCollisionRectangle(midlet.getConfig(232),midlet.getConfig(233),playerWidth-midlet.getConfig(232)*2,playerHeight-midlet.getConfig(233));
	}
	/**
	 * Resets the player for a level start, restores the normal sprite if the big one is active,
	 * then either restores the grid of the level already loaded or reads the level file. All
	 * failures are swallowed, and the player is placed at spawnX, spawnY even then.
	 */
	public void loadLevel(int level){
		if(lowMemory) System.gc();
		try{
		if(pendingLayer!=null)releaseLevel();
		setHitbox(0);
		levelPending=false;bonusLevel=false;
			// When moving past level 3 from a level that is a multiple of 3, the "area" parameter
			// is raised to this level if it is higher.
			if(level>3&&this.loadedLevel%3==0){
				String pa=midlet.getParam("area");
				if(pa==null||level>Integer.parseInt(pa))midlet.setParam("area",""+level,true);
			}
			skipFrame=false;dirty=false;
			lavaRow=1999;
			// Health 100, no velocity, state 2 and bigTimer 0; heartTimer 3 re-arms the heart
			// sprite.
			facing=1;health=100;velY=0;velX=0;playerState=2;lastKeys=0;bigTimer=0;popupState=0;popupChar=0;popupY=0;heartSprite.setVisible(false);heartTimer=3;
			firstFrames=normalFirstFrames;lastFrames=normalLastFrames;idleFrames=normalIdleFrames;
			// A wider sprite means the big form was active; it is rebuilt at normal size so
			// collision and animation use the normal tables.
			if(playerWidth!=normalWidth){
				removeLayer(spriteLayer,player);
				player=null;
				if(lowMemory) System.gc();
				player=new FrameSprite(playerSheet,normalWidth,normalHeight);
				addLayer(spriteLayer,player);
				playerWidth=normalWidth;
				playerHeight=normalHeight;
				hitHalfW=playerWidth/2;
				halfW=playerWidth/2;
			}
			player.setVisible(true);player.setFrame(0);changedTiles.removeAllElements();
			player.setVisible(true);deathSprite.setVisible(false);bigDeathSprite.setVisible(false);
			stepCount=0;
			dustSprite.setVisible(false);dustTimer=3;

			// A replay of the same level, except levels 4 and 5 and those above 7, skips the file
			// and undoes changes from the last attempt.
			if(level==this.loadedLevel&&level!=4&&level!=5&&level<=7){
				// same level again: restore the changed cells instead of reloading
				for(int i=0;i<cellChanges.size();i++){
					// Low 16 bits are the cell index and bits 16 to 23 its original tile, as
					// packed in updateGame.
					int ci=((Integer)cellChanges.elementAt(i)).intValue();
					cells[ci&0xFFFF]=(byte)((ci&0xFF0000)>>16);
					int ti=ci&0xFFFF;
					levelMap.setCell(ti%mapCols,ti/mapCols,tileEffectMin);
				}
				// Pickup cells consumed during the attempt are set back to 35.
				for(int i=0;i<solidCount;i++){cells[solidCells[i]]=35;levelMap.setCell(solidCells[i]%mapCols,solidCells[i]/mapCols,35);}
			}else{
				loadLevelData(level);
			}
		}catch(Exception e){}
		worldX=spawnX;worldY=spawnY;
		this.loadedLevel=level;effectTicks=0;player.setVisible(true);updateHud();updateDifficulty();stopSounds();
		if(lowMemory) System.gc();
	}
	/**
	 * Draws text from a vertical glyph strip: each glyph is shown by clipping to one glyph's
	 * height and drawing the whole strip shifted up by that glyph's offset. Words wrap at maxWidth
	 * with a fixed advance of the strip width, the first popupScroll lines are skipped, and
	 * drawing stops once y reaches the popup's top edge. Returns the y just below the last line.
	 */
	public int drawText(Graphics graphics,String str,int x,int y,int clipX,int clipY,int maxWidth){
		// the font image holds 42 glyphs stacked vertically
		int lineH=fontImage.getHeight()/42;
		// slideDist is reused here as the fixed glyph advance.
		slideDist=fontImage.getWidth();
		if(str==null)return 0;
		int i=0;
		String upper=str.toUpperCase();
		int skipLines=this.popupScroll;
		graphics.setClip(clipX,clipY,maxWidth,lineH);
		// Lower limit for text, leaving room for the popup tile, one line and a 5 scaled pixel
		// margin.
		int popupTop=popupY-popupTile.getHeight()-lineH-5*scaleNum/scaleDen;
		while(i<upper.length()&&y<popupTop){
			char ch=upper.charAt(i);
			if(ch=='\n'){
				if(skipLines--<1)y+=lineH+1*scaleNum/scaleDen;
				x=0;
				graphics.setClip(clipX,y+clipY,maxWidth,lineH);i++;continue;
			}
			// '!' and '?' have no slot in CHARSET, so they use the glyphs right after 'Z'.
			if(ch=='!')ch='[';
			else if(ch=='?')ch='\\';
			// At a space, the following word is measured ahead; if it would pass maxWidth the line
			// breaks here, and a space at the start of a line is not drawn.
			if(ch==' '){
				int wordEnd=i;
				do{wordEnd++;}while(wordEnd<upper.length()&&upper.charAt(wordEnd)!=' ');
				if(x+(wordEnd-i)*slideDist>maxWidth){
					if(skipLines<1) y+=lineH+1*scaleNum/scaleDen;
					x=0;
					graphics.setClip(clipX,y+clipY,maxWidth,lineH);
					skipLines--;
				}
				if(x==0){i++;continue;}
			}
			// 'C' is not in CHARSET, so it maps to 67-65+14=16 and its glyph lies 16*lineH down
			// the strip.
			int fi=CHARSET.indexOf(ch);
			if(fi==-1) fi=ch-65+14;
			int sy=fi*lineH;
			// Skipped lines still advance x and wrap but draw nothing.
			if(skipLines<1&&y>=0){
				graphics.drawImage(fontImage,x+clipX,y-sy+clipY,0);
			}
			i++;x+=slideDist;
			// W and M get one extra scaled pixel.
			if(ch=='W'||ch=='M'){x+=1*scaleNum/scaleDen;}
			if(x>maxWidth){
				if(skipLines--<1)y+=lineH+1*scaleNum/scaleDen;
				x=0;
				graphics.setClip(clipX,y+clipY,maxWidth,lineH);
			}
		}
		return y+lineH;
	}
	/**
	 * Plays the sound only if more than a second has passed since the last throttled sound, then
	 * restarts the second.
	 */
	void playSoundThrottled(int cfgId){
		if(!(lastSoundTime+1000<System.currentTimeMillis()))return;
		playSoundIfEnabled(cfgId);
		lastSoundTime=System.currentTimeMillis();
	}
	boolean canPlaySound(){return lastSoundTime+1000<System.currentTimeMillis();}
	/**
	 * Reads /l<n>.lvl: a width byte, a height byte, width*height cell bytes, then extra bytes for
	 * each negative marker cell in row-major scan order, so the marker order in the grid must
	 * match the order of their data. Markers are -1 spawn, -2 event, -3 trigger, -4 moving block
	 * and -5 enemy.
	 */
	public void loadLevelData(int l){
		cellChanges.removeAllElements();
		for(int i=0;i<this.enemies.size();i++)((Enemy)this.enemies.elementAt(i)).release();
		this.enemies.removeAllElements();
		movingBlocks=null;clearLayers(blockLayer);if(lowMemory) System.gc();
		movingBlocks=new Vector();blockLayer=addLayerManager();
		triggers.clear();
		if(l==5)effects=new Vector();
		else effects=null;
		try{
			DataInputStream dataInputStream=new DataInputStream(midlet.getClass().getResourceAsStream("/l"+l+".lvl"));
			// readByte is signed, so sizes above 127 read as negative values.
			mapCols=mapWidth=dataInputStream.readByte();mapHeight=dataInputStream.readByte();
			hazardCount=0;
			// Trigger ids restart at 0 for each level.
			Trigger.nextId=0;
			dataInputStream.readFully(cells,0,mapWidth*mapHeight);
			// first pass: count event markers and solid cells
			int eventCount=0;
			solidCount=0;
			// The first pass only counts, so tileEvents and solidCells can be sized exactly before
			// the second pass fills them.
			for(int r=0;r<mapHeight;r++) for(int c=0;c<mapWidth;c++){byte tv=cells[c+r*mapWidth];if(tv==-2)eventCount++;else if(tv==35)solidCount++;}
			// solidCount is reset so the second pass can reuse it as the fill index.
			tileEvents=new int[eventCount][2];solidCells=new int[solidCount];
			int i10=0;
			solidCount=0;
			// second pass: replace marker cells, reading their extra data from the stream
			for(int i13=0;i13<mapHeight;i13++){
				for(int i15=0;i15<mapWidth;i15++){
					int di=i13*mapWidth+i15;
					byte dv=cells[di];
				// Each marker consumes its stream bytes and is replaced by a normal tile.
				if(dv<0){
						if(dv==-2){
							// Event cells become tile 36, which onTileEvent handles as an event
							// pickup.
							byte b=dataInputStream.readByte();
							cells[di]=36;
							tileEvents[i10][0]=b;tileEvents[i10++][1]=di;
						}else if(dv==-1){
							// Spawn is the left edge of the column and the bottom edge of the row.
							spawnX=i15*tileWidth;spawnY=(i13+1)*tileHeight;
							hitX=spawnX/2;
							cells[di]=0;
						}else if(dv==-3){
							// A trigger reads five bytes: kind, reward, enemy type, pad and delay;
							// its cell shows as tileTrap.
							Trigger t;triggers.put(new Integer(di),t=new Trigger(this,Trigger.nextId++,i15,i13));
							t.kind=dataInputStream.readByte();t.reward=dataInputStream.readByte();t.enemyType=dataInputStream.readByte();t.pad=dataInputStream.readByte();t.delay=dataInputStream.readByte();
							cells[di]=tileTrap;
						}else if(dv==-4){
							// the block's path is stored in the cells that follow the marker
							int len=0;cells[di]=1;
							// Setting the marker cell to 1 lets the first test pass; the run then
							// grows while a cell is below 4 and the cell after it is positive, and
							// every cell in the run is copied into pathData and cleared.
							while(cells[di+(len++)]<4&&cells[di+len]>0){}
							byte[] pathData=new byte[len];
							for(int k=0;k<len;k++){pathData[k]=cells[di+k];cells[di+k]=0;}
							// Four stream bytes follow for the block after its path.
							MovingBlock block=new MovingBlock(i15,i13,dataInputStream.readByte(),dataInputStream.readByte(),dataInputStream.readByte(),dataInputStream.readByte(),0,pathData,this);
							movingBlocks.addElement(block);addLayer(blockLayer,block.layer);
						}else if(dv==-5){
							// An enemy takes one byte for its type and one for the tile left in
							// its cell; its id is the cell index, which level 4 uses to remember
							// kills.
							Enemy e=new Enemy(this,dataInputStream.readByte(),i15,i13);e.id=di;
							this.enemies.addElement(e);cells[di]=dataInputStream.readByte();
						}
					}else if(dv>=tileBlockMin&&dv<=tileEnemyMax){
						// Deadly cells go into hazardCells so updateGame can animate them.
						if(hazardCount<40) hazardCells[hazardCount++]=di;
					}else if(dv==35) solidCells[solidCount++]=di;
					di++;
				}
			}
			dataInputStream.close();
		}catch(Exception e){return;}
		System.gc();
		// Built after the grid is final, so the map shows the marker cells already replaced.
		levelMap=new LevelMap(mapWidth,mapHeight,tileSheet,tileWidth,tileHeight,cells,getWidth(),getHeight());
		System.gc();
		try{
			for(int i=0;i<this.enemies.size();i++){
				if(lowMemory) System.gc();
				((Enemy)this.enemies.elementAt(i)).init();
			}
		}catch(Exception e){}
		levelMap.setPosition(0,0);levelMap.setVisible(true);
		// From here on the map size is in pixels.
		mapWidth*=tileWidth;mapHeight*=tileHeight;
		// Level 4 keeps collectedIds across reloads: the first load creates it, later loads clear
		// every recorded cell and drop enemies whose id is listed.
		if(l!=4) collectedIds=null;
		else if(collectedIds!=null){
			// drop everything already collected or killed on this level
			for(int i=0;i<collectedIds.size();i++){
				// Setting k to 1000 ends the inner search after a match, and j-- keeps the scan on
				// the element that moved into the removed slot.
				int ci=((Integer)collectedIds.elementAt(i)).intValue();
				cells[ci]=0;levelMap.setCell(ci%mapCols,ci/mapCols,0);
				for(int j=0;j<this.enemies.size();j++)
					for(int k=0;k<collectedIds.size();k++)
						if(((Integer)collectedIds.elementAt(k)).intValue()==((Enemy)this.enemies.elementAt(j)).id){((Enemy)this.enemies.elementAt(j)).release();this.enemies.removeElementAt(j--);k=1000;}
			}
		}else collectedIds=new Vector();
			if(lowMemory) System.gc();
	}

	/**
	 * Tests the cell at idx and the one directly below it, storing both in tileLeft and tileRight.
	 * A hit area outside the map counts as solid, so the player cannot leave it sideways.
	 */
	boolean isSolid(int idx){
		tileLeft=cells[idx];tileRight=cells[idx+mapCols];
		if(hitX<0||hitX+hitHalfW>mapWidth)return true;
		if((tileLeft>=tileSolidMin&&tileLeft<=tileSolidMax)||(tileRight>=tileSolidMin&&tileRight<=tileSolidMax))return true;
		return false;
	}
	/**
	 * Every third frame, picks a random pair of adjacent even-aligned columns at least four
	 * columns in and shifts them down by one row from the bottom up to row 2; rows 0 and 1 keep
	 * their cells.
	 */
	void scrollWater(){
		waterTick++;waterTick%=3;
		if(waterTick==0){
			byte b=(byte)(mapWidth/tileWidth),b2=(byte)(mapHeight/tileHeight);
			byte randomCol=(byte)(2+GameMidlet.randomInt(b-8)/2); // shift a random double column down by one row
			// Working from the bottom up copies each row from the one above before that one is
			// overwritten.
			for(int i=b2-1;i>1;i--){
				cells[randomCol*2+i*b]  = cells[randomCol*2+(i-1)*b];
				cells[randomCol*2+1+i*b]=cells[randomCol*2+1+(i-1)*b];
				levelMap.setCell(randomCol*2,i,cells[randomCol*2+i*b]);levelMap.setCell(randomCol*2+1,i,cells[randomCol*2+1+i*b]);
			}
		}
	}
	/**
	 * One game frame: level changes, hazard animation, gravity and movement, ground and wall
	 * collision against cells, pickups, input, attacks, projectiles, death and the camera. The
	 * frame body runs only while no popup is showing and no end screen is up. Any exception sets
	 * loadFailed and ends the frame.
	 */
	public void updateGame(long dt){
		// The player sits at a quarter of the free width when facing right and three quarters when
		// facing left, leaving more view ahead.
		cameraX=(getWidth()-playerWidth)/4*(facing==0?3:1);
		// A pending level is loaded at the start of the frame.
		if(levelPending)loadLevel(level);
		// The normal hitbox covers the right half of the frame when facing left, so the hit area
		// starts hitHalfW further in; the big hitbox starts at worldX.
		if(bigTimer>BIG_TIME)hitX=worldX;
		else hitX=worldX+(facing==1?0:hitHalfW);
		try{
		if(exitPending){
			if(lowMemory)System.gc();
			exitPending=false;
			midlet.exitGame();
			return;
		}
		if(popupY<=0&&!showEnd){
		if(stage>2){
			// Charge grows by stage-2 per frame; the HUD is refreshed only on the frame it first
			// passes the limit, to show the bonus icon.
			shotCharge+=stage-2;
			if(shotCharge>CHARGE_LIMIT&&shotCharge-(stage-2)<=CHARGE_LIMIT)updateHud();
		}
		// Levels 4, 5 and 9 each run their own hazard; any other level counts endCountdown down,
		// opening popup 249 when it reaches 15.
		if(level==4)scrollLava();
		else if(level==5&&effects.size()>0)spawnEffects();
		else if(level==9)scrollWater();
		else if(endCountdown>0){endCountdown--;if(endCountdown==15){popupText=midlet.getText(249);popupState=1;playSoundIfEnabled(161);}}
			// Each floating text moves 2 scaled pixels sideways per frame, rises faster as its
			// frame grows, and is removed after frame 7.
			if(this.floaterDirs.size()>0){
				for(int i=0;i<this.floaterDirs.size();i++){
					FrameSprite floater=(FrameSprite)floaters.elementAt(i);
					if(floater.getFrame()<7){
						floater.setPosition(floater.getX()+(((Boolean)this.floaterDirs.elementAt(i)).booleanValue()?-2*scaleNum/scaleDen:2*scaleNum/scaleDen),floater.getY()-floater.getFrame()*scaleNum/scaleDen/2);
						floater.setFrame(floater.getFrame()+1);
					}else{removeLayer(spriteLayer,floater);floaters.removeElementAt(i);this.floaterDirs.removeElementAt(i--);}
				}
			}
			// heartTimer rises twice here: from 0 the heart advances one frame while visible, then
			// once more while hidden at 3, reaching 4.
			if(heartTimer++<3){heartSprite.setFrame(heartSprite.getFrame()+1);heartSprite.setVisible(heartTimer++<3);}
		// Dust shows for two more frames after a hit, then hides when dustTimer passes 2.
		if(dustSprite.isVisible()){
				if(++dustTimer>2)dustSprite.setVisible(false);
				else dustSprite.setFrame(dustSprite.getFrame()+1);
			}
			loopIdx=0;
			// Effect tiles step up by one tile id per frame until tileEffectMax, then become empty
			// and leave the list; loopIdx-- makes up for the removal.
			while(loopIdx<changedTiles.size()){
				tileIdx=((Integer)changedTiles.elementAt(loopIdx)).intValue();
				tileTemp=cells[tileIdx];
			if(tileTemp<tileEffectMax)cells[tileIdx]=(byte)(tileTemp+1);
			else{cells[tileIdx]=0;changedTiles.removeElementAt(loopIdx);loopIdx--;}
				levelMap.setCell(tileIdx%mapCols,tileIdx/mapCols,cells[tileIdx]);
				loopIdx++;
			}
			// Gravity stops at 6 scaled pixels per frame: at scale 1/1 the fall speed grows 3 per
			// frame, or 2 during speed-up.
			if(!onGround&&velY<6*scaleNum/scaleDen){
				if(speedTimer>0)velY+=2*scaleNum/scaleDen;else velY+=Math.max(3,2*scaleNum/scaleDen);
				if(velY>6*scaleNum/scaleDen)velY=6*scaleNum/scaleDen;
			}
			// A dead player no longer moves.
			if(playerState!=5){
				worldX+=velX;worldY+=velY;
			// Friction applies only when not moving vertically, shrinking velX by 2 scaled pixels
			// toward 0 without crossing it: 5, 3, 1, 0.
			if(velX>0&&velY==0)velX=Math.max(0,velX-2*scaleNum/scaleDen);
			if(velX<0&&velY==0)velX=Math.min(0,velX+2*scaleNum/scaleDen);
			// Keeps the player at least 2 pixels from the left edge and one tile plus half a
			// sprite from the right edge.
			if(worldX<2)worldX=2;
			else if(worldX+playerWidth/2+tileWidth>mapWidth)worldX=mapWidth-1-playerWidth/2-tileWidth;
			}
			// Blocks move before the landing checks below, so the player lands on their new
			// position.
			for(int i=0;i<movingBlocks.size();i++)((MovingBlock)movingBlocks.elementAt(i)).update();
			// Cell checks run only when the player is inside the map and below the top two rows,
			// so the indexes below stay in range.
			if(hitX<mapWidth-hitHalfW&&worldY<mapHeight&&worldX>0&&worldY>2*tileHeight){
				// Offset of the feet inside a tile row: worldY 97 with 16 pixel tiles gives 0,
				// meaning the feet rest exactly on a tile boundary.
				slideDist=(worldY-1)%tileWidth;
				wasOnGround=onGround;onGround=false;
				// Cell at the centre of the hit area in the row the feet occupy.
				tileIdx=(hitX+hitHalfW/2)/tileWidth+(worldY/tileHeight-1)*mapCols;
				tileValue=cells[tileIdx];
			// Clearing a level adds level*500 (1500 for level 3) and a life after every third
			// level. Level 11 shows the win image; any other level is loaded on the next frame.
			if(checkGoal()){
				playSoundIfEnabled(162);spareF1=false;
				score+=level*500;
				if(level%3==0)lives++;
				level++;
				if(level==11){
					if(lowMemory)System.gc();
					winImage=midlet.loadImage(18);
					screenImage=winImage;
					showEnd=true;
					dirty=true;
					repaint();
				}else{levelPending=true;}
				effectTicks=35;
				// Pauses the game thread for a second on the goal, then ends the frame.
				Thread.sleep(1000);
				return;
			}
			// A trap fires once: its cell becomes tileTrapFill so later frames no longer match.
			if(tileValue==tileTrap){
				levelMap.setCell(tileIdx%mapCols,tileIdx/mapCols,tileTrapFill);
				cells[tileIdx]=tileTrapFill;
				Trigger tr=(Trigger)triggers.get(new Integer(tileIdx));
				if(tr!=null)tr.fire();
				vibrateOnEvent(50);playSoundThrottled(167);
				}
			else if(tileValue==tileDeadly)damagePlayer(100);
			// Hazard-range and tileDeadly cells deal 100 damage.
			if(tileValue>=tileBlockMin&&tileValue<=tileEnemyMax){damagePlayer(100);}
				else if(tileValue>tileSolidMax&&tileValue<tileBlockMin){
					// Pickups are cleared from the grid and the map before their effect runs.
					levelMap.setCell(tileIdx%mapCols,tileIdx/mapCols,0);
					cells[tileIdx]=0;
				// Trigger-range tiles go through onTileEvent; others set a 15 tick effect and, for
				// the key, speed-up and heal tiles, their own result.
				if(tileValue>=tileTriggerMin&&tileValue<=tileTriggerMax)onTileEvent(tileValue,tileIdx);
					else{
						effectTicks=15;
						// The key tile switches every active enemy to mode 2.
						if(tileValue==tileKey){
							loopIdx=0;
							while(loopIdx<enemies.size()){Enemy enemy=(Enemy)enemies.elementAt(loopIdx);if(enemy.active)enemy.setMode(2);loopIdx++;}
						}
						else if(tileValue==tileSpeedUp)speedTimer=80;
					else if(tileValue==tileHeal){health+=20;if(health>100)health=100;updateHud();}
					}
				}
				// pick up items in the cell above the feet too
				int above=tileIdx-mapWidth/tileWidth;
				// Items in the cell above the feet are collected too, so a taller sprite picks up
				// what its upper half touches.
				if(above>-1&&cells[above]>=tileTriggerMin&&cells[above]<=tileTriggerMax){onTileEvent(cells[above],above);cells[above]=0;}
				// bigTimer counts down every frame and never goes below 0; while positive the HUD
				// refreshes every 10 frames.
				if(--bigTimer>0){
					if(bigTimer%10==0)updateHud();
					// Reaching exactly BIG_TIME ends the big form; the normal sprite is rebuilt
					// and updateDifficulty puts the normal speeds back.
					if(bigTimer==BIG_TIME){
						// big form ends: back to the normal sprite
						removeLayer(spriteLayer,player);player=null;
						if(lowMemory)System.gc();
						player=new FrameSprite(playerSheet,normalWidth,normalHeight);
						playerHeight=normalHeight;
						playerWidth=normalWidth;
						addLayer(spriteLayer,player);
						halfW=playerWidth/2;
						hitHeight=playerHeight;
						hitHalfW=playerWidth/2;
						updateDifficulty();
							idleFrames=normalIdleFrames;firstFrames=normalFirstFrames;lastFrames=normalLastFrames;
						// A negative shake plays the flash for the change back to normal.
						shake=-3;
						playSoundThrottled(165);
					}
				}else bigTimer=0;
			// Moving down or level: check for landing. Moving up: check for a ceiling.
			if(velY>-1){
					// Landing is tested when the feet are on a tile boundary, when this frame's
					// fall would cross one, or while standing on a block.
					if(slideDist==0||slideDist<velY||onBlock){
						// Cell just below the feet.
						tileIdx=(hitX+hitHalfW/2)/tileWidth+(worldY/tileHeight)*mapCols;
						tileValue=cells[tileIdx];
						// Ground is any tile from tileFirst to tileSolidMax except ids 9 and 27.
						onGround=tileValue>=tileFirst&&tileValue<=tileSolidMax&&tileValue!=9&&tileValue!=27;
						onBlock=onBlock&&!onGround;
					// Landing where the cell above is also ground pushes the player one tile back,
					// against the direction of travel.
					if(onGround){byte b5=cells[tileIdx-mapWidth/tileWidth];if(b5>=tileFirst&&b5<=tileSolidMax&&b5!=9&&b5!=27)worldX+=velX<0?tileWidth:-tileWidth;}
						// Leaving a block: the last block's moveY is applied once, and the link is
						// cleared.
						if(onBlock){
							onBlock=false;
							MovingBlock movingBlock=(MovingBlock)movingBlocks.elementAt(bounceIdx);
							worldY+=movingBlock.moveY;
							bounceIdx=-1;
						}
					// A block under the feet sets the player on its top, carries it by
					// heading*speed when the block's dir is 0, and ends the search by setting i to
					// 100.
					for(int i=0;i<movingBlocks.size();i++){
						MovingBlock block=(MovingBlock)movingBlocks.elementAt(i);
						// Overlap test widened by the current speeds so a fast fall or walk does
						// not pass through the block's top edge.
						if(worldY+3+velY>block.top&&worldY-3-velY-block.height*2<block.top&&hitX+hitHalfW*2/3+Math.abs(velX)>=block.left&&hitX-Math.abs(velX)+hitHalfW*2/3<=block.left+block.width){
							// Standing on a block carries its motion, and its moveX and
							// moveY feed the next jump.
							onBlock=true;onGround=true;worldX+=block.dir==0?block.heading*block.speed:0;
							worldY=block.top+1;bounceIdx=i;i=100;
								slideDist=0;velY=0;velX=0;bounceBoost=block.moveX;bounceDelta=block.moveY;
							}
						}
						// Bounce values apply only while on a block; solid ground clears them.
						if(onGround&&!onBlock){
							bounceBoost=0;bounceDelta=0;
						}
						// A landing that sank into the tile is lifted back by the overshoot; the
						// normal form stops dead, the big form keeps a third of its speed.
						if(onGround&&slideDist>0){
							worldY-=slideDist;
							vibrateOnEvent(50);
							if(!bigMode)velX=0;
							else{animFrame=facing==0?0:15;velX/=3;}
							if(canPlaySound())playTone(80,20);
						}
					// The big form halves a ground speed above maxSpeedX.
					if(onGround){if(bigTimer>BIG_TIME&&Math.abs(velX)>maxSpeedX)velX/=2;
							velY=0;
							// Standing on an effect tile starts its sequence once and records its
							// original id for a later replay of the level.
							if(tileValue>=tileEffectMin&&tileValue<=tileEffectMax&&changedTiles.indexOf(new Integer(tileIdx))==-1){
								changedTiles.addElement(new Integer(tileIdx));
								cellChanges.addElement(new Integer(tileIdx+(tileValue<<16)));
							}
						}
					}
				}else{
					// Moving up: if the cell 2 scaled pixels above the head is a wall, the rise
					// stops and the player is moved down out of that cell.
					onBlock=false;
					if(worldY-playerHeight-2*scaleNum/scaleDen>0){
						tileValue=cells[(worldX+playerWidth/2)/tileWidth+(worldY-playerHeight-2*scaleNum/scaleDen)/tileHeight*mapCols];
					if(tileValue>=tileSolidMin&&tileValue<=tileSolidMax){velY=0;worldY+=tileWidth-(worldY-playerHeight-2*scaleNum/scaleDen)%tileHeight;}
					}
				}
				// One counter limits both wall push-out loops to five steps in total per frame.
				int r=0;
				// Facing or moving right: while the cell ahead is a wall, step back to its left
				// edge; if the cell behind is also a wall, step up a tile.
				if((facing==1&&velX==0)||velX>0){tileIdx=computePlayerCell();while(isSolid(tileIdx)&&r++<5&&health>0){velX=0;worldX-=(hitX+hitHalfW)%tileWidth+Math.max(1,scaleNum/scaleDen);if(isSolid(computePlayerCell()-1))worldY-=tileHeight;hitX=bigTimer>BIG_TIME?worldX:worldX+(facing==1?0:hitHalfW);tileIdx=computePlayerCell();}}
				// Same push-out to the left, stepping forward to the next tile boundary.
				if((facing==0&&velX==0)||velX<0){tileIdx=computePlayerCell();while(isSolid(tileIdx)&&r++<5&&health>0){velX=0;worldX-=hitX%tileWidth-tileWidth;if(isSolid(computePlayerCell()+1))worldY-=tileHeight;hitX=bigTimer>BIG_TIME?worldX:worldX+(facing==1?0:hitHalfW);tileIdx=computePlayerCell();}}
			}else onGround=false;
			// A vibration queued elsewhere plays here once.
			if(pendingSound){vibrateOnEvent(20);pendingSound=false;}
			if(health>0){
				// A pending HUD redraw counts down one step per frame.
				if(hudTimer>0)updateHud();
				if(onGround&&!attacking){
					if(1==keyType){
						// jumpLatched allows one jump per key press; a block's moveY and moveX add
						// to the jump.
						if(!jumpLatched){velY=-jumpVel+bounceDelta;velX+=bounceBoost;}
						jumpLatched=true;
					}else if(playerState>=3&&playerState<=4){
					// In the stance, releasing keys returns to the walk state of the current
					// facing; holding it with no direction counts standTicks, which lowers the
					// camera.
					if(keyType==0){playerState=facing;setHitbox(0);standTicks=0;}
						else if(keyDir==0)standTicks++;
					}else if(6==keyType){
						// The stance can turn the player, and uses the attack hitbox.
						if(keyDir==2)facing=0;else if(keyDir==5)facing=1;
						playerState=3+facing;animFrame=firstFrames[playerState];setHitbox(3);
					}
				// Walking on ground: the cell ahead is checked, and speed grows by kickVel up to
				// maxSpeedX; slideDist is reused as the speed cap.
				if(playerState<3||playerState>4){
					if(2==keyDir){ if(facing==1)worldX-=playerWidth/2;
						if(bigMode&jumpLatched)worldX-=3*scaleNum/scaleDen;
					// Cell one scaled pixel left of the hit area, in the row above the feet.
					tileIdx=(hitX-scaleNum/scaleDen)/tileWidth+((worldY-2)/tileHeight-1)*mapCols;
					if(!isSolid(tileIdx)){velX-=kickVel;slideDist=-maxSpeedX;if(velX<slideDist)velX=slideDist;}
						facing=0;setHitbox(0);cameraX=camXs[1+facing];
					}else if(5==keyDir){ if(facing==0)worldX+=playerWidth/2;
						if(bigMode&jumpLatched)worldX-=3*scaleNum/scaleDen;
				tileIdx=(hitX+hitHalfW+scaleNum/scaleDen)/tileWidth+((worldY-2)/tileHeight-1)*mapCols;
						if(!isSolid(tileIdx)){velX+=kickVel;slideDist=maxSpeedX;if(velX>slideDist)velX=slideDist;}
						facing=1;setHitbox(0);cameraX=camXs[1+facing];
					}
				}
				}else if(2==keyDir){
					// steering in the air
					if(facing==1)worldX-=tileWidth/2;
					velX-=2*scaleNum/scaleDen;
					if(velX<-4*scaleNum/scaleDen)velX=-4*scaleNum/scaleDen;
					facing=0;setHitbox(0);
				}else if(5==keyDir){
					if(facing==0)worldX+=tileWidth/2;
					velX+=2;
					if(velX>4*scaleNum/scaleDen)velX=4*scaleNum/scaleDen;
					facing=1;setHitbox(0);
				}
				// An attack starts only when none is running; it lasts 3 frames.
				if(ACTION_CODE==pendingKey&&!attacking){
					playerState=bigMode?facing:ACTION_CODE;effectTicks=2;attackFrames=3;attacking=true;
						// shoot when charged
						if(attackReady&&shotCharge>CHARGE_LIMIT&&!bigMode){Projectile pr=new Projectile(facing==0?-1:1,8,worldX+playerWidth/2,worldY-playerHeight/2-5*scaleNum/scaleDen,projImage);addLayer(projLayer,pr.layer);projectiles.addElement(pr);shotCharge=0;updateHud();}
						// attackReady is only set by key 0, so other attack keys never fire a
						// shot.
						attackReady=false;
					// A normal attack on the ground stops the player; the big form keeps moving
					// and only restarts its animation.
					if(!bigMode){if(onGround)velX=0;}else{playerState=facing;animFrame=firstFrames[playerState];}
					}
			}else if(stepCount<(bigTimer>BIG_TIME?5:4)){
				// death animation
					FrameSprite deadLayer=(bigTimer>BIG_TIME)?bigDeathSprite:deathSprite;
					// The death animation runs 4 steps (5 when big), counting frames down when
					// facing left and up when facing right.
					int frameIndex;
					if(facing==0){
						frameIndex=(bigTimer>BIG_TIME?9:7)-++stepCount;
					}else{
						stepCount=frameIndex=stepCount+1;
					}
					deadLayer.setFrame(frameIndex);
					// The death sprite drifts 2 scaled pixels per step, away from where the player
					// faced.
					deathX+=facing==0?2*scaleNum/scaleDen:-(2*scaleNum/scaleDen);deadLayer.setPosition(deathX,deadLayer.getY());
			}
			// Both timers stop at 0.
			if(cooldown>0)cooldown--;if(speedTimer>0)speedTimer--;
			// Falling below the map kills the player.
			if(worldY>mapHeight){damagePlayer(100);playerState=5;}
			// The view follows worldX from the centred camera position; holding the stance for
			// more than 5 frames lowers the view by 5 pixels per extra frame, capped by the play
			// area height.
			viewX=camXs[0]-worldX;
			if(standTicks>5)viewY=cameraY-worldY-Math.min((standTicks-5)*5,groundY-playerHeight-12);
			else viewY=cameraY-worldY;
			// Clamped so the map never shows beyond its edges: viewX stays between
			// -(mapWidth-screen width) and 0.
			if(viewX>0)viewX=0;else if(viewX<-(mapWidth-getWidth()))viewX=-mapWidth+getWidth();
			if(viewY>0)viewY=0;else if(viewY<-(mapHeight-groundY))viewY=-mapHeight+groundY;
			lastState=playerState;
			// Idle cycles 3 frames (4 when big) from idleFrames[facing]. When config 613 is not 1,
			// animBigIdleFrames is null and the big form holds a single idle frame.
			if(velX==0&&(playerState<3||playerState>=6)&&velY==0){
				// idle
				if(bigMode&&animBigIdleFrames==null)animFrame=idleFrames[facing];
				else animFrame=idleFrames[facing]+ ++animTick%(bigTimer>BIG_TIME?4:3);
			}else{
				// On ground the walk state follows the sign of velX; in the air one of the four
				// airborne states is set from facing and fall direction.
				if(playerState!=5){
					if(onGround){
						if(velX>0)playerState=1;
						else if(velX<0)playerState=0;
					}else{
						playerState=6+facing*2+(velY>0?1:0);
						animFrame=firstFrames[playerState];
					}
				}
				// A state change, an animation past its last frame, or a finished death animation
				// restarts the animation; the stance steps back one frame instead, so it holds its
				// pose.
				if(playerState!=ACTION_CODE&&(lastState!=playerState||animFrame>lastFrames[playerState]||stepCount>=(bigTimer>BIG_TIME?5:4))){
					if(playerState!=3&&playerState!=4)animFrame=firstFrames[playerState];else animFrame--;
					// A finished death costs a life: below 0 lives the end screen shows, otherwise
					// the level reloads on the next frame.
					if(playerState==5||stepCount>=(bigTimer>BIG_TIME?5:4)){
						if(lowMemory)System.gc();
						lives--;player.setVisible(false);
						if(lives<0){
							playSoundIfEnabled(164);
							clearLayers(blockLayer);
							movingBlocks.removeAllElements();
							showEnd=true;
							effects=null;
							if(lowMemory)System.gc();
							if(!hasEndScreen){System.gc();endImage=midlet.loadImage(17);}
							screenImage=endImage;effectTicks=30;
						}else{
							playSoundIfEnabled(163);
							// Level 5 runs its queued spawns once before the reload.
							levelPending=true;
							effectTicks=25;
							if(level==5)spawnEffects();
						}
						if(lowMemory)System.gc();
						// Pauses the game thread for a second after a death.
						Thread.sleep(1000);
					}
				}
			}
			// The normal attack's hit area is a quarter sprite back from the facing edge; the big
			// form uses its whole frame.
			if(attacking){
				if(!bigMode){
					if(facing==1)animFrame=12-attackFrames;else animFrame=11+attackFrames;
					hitLeft=worldX+(facing==1?hitHalfW:0);hitLeft-=playerWidth/4;
					hitTop=worldY-playerHeight;
				}else{hitLeft=worldX;hitTop=worldY-playerHeight;}
				// Only true when attackFrames is 2, so each attack tests enemies on exactly one
				// frame.
				if(attackFrames<3&&attackFrames>1){
					for(int i=0;i<enemies.size();i++){
						if(((Enemy)enemies.elementAt(i)).active){
							Enemy enemy=(Enemy)enemies.elementAt(i);
							// This is a box test against the enemy's collision rectangle. Enemies
							// in state 2 or of type 4 to 6 cannot be hit.
							if(enemy.posX+enemy.sprite.collX+enemy.sprite.collWidth>=hitLeft&&enemy.posX<=hitLeft+halfW&&enemy.posY+enemy.sprite.collY+enemy.sprite.collHeight>=hitTop&&enemy.posY<=hitTop+hitHeight&&enemy.state!=2&&(enemy.type<4||enemy.type>6)){
								// The tone plays only for hits that do not finish the enemy.
								if(enemy.hp>attackPower){playTone(80,20);}
								// Pushes the enemy 4 scaled pixels in the facing direction and
								// deducts attackPower.
								enemy.push(attackPower,facing==0?-4*scaleNum/scaleDen:4*scaleNum/scaleDen);
									if(bigMode)velX/=3;
									if(!dustSprite.isVisible()){dustTimer=0;dustSprite.setVisible(true);dustSprite.setFrame(enemy.hp%3*3);dustSprite.setPosition(enemy.posX+(enemy.sprite.getFrameWidth()-dustSprite.getFrameWidth())/2,enemy.posY+(enemy.sprite.getFrameHeight()-dustSprite.getFrameHeight())/2);}
								// Level 4 remembers kills so reloads drop them; level 5 queues a
								// respawn of the same type after 70 frames.
								if(level==4&&enemy.hp<1)collectedIds.addElement(new Integer(enemy.id));
								else if(level==5&&enemy.hp<1)effects.addElement(new Effect(enemy.posX,enemy.posY,enemy.type,70));
							}
						}
					}
				}
				// A big form attack in the air does not count down, since the next line restores
				// the count, so it lasts until landing.
				if(--attackFrames==0)attacking=false;
				if(bigMode&&!onGround)attackFrames++;
				if(bigMode&&!onGround){
					if(animBigIdleFrames!=null)animFrame=facing==0?onGround?12+attackFrames:velY<0?10:9:onGround?0+attackFrames:velY<0?5:6;
					else{playerState=6+facing*2+(velY>0?1:0);animFrame=firstFrames[playerState];}
				}
			}
				// projectiles
				for(int i=0;i<projectiles.size();i++){
					Projectile pr=(Projectile)projectiles.elementAt(i);
					pr.update();
					// A projectile that hits removes itself and stops checking; i-- keeps the loop
					// on the next element. Expired ones are removed as well.
					if(pr.life>0){
						for(int j=0;j<enemies.size();j++){
							Enemy enemy=(Enemy)enemies.elementAt(j);
							if(enemy.active&&enemy.hp>0&&enemy.sprite.hitBy(pr.layer)){
							enemy.push(40,facing==0?-4*scaleNum/scaleDen:4*scaleNum/scaleDen);
								addFloatingText(enemy.posX,enemy.posY,enemy.facing==0);
								removeLayer(projLayer,pr.layer);projectiles.removeElementAt(i--);
								break;
							}
						}
					}else{removeLayer(projLayer,pr.layer);projectiles.removeElementAt(i--);}
				}
				// While shake is not 0 the flash sprite replaces the player and the player jitters
				// one scaled pixel per frame.
				boolean shaking=shake!=0;
				if(shaking){
					if(shake<0){flashSprite.setFrame(facing==1?-1-shake++:6+shake++);worldX+=facing==0?1*scaleNum/scaleDen:-(1*scaleNum/scaleDen);}
					else{flashSprite.setFrame(facing==0?3+shake--:3-shake--);worldX+=facing==0?-1*scaleNum/scaleDen:1*scaleNum/scaleDen;}
					// The flash is placed using bigHeight while shake is negative (after the big
					// form ends) and normalHeight otherwise.
					flashSprite.setPosition(worldX,worldY-(shake<0?bigHeight:normalHeight));
				}
		flashSprite.setVisible(shaking);
		// The sprite's bottom edge sits one pixel above worldY, the feet line used by all cell
		// checks.
		player.setVisible(!shaking&&health>0);player.setPosition(worldX,worldY-playerHeight-1);player.setFrame(animFrame);
		// The animation advances only on the ground or while dead, so airborne states hold their
		// first frame.
		if(onGround||playerState==5)animFrame++;
			loopIdx=0;
			// Dead enemies leave the list; loopIdx-- makes up for the removal.
			while(loopIdx<enemies.size()){if(!((Enemy)enemies.elementAt(loopIdx)).alive())enemies.removeElementAt(loopIdx--);loopIdx++;}
			// animate the hazard tiles
			loopIdx=0;
			// Deadly cells show the phase offset from tileBlockMin or, above tileBlockMax, from
			// tileBlockFill.
			while(loopIdx<hazardCount){
				tileTemp=cells[hazardCells[loopIdx]];
					if(tileTemp<=tileBlockMax)levelMap.setCell(hazardCells[loopIdx]%levelMap.getColumns(),hazardCells[loopIdx]/levelMap.getColumns(),lavaPhase+tileBlockMin);
					else levelMap.setCell(hazardCells[loopIdx]%levelMap.getColumns(),hazardCells[loopIdx]/levelMap.getColumns(),lavaPhase+tileBlockFill);
				loopIdx++;
			}
		// lavaPhase runs up and down as 0, 1, 2, 3, 2, 1, 0, one step per frame.
		if(lavaPhase==0)lavaDown=false;
			if(lavaPhase==3)lavaDown=true;
			if(lavaDown){lavaPhase--;return;}
			lavaPhase++;
			return;
		}
		}catch(Exception e){loadFailed=true;}
	}
	/**
	 * HUD positions from config ids 164, 170 to 175, 178, 179 and 300 to 304, read once by
	 * loadConfig.
	 */
	void loadHudConfig(){
		hudPadX=midlet.getConfig(170);
		hudBarH=midlet.getConfig(171);
		hudBarMax=midlet.getConfig(172);
		hudPadY=midlet.getConfig(173);
		hudBarX=midlet.getConfig(302);
		hudBarW=midlet.getConfig(304);
		hudBarY=midlet.getConfig(304);
		hudIconX=midlet.getConfig(164);
		hudBarY=midlet.getConfig(303);
		hudLevelX=midlet.getConfig(300);
		hudLevelY=midlet.getConfig(301);
		hudScoreX=midlet.getConfig(174);
		hudScoreY=midlet.getConfig(175);
		hudLivesX=midlet.getConfig(178);
		hudLivesY=midlet.getConfig(179);
	}
	/**
	 * Draws into hudBuffer, which paintGame copies below the play area: a health bar, the bonus
	 * icon once shotCharge passes its limit, the form icon, score, lives and stage.
	 */
	void updateHud(){
		try{
			// redraw on the third call after a change
			if(!hudBlink){hudBlink=true;hudTimer=3;}
			else if(--hudTimer==0){
				hudBlink=false;
				hudGraphics.setClip(0,0,hudBuffer.getWidth(),hudBuffer.getHeight());
				// The bar fills from the bottom: with hudBarH 40 and health 25, barH is 10, the
				// top 30 pixels are painted red and the bar image shows in the bottom 10.
				int barH=hudBarH*health/100;
				hudGraphics.setClip(0,0,screenWidth,hudBarH);
				hudGraphics.setColor(0xFF0000);
				hudGraphics.fillRect(hudBarX,0,hudBarW,hudBarH-barH);
				hudGraphics.drawImage(hudBar,0,0,0);
				if(shotCharge>CHARGE_LIMIT)hudGraphics.drawImage(bonusImage,hudIconX,0,0);
				hudGraphics.setClip(hudBarX,hudBarH-barH,hudBarW,barH);
				hudGraphics.drawImage(barImage,hudBarX,hudBarY,0);
				// The icon strip has two halves; the clip shows one half-width slot, with the
				// strip shifted to show its left half in the big form and its right half
				// otherwise.
				int iconW=hudIcons.getWidth()/2;
				hudGraphics.setClip(screenWidth-iconW,0,iconW,hudIcons.getHeight());
				hudGraphics.drawImage(hudIcons,screenWidth-(bigTimer>BIG_TIME?iconW*2:iconW),0,0);
				// Score uses 5 digits, lives and stage 1 each.
				drawNumber(hudGraphics,hudScoreX,hudScoreY,score,5);
				drawNumber(hudGraphics,hudLivesX,hudLivesY,lives,1);
				drawNumber(hudGraphics,hudLevelX,hudLevelY,stage,1);
			}
		}catch(Exception e){}
	}
	/**
	 * Draws the lowest digits right to left with leading zeros, each clipped from a vertical strip
	 * of 0 to 9: 1234 in 5 digits shows 01234, and digits above the count are not shown.
	 */
	void drawNumber(Graphics g,int x,int y,int value,int digits){
		int digitH=digitImage.getHeight()/10;
		int digitW=digitImage.getWidth()+1;
		g.setColor(0xDAFF55);
		for(int i=digits-1;i>=0;i--){
			g.setClip(x+i*digitW,y,digitW,digitH);
			g.drawImage(digitImage,x+i*digitW,y-value%10*digitH,Graphics.TOP|Graphics.LEFT);
			value/=10;
		}
	}
	/**
	 * Takes the pending layer out of the sprite manager and forgets it.
	 */
	public void releaseLevel(){
		removeLayer(spriteLayer,pendingLayer);
		pendingLayer=null;
	}
	/**
	 * Each level ends when the player reaches a fixed area measured in tiles. Level 3 also needs
	 * stage 2 or more, otherwise the player is sent back to spawn with popup 302. Level 10 ends
	 * when endCountdown reaches 0.
	 */
	public boolean checkGoal(){
		if(level==1)return worldX<6*tileWidth&&worldY<10*tileWidth;
		if(level==2)return worldX<2*tileWidth;
		if(level==3){
			if(worldX>20*tileWidth&&worldY>62*tileHeight){
				if(stage>1)return true;
				worldX=spawnX;
				worldY=spawnY;
				popupText=midlet.getText(302);
				playSoundIfEnabled(161);
				popupState=1;
			}
		}else{
			if(level==4)return worldX<4*tileWidth&&worldY<22*tileHeight;
			if(level==5)return worldX>56*tileWidth&&worldY>11*tileHeight;
			if(level==6)return worldX>46*tileWidth&&worldY<6*tileHeight;
			if(level==7)return worldX>55*tileWidth&&worldY>21*tileHeight;
			if(level==8)return worldX>37*tileWidth;
			if(level==9)return worldX>66*tileWidth&&worldY>13*tileHeight;
			if(level==10)return endCountdown==0;
		}
		return false;
	}
	/**
	 * Each queued spawn counts its delay down once per call and becomes a new enemy at its cell
	 * when the delay drops below 1; i-- keeps the loop in step after removal.
	 */
	void spawnEffects(){
		for(int i=0;i<effects.size();i++){
			Effect effect=(Effect)effects.elementAt(i);
			if(effect.delay--<1){
				Enemy enemy=new Enemy(this,effect.type,(effect.x+1)/tileWidth,(effect.y+1)/tileHeight);
				enemy.init();
				enemies.addElement(enemy);
				effects.removeElementAt(i--);
			}
		}
	}
	/**
	 * Cell just ahead of the hit area in the row above the feet, used by the wall push-out.
	 */
	int computePlayerCell(){
		// Normal form facing right: hitX 100, hitHalfW 12 and 16 pixel tiles give column 7.
		if(!bigMode) return (facing==1?(hitX+hitHalfW)/tileWidth:hitX/tileWidth)+((worldY-2)/tileHeight-1)*mapCols;
		return (facing==1?(hitX+playerWidth-tileWidth)/tileWidth:(hitX+tileWidth)/tileWidth)+((worldY-2*scaleNum/scaleDen)/tileHeight-1)*mapCols;
	}
	/**
	 * Adds a sprite from config 150 and 151 frame sizes to the sprite manager; updateGame animates
	 * it and removes it after frame 7.
	 */
	public void addFloatingText(int x,int y,boolean movingLeft){
		floaterDirs.addElement(new Boolean(movingLeft));
		Layer floater=new FrameSprite(floatImage,midlet.getConfig(150),midlet.getConfig(151));
			floater.setVisible(true);
			floater.setPosition(x,y);floaters.addElement(floater);addLayer(spriteLayer,floater);
	}
	public void addFloatingTextAtFacing(int x,int y){
		addFloatingText(x,y,facing==0);
	}
	/**
	 * Each 30th call sets a full row's worth of cells to 40, marks the cell one row above with
	 * tileBlockMin, and moves the matching hazardCells entry up a row, stepping lavaRow back one
	 * cell each time.
	 */
	private void scrollLava(){
		// every 30 frames the hazard rises by one row
		tileTick++;tileTick%=30;
		if(tileTick==0){
			for(int i=0;i<mapWidth/tileWidth;i++){
				cells[lavaRow]=40;
			cells[lavaRow-mapWidth/tileWidth]=tileBlockMin;
				// The hazard's hazardCells slot moves up a row. If no slot matches, the search runs
				// off the array and stops on the exception.
				int slot=0;
				try{
					while(hazardCells[slot]!=lavaRow)slot++;
					hazardCells[slot]=lavaRow-mapWidth/tileWidth;
				}catch(Exception e){}
				lavaRow--;
			}
		}
	}

	/**
	 * Outside state 2 the loading or menu screens draw instead. Otherwise draws, in order, the sky
	 * or background image, the level map, the block, sprite, projectile and effect layers, the HUD
	 * and any popup; all exceptions are swallowed.
	 */
	public void paintGame(Graphics g){
		if(midlet.state!=2){paintLoading(g);return;}
		try{
			if(showEnd){g.drawImage(screenImage,0,0,0);return;}
			// Level drawing is clipped to the play area above the HUD.
			g.setClip(0,0,getWidth(),groundY);
			if(!useImageBg){
				g.fillRect(0,0,getWidth(),getHeight());
				// curY starts from the view offset scaled by parallaxPct and steps by 15 scaled
				// pixels per stripe.
				int curY=viewY*parallaxPct/100,stripeH=15*scaleNum/scaleDen;
				// gradient sky in horizontal stripes
				for(int i=0;i<10;i++){
				// Red falls by stripe while blue stays full: stripe 0 is 0xCE00FF, stripe 9 is
				// 0x3F00FF.
				g.setColor((0xEE0000*(10-i)/15&0xFF0000)+0x300000+0xFF);
					if(curY+stripeH>0)g.fillRect(0,curY,getWidth(),stripeH);
					curY+=stripeH;
				}
			}else{
				// The background scrolls at an eighth of the map speed, drawn twice side by side
				// to cover the wrap.
				g.drawImage(bgImage,levelMap.getX()/8%bgImage.getWidth(),viewY*parallaxPct/100,Graphics.TOP|Graphics.LEFT);
				g.drawImage(bgImage,levelMap.getX()/8%bgImage.getWidth()+bgImage.getWidth(),viewY*parallaxPct/100,Graphics.TOP|Graphics.LEFT);
			}
			g.setClip(0,0,screenWidth,groundY);
		
		// The map is positioned first, so the layers drawn after it use the same offset.
		levelMap.setPosition(viewX,viewY);levelMap.paint(g);
		paintLayers(blockLayer,g,levelMap.getX(),levelMap.getY());
		paintLayers(spriteLayer,g,viewX,viewY);
		paintLayers(projLayer,g,levelMap.getX(),levelMap.getY());
		paintLayers(effectLayer,g,levelMap.getX(),levelMap.getY());
		
		g.setClip(0,0,getWidth(),getHeight());
		// popupMsg shows for popupTicks paints at the screen centre.
		if(popupTicks>0){popupTicks--;g.setColor(0);g.drawString(popupMsg,getWidth()/2,getHeight()/2,Graphics.BASELINE|Graphics.HCENTER);}
		g.drawImage(hudBuffer,0,groundY,Graphics.TOP|Graphics.LEFT);
		if(popupState>0||popupY>0){
		// The popup slides in by a quarter of the remaining distance plus 3 pixels per paint
		// (groundY 180 from 0: 48, then 84), and out the same way once closed.
		int popupH=popupTile.getHeight();
		g.setColor(200,200,200);
		// slide the popup in or out, then draw its frame and text
		if(popupState>0&&popupY<groundY-3)popupY+=(groundY-popupY)/4+3;
			else if(popupState==0&&popupY>0)popupY-=popupY/4+3;
		// Tiles fill the popup from the frame's top edge upward.
		for(int i=popupY-popupFrame.getHeight();i>0;i-=popupH){
			g.setClip(3,i-popupH,popupTile.getWidth(),popupH);
			g.drawImage(popupTile,3,i-popupH,0);
		}
		g.setClip(3,popupY-popupFrame.getHeight(),popupFrame.getWidth(),popupFrame.getHeight());
		g.drawImage(popupFrame,3,popupY-popupFrame.getHeight()-1,0);
		// Text appears only once the popup has fully opened.
		if(popupState>0&&popupY>=groundY-3){
			popupChar=popupText.length();
			drawText(g,popupText.substring(0,popupChar),0,0-popupScroll,7*scaleNum/scaleDen,5*scaleNum/scaleDen,screenWidth-20*scaleNum/scaleDen);
		}
		return;
		}
		}catch(Exception e){}
	}
	/**
	 * Menus get the keys first; then an open popup is handled, and finally the held bits become
	 * game input. Only the first matching key in the chain sets keyType, keyDir and pendingKey.
	 */
	public void handleKeys(long keys){
		handleInput(keys);
		try{
			// A popup closes only once fully open; 8 and 2 step popupScroll down and up.
			if(popupState>0){
				// A 5/fire press closes a fully open popup and hands levelMark to
				// midlet.writeBytes. Keys 8 and 2 scroll the text by a line.
				if((keys&BIT_5)>0&&popupY>groundY-4){
					stopSounds();
					markRecord[0]=(byte)levelMark;
					midlet.writeBytes(1,markRecord,true);
				popupScroll=0;popupState=0;popupChar=0;popupImage=null;
				}else if((keys&BIT_8)>0)popupScroll++;
			else if((keys&BIT_2)>0&&popupScroll>0)popupScroll--;
			}
			// The first press after all keys were released ends the end screen and queues the exit
			// to the midlet.
			if(lastKeys==0){
				skipFrame=false;
				if(showEnd){exitPending=true;showEnd=false;}
			}
			lastKeys=keys;
			// 1 and 3 jump left and right; 7 and 9 take the stance and attack in the normal form;
			// 4 and 6 walk; 5 attacks and, when big, jumps forward; 2 jumps; 8 takes the stance; 0
			// requests a charged shot.
			if((lastKeys&BIT_1)>0){
				keyType=1;keyDir=2;
				if(bigMode)pendingKey=ACTION_CODE;
			}else if((lastKeys&BIT_3)>0){
				keyType=1;keyDir=5;
				if(bigMode)pendingKey=ACTION_CODE;
			}else if((lastKeys&BIT_7)>0){
				keyType=6;keyDir=2;
				if(!bigMode)pendingKey=ACTION_CODE;
			}else if((lastKeys&BIT_9)>0){
				if(!bigMode)pendingKey=ACTION_CODE;
				keyType=6;keyDir=5;
			}else if((lastKeys&BIT_4)>0){
				keyDir=2;
			}else if((lastKeys&BIT_5)>0){
				// Key 5 is also the popup close key, so closing a popup also starts an attack.
				pendingKey=ACTION_CODE;
				if(bigMode){
					keyDir=facing==0?2:5;
					keyType=1;
				}
			}else if((lastKeys&BIT_6)>0){
				keyDir=5;
			}else if((lastKeys&BIT_2)>0){keyType = 1;
			}else if((lastKeys&BIT_8)>0){keyType = 6;
			}else if((lastKeys&BIT_0)>0){pendingKey=ACTION_CODE;attackReady=true;}
		}catch(Exception e){}
	}
	/**
	 * Clears every game input on release; with jumpLatched false the next jump press acts again.
	 */
	public void resetInput(long keys){
		resetKeys(keys);
		keyType=0;keyDir=0;lastKeys=0;pendingKey=0;jumpLatched=false;
	}
	public int getScore(){return score;}
	/**
	 * Applies a collected item: the cell is blanked on the map and the tile id decides the reward.
	 * Tiles 33 to 39 have effects; others still cost the cell.
	 */
	public void onTileEvent(int tile,int cell){
		// The column count is mapWidth/tileWidth because mapWidth is in pixels by now.
		levelMap.setCell(cell%(mapWidth/tileWidth),cell/(mapWidth/tileWidth),0);
	switch(tile){
		case 33:
		// Every 20th gem grants a life.
		if(++gemCount%20==0)lives++;
			break;
		case 34:
		killCount++;score+=10;updateDifficulty();
			break;
		case 35:
		// Each tile 35 adds BIG_OFFSET to bigTimer; the big form starts at the end of this method
		// when the sum first crosses BIG_TIME.
		score+=10;bigTimer+=BIG_OFFSET;
			break;
		case 36:
		{
		int i4;
		// Finds this cell's row in tileEvents; the cell is expected to be there.
		for(i4=0;cell!=tileEvents[i4][1];i4++){}
		// A popup opens only for an event number above levelMark, using text 230 plus that number:
		// event 2 after 1 shows text 232. Lower events close any open popup.
		if(tileEvents[i4][0]>levelMark){popupState=levelMark=tileEvents[i4][0];popupText=midlet.getText(230+popupState);popupChar=0;playSoundIfEnabled(161);}
		else popupState=0;
		score+=25;popupScroll=0;
			break;
		}
		case 37:
				health=Math.min(100,health+40);score+=20;
			break;
		case 38:
				score+=75;
			break;
		case 39:
				// Sets a checkpoint: the next spawn is this cell's top-left corner.
				score+=25;spawnX=cell%(mapWidth/tileWidth)*tileWidth;spawnY=cell/(mapWidth/tileWidth)*tileHeight;
			break;
		default:
			break;
	}
		// Level 4 records each collected cell except tile 35 for reloads.
		if(level==4&&tile!=35)collectedIds.addElement(new Integer(cell));
		if(canPlaySound())playTone(3500,10);
		// switch to the big form
		if(tile==35&&bigTimer>BIG_TIME&&bigTimer-BIG_OFFSET<BIG_TIME&&playerWidth==normalWidth){
			// The big form begins only when this pickup took bigTimer across BIG_TIME and the
			// sprite is still normal size; the sprite is replaced by the big one.
			removeLayer(spriteLayer,player);player=null;if(lowMemory) System.gc();
			player=new FrameSprite(bigPlayerImage,bigWidth,bigHeight);
			playerHeight=bigHeight;
			playerWidth=bigWidth;
			addLayer(spriteLayer,player);
			// The big hitbox spans the whole frame, so the half widths are set to the full width.
			hitHalfW=halfW=playerWidth;
			hitHeight=playerHeight;
			updateDifficulty();
			idleFrames=bigIdleFrames;firstFrames=bigFirstFrames;lastFrames=bigLastFrames;
			shake=3;
			playSoundThrottled(165);
		}
		// Every pickup queues a HUD refresh.
		updateHud();
	}
	/**
	 * Advances the stage after enough kills and sets movement and attack values for the current
	 * form. The stage rises when killCount exceeds 5+stage*5: 6 kills at stage 0, 11 at stage 1.
	 */
	public void updateDifficulty(){
		if(killCount>5+stage*5){
			stage++;
			popupState=1;
			popupText=midlet.getText(300)+stage+midlet.getText(301);
			if(stage==3)popupText=popupText+" "+midlet.getText(304);
			killCount=0;playSoundIfEnabled(161);
		}
			// Big form at scale 1/1: maxSpeedX 7, kickVel 4, jumpVel 12, attackPower 50.
			if(bigTimer>BIG_TIME){
				maxSpeedX=7*scaleNum/scaleDen;kickVel=4*scaleNum/scaleDen;jumpVel=12*scaleNum/scaleDen;attackPower=50;
			}else{
			// Normal form at scale 1/1 and stage 2: kickVel 3+1+0=4, maxSpeedX 5+1+1=7, jumpVel
			// 8+1=9 and attackPower 20.
			kickVel=3*scaleNum/scaleDen+1+stage/3;maxSpeedX=5*scaleNum/scaleDen+1+stage/2;jumpVel=8*scaleNum/scaleDen+stage*2/3;attackPower=10+stage*5;
			}
		// bigMode follows bigTimer only when this method runs.
		bigMode=bigTimer>BIG_TIME;
	}
}
