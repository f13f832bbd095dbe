/*
 * Drives the game through its opening screens and checks each main-menu entry by reading and
 * setting the screen's fields through the Phone helper. Each test starts at the main menu (state
 * 2) and moves by key presses, asserting the state reached: cursor entries 1, 2, 3 and 4 lead to
 * load (110), sound (7), help (5) and about (6). Sound is checked both as the stored volume and as
 * the MIDI sequencer and channel it drives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.sound.midi.MidiChannel;
import javax.sound.midi.Sequencer;

import org.junit.Test;

// The game starts in MicroEmulator up to its main menu, and the menu's own jobs work.
public class StartTest {
	@Test
	public void soundOnTheTitleAndVolumeOnTheSoundScreen() throws Exception {
		Phone.menu();
		assertEquals(0, Phone.num("music.volume"));
		// State 0 is the sound prompt: its left soft key sets volume 5 and goes to the main menu,
		// while its right soft key (checked at the end) leaves volume 0.
		Phone.call(Phone.screen, "setState", new Short((short)0));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(2, Phone.state());
		assertEquals(5, Phone.num("music.volume"));
		assertTrue("title music plays", sequencer().isRunning());
		// Controller 7 is the MIDI channel volume, which is at its full 127 at volume 5.
		assertEquals(127, channel().getController(7));

		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals(7, Phone.state());
		Phone.key(Phone.LEFT);
		assertEquals(4, Phone.num("music.volume"));
		// Each volume level is 20 percent of 127 in integer arithmetic, so level 4 gives 80 * 127
		// / 100 = 101.
		assertEquals(80 * 127 / 100, channel().getController(7));
		for (int i = 0; i < 4; i++) {
			Phone.key(Phone.LEFT);
		}
		assertEquals(0, Phone.num("music.volume"));
		// At 0 the sequencer is stopped, not only turned down, and level 1 starts it again at 2540
		// / 100 = 25.
		assertFalse("silent at 0", sequencer().isRunning());
		Phone.key(Phone.RIGHT);
		assertEquals(1, Phone.num("music.volume"));
		assertTrue(sequencer().isRunning());
		assertEquals(20 * 127 / 100, channel().getController(7));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.state());

		Phone.call(Phone.screen, "setState", new Short((short)0));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, Phone.num("music.volume"));
		assertEquals("silent with the sound off", 0, channel().getController(7));
	}

	private static Sequencer sequencer() throws Exception {
		return (Sequencer)Phone.get(Phone.screen, "music.track.player.sequencer");
	}

	private static MidiChannel channel() throws Exception {
		return ((javax.sound.midi.Synthesizer)Phone.get(Phone.screen, "music.track.player.synth")).getChannels()[0];
	}

	@Test
	public void helpAndAboutShowTheirTextAndScroll() throws Exception {
		Phone.menu();
		// The cursor is set directly instead of by key presses. Entry 3 is help.
		Phone.set(Phone.screen, "cursor", Integer.valueOf(3));
		Phone.key(Phone.FIRE);
		assertEquals(5, Phone.state());
		assertTrue(((String)Phone.get(Phone.screen, "ui.caption")).startsWith("HƯỚNG DẪN"));
		Phone.frames(3);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		// Each DOWN adds one to the scroll offset and each UP takes one off.
		assertEquals(2, Phone.num("ui.scrollOffset"));
		Phone.key(Phone.UP);
		assertEquals(1, Phone.num("ui.scrollOffset"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.state());

		Phone.set(Phone.screen, "cursor", Integer.valueOf(4));
		Phone.key(Phone.FIRE);
		assertEquals(6, Phone.state());
		assertTrue(((String)Phone.get(Phone.screen, "ui.subtitle")).startsWith("GIỚI THIỆU"));
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.state());
	}

	@Test
	public void loadShowsThreeEmptySlots() throws Exception {
		Phone.menu();
		Phone.set(Phone.screen, "cursor", Integer.valueOf(1));
		Phone.key(Phone.FIRE);
		assertEquals(110, Phone.state());
		byte[][] slots = (byte[][])Phone.get(Phone.screen, "saveData.grid");
		assertEquals(3, slots.length);
		for (int i = 0; i < 3; i++) {
			// Byte 1 of a slot's grid row stays 0 while the slot holds no save.
			assertEquals("slot " + i + " is empty", 0, slots[i][1]);
		}
		Phone.key(Phone.DOWN);
		assertEquals(1, Phone.num("saveSlot"));
		// FIRE on an empty slot opens state 111 instead of loading, and FIRE there returns to the
		// list.
		Phone.key(Phone.FIRE);
		assertEquals("an empty slot says so", 111, Phone.state());
		Phone.key(Phone.FIRE);
		assertEquals(110, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.state());
	}
}
