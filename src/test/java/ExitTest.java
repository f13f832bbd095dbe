import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitAsksThenTheLeftSoftKeyQuits() throws Exception {
		Phone.menu();
		Phone.set(Phone.screen, "cursor", Integer.valueOf(5));
		Phone.key(Phone.FIRE);
		assertEquals("asks", 34, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.state());
		Phone.key(Phone.FIRE);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(Boolean.TRUE, Phone.get(Phone.screen, "paused"));
		assertNotSame("the MIDlet is gone", Phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
