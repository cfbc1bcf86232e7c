/*
 * Plays sounds stored as resources named by index, "/<n>.mid" or "/<n>.wav", through MIDP Media
 * Players that are created when first needed and cached per index. The constructor must run before
 * any static call, because it sizes the arrays, stores the Display and sets thisClass, which is
 * used for resource lookup. One MIDI id and one WAV id are tracked, and playCurrent stops both
 * before starting the next sound. The sound and vibrate switches persist in records 1 and 2 of
 * "GameEffect".
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager
{
	
	    private static boolean sound = true;
	    private static boolean vibrate = true;
	    private static boolean light = true;
	    /**
	     * Holds one player per sound index. A stopped player is deallocated but stays cached, and
	     * is rebuilt once it is closed.
	     */
	    private static Player players[];
	    /**
	     * -1 means nothing is playing. stopSound(-1) fails on the array index, and that exception
	     * is caught inside stopSound, so it does nothing.
	     */
	    private static int currentWav = -1;
	    private static int currentMidi = -1;
	    private static final byte MIDI = 0;
	    private static final byte WAV = 1;
	    /**
	     * Holds the type chosen on the last play of each index, which stopSound uses to decide
	     * which current id to compare.
	     */
	    private static byte sound_type[];
	    private static int currentId;
	    private static boolean looping;
	    private static SoundManager thisClass;
	    private static Display display;

	  
	    /**
	     * The array sizes fix the valid sound indices at 0..soundCount-1. loadOptions may call
	     * stopAll, so players must exist first.
	     */
	    protected SoundManager(short soundCount, Display d)
	    {
	        players = (new Player[soundCount]);
	        display = d;
	        sound_type = new byte[soundCount];
	        loadOptions();
	        thisClass = this;
	    }

	    /**
	     * On any failure, such as a missing resource, the slot keeps its old value, and
	     * playCurrent then skips starting.
	     */
	    private static synchronized void createPlayer(int index, byte type)
	    {
	    	 try
		        {
		                switch(type)
		                {     
		                case MIDI:
		                    players[index] = Manager.createPlayer(thisClass.getClass().getResourceAsStream(new StringBuffer("/").append(index).append(".mid").toString()), "audio/midi");
		                    break;
		                case WAV:
	                    players[index] = Manager.createPlayer(thisClass.getClass().getResourceAsStream(new StringBuffer("/").append(index).append(".wav").toString()), "audio/x-wav");
		                break;
		                }
	         }
	         catch(Exception ignored) { }
	    }

	    private static synchronized void stopPlayer(Player player)
	    {
	        if(player != null && player.getState() != Player.CLOSED)
	            try
	            {
	            	 player.stop();
	            }
	            catch(Exception ignored) { }
	    }

	    /**
	     * Deallocating frees the prefetched media. The player drops out of the PREFETCHED state,
	     * so playCurrent prefetches again before the next start.
	     */
	    private static synchronized void releasePlayer(Player player)
	    {
	        if(player != null && player.getState() != Player.CLOSED)
	            try
	            {
	            	 player.deallocate();
	              
	            }
	            catch(Exception ignored) { }
	    }

	    /**
	     * This public entry always plays as MIDI.
	     */
	    public static synchronized void play(int snd, boolean loop)
	    {
	        if(sound)
	            playWithMode(snd, loop, MIDI);
	    }

	    private static synchronized void playWithMode(int snd, boolean loop, byte type)
	    {
	        if(sound)
	        {
	            looping = loop;
	            currentId = snd;
	            sound_type[currentId] = type;
	            playCurrent();
	        }
	    }

	    /**
	     * Acts only when index is the current id for its stored type, so stopping a sound that is
	     * not playing does nothing.
	     */
	    private static synchronized void stopSound(int index)
	    {
	        try
	        {
	            switch(sound_type[index])
	            {
	            case MIDI: if(currentMidi == index)
	            {
	                stopPlayer(players[currentMidi]);
	                releasePlayer(players[currentMidi]);
	                currentMidi = -1;
	            }
	            	break;
	            	
	            case WAV: if(currentWav == index)
	            {
	                    stopPlayer(players[currentWav]);
	                releasePlayer(players[currentWav]);
	                currentWav = -1;
	            }
	            	break;
	            }
	        }
	        catch(Exception ignored) { }
	    }

	    public static synchronized void stopAll()
	    {
	        for(int i = 0; i < players.length; i++)
	        if(players[i] != null)
	            stopSound(i);

	    }

	    public static synchronized void vibrate()
	    {
	       if(vibrate)
	            try
	            {
	                // Vibrates for 500 ms, only when the option is on.
	                display.vibrate(500);
	            }
	            catch(Exception ignored) { }
	    }

	    /**
	     * The light switch is not persisted, so it returns to true on each start.
	     */
	    public static  void flashBacklight()
	    {
	        if(light)
	            display.flashBacklight(10000);
	    }

	    /**
	     * Record 1 holds the sound switch and record 2 the vibrate switch. Each setter writes its
	     * value back as it applies it.
	     */
	    private static  void loadOptions()
	    {
	    	 if(SaveStore.exists("GameEffect"))
	            {
	            byte data_sound[] = SaveStore.read("GameEffect", 1);
	            byte data_vibrate[] = SaveStore.read("GameEffect", 2);
	            setSoundEnabled(data_sound[0] != 0);
	            setVibrateEnabled(data_vibrate[0] != 0);
	            }
	        else
	        {
	            // Writes one single-byte "on" value for each of the two option records, while the
	            // in-memory defaults stay true.
	            SaveStore.remove("GameEffect");
	            SaveStore.write("GameEffect", new byte[] {
	                1
	            });
	            SaveStore.write("GameEffect", new byte[] {
	                1
	            });
	        }
	    }

	  

	    public static boolean isFlashEnabled()
	    {
	        return light;
	    }

	    public static void setFlashEnabled(boolean p)
	    {
	        light = p;
	    }

	    public static boolean isSoundEnabled()
	    {
	        return sound;
	    }

	    /**
	     * Saves the choice before applying it. Turning sound off stops every cached player.
	     */
	    public static void setSoundEnabled(boolean p)
	    {
	        SaveStore.write("GameEffect", 1, new byte[] {
	        	(byte) (p ? 1 : 0)
	        });
	        sound = p;
	        if(!p)
	            stopAll();
	    }

	    public static boolean isVibrateEnabled()
	    {
	        return vibrate;
	    }

	    public static void setVibrateEnabled(boolean v)
	    {
	        SaveStore.write("GameEffect", 2, new byte[] {
	        	(byte) (v ? 1 : 0)
	        });
	        vibrate = v;
	    }

	    public static int getCurrentId()
	    {
	    	return currentId;	
	    }
	    /**
	     * Stops whichever MIDI and WAV are current, records the new id under its type, creates the
	     * player if it is missing or closed, prefetches it, sets looping (-1 is endless), rewinds
	     * it to 0 and starts it. Errors at each step are ignored on their own, so a rewind failure
	     * still lets start run.
	     */
	    private static synchronized void playCurrent()
	    {
	        stopSound(currentWav);
	        stopSound(currentMidi);
	        switch(sound_type[currentId])
	        {
	        case MIDI:
	            currentMidi = currentId;
	            break;

	        case WAV: 
	            currentWav = currentId;
	            break;
	        }
	        if(players[currentId] == null || players[currentId].getState() == Player.CLOSED)
	            createPlayer(currentId, sound_type[currentId]);
	        if(players[currentId] != null)
	        {
	            if(players[currentId].getState() != Player.PREFETCHED)
	                try
	                {
	                	players[currentId].prefetch();
	                }
	                catch(Exception ignored) { }
	            if(looping)
	            	players[currentId].setLoopCount(-1);
	            else
	            	players[currentId].setLoopCount(1);
	            try
	            {
	            	  players[currentId].setMediaTime(0L);
	            }
	            catch(Exception ignored) { }
	            try
	            {
	            	 players[currentId].start();
	            }
	            catch(Exception ignored) { }
	        }
	    }
}
