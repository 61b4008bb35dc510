import com.siemens.mp.color_game.TiledLayer;

import javax.microedition.lcdui.Image;

/**
 * The level's map: a tiled layer whose cells start as the level's cell bytes.
 */
public class LevelMap extends TiledLayer {
	public LevelMap(int cols,int rows,Image tiles,int tileWidth,int tileHeight,byte[] cells,int screenWidth,int screenHeight){
		super(cols,rows,tiles,tileWidth,tileHeight);
		for(int i=0;i<cols*rows;i++)setCell(i%cols,i/cols,cells[i]);
	}
}
