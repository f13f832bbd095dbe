// Stand-in for the phone's MMAPI Manager: MicroEmulator's MIDI player gives no VolumeControl, so the game could not
// start. This one plays MIDI data with javax.sound.midi, with only the members the game calls.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.Synthesizer;

public final class Manager {
	/**
	 * The type argument is ignored and the stream is always read as a MIDI sequence, unlike MMAPI,
	 * which uses the content type to choose a player.
	 */
	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		try {
			return new SynthPlayer(MidiSystem.getSequence(stream));
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
	}
}

// A MIDI player: a sequencer feeding a software synthesizer; its volume is the channels' main volume.
final class SynthPlayer implements Player, VolumeControl {
	private final Sequence sequence;
	private Sequencer sequencer;
	private Synthesizer synth;
	private int state = UNREALIZED;
	private int loopCount = 1;
	private int level = 100;

	SynthPlayer(Sequence sequence) {
		this.sequence = sequence;
	}

	public void realize() throws MediaException {
		if (state != UNREALIZED) return;
		try {
			sequencer = MidiSystem.getSequencer(false);
			synth = MidiSystem.getSynthesizer();
			synth.open();
			sequencer.open();
			sequencer.getTransmitter().setReceiver(synth.getReceiver());
			sequencer.setSequence(sequence);
		} catch (Exception e) {
			throw new MediaException(e.toString());
		}
		state = REALIZED;
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) state = PREFETCHED;
	}

	public void start() throws MediaException {
		prefetch();
		sequencer.setLoopCount(loopCount < 0 ? Sequencer.LOOP_CONTINUOUSLY : loopCount - 1);
		sequencer.start();
		setLevel(level);
		state = STARTED;
	}

	public void stop() {
		if (state != STARTED) return;
		sequencer.stop();
		state = PREFETCHED;
	}

	public void close() {
		if (sequencer != null) {
			sequencer.close();
			synth.close();
		}
		state = CLOSED;
	}

	public int getState() {
		return state;
	}

	/**
	 * Any count is kept as given, unlike MMAPI, which throws IllegalArgumentException for zero and
	 * IllegalStateException while the player is started.
	 */
	public void setLoopCount(int count) {
		loopCount = count;
	}

	public long setMediaTime(long now) {
		sequencer.setMicrosecondPosition(now < 0 ? 0 : now);
		return sequencer.getMicrosecondPosition();
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public int setLevel(int level) {
		this.level = level < 0 ? 0 : level > 100 ? 100 : level;
		if (state != CLOSED && synth != null) {
			MidiChannel[] channels = synth.getChannels();
			for (int i = 0; i < channels.length; i++) {
				channels[i].controlChange(7, this.level * 127 / 100);
			}
		}
		return this.level;
	}
}
