/*
 * Plays a new game into the town and checks its people and objects end to end: scripted talk,
 * chests and doors, the shop, the smith, missions, and saving then loading. The helpers at the top
 * read the game through Phone by dotted field paths. The waiting helpers (event, line, talk) poll
 * until the game's own flags show that a step has finished, so each assertion runs after the frame
 * loop has caught up. Directions given to face and step are 0 up, 1 down, 2 left and 3 right, as
 * the walking in WorldTest shows. Most tests begin with Phone.newGame() and toTown(), which leaves
 * the hero on tile (10, 21) of map 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

// The town and its people: talk, events, the shop, the smith, missions, and save and load.
public class TownTest {
	private static Object get(String path) throws Exception {
		return Phone.get(Phone.screen, path);
	}

	private static int[][] rows(Object table) throws Exception {
		// Accepts either a dotted path, which is first resolved against the screen, or an object
		// already fetched, and returns that object's rows table.
		return (int[][])Phone.get(table instanceof String ? get((String)table) : table, "rows");
	}

	private static Object ofMap(String path, int map) throws Exception {
		// Per-map arrays are indexed by map number: 1 is the starting map and 2 is the town.
		return ((Object[])get(path))[map];
	}

	private static int[] kills() throws Exception {
		// Kill counts are indexed by unit type. Type 19 is map 1's melee monster, as the unit rows
		// in WorldTest show.
		return (int[])Phone.get(ofMap("game.npcs", 1), "killCounts");
	}

	private static int[] npcState() throws Exception {
		return (int[])get("game.npcState");
	}

	private static int script(String field) throws Exception {
		return Phone.num("game.scripts." + field);
	}

	private static int bag(int item) throws Exception {
		// Counts through the bag's own amountOf method instead of reading a single row.
		return ((Integer)Phone.call(get("game.player.bag"), "amountOf", item)).intValue();
	}

	private static int gold() throws Exception {
		return Phone.num("game.player.gold");
	}

	private static int menu() throws Exception {
		return Phone.num("game.menuState");
	}

	// from map 1's start down through the door to the town
	private static void toTown() throws Exception {
		// Tile (8, 26) is map 1's door, and one step down through it loads map 2.
		Phone.walkTo(8, 26);
		Phone.step(1);
		Phone.waitForMap(2);
	}

	// the key, and the tip it leaves
	private static String tip(int key) throws Exception {
		// The tip is cleared first, so a null result means the key left no tip, and an earlier tip
		// cannot pass for this one.
		Phone.set(Phone.screen, "ui.tip", null);
		Phone.key(key);
		return (String)get("ui.tip");
	}

	// FIRE at the event on the tile in the direction: the text it showed, once over
	private static String event(int dir) throws Exception {
		Phone.face(dir);
		Phone.set(Phone.screen, "ui.tip", null);
		// Both text fields are cleared so the returned text can only come from this event. The
		// wait holds until the first pending action is back to 0.
		Phone.set(Phone.screen, "ui.emptyText", "");
		Phone.key(Phone.FIRE);
		Phone.waitUntil("the event ends", () -> ((int[])get("game.pendingAction"))[0] == 0);
		return (String)get("ui.emptyText");
	}

	// a line of the running script, its speaker and text, then FIRE
	private static void line(String speaker, String text) throws Exception {
		Phone.waitUntil("a line", () -> script("feelingVisible") == 1);
		assertEquals(speaker, get("game.scripts.speakerName"));
		// The shown text is the parsed part at the speaker index, so this checks both the name and
		// which part is on screen.
		assertEquals(text, ((String[])get("ui.parsedParts"))[script("speakerIndex")]);
		Phone.key(Phone.FIRE);
	}

	// FIRE at the faced unit, then FIRE through the lines of its script
	private static void talk() throws Exception {
		Phone.key(Phone.FIRE);
		// Loops while a script runs. Each pass waits for either a shown line or the end, and
		// presses FIRE only for a line, because a FIRE after the end would talk to the faced unit
		// again.
		while (script("currentEvent") > 0) {
			Phone.waitUntil("a line or the end", () -> script("feelingVisible") == 1 || script("currentEvent") == 0);
			if (script("feelingVisible") == 1) {
				Phone.key(Phone.FIRE);
			}
		}
	}

	@Test
	public void theVillageHeadTalksAndPlaysAScene() throws Exception {
		Phone.newGame();
		toTown();
		// Entries 10, 11 and 12 of npcState are the markers of the shopkeeper, the smith and the
		// head. A value of 1 means something to say, 0 means nothing, and 2 (seen in the missions
		// test) means missions ready to hand in.
		assertArrayEquals("shopkeeper, smith and head have something to say", new int[] { 1, 1, 1 }, Arrays.copyOfRange(npcState(), 10, 13));
		Phone.walkTo(10, 9);
		Phone.face(0);
		Phone.key(Phone.FIRE);
		Phone.waitUntil("the first line", () -> script("feelingVisible") == 1);
		assertNotNull("the head's face", get("game.scripts.faceImage"));
		assertEquals("on the left", 0, script("faceOnRight"));
		Phone.frames(10);
		// Ten idle frames later the script is still at step 2, which shows that a line blocks
		// until FIRE.
		assertEquals("the line waits for FIRE", 2, script("eventStep"));
		line("Trưởng làng", "Chàng trai trẻ, lại đây ta nhờ chút việc!");

		// After the first line the scene runs its effects: a flash, a screen shake and the second
		// effect animation, the lightning.
		Phone.waitUntil("the flash", () -> ((int[])get("game.flashColors"))[0] > 0);
		assertTrue("the shake", ((int[][])get("game.shakeOffsets"))[0][0] > 0);
		assertNotNull("the lightning", ((Object[])get("game.scripts.effectAnims"))[1]);
		// Unit row 3 of map 2 is the head, and columns 1 and 2 hold its tile x and y. He moved
		// from (10, 8) to (12, 8), and unitState column 17 is his facing.
		int[][] head = rows(ofMap("game.npcs", 2));
		int[][] headState = (int[][])Phone.get(ofMap("game.npcs", 2), "unitState");
		assertEquals("the head walked two tiles right", 12, head[3][1]);
		assertEquals(8, head[3][2]);
		assertEquals("and turned down", 1, headState[3][17]);
		// Hero stats 1 and 2 are the tile x and y. The hero went from (10, 9) to (12, 9), below
		// the head, and hero column 17 is his facing.
		assertEquals("the hero followed", 12, Phone.stats()[1]);
		assertEquals(9, Phone.stats()[2]);
		assertEquals("and looks up", 0, Phone.hero()[17]);

		line("Trưởng làng", "Sơn tặc ở Rừng Trúc quấy phá dân làng, hãy diệt một tên.");
		Phone.waitUntil("the hero's line", () -> script("feelingVisible") == 1);
		assertEquals("the hero's face on the right", 1, script("faceOnRight"));
		line("Lý Phong", "Được, tôi sẽ đi ngay!");
		line("Trưởng làng", "Tiện thể tìm cho ta một viên ngọc công kích.");
		Phone.waitUntil("the scene ends", () -> script("currentEvent") == 0);
		// Script rows keep a status in column 1, and 2 marks script 3 as finished.
		assertEquals("script 3 is done", 2, rows("game.scripts")[3][1]);
		assertEquals("the head has no more to say", 0, npcState()[12]);
	}

	@Test
	public void chestsTheLockedDoorTheCheckAndTheSign() throws Exception {
		Phone.newGame();
		Phone.walkTo(8, 21);
		Phone.walkTo(14, 21);
		// The door below (14, 21) refuses without the key, and a step into it leaves the hero at y
		// 21.
		assertEquals("Đã khóa, cần chìa khóa", event(1));
		Phone.step(1);
		assertEquals("the locked door holds", 21, Phone.stats()[2]);
		Phone.walkTo(13, 21);
		// The chest at x 13 gives item 12, the key. With the key the door opens, and the step down
		// reaches y 22.
		assertTrue(event(1).startsWith("Nhận Chìa khóa"));
		assertEquals("the key", 1, bag(12));
		Phone.walkTo(14, 21);
		assertEquals("Kaka ....", event(1));
		Phone.step(1);
		assertEquals("through the open door", 22, Phone.stats()[2]);
		Phone.step(0);

		// Four more weapons fill the weapon list, so the sword chest at x 12 refuses and its event
		// row 5, column 6 stays at 1.
		for (int i = 0; i < 4; i++) {
			Phone.call(get("game.player.weapons"), "addItem", 3);
		}
		Phone.walkTo(12, 21);
		assertEquals("Đầy đủ vũ khí", event(1));
		assertEquals("the chest stays", 1, rows(ofMap("game.events", 1))[5][6]);
		// Freeing row 4 lets the chest give the steel sword, weapon type 2, into that same row.
		Phone.call(get("game.player.weapons"), "removeAt", 4);
		assertTrue(event(1).contains("Kiếm thép"));
		assertEquals("the steel sword", 2, rows("game.player.weapons")[4][0]);
		Phone.walkTo(11, 21);
		assertTrue(event(1).startsWith("Nhận Ngọc công kích"));
		assertEquals("the gem", 1, bag(7));
		Phone.walkTo(10, 21);
		// The gold chest adds 50 to the starting 100, giving 150.
		assertEquals("Nhận 50 Vàng", event(1));
		assertEquals(150, gold());
		Phone.walkTo(15, 21);
		// The check event shows its message as a tip, not as event text, so the tip is read here.
		event(1);
		assertEquals("the purchase check", "Xin vui lòng mua chính hãng!", get("ui.tip"));

		Phone.walkTo(8, 21);
		toTown();
		Phone.walkTo(12, 21);
		// The town sign is above (12, 21).
		assertEquals("the sign", "Làng Đào Hoa - phía nam là Rừng Trúc.", event(0));
	}

	@Test
	public void theShopSellsAndBuysButNotOnCreditNorQuestItems() throws Exception {
		Phone.newGame();
		toTown();
		// Granting item 12 gives the sell list a quest item to refuse.
		Phone.call(get("game.player.bag"), "grant", 12, 1);	// a key: a quest item
		Phone.walkTo(5, 11);
		Phone.face(0);
		Phone.key(Phone.FIRE);
		line("Chủ tiệm", "Mua gì không khách quan?");
		// Menu codes: 1000 is the shop, 1100 the buy list, 1110 a chosen item and 1200 the sell
		// list.
		Phone.waitUntil("the shop", () -> menu() == 1000);
		Phone.key(Phone.FIRE);
		assertEquals("buy", 1100, menu());
		Phone.keys(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals("a gem", 1110, menu());
		// The gem, four RIGHTs into the buy list, costs more than the starting 100 gold, so gold
		// and bag stay unchanged.
		assertEquals("Bạn không đủ tiền", tip(Phone.SOFT_LEFT));
		assertEquals(100, gold());
		assertEquals(0, bag(7));
		// Back out, two LEFTs reach the potion (item 3), and RIGHT raises the count to two: 100 -
		// 2 * 20 = 60.
		Phone.keys(Phone.SOFT_RIGHT, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT);
		assertEquals("Mua thành công", tip(Phone.SOFT_LEFT));
		assertEquals("two potions at 20", 60, gold());
		assertEquals(2, bag(3));

		Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals("sell", 1200, menu());
		Phone.keys(Phone.RIGHT, Phone.RIGHT);
		// Two RIGHTs reach the key, and FIRE on it only shows the quest tip and keeps the key.
		assertEquals("Nhiệm vụ, không bán!", tip(Phone.FIRE));
		assertEquals(1, bag(12));
		Phone.keys(Phone.RIGHT, Phone.FIRE, Phone.LEFT);
		assertEquals("Bán thành công", tip(Phone.SOFT_LEFT));
		// One potion is sold at 10, half its price of 20: 60 + 10 = 70, with one potion left.
		assertEquals("one sold at half price", 70, gold());
		assertEquals(1, bag(3));
	}

	@Test
	public void theSmithBuysWeaponsAndRefinesToTheLimit() throws Exception {
		Phone.newGame();
		toTown();
		// Adds a second weapon (type 2) to sell and two gems (item 7) to refine with. Column 8 of
		// a weapon row is its refine count.
		Phone.call(get("game.player.weapons"), "addItem", 2);
		Phone.call(get("game.player.bag"), "grant", 7, 2);
		int[][] weapons = rows("game.player.weapons");
		weapons[0][8] = 4;	// refined four times of five
		Phone.walkTo(15, 11);
		Phone.face(0);
		Phone.key(Phone.FIRE);
		line("Thợ rèn", "Muốn bán vũ khí hay rèn vũ khí?");
		// Menu codes: 2000 is the smith, 2100 selling, 2200 choosing the gem and 2210 choosing the
		// weapon.
		Phone.waitUntil("the smith", () -> menu() == 2000);
		Phone.key(Phone.DOWN);
		// With 100 gold the refine entry refuses, since it needs 200, and the menu stays at 2000.
		assertEquals("Giả mạo không phù hợp là cần thiết cho 200 vàng", tip(Phone.FIRE));
		assertEquals("no refining for 100 gold", 2000, menu());
		Phone.keys(Phone.UP, Phone.FIRE);
		assertEquals("sell", 2100, menu());
		// The first weapon is equipped and cannot be sold. Selling the second raises gold from 100
		// to 200 and leaves one weapon row.
		assertEquals("Không thể bán những vũ khí đã được trang bị", tip(Phone.FIRE));
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		assertEquals("Bán vũ khí thành công", tip(Phone.SOFT_LEFT));
		assertEquals(1, Phone.num("game.player.weapons.rowCount"));
		assertEquals(200, gold());

		Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
		assertEquals("refine: a gem", 2200, menu());
		// The first entry is refused as no gem, and two RIGHTs reach a gem.
		assertEquals("Không phải đá quý", tip(Phone.FIRE));
		Phone.keys(Phone.RIGHT, Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals("refine: a weapon", 2210, menu());
		Phone.key(Phone.FIRE);
		// Attack, hero stat 3, is read before the refine so its rise can be checked after the
		// menus close.
		int attack = Phone.stats()[3];
		// The refine costs 200 gold (200 to 0) and one gem (2 to 1), raises the count to 5 and
		// puts the bonus in column 3.
		assertEquals("Rèn vũ khí thành công", tip(Phone.SOFT_LEFT));
		assertEquals(0, gold());
		assertEquals(1, bag(7));
		assertEquals("five of five", 5, weapons[0][8]);
		int bonus = weapons[0][3];
		assertTrue("the gem adds 5..11 attack: " + bonus, bonus >= 5 && bonus <= 11);

		Phone.set(Phone.screen, "game.player.gold", 1000);
		// With gold to spare, picking the weapon again is refused at its limit of five, and
		// neither gold nor gem is spent.
		Phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals("rèn vũ khí đã xong", tip(Phone.FIRE));
		assertEquals("no sixth refine", 2210, menu());
		assertEquals(1000, gold());
		assertEquals(1, bag(7));
		Phone.keys(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertEquals(0, menu());
		// Two right soft keys close the smith, and the equipped weapon's attack now includes the
		// bonus.
		assertEquals("the refined weapon in hand strikes harder", attack + bonus, Phone.stats()[3]);
	}

	@Test
	public void theHeadGivesMissionsThePageListsThemAndHandingInPays() throws Exception {
		Phone.newGame();
		toTown();
		Phone.walkTo(10, 9);
		Phone.face(0);
		talk();
		// Mission rows keep a status in column 3: 2 means taken and 3 means handed in.
		assertEquals("the kill is offered and taken", 2, rows("game.missions")[1][3]);
		assertEquals("the gem too", 2, rows("game.missions")[2][3]);
		// The status panel is page 10. LEFT wraps to the last page, 60, and LEFT again reaches the
		// missions page, 50.
		Phone.keys(Phone.SOFT_LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals("the missions page", 50, Phone.num("game.uiState"));
		assertEquals(2, Phone.num("game.missions.filteredCount"));
		assertEquals("Diệt sơn tặc", get("game.missions.missionTitle"));
		// DOWN then RIGHT steps to the next mission. With two listed, two LEFTs come round to the
		// second again.
		Phone.keys(Phone.DOWN, Phone.RIGHT);
		assertEquals("Tìm ngọc", get("game.missions.missionTitle"));
		Phone.keys(Phone.LEFT, Phone.LEFT);
		assertEquals("round again", "Tìm ngọc", get("game.missions.missionTitle"));
		Phone.key(Phone.SOFT_RIGHT);

		// (10, 21) is the town's door. A step down leads to map 1, where the gem chest at (11, 21)
		// is opened.
		Phone.walkTo(10, 21);
		Phone.step(1);
		Phone.waitForMap(1);
		Phone.walkTo(8, 21);
		Phone.walkTo(11, 21);
		event(1);
		assertEquals("the gem collected", 1, bag(7));
		kills()[19] = 1;	// a bandit killed
		Phone.walkTo(8, 21);
		toTown();
		assertEquals("the head's marker: missions done", 2, npcState()[12]);
		// The scene left the head at (12, 8), so the hero goes to the tile below him.
		Phone.walkTo(10, 9);
		Phone.walkTo(12, 9);
		Phone.face(0);
		// Each talk hands in one mission. The kill pays 100 (100 to 200), and the gem pays 200
		// (200 to 400) and takes the gem. The marker clears only after both.
		talk();
		assertEquals("the kill handed in", 3, rows("game.missions")[1][3]);
		assertEquals(200, gold());
		assertEquals("the gem still to hand in", 2, npcState()[12]);
		talk();
		assertEquals(3, rows("game.missions")[2][3]);
		assertEquals(400, gold());
		assertEquals("the gem given", 0, bag(7));
		assertEquals(0, npcState()[12]);
		Phone.keys(Phone.SOFT_LEFT, Phone.LEFT, Phone.LEFT);
		assertEquals("no mission left on the page", 0, Phone.num("game.missions.filteredCount"));
	}

	@Test
	public void aSaveOverwrittenLoadsFromTheMainMenu() throws Exception {
		Phone.newGame();
		toTown();
		// One step up, so the first save is made at y 20.
		Phone.step(0);
		// set up: gold, a gem, a second weapon, the kill mission under way
		Phone.set(Phone.screen, "game.player.gold", 40000);
		Phone.call(get("game.player.bag"), "grant", 7, 1);
		Phone.call(get("game.player.weapons"), "addItem", 2);
		// Script 3 is marked done and mission 1 is made available and then active, so both tables
		// carry changed values into the save.
		rows("game.scripts")[3][1] = 2;
		Phone.call(get("game.missions"), "markAvailable", 1);
		Phone.call(get("game.missions"), "markActive", 1);

		// The real mission rows are kept aside and put back after the failing save.
		int[][] missionRows = rows("game.missions");
		Phone.set(get("game.missions"), "rows", new int[1100][15]);	// more than the save's buffer holds
		// State 120 is the save slot list, and DOWN moves to slot 2 (index 1).
		Phone.call(Phone.screen, "setState", new Short((short)120));
		Phone.keys(Phone.DOWN, Phone.FIRE);
		// A failed save shows state 123 and leaves the slot's byte 1 at 0.
		assertEquals("cannot save", 123, Phone.state());
		assertEquals("slot 2 still empty", 0, ((byte[][])get("saveData.grid"))[1][1]);
		Phone.key(Phone.FIRE);
		Phone.set(get("game.missions"), "rows", missionRows);
		Phone.call(Phone.screen, "setState", new Short((short)120));
		// The list keeps its cursor on slot 2, so FIRE alone saves there, and 122 means saved.
		Phone.key(Phone.FIRE);
		assertEquals("saved to the empty slot 2", 122, Phone.state());
		Phone.key(Phone.FIRE);
		// A second step up puts the hero at y 19. Saving to the used slot asks first (121), and
		// the left soft key confirms.
		Phone.step(0);
		Phone.call(Phone.screen, "setState", new Short((short)120));
		Phone.key(Phone.FIRE);
		assertEquals("overwrite?", 121, Phone.state());
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(122, Phone.state());
		// These snapshots are taken after the overwrite, so the load must bring back these values
		// and not those of the first save.
		int[] stats = Phone.stats().clone();
		int[][] bag = rows("game.player.bag"), weapons = rows("game.player.weapons"), missions = rows("game.missions");

		// FIRE dismisses the message. Then come the status panel, its last page, four DOWNs to the
		// main-menu entry, FIRE, and the left soft key to confirm.
		Phone.keys(Phone.FIRE, Phone.SOFT_LEFT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
		assertEquals("the main menu", 2, Phone.state());
		// Main-menu entry 1 is load, and saveSlot is still 1, the slot just written.
		Phone.keys(Phone.RIGHT, Phone.FIRE);
		assertEquals("the load slots", 110, Phone.state());
		assertEquals(1, Phone.num("saveSlot"));
		Phone.key(Phone.FIRE);
		Phone.waitForMap(2);
		// A y of 19 rather than 20 shows that the overwrite, not the first save, was loaded.
		assertEquals("the overwritten place", 19, Phone.stats()[2]);
		assertArrayEquals("the hero", stats, Phone.stats());
		assertArrayEquals("the weapons", weapons, rows("game.player.weapons"));
		assertArrayEquals("the missions", missions, rows("game.missions"));
		assertEquals(40000, gold());
		// Only each bag row's item (column 0) and count (column 4) are compared.
		for (int i = 0; i < bag.length; i++) {
			assertEquals("the bag's item " + i, bag[i][0], rows("game.player.bag")[i][0]);
			assertEquals("the bag's count " + i, bag[i][4], rows("game.player.bag")[i][4]);
		}
	}
}
