/*
 * Starts new games and checks the first map and movement on it: the hero and monsters loaded,
 * walking and what blocks it, the door to the town and back with its music, the world map on key
 * 0, and the in-game system page. Tests read positions and states through Phone. Hero stats 1 and
 * 2 are the tile x and y, and step directions are 0 up, 1 down, 2 left and 3 right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.imageio.ImageIO;

import org.junit.Test;

// A new game: map 1, walking, doors, the world map and the in-game system page.
public class WorldTest {
	// the menu's Sound screen turned up, then a new game
	private static void newGameWithSound() throws Exception {
		Phone.menu();
		// Only at volume 0 does this open sound entry 2, where five RIGHTs raise the volume one
		// level each, from 0 to 5.
		if (Phone.num("music.volume") == 0) {
			Phone.set(Phone.screen, "cursor", Integer.valueOf(2));
			Phone.key(Phone.FIRE);
			for (int i = 0; i < 5; i++) {
				Phone.key(Phone.RIGHT);
			}
			Phone.key(Phone.SOFT_RIGHT);
		}
		Phone.newGame();
	}

	@Test
	public void newGameLoadsMapOneWithTheHeroItsMonstersAndTheHud() throws Exception {
		Phone.menu();
		// FIRE on entry 0 starts a new game. State 4 shows a loading tip before map 1 is ready.
		Phone.key(Phone.FIRE);
		assertEquals(4, Phone.state());
		assertNotNull("a tip while loading", Phone.get(Phone.screen, "ui.emptyText"));
		Phone.waitForMap(1);
		assertEquals(8, Phone.stats()[1]);
		assertEquals(19, Phone.stats()[2]);
		Object npcs = ((Object[])Phone.get(Phone.screen, "game.npcs"))[1];
		int[][] units = (int[][])Phone.get(npcs, "rows");
		// Column 0 of a unit row is its type: 19 is a melee monster and 21 is the boss, whose
		// column 6 is 1.
		assertEquals("a melee monster", 19, units[1][0]);
		assertEquals("the boss", 21, units[4][0]);
		assertEquals(1, units[4][6]);
		Phone.frames(70);
		// The image's pixel (0, 0), with alpha masked off, must show at screen pixel (1, 1) once
		// the HUD has drawn.
		int head = ImageIO.read(WorldTest.class.getResource("/UI/head1.png")).getRGB(0, 0) & 0xffffff;
		assertEquals("the portrait", head, Phone.pixel(1, 1));
		assertTrue("HP and MP full", Phone.stats()[6] == Phone.stats()[7] && Phone.stats()[12] == Phone.stats()[13]);
	}

	@Test
	public void walkingStopsAtWallsAndUnitsAndTheViewFollows() throws Exception {
		Phone.newGame();
		Phone.frames(10);
		int cameraY = Phone.num("game.cameraY");
		for (int i = 0; i < 5; i++) {
			// Five steps up from y 19 reach 14, and the camera y drops as the view scrolls up.
			Phone.step(0);
		}
		assertEquals(14, Phone.stats()[2]);
		Phone.frames(10);
		assertTrue("the view follows up", Phone.num("game.cameraY") < cameraY);
		Phone.walkTo(8, 18);
		for (int i = 0; i < 4; i++) {
			// From x 8 two steps reach 6 and the other two are blocked, yet the hero still faces
			// left (2).
			Phone.step(2);
		}
		assertEquals("the wall at x 5 stops the hero", 6, Phone.stats()[1]);
		assertEquals(2, Phone.hero()[17]);
		Phone.walkTo(8, 19);
		for (int i = 0; i < 4; i++) {
			// From x 8 two steps reach 10, and the villager on 11 blocks the rest.
			Phone.step(3);
		}
		assertEquals("the villager at x 11 stops the hero", 10, Phone.stats()[1]);
		Phone.walkTo(10, 20);
		Phone.step(1);
		assertEquals(21, Phone.stats()[2]);
		// Tiles are 16 pixels, and the hero's pixel is 8 into the tile: 21 * 16 + 8 = 344.
		assertEquals("the hero's pixel follows the tile", 21 * 16 + 8, Phone.hero()[2]);
	}

	@Test
	public void aDoorLeadsToTheTownAndBack() throws Exception {
		newGameWithSound();
		Phone.waitForMap(1);
		assertEquals("fight music", 2, Phone.num("music.currentTrack"));
		Phone.walkTo(8, 26);
		Phone.step(1);
		Phone.waitForMap(2);
		assertEquals(10, Phone.stats()[1]);
		assertEquals(21, Phone.stats()[2]);
		assertEquals("town music", 1, Phone.num("music.currentTrack"));
		String[] tracks = (String[])Phone.get(Phone.screen, "music.trackPaths");
		// The path table is changed only for this one load and put back before the checks.
		tracks[2] = "/music/none.mid";	// the fight music missing: the map loads all the same, silent
		Phone.step(1);
		Phone.waitForMap(1);
		tracks[2] = "/music/war.mid";
		assertEquals(8, Phone.stats()[1]);
		assertEquals(26, Phone.stats()[2]);
		assertEquals(2, Phone.num("music.currentTrack"));
	}

	@Test
	public void keyZeroShowsTheWorldMapAndReturns() throws Exception {
		Phone.newGame();
		// Key code 48 is the character '0'. State 6 is the world map, with a back buffer that is
		// released on the return to state 2.
		Phone.key(48);
		assertEquals(6, Phone.num("gameState"));
		assertNotNull(Phone.get(Phone.screen, "game.backBuffer"));
		Phone.frames(3);
		Phone.key(48);
		assertEquals(2, Phone.num("gameState"));
		assertNull(Phone.get(Phone.screen, "game.backBuffer"));
	}

	@Test
	public void theSystemPageOffersContinueSoundHelpAndMainMenu() throws Exception {
		Phone.newGame();
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("the status panel", 10, Phone.num("game.uiState"));
		// LEFT from the status panel wraps to the system page, 60. Each entry is one DOWN further:
		// continue, sound, help, main menu.
		Phone.key(Phone.LEFT);
		assertEquals("its last page", 60, Phone.num("game.uiState"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("continue", 0, Phone.num("game.uiState"));
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.LEFT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("sound", 81, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		// Back from the sound screen the page keeps its cursor, so one more DOWN reaches help.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("help", 82, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("main menu asks", 33, Phone.state());
		// Declining the question returns to the game, state 4, with the page still open, and the
		// next right soft key closes it.
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(4, Phone.state());
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals("the right soft key closes pages", 0, Phone.num("game.uiState"));
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.LEFT);
		for (int i = 0; i < 4; i++) {
			Phone.key(Phone.DOWN);
		}
		Phone.key(Phone.FIRE);
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("back to the main menu", 2, Phone.state());
	}
}
