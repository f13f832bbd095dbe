/*
 * Plays a MIDI resource through a MIDP Player, which the constructor realizes and prefetches so it
 * can start without delay. The constructor also picks out the player's VolumeControl, if it has
 * one. stop, rewind, close and setVolume each check for a missing player or control first, so a
 * failed load turns them into no-ops.
 */
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class MidiPlayer
{
    Player player;
    VolumeControl volumeControl;
    boolean looping;

    MidiPlayer(String path, int volume, boolean loop)
    {
        looping = loop;

        try
        {
            // Any failure while creating or preparing the player is printed and caught, so the
            // object is still built.
            player = Manager.createPlayer(getClass().getResourceAsStream(path),"audio/midi");

            if(player != null)
            {
                player.realize();
                player.prefetch();

                // A loop count of -1 repeats without end; 1 plays once.
                if(looping)
                    player.setLoopCount(-1);
                else
                    player.setLoopCount(1);
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }

        if(player == null)
            return;

        Control controls[] = player.getControls();

        // Keeps the last VolumeControl found; setVolume does nothing while this stays null.
        for(int k = 0; k < controls.length; k++)
        {
            if(controls[k] instanceof VolumeControl)
                volumeControl = (VolumeControl)controls[k];
        }
    }

    public final void close()
    {
        if (player != null)
            player.close();
    }

    /**
     * Acts only in STARTED. A stopped player returns to PREFETCHED, the state rewind checks for.
     */
    public final void stop()
    {
    	if (player!=null)
	    	switch (player.getState())
	        {
	        case Player.STARTED:
	            try
	            {
	                player.stop();
	            }
	            catch (MediaException e)
	            {
	            	System.out.println(e);
	            }
	            break;
	        }
    }
    
    /**
     * Acts only in PREFETCHED; the Player contract treats a negative media time as zero, so
     * playback goes back to the start.
     */
    public final void rewind() {
		if (player!=null)
	    	switch (player.getState()) {
	    	case Player.PREFETCHED:
	            try
	            {
	                player.setMediaTime(-1L);
	            }
	            catch (MediaException e)
	            {
	            	System.out.println(e);
	            }
	            break;
	        }
    }
    
    /**
     * Returns the level the control actually applied, or 0 when there is no VolumeControl.
     */
    public final int setVolume(int level)
    {
        if (volumeControl == null)
            return 0;
        return volumeControl.setLevel(level);
    }
}
