/*
 * Starts the MIDlet and checks that the three logo images are loaded. It then waits for the title
 * and checks the menu's particles and its cursor wrapping.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

// Launch: three logo screens, the title, then the main menu.
public class LaunchTest {
	@Test
	public void launchShowsThreeLogosThenTitleThenMenu() throws Exception {
		Phone.start();
		Object[] logos = (Object[])Phone.get(Phone.screen, "imageBank.spriteImages");
		// Four slots; only 1 to 3 are checked as logos.
		assertEquals(4, logos.length);
		for (int i = 1; i < 4; i++) {
			assertNotNull("logo " + i, logos[i]);
		}
		Phone.waitUntil("the title", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.state() == 0;
			}
		});
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.state());
		Phone.frames(40);
		assertFalse("particles rise", ((java.util.Vector)Phone.get(Phone.screen, "imageBank.particles")).isEmpty());
		Phone.key(Phone.LEFT);
		// LEFT from the first item, 0, wraps to the last, 5.
		assertEquals("the cursor wraps", 5, Phone.num("cursor"));
		Phone.key(Phone.RIGHT);
		assertEquals(0, Phone.num("cursor"));
	}
}
