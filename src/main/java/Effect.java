/**
 * A killed enemy waiting to come back on level 5: where it died (world px), its type and the
 * frames left until it returns.
 */
public class Effect {
	public int x,y,type,delay;

	public Effect(int x,int y,int type,int delay){this.x=x;this.y=y;this.type=type;this.delay=delay;}
}
