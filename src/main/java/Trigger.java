/**
 * A trap's trigger, fired once when the player steps into its cell. Its bytes come from the level
 * file.
 */
public class Trigger {
	/**
	 * The id the next trigger of the level gets.
	 */
	public static int nextId;
	/**
	 * kind 0 only rewards, 1 arms the end countdown for delay*10 frames, 2 drops an enemy of type
	 * enemyType two rows above the trap. reward*10 points are added in each case; pad is unused.
	 */
	public byte kind,reward,enemyType,pad,delay;
	GameScreen screen;
	int id,col,row;

	public Trigger(GameScreen screen,int id,int col,int row){this.screen=screen;this.id=id;this.col=col;this.row=row;}
	public void fire(){
		screen.score+=reward*10;
		if(kind==1)screen.endCountdown=delay*10;
		else if(kind==2){Enemy e=new Enemy(screen,enemyType,col,row-2);e.init();screen.enemies.addElement(e);}
		screen.updateHud();
	}
}
