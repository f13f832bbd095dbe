/*
 * Opens the exit entry from the main menu and checks that its question cancels back to the menu.
 * It then confirms and waits for the emulator to drop the MIDlet.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit asks, and the left soft key quits the MIDlet.
public class ExitTest {
	@Test
	public void exitAsksThenTheLeftSoftKeyQuits() throws Exception {
		Phone.menu();
		// Cursor 5 is the menu's last item.
		Phone.set(Phone.screen, "cursor", Integer.valueOf(5));
		Phone.key(Phone.FIRE);
		assertEquals("asks", 34, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.state());
		Phone.key(Phone.FIRE);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitUntil("the MIDlet is gone", new Phone.Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != Phone.midlet;
			}
		});
		assertEquals(Boolean.TRUE, Phone.get(Phone.screen, "paused"));
	}
}
