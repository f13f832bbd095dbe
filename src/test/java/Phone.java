import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.app.Headless;

// Starts the GTS MIDlet in MicroEmulator's headless mode and plays it as a player would, by its keys.
// The game's classes live in the emulator's MIDlet class loader, so its objects are reached by reflection.
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int[] ARROWS = { UP, DOWN, LEFT, RIGHT };	// by the game's direction 0 up, 1 down, 2 left, 3 right
	static MIDlet midlet;
	static Object screen;

	interface Check {
		boolean ok() throws Exception;
	}

	// the MIDlet, once a JVM, up to its title screen
	static Object start() throws Exception {
		// The emulator starts once per JVM. Every test shares this MIDlet and begins wherever the
		// one before left it.
		if (screen == null) {
			Headless.main(new String[] { "GTS" });
			waitUntil("the MIDlet runs", new Check() {
				public boolean ok() {
					midlet = MIDletBridge.getCurrentMIDlet();
					return midlet != null && Display.getDisplay(midlet).getCurrent() != null;
				}
			});
			screen = Display.getDisplay(midlet).getCurrent();
		}
		return screen;
	}

	// the main menu, through the title screen with the sound off
	static void menu() throws Exception {
		start();
		waitUntil("the logos pass", new Check() {
			public boolean ok() throws Exception {
				return state() != 1;
			}
		});
		if (state() == 0) {
			key(SOFT_RIGHT);
		}
		// A game left running on its map, with no script active, is quit through its own menu.
		if (state() == 4 && num("gameState") == 2 && num("game.scripts.currentEvent") == 0) {
			key(SOFT_RIGHT);
			key(SOFT_RIGHT);
			key(SOFT_LEFT);
			key(LEFT);
			for (int i = 0; i < 4; i++) {
				key(DOWN);
			}
			key(FIRE);
			key(SOFT_LEFT);
		}
		if (state() != 2) {
			// Falls back to setting the state directly. The argument is a Short to match the short
			// field, and call() matches by name and argument count only.
			call(screen, "setState", new Short((short)2));
		}
		Assert.assertEquals(2, state());
	}

	// a new game from the menu's first item, up to map 1
	static void newGame() throws Exception {
		menu();
		while (((Integer)get(screen, "cursor")).intValue() != 0) {
			key(LEFT);
		}
		key(FIRE);
		waitUntil("the game is on", new Check() {
			public boolean ok() throws Exception {
				return ((Short)get(screen, "gameState")).shortValue() == 2;
			}
		});
	}

	static void waitForMap(final int map) throws Exception {
		Phone.waitUntil("map " + map, new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.num("game.currentMap") == map && Phone.num("gameState") == 2;
			}
		});
	}

	static int state() throws Exception {
		return ((Short)get(screen, "state")).shortValue();
	}

	static int[] stats() throws Exception {
		return (int[])get(screen, "game.player.stats");
	}

	static int[] hero() throws Exception {
		return (int[])get(screen, "game.player.state");
	}

	static int num(String path) throws Exception {
		return ((Number)get(screen, path)).intValue();
	}

	// a field, or a dotted path of fields, of an object of the game
	static Object get(Object target, String path) throws Exception {
		String[] names = path.split("\\.");
		for (int i = 0; i < names.length; i++) {
			target = field(target, names[i]).get(target);
		}
		return target;
	}

	static void set(Object target, String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		if (dot > 0) {
			target = get(target, path.substring(0, dot));
		}
		field(target, path.substring(dot + 1)).set(target, value);
	}

	private static Field field(Object target, String name) throws Exception {
		// Walks up the superclasses, because getDeclaredField sees only the class's own fields.
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static Object call(Object target, String name, Object... args) throws Exception {
		for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
			Method[] methods = c.getDeclaredMethods();
			for (int i = 0; i < methods.length; i++) {
				// The first method with the name and argument count wins, so overloads with equal
				// counts are not told apart.
				if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
					methods[i].setAccessible(true);
					return methods[i].invoke(target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	// through the emulator's display, which queues keys with the painting, as the phone's keypad does
	static void press(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
	}

	static void release(int code) {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
	}

	// a key pressed and released, once the phone has handled it
	static void key(int code) throws Exception {
		press(code);
		release(code);
		// callSerially runs after the queued key events, so the latch opens once they are handled,
		// or after 5 seconds.
		final CountDownLatch handled = new CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				handled.countDown();
			}
		});
		handled.await(5, TimeUnit.SECONDS);
		frames(2);
	}

	static void keys(int... codes) throws Exception {
		for (int code : codes) {
			Phone.key(code);
		}
	}

	// one tile in a direction (0 up, 1 down, 2 left, 3 right), as far as the hero gets
	static void step(int dir) throws Exception {
		key(ARROWS[dir]);
		waitUntil("the step ends", new Check() {
			public boolean ok() throws Exception {
				return hero()[8] != 1;
			}
		});
	}

	// walks to the tile, across first, then along; a unit in the way across is gone round
	static void walkTo(int x, int y) throws Exception {
		for (int i = 0; i < 60 && stats()[1] != x; i++) {
			int at = stats()[1];
			step(at < x ? 3 : 2);
			// Blocked across: one step toward y, then try across again.
			if (stats()[1] == at) {
				step(stats()[2] < y ? 1 : 0);
			}
		}
		for (int i = 0; i < 60 && stats()[2] != y; i++) {
			step(stats()[2] < y ? 1 : 0);
		}
		Assert.assertEquals("hero x", x, stats()[1]);
		Assert.assertEquals("hero y", y, stats()[2]);
	}

	// faces the direction without leaving the tile (the faced tile is taken)
	static void face(int dir) throws Exception {
		// Relies on a blocked move still turning the hero.
		key(ARROWS[dir]);
		Assert.assertEquals(dir, hero()[17]);
	}

	// the colour of a pixel of the phone's screen
	static int pixel(int x, int y) {
		MutableImage screenImage = (MutableImage)DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		// The mask drops the alpha byte.
		return screenImage.getData()[y * screenImage.getWidth() + x] & 0xffffff;
	}

	static void frames(int n) throws Exception {
		// Assumes a frame of about 50 ms.
		Thread.sleep(50L * n);
	}

	static void waitUntil(String what, Check check) throws Exception {
		// 600 tries of 50 ms give about 30 seconds before failing.
		for (int i = 0; i < 600; i++) {
			if (check.ok()) {
				return;
			}
			Thread.sleep(50);
		}
		Assert.fail("waited in vain: " + what);
	}
}
