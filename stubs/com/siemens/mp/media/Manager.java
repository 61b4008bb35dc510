// A stand-in for the phone's API, written for running the game in MicroEmulator.
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import com.siemens.mp.media.control.VolumeControl;

/** Makes Players for sound resources. */
public class Manager{
	/** A player for a resource name such as "_A1.mid"; throws if there is none. */
	public static Player createPlayer(String locator) throws IOException{return createPlayer("/"+locator,null);}
	/** A player for a resource path such as "/166.dat" on a device such as "device://midi"; throws if there is none. */
	public static Player createPlayer(String path,String device) throws IOException{
		InputStream in=Manager.class.getResourceAsStream(path);
		if(in==null)throw new IOException("no sound "+path);
		in.close();
		return new ResourcePlayer(path.substring(1));
	}

	/** Prints what it plays instead of playing. */
	static class ResourcePlayer implements Player,VolumeControl{
		String name;
		int loops=1,level=100;
		ResourcePlayer(String name){this.name=name;}
		public void realize(){}
		public void prefetch(){}
		public void start(){System.out.println("Player: start "+name+", loop "+loops+", volume "+level);}
		public void stop(){System.out.println("Player: stop "+name);}
		public void setLoopCount(int count){loops=count;}
		public Object getControl(String type){return "VolumeControl".equals(type)?this:null;}
		public void setLevel(int level){this.level=level;}
	}
}
