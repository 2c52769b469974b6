/*
 * Plays MIDI resources through two MMAPI players, one for sound effects and one for music, each
 * with its own volume control. Every play call checks the matching switch on the game canvas and
 * stops what must not overlap. It then creates, realizes and prefetches a player, sets the loop
 * count, starts it and applies the volume stored on the canvas. Both kinds of play stop any
 * running effect, and effects also stop the music, because stopMusic stops the effect player too.
 * The named helpers map game events to fixed resource files, and vibrate drives both the display
 * vibration and the Nokia vibra control.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer 
{
	/*
	 * MMAPI player
	 */
	private Player       player = null;	
	private VolumeControl volCtl = null;	
	
	/*
	 * MMAPI player music
	 */
	private Player musicPlayer = null;	
	private VolumeControl musicVolCtl = null;
	
	/*
	 * Midlet which is playing this sound
	 */
	private GameMidlet game;
	
	/*
	 * Sound playing State
	 */
	private volatile int playState = 0;
	       
	/**
	 * Copies the midlet from GameMidlet.game, so that field must already be set when this runs;
	 * every play method reaches the canvas settings through this copy.
	 */
	SoundPlayer()
	{
		game = GameMidlet.game;
	}
		
    /*
     * Plays a sound effect, stopping all other sounds first
     */    
    public void playSfx(String currentTrack,int loopCount)
    {      
           
    	// When sound is off on the canvas, the call returns here and any music keeps playing.
    	if (!game.gameCanvas.soundOn) return;
       
    	//Stop music and sfx if playing
    	stopMusic();
    	// stopMusic already stopped the effect player if there was one; this call then finds
    	// player null and does nothing.
    	stopSfx();		
      
        try 
        {
            // Each effect gets a fresh player built from the resource stream; any exception is
            // printed and no effect plays.
            player = Manager.createPlayer(this.getClass().getResourceAsStream(currentTrack), "audio/midi");           	
            player.realize();
            player.prefetch();	
            volCtl = (VolumeControl)player.getControl("VolumeControl");
            // A loop count of 1 plays the track once; -1, as the menu music uses, repeats it until
            // stopped.
            player.setLoopCount(loopCount);
            player.start();
          	// The volume is applied after start, using the level stored on the canvas.
          	volCtl.setLevel(game.gameCanvas.sfxVolume);
        } 
        catch (Exception e) 
        {
            System.out.println(e);
        }
    }	
    
    public void setSfxVolume(int level)
    {
    	if (volCtl != null) volCtl.setLevel(level);
    }
 
    public boolean isSfxPlaying()
    {
    
    	if (player == null)
    	{
    		return false;
    	}
    	
        int value = player.getState();
        // When a non-looping player reaches its end it leaves the STARTED state, so this turns
        // false without stopSfx being called.
        if((value&Player.STARTED) == Player.STARTED) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
        
    }          
    
    public void playMusic(String currentTrack,int loopCount)
    {      
           
    	// Checks musicOn rather than soundOn; stopMusic then ends both the old music and any
    	// effect.
    	if (!game.gameCanvas.musicOn) return;
       
    	//Stop music and sfx if playing
    	stopMusic();
                
        try 
        {
        	
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(currentTrack), "audio/midi");           	
            musicPlayer.realize();
            musicPlayer.prefetch();	
            musicVolCtl = (VolumeControl)musicPlayer.getControl("VolumeControl");
            musicPlayer.setLoopCount(loopCount);
            musicPlayer.start();
            musicVolCtl.setLevel(game.gameCanvas.musicVolume);

        } 
        catch (Exception e) 
        {
            System.out.println(e);
        }
        
    }	    
    
    public void setMusicVolume(int level)
    {
    	if (musicVolCtl != null) musicVolCtl.setLevel(level);
    }
 
    public boolean isMusicPlaying()
    {
 
    	if (musicPlayer == null)
    	{
    		return false;
    	}
    	
        int value = musicPlayer.getState();
        if((value&Player.STARTED) == Player.STARTED) 
        {
            return true;
        } 
        else 
        {
            return false;
        }
        
    }     
  
    /**
     * Both vibration routes share one try block: 250 ms through the display, then the Nokia vibra
     * at level 100 for 300 ms. An exception from the first call skips the second, and any
     * exception is ignored.
     */
    void vibrate() 
    {
    	
    	//Play vibration sfx
        if (game.gameCanvas.vibrationOn) 
        {
            try 
            {
                //Try vibrating device     	
            	Display.getDisplay(game).vibrate ( 250 );
                DeviceControl.startVibra(100 , 300);
            } catch(Exception e) 
            {
            	
            }            
        }
        
    }    

    /**
     * Stops both players, since stopMusic also stops any effect.
     */
    void silence() 
    {
    	
    	//Stop all sounds
    	stopMusic();
    	
    }     
    
    void resumeSounds() 
    {
    	
    }    

    /**
     * Stops the effect player first, then the music player; each is stopped, closed and set to
     * null, so the isPlaying checks report false afterwards.
     */
    void stopMusic() 
    {

    	//Stop sound effect if playing
    	if (player != null) stopSfx();
    	
        try { 
        	
            if (musicPlayer != null) 
            {                
                musicPlayer.stop();
                musicPlayer.close();
                musicPlayer = null;
            }
            
        } 
        catch (Exception e) 
        {
        	
        }
        
    }
    
    /**
     * Setting player to null makes isSfxPlaying return false and lets the next playSfx build a new
     * player.
     */
    void stopSfx() 
    {

        try { 
        	
            if (player != null) 
            {                
                player.stop();
                player.close();
                player = null;
            }
            
        } 
        catch (Exception e) 
        {
        	
        }
        
    }
    
    /**
     * These explicit stops run even when sound is off, so music is silenced either way;
     * playItemSound leaves music playing in that case.
     */
    void replayItemSound()
    {
    	
    	//Stop music if playing
    	stopMusic();
 
    	//Stop sfx if playing
    	stopSfx();
    	    	
		//Play sfx
	    playSfx("/fx1.mid",1);	
	    
	 }   
    
    /**
     * When sound is off, this returns without touching music, unlike replayItemSound.
     */
    void playItemSound() 
    {
        	
    	//Play sfx
	    playSfx("/fx1.mid",1);	
	    
    }     
           
    void reset() 
    {
    }
    
    void playLeverSound() 
    {
    	
	    playSfx("/fx4.mid",1);	    	
    	
    }     
    
    void playKillSound() 
    {        		     
    	
	    playSfx("/fx2.mid",1);	    
      
    }      
    
    void playCoinSound() 
    {        		     
    	
	    playSfx("/fx3.mid",1);	    
      
    }      
    
    /**
     * Plays once and replaces any music that is playing, because playMusic stops the music player
     * first.
     */
    void playLevelDoneMusic()
    {
    	
        playMusic("/lc.mid",1);
        
    }    
    
    void playGameDoneMusic()
    {
    	
        playMusic("/gc.mid",1);
        
    }        
    
    /**
     * Starts the looping menu track only when no music is playing, so repeated calls don't restart
     * it; while another track, such as the level-done music, is still playing, the call does
     * nothing.
     */
    void playMenuMusic()
    {
 
    	//Loop menu music
        if(!isMusicPlaying() ) 
        {
        	playMusic("/mm.mid",-1);         
        }
        
    }        

    void playGameOverMusic()
    {
 
        // Like playMenuMusic, this is skipped while any music plays, but it plays the track once
        // instead of looping.
        if(!isMusicPlaying() ) 
        {
        	playMusic("/mgo.mid",1);         
        }
        
    }  
    
	//*************************************************************************
	//Constants
	//*************************************************************************

	  private static final byte toneSequenceShort[] = {2, 74, 58, -128, 64, 0, -13, 72, 34, 
		  -61, 76, 53, 2, -84, 34, -64, 0};

	  private static final byte toneSequenceMedium[] = {2, 74, 58, -128, 64, 1, 82, 72, 45, 2, 
	  113, 73, 24, 32, -44, 18, 114, 0, 0};

	  private static final byte toneSequenceShortest[] = {2, 74, 58, -128, 64, 0, -46, -56, 49, 
	  3, -112, 35, 18, -80, 0};

	  private static final byte melodySequence[] = {2, 74, 58, 64, 4, 1, -1, 20, 90, 6, -96, 
	  -94, 48, 73, 104, 26, -126, -120, -63, 37, -96, 106, 10, 35, 4, -106, 
	  -127, -88, 40, -116, 18, 90, 6, -96, -94, 48, 73, -88, 21, -127, -88, 40, 
	  -116, 18, 86, 6, -96, -94, 48, 73, 88, 26, -126, -120, -63, 37, 96, 106, 
	  10, 35, 4, -107, -127, -88, 40, -116, 18, 106, 5, 32, 106, 10, 35, 4, 
	  -108, -127, -88, 40, -116, 18, 82, 6, -96, -94, 48, 73, 72, 26, -126, 
	  -120, -63, 37, 32, 106, 10, 35, 4, -102, -127, 56, 24, -127, -72, 19, 
	  -127, -120, 27, -127, 56, 24, -127, -72, 19, -127, -120, 27, -127, 56, 
	  24, -127, -72, 24, -127, 56, 22, -127, -72, 19, -127, 104, 27, -127, 56, 
	  22, -127, -72, 19, -127, 104, 27, -127, 56, 22, -127, -72, 22, -127, 24, 
	  22, -127, -88, 17, -127, 104, 26, -127, 24, 22, -127, -88, 17, -127, 104, 
	  26, -127, 24, 22, -127, -88, 22, -126, 13, -63, 36, -32, 90, 8, 55, 4, 
	  -109, -127, 104, 32, -36, 18, 78, 5, -96, -125, 112, 73, 56, 22, -126, 
	  13, -63, 36, -32, 90, 4, -32, 70, 5, 96, 98, 4, 96, 86, 6, 32, 70, 5, 96, 
	  98, 4, 96, 86, 6, 32, 70, 5, 96, 98, 5, 96, 90, 6, -96, -94, 48, 73, 104, 
	  26, -126, -120, -63, 37, -96, 106, 10, 35, 4, -106, -127, -88, 40, -116, 
	  18, 90, 6, -96, -94, 48, 73, -88, 21, -127, -88, 40, -116, 18, 86, 6, -96, 
	  -94, 48, 73, 88, 26, -126, -120, -63, 37, 96, 106, 10, 35, 4, -107, -127, 
	  -88, 40, -116, 18, 106, 5, 32, 106, 10, 35, 4, -108, -127, -88, 40, -116, 
	  18, 82, 6, -96, -94, 48, 73, 72, 26, -126, -120, -63, 37, 32, 106, 10, 
	  35, 4, -102, -127, 56, 24, -127, -72, 19, -127, -120, 27, -127, 56, 24, 
	  -128, 0};

	  private static final byte toneHeader[] = {2, 74, 58, 64};
	  
}
