// Stand-in for the phone's MMAPI VolumeControl: only the member MidiPlayer calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VolumeControl extends Control {
	int setLevel(int level);
}
