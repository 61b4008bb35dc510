import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start of the game: it holds the configs, texts, images, saved records and the score table,
 * and moves the one GameScreen between its screens.
 */
public class GameMidlet extends MIDlet implements CommandListener {
	/**
	 * 0 splash, 1 menu, 2 game, 3 score list, 4 help text.
	 */
	public int state=0;
	public boolean soundOn=true,vibrateOn=true;
	/**
	 * Rows of the score table, at most 8, highest score first.
	 */
	public int scoreCount=0;
	public String[] names=new String[8];
	public int[] scores=new int[8];
	/**
	 * Put between the help text and the version; each backslash is a line break.
	 */
	public String separator="\\\\Version ";
	public GameScreen screen;
	Command play,scoreList,sound,vibration,help,exit,ok;
	TextBox nameBox;
	/**
	 * The score of the game that ended, waiting for the player's name.
	 */
	int newScore;
	Hashtable configs,texts;
	/**
	 * Named settings, kept in record 2 as their count and then name and value pairs.
	 */
	Hashtable params=new Hashtable();
	/**
	 * Record 1 is GameScreen's, 2 the settings, 3 the score table.
	 */
	RecordStore store;
	static Hashtable cache=new Hashtable();
	static Random random=new Random();
	/**
	 * 1 when the last sound data read is a melody, 3 when it is MIDI.
	 */
	static int soundType=3;

	public void startApp(){
		if(screen!=null)return;
		configs=readTable("/config.txt");
		texts=readTable("/texts.txt");
		try{
			store=RecordStore.openRecordStore("game",true);
			while(store.getNumRecords()<3)store.addRecord(new byte[0],0,0);
			DataInputStream in=open(2);
			if(in!=null)for(int n=in.readInt();n>0;n--)params.put(in.readUTF(),in.readUTF());
			if((in=open(3))!=null)scoreCount=in.readInt();
			for(int i=0;i<scoreCount;i++){names[i]=in.readUTF();scores[i]=in.readInt();}
		}catch(Exception e){}
		screen=new GameScreen(this);
		Projectile.screen=screen;
		// A command's priority picks its icon, image 6+priority.
		play=new Command(getText(10),Command.SCREEN,1);
		scoreList=new Command(getText(11),Command.SCREEN,2);
		sound=new Command(getText(12),Command.SCREEN,3);
		vibration=new Command(getText(13),Command.SCREEN,4);
		help=new Command(getText(14),Command.SCREEN,5);
		exit=new Command(getText(15),Command.EXIT,6);
		ok=new Command(getText(16),Command.OK,1);
		screen.setCommands(new Command[]{play,scoreList,sound,vibration,help,exit});
		screen.setItemFrame(2,soundOn);
		screen.setItemFrame(3,vibrateOn);
		Display.getDisplay(this).setCurrent(screen);
		setState(0);
	}
	public void pauseApp(){}
	public void destroyApp(boolean unconditional){
		screen.stopThreads();
		try{store.closeRecordStore();}catch(Exception e){}
	}
	/**
	 * Stops the running screen and starts screen n. The game loads its configs on its first start
	 * only, while the menu still shows the progress bar, and keeps the backlight on while it runs.
	 */
	public void setState(int n){
		screen.stopThreads();
		if(n==2||state==2)screen.setLight(n==2);
		if(n==2){
			if(!screen.loaded){screen.loadConfig();screen.loaded=true;}
			// A new game: no countdown, and no end left from a game left with the soft key.
			screen.endCountdown=-1;screen.exitPending=false;
			state=2;
			screen.restartLevel();
			screen.start();
			return;
		}
		state=n;
		if(n==0)screen.startLoadingThread();
		else if(n==1)screen.startMenuThread();
		else if(n==3)screen.startScoreThread();
		else if(n==4)screen.initText();
	}
	public void commandAction(Command c,Displayable d){
		if(c==play)setState(2);
		else if(c==scoreList)setState(3);
		else if(c==sound){soundOn=!soundOn;screen.setItemFrame(2,soundOn);}
		else if(c==vibration){vibrateOn=!vibrateOn;screen.setItemFrame(3,vibrateOn);}
		else if(c==help)setState(4);
		else if(c==exit){destroyApp(true);notifyDestroyed();}
		else if(c==ok){addScore(nameBox.getString(),newScore);Display.getDisplay(this).setCurrent(screen);setState(3);}
	}
	/**
	 * Called when the game-over or win image is closed. A score that enters the table asks for the
	 * player's name, any other goes back to the menu.
	 */
	public void exitGame(){
		newScore=screen.getScore();
		if(scoreCount==8&&newScore<=scores[7]){setState(1);return;}
		screen.stopThreads();
		screen.setLight(false);
		nameBox=new TextBox(getText(17),"",12,TextField.ANY);
		nameBox.addCommand(ok);
		nameBox.setCommandListener(this);
		Display.getDisplay(this).setCurrent(nameBox);
	}
	/**
	 * Inserts a row below those with the same or a higher score, drops the row pushed past the 8th
	 * and stores the table.
	 */
	void addScore(String name,int score){
		int i=scoreCount<8?scoreCount++:7;
		for(;i>0&&scores[i-1]<score;i--){names[i]=names[i-1];scores[i]=scores[i-1];}
		names[i]=name;scores[i]=score;
		try{
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			out.writeInt(scoreCount);
			for(i=0;i<scoreCount;i++){out.writeUTF(names[i]);out.writeInt(scores[i]);}
			writeBytes(3,bytes.toByteArray(),true);
		}catch(Exception e){}
	}
	/**
	 * An int from the config table; 0 when the id is missing. Values are unsigned 16-bit.
	 */
	public int getConfig(int id){
		String v=(String)configs.get(new Integer(id));
		return v==null?0:Integer.parseInt(v);
	}
	/**
	 * A text from the text table, each backslash made a line break; empty when the id is missing.
	 */
	public String getText(int id){
		String v=(String)texts.get(new Integer(id));
		return v==null?"":v.replace('\\','\n');
	}
	/**
	 * The image /id.png, kept in the cache until resetCache; null when it cannot be read.
	 */
	public Image loadImage(int id){
		Image image=(Image)cache.get(new Integer(id));
		if(image==null)try{image=Image.createImage("/"+id+".png");cache.put(new Integer(id),image);}catch(Exception e){}
		return image;
	}
	public static void resetCache(){cache.clear();}
	/**
	 * The bytes of data resource id, or null. Data that starts as a MIDI file makes getSoundType 3,
	 * any other 1 (a melody: tempo, then note and length pairs).
	 */
	public static byte[] readSound(int id){
		byte[] data=read(soundPath(id));
		if(data!=null)soundType=data.length>3&&data[0]=='M'&&data[1]=='T'&&data[2]=='h'&&data[3]=='d'?3:1;
		return data;
	}
	public static String soundPath(int id){return "/"+id+".dat";}
	public int getSoundType(){return soundType;}
	public static int randomInt(int n){return random.nextInt(n);}
	public String getParam(String name){return (String)params.get(name);}
	/**
	 * Sets a named setting; save also stores all settings in record 2.
	 */
	public void setParam(String name,String value,boolean save){
		params.put(name,value);
		if(!save)return;
		try{
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream out=new DataOutputStream(bytes);
			out.writeInt(params.size());
			for(Enumeration e=params.keys();e.hasMoreElements();){String k=(String)e.nextElement();out.writeUTF(k);out.writeUTF((String)params.get(k));}
			writeBytes(2,bytes.toByteArray(),true);
		}catch(Exception e){}
	}
	/**
	 * The bytes of a record of the game's RecordStore, or null when it is empty or unreadable.
	 */
	public byte[] readBytes(int record){
		try{byte[] b=store.getRecord(record);return b!=null&&b.length>0?b:null;}catch(Exception e){return null;}
	}
	/**
	 * Writes data to a record of the game's RecordStore when save is set.
	 */
	public void writeBytes(int record,byte[] data,boolean save){
		if(save)try{store.setRecord(record,data,0,data.length);}catch(Exception e){}
	}
	DataInputStream open(int record){
		byte[] b=readBytes(record);
		return b==null?null:new DataInputStream(new ByteArrayInputStream(b));
	}
	/**
	 * The bytes of a resource, or null when it is missing.
	 */
	static byte[] read(String path){
		try{
			InputStream in=GameMidlet.class.getResourceAsStream(path);
			if(in==null)return null;
			ByteArrayOutputStream out=new ByteArrayOutputStream();
			int b;
			while((b=in.read())!=-1)out.write(b);
			in.close();
			return out.toByteArray();
		}catch(Exception e){return null;}
	}
	/**
	 * Reads id=text lines of a UTF-8 resource into a table keyed by Integer id.
	 */
	static Hashtable readTable(String path){
		Hashtable table=new Hashtable();
		try{
			String s=new String(read(path),"UTF-8");
			for(int start=0,end;start<s.length();start=end+1){
				if((end=s.indexOf('\n',start))==-1)end=s.length();
				String line=s.substring(start,end>start&&s.charAt(end-1)=='\r'?end-1:end);
				int eq=line.indexOf('=');
				if(eq>0)table.put(Integer.valueOf(line.substring(0,eq)),line.substring(eq+1));
			}
		}catch(Exception e){}
		return table;
	}
}
