/*
 * Plays MIDI sounds through a fixed cache of three MMAPI players, with names kept at matching
 * indexes in soundNames. loadSound fills the first free slot or, when all are full, closes slot 0,
 * shifts the rest down and loads into the last slot, so the oldest sound goes first. playSound
 * stops every player, loads the sound if absent, then starts it.
 */
package app.sound;

import app.ads.overlay.AppState;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer
{
	private static int              volume=50;
	private static int              loadCount=0;
	private static int              maxSounds=3;
	private static Player[]         players=new Player[maxSounds];
	private static String[]         soundNames=new String[maxSounds];
	private static String           lastSound="";
	
	
	public static void loadSound(String fName)
	{
		int index=-1;
		try
		{
			// A null path aborts before any slot is touched.
			String path=AppState.resolvePath(fName);
			if (path==null) return;
			
			for(int c=0;c<players.length;c++)
			{
				if (players[c]==null) { index=c; break; }
			}
			if (index==-1)
			{
				System.out.println("POP SOUND");
				if (players[0]!=null)
				{
					// Unload existing sound
					try { players[0].stop(); }
					catch(Exception e) {}
					try { players[0].deallocate(); }
					catch(Exception e) {}
					try { players[0].close(); }
					catch(Exception e) {}
					// Pop sound from queue
					for(int c=1;c<players.length;c++)
					{
						players[c-1]=players[c];
						soundNames[c-1]=soundNames[c];
					}
					players[players.length-1]=null;
					soundNames[players.length-1]=null;
				}
				index=players.length-1;
			}
			System.out.println("LOADING SOUND: "+index);
			players[index]=Manager.createPlayer(AppState.midlet.getClass().getResourceAsStream(path),"audio/midi");
			players[index].realize();
			// Volume is set only if it differs from 100, and only when the player exposes a
			// VolumeControl.
			if (volume!=100)
			{
				VolumeControl control=(VolumeControl)players[index].getControl("VolumeControl");
				if (control!=null) control.setLevel(volume);
			}
			// A failed prefetch is ignored; the sound stays cached.
			try {players[index].prefetch();} catch(Exception e) {}
			soundNames[index]=fName;
		} catch(Exception e) { if (players[index]!=null) players[index].close(); players[index]=null; soundNames[index]=null; }
	}
	
	
	public static void stopAll()
	{
		if (players==null) return;
		for(int c=0;c<players.length;c++)
		{
			if (players[c]!=null)
			{
				try { players[c].stop(); }
				catch(Exception ee) {}
			}
		}
	}


	public static void playSound(String fName,boolean loop)
	{
		if (AppState.isBlocked()) return;
		if (!AppState.isSoundEnabled()) return;
		
		stopAll();
		if (AppState.resolvePath(fName)==null) return;
		
		// Sounds already cached and not the last played rewind to 0; a repeat of the last sound
		// resumes where stopAll left it, and fresh loads start at the beginning anyway.
		boolean reset=true;
		if (indexOf(fName)==-1)
		{
			reset=false;
			loadSound(fName);
		}
		if (reset)
		{
			if (fName.compareTo(lastSound)==0) reset=false;
		}
		int i=indexOf(fName);
		if (i<0) return;
		
		try
		{
			// Checked again because loading can take time between the first check and playback.
			if (AppState.isBlocked()) return;
			if (!AppState.isSoundEnabled()) return;
			System.out.println("PLAYING SOUND: "+i);
			// A loop count of -1 makes the player repeat until stopped.
			if (loop) players[i].setLoopCount(-1);
			else	  players[i].setLoopCount(1);
			try { if (reset) players[i].setMediaTime(0L); } catch(Exception e) {}
			players[i].start();
			lastSound=fName;
		} catch(Exception e) {}
	}


//### PRIVATE METHODS #########################################################
	
	
	private static int indexOf(String fName)
	{
		// Names match only exactly; empty slots are skipped.
		if (fName==null) return -1;
		for(int c=0;c<soundNames.length;c++)
		{
			if (soundNames[c]==null) continue;
			if (soundNames[c].compareTo(fName)==0) return c;
		}
		return -1;
	}
	
}
