// Stand-in for the phone's MMAPI Player (MicroEmulator's gives no controls): only the members MidiPlayer and MusicPlayer call.
package javax.microedition.media;

public interface Player extends Controllable {
	int CLOSED = 0;
	int UNREALIZED = 100;
	int REALIZED = 200;
	int PREFETCHED = 300;
	int STARTED = 400;

	void realize() throws MediaException;
	void prefetch() throws MediaException;
	void start() throws MediaException;
	void stop() throws MediaException;
	void close();
	int getState();
	void setLoopCount(int count);
	long setMediaTime(long now) throws MediaException;
}
