/*
 * Plays one MIDI track at a time, chosen by index from a fixed list of resource paths. It keeps a
 * volume level from 0 to 5 and scales it by 20 onto the player's 0–100 level. init must run first:
 * it sets the track count and creates the first track without starting it. play closes the old
 * track, builds and starts the new one and picks up its VolumeControl.
 */
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

final class MusicPlayer {
   MidiPlayer track;
   /**
    * Number of valid indices into trackPaths; it stays 0 until init runs, so play ignores every
    * index before then.
    */
   private int trackCount = 0;
   /**
    * Level from 0 to 5; it is multiplied by 20 before reaching the track, so 3 becomes 60 on the
    * 0–100 scale.
    */
   int volume = 0;
   int currentTrack = 0;
   private String[] trackPaths = new String[]{"/music/title.mid", "/music/map.mid", "/music/war.mid"};

   public final void init() {
      this.trackCount = this.trackPaths.length;
      this.track = new MidiPlayer(this.trackPaths[0], 0, true);
   }

   public final void play(int trackIndex) {
      // At volume 0 no track is started, and the previous track is neither closed nor replaced.
      if (this.volume > 0) {
         if (trackIndex >= 0 && trackIndex < this.trackCount) {
            if (this.track != null) {
               this.track.close();
            }

            this.track = null;
            this.track = new MidiPlayer(this.trackPaths[trackIndex], 0, true);
            if (this.track != null) {
               MidiPlayer midi;
               if (!(midi = this.track).looping) {
                  midi.rewind();
               }

               if (midi.player != null) {
                  try {
                     midi.player.start();
                     // Controls are read after start; if several are VolumeControls, the last one
                     // found is kept.
                     Control[] controls = midi.player.getControls();

                     for(int i = 0; i < controls.length; ++i) {
                        if (controls[i] instanceof VolumeControl) {
                           midi.volumeControl = (VolumeControl)controls[i];
                        }
                     }
                  } catch (MediaException e) {
                     // A MediaException is only printed; the volume and currentTrack are still set
                     // below.
                     System.out.println(e);
                  }
               }

               this.track.setVolume(this.volume * 20);
               this.currentTrack = trackIndex;
            }

         }
      }
   }

   public final void stop() {
      if (this.track != null) {
         this.track.close();
      }

   }

   public final void changeVolume(int delta) {
      // Clamped to 0..5: volume 4 with delta 3 gives 5, and volume 1 with delta -2 gives 0.
      this.volume += delta;
      if (this.volume < 0) {
         this.volume = 0;
      }

      if (this.volume > 5) {
         this.volume = 5;
      }

      this.track.setVolume(this.volume * 20);
   }
}
