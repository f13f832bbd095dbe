// Stand-in for the phone's MMAPI Controllable: only the member MidiPlayer and MusicPlayer call.
package javax.microedition.media;

public interface Controllable {
	Control[] getControls();
}
