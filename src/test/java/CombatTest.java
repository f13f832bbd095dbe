/*
 * Plays map 1 of a new game through Phone's key presses and reads or overwrites the game's arrays
 * by reflection. Each test starts with Phone.newGame, then tunes monster rows or hero stats so
 * that outcomes are exact. The helpers share one view of map 1's NPC table through rows and unit.
 * approach brings the hero beside a unit, facing it. fight repeats approach and holds FIRE until
 * the unit's HP column reaches 0, tallying what it sees in the static seen array that the first
 * test checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

// Map 1's fights: the hero's blows and skills, the monsters' blows, arrows and axes, growth, potions and the bag.
public class CombatTest {
	@Test
	public void holdingFireKnocksAMonsterBackAndKillsItForExpAndLoot() throws Exception {
		Phone.newGame();
		rows()[2][5] = 60;	// three blows instead of ten
		// Read before the fight, so the check below proves exactly one more kill in this counter.
		int kills = ((int[])Phone.get(npcs(), "killCounts"))[19];
		fight(2);
		assertTrue("a popup over the monster", seen[0] > 0);
		assertTrue("a blow took its value off the monster's HP", seen[1] > 0);
		assertTrue("knocked back", seen[2] > 0);
		assertTrue("thrown off its tile", seen[3] > 0);
		Phone.waitUntil("the monster falls", () -> rows()[2][6] == 0);
		assertEquals(kills + 1, ((int[])Phone.get(npcs(), "killCounts"))[19]);
		// Level 1 needs 30 exp, as init sets it. addExp takes 30 from 30, leaving 0, raises the
		// level to 2 and sets the next threshold to 2 * 30 = 60.
		assertEquals("30 exp: level 2", 2, Phone.stats()[14]);
		assertEquals(0, Phone.stats()[15]);

		int[][] drops = (int[][])Phone.get(Phone.screen, "game.drops.rows");
		for (int i = 1; i < drops.length; i++) {
			// Each live drop is copied first, because picking it up clears the very row that drops
			// still points at. Tile layer 5 must name this slot for walk to collect it.
			if (drops[i][0] > 0) {
				int[] drop = drops[i].clone();
				int gold = num("game.player.gold");
				int had = amount(drop[3]);
				assertEquals(i, ((byte[][][])Phone.get(Phone.screen, "game.tileMap"))[5][drop[2]][drop[1]]);
				Phone.walkTo(drop[1], drop[2]);
				assertEquals("picked up", 0, drops[i][0]);
				if (drop[0] == 1) {
					assertEquals("gold", gold + drop[4], num("game.player.gold"));
				} else {
					assertEquals("item " + drop[3], had + drop[4], amount(drop[3]));
				}
			}
		}
	}

	@Test
	public void monstersStrikeShootAndCastUntilTheHeroDies() throws Exception {
		Phone.newGame();
		Phone.waitUntil("the boss throws axes", () -> effect(3) > 0);
		// The pixel x moves 16 per tile of shift, so the unit's drawn position matches its new
		// tile column.
		unit(4)[1] += (29 - rows()[4][1]) * 16;	// the boss at the map's right edge: its footprint stays on the map
		rows()[4][1] = 29;

		Phone.step(0);
		Phone.walkTo(24, 18);
		// Steps up until an arrow flies or the hero is within four tiles below the archer's row.
		while (effect(1) == 0 && Phone.stats()[2] > rows()[3][2] + 4) {
			Phone.step(0);
		}
		Phone.waitUntil("the archer shoots", () -> effect(1) > 0);

		approach(2);
		final int hp = Phone.stats()[6];
		// takeHit either takes at least 1 HP or, on a dodge, shows a popup of 0, so either sign
		// means a blow landed.
		Phone.waitUntil("the monster strikes", () -> Phone.stats()[6] < hp || Phone.hero()[13] == 1 && Phone.hero()[14] == 0);
		// At 1 HP, any blow that lands brings HP to 0 or below, and rest then plays the fall,
		// action 3.
		Phone.stats()[6] = 1;
		Phone.waitUntil("the hero falls", () -> Phone.hero()[8] == 3);
		Phone.waitUntil("game over", () -> Phone.state() == 124);
		// On FIRE, game over hands back to the menu, state 2.
		Phone.key(Phone.FIRE);
		assertEquals(2, Phone.state());
	}

	@Test
	public void levelsBringPointsToSpendAndSkillTwoAtLevelThree() throws Exception {
		Phone.newGame();
		int[] s = Phone.stats();
		s[14] = 2;
		s[16] = 60;
		// 59 plus the kill's 30 is 89, which is over 60. addExp leaves 29, reaches level 3, sets
		// the next threshold to 3 * 30 = 90 and grants 3 attribute points and 1 skill point.
		s[15] = 59;
		// One blow kills.
		rows()[2][5] = 1;
		fight(2);
		Phone.waitUntil("the skill page", () -> num("gameState") == 4);
		assertEquals(3, s[14]);
		assertEquals(90, s[16]);
		assertEquals(29, s[15]);
		assertEquals("attribute points", 3, s[17]);
		assertEquals("skill points", 1, s[18]);
		assertEquals("skill 2 learned", 1, s[25]);
		assertTrue(((String)Phone.get(Phone.screen, "ui.rawText")).startsWith("Phi Đao"));
		// Key code 48 closes the skill page and returns to play.
		Phone.key(48);
		assertEquals(2, num("gameState"));

		int attack = s[3];
		// SOFT_LEFT opens the attributes page; DOWN picks row 1; FIRE asks; SOFT_LEFT confirms.
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(10, num("game.uiState"));
		Phone.key(Phone.DOWN);
		assertEquals(1, num("game.selItem"));
		Phone.key(Phone.FIRE);
		assertEquals("asks", 11, num("game.uiState"));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(10, num("game.uiState"));
		assertEquals(6, s[19]);
		assertEquals(2, s[17]);
		// refresh doubles strength into the attack minimum, so raising strength from 5 to 6 adds
		// 2.
		assertEquals("strength adds to the attack", attack + 2, s[3]);

		Phone.key(Phone.UP);
		Phone.key(Phone.RIGHT);
		assertEquals("skills page", 20, num("game.uiState"));
		// DOWN then RIGHT picks skill 2, and raising it spends the only skill point.
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals(21, num("game.uiState"));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("skill 2 raised", 2, s[25]);
		assertEquals(0, s[18]);
	}

	@Test
	public void skillsCostMpHitAndCoolDown() throws Exception {
		Phone.newGame();
		final int[] s = Phone.stats();
		final int[][] timers = (int[][])Phone.get(Phone.screen, "game.player.timers");
		// refresh recomputes the hit chance as 60 + agility * 2 each frame, so agility 20 reaches
		// the cap of 100 and keeps it there.
		s[21] = 20;	// agility, and so
		s[11] = 100;	// sure hits
		// Keys 3, 7 and 9 call skills 2, 3 and 4, which useShortcut refuses at level 0. MP stays
		// at its maximum of 20 + 5 * 6 = 50.
		Phone.key(51);
		Phone.key(55);
		Phone.key(57);
		assertEquals("skills 2, 3 and 4 are not learned", 50, s[12]);

		s[27] = 1;
		approach(2);
		final int hp = rows()[2][5];
		noRegen();
		// Held until the strikes are on the map, then let go.
		Phone.press(57);
		Phone.waitUntil("the 5x5 magic", () -> strikes() > 0);
		Phone.release(57);
		assertEquals("skill 4 on key 9 costs 25 MP", 25, s[12]);
		assertTrue("its cooldown on the HUD", timers[0][4] > 0);
		// At skill level 1, useShortcut deals (min + max) * (2 + 1) / 4; an attack of 10..12, for
		// example, would take (10 + 12) * 3 / 4 = 16.
		Phone.waitUntil("the magic hits", () -> rows()[2][5] == hp - (s[3] + s[4]) * 3 / 4);
		Phone.waitUntil("the hero's magic ends", () -> Phone.hero()[8] == 0);

		approach(2);
		final int before = rows()[2][5];
		noRegen();
		// Key 1 calls skill 1, learned from the start, so 25 - 5 leaves 20.
		Phone.key(49);
		assertEquals("skill 1 costs 5 MP", 20, s[12]);
		assertTrue(timers[0][1] > 0);
		Phone.waitUntil("the whirlwind hits", () -> rows()[2][5] == before - (s[3] + s[4]) * 3 / 4);
		Phone.waitUntil("the strikes are over", () -> strikes() == 0 && Phone.hero()[8] == 0);
		// The cooldown is still running, so the repeat below must be refused.
		assertTrue(timers[0][1] > 0);
		noRegen();
		Phone.key(49);
		assertEquals("nothing during the cooldown", 20, s[12]);
		assertEquals(0, strikes());
		Phone.waitUntil("the cooldown ends", () -> timers[0][1] == 0);
		// 2 MP is below skill 1's cost of 5. The check leaves room for regeneration to add to it.
		s[12] = 2;
		Phone.key(49);
		assertTrue("nothing without MP", s[12] >= 2 && timers[0][1] == 0 && strikes() == 0);
	}

	@Test
	public void potionsHealAndRestoreMpOnlyWhenNeededAndWhileThereAreAny() throws Exception {
		Phone.newGame();
		int[] s = Phone.stats();
		// Key * uses an HP potion and key # an MP potion. At full HP and MP, each only shows a tip
		// and keeps the 3 of each that init grants.
		Phone.key(42);
		assertEquals("Bạn không cần điều trị", Phone.get(Phone.screen, "ui.tip"));
		Phone.key(35);
		assertEquals("nội lực đầy", Phone.get(Phone.screen, "ui.tip"));
		assertEquals(3, amount(1));
		assertEquals(3, amount(2));

		for (int n = 2; n >= 0; n--) {
			s[6] = 10;
			Phone.key(42);
			// Max HP at level 1 is 50 + 5 * 10 + 1 * 10 = 110, and heal clamps there.
			assertEquals("healed", 110, s[6]);
			assertEquals(n, amount(1));
			s[12] = 0;
			Phone.key(35);
			assertEquals("MP back", s[13], s[12]);
			assertEquals(n, amount(2));
		}
		s[6] = 10;
		s[12] = 0;
		Phone.key(42);
		assertEquals("Thuốc điều trị chấn thương!", Phone.get(Phone.screen, "ui.tip"));
		// These bounds leave room for one point of regeneration while nothing is drunk.
		assertTrue(s[6] < 12);
		Phone.key(35);
		assertEquals("Nội lực không đủ để tiếp tục!", Phone.get(Phone.screen, "ui.tip"));
		assertTrue(s[12] < 2);
		// Rows that run out leave the bag.
		assertEquals(0, num("game.player.bag.rowCount"));
	}

	@Test
	public void theBagPageUsesAndDiscardsAndTheWeaponPageEquipsAndDiscards() throws Exception {
		Phone.newGame();
		int[] s = Phone.stats();
		Phone.walkTo(8, 21);
		Phone.walkTo(12, 21);
		Phone.face(1);
		Phone.key(Phone.FIRE);
		// The chest's pending action is done once its first entry returns to 0.
		Phone.waitUntil("the chest opens", () -> ((int[])Phone.get(Phone.screen, "game.pendingAction"))[0] == 0);
		int[][] weapons = (int[][])Phone.get(Phone.screen, "game.player.weapons.rows");
		// Row 1 gets item 2, after the starting item 1 in row 0.
		assertEquals("a steel sword", 2, weapons[1][0]);

		s[6] = 10;
		Phone.key(Phone.SOFT_LEFT);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.RIGHT);
		assertEquals("bag page", 30, num("game.uiState"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(31, num("game.uiState"));
		Phone.key(Phone.FIRE);
		assertEquals("used", 110, s[6]);
		assertEquals(2, amount(1));
		assertEquals(30, num("game.uiState"));
		// Moves to the next row, the MP potion, then to its discard option, which asks first.
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("asks", 32, num("game.uiState"));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals("discarded", 2, amount(2));
		// Discarding gives no MP.
		assertEquals(50, s[12]);

		Phone.key(Phone.UP);
		Phone.key(Phone.RIGHT);
		assertEquals("weapon page", 40, num("game.uiState"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.RIGHT);
		Phone.key(Phone.FIRE);
		assertEquals(41, num("game.uiState"));
		Phone.key(Phone.FIRE);
		assertEquals("equipped", 1, s[23]);
		// FIRE, DOWN, FIRE on the equipped sword tries to discard it.
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("not the one in hand", "Không thể tháo vũ khí đang dùng!", Phone.get(Phone.screen, "ui.tip"));
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals(40, num("game.uiState"));
		// The starting weapon in row 0 is discarded. The rows close up, so the sword moves to row
		// 0 and the equipped index follows it to 0.
		Phone.key(Phone.LEFT);
		Phone.key(Phone.FIRE);
		Phone.key(Phone.DOWN);
		Phone.key(Phone.FIRE);
		assertEquals("asks", 42, num("game.uiState"));
		Phone.key(Phone.SOFT_LEFT);
		assertEquals(1, num("game.player.weapons.rowCount"));
		assertEquals(2, weapons[0][0]);
		assertEquals("still the sword", 0, s[23]);
		Phone.key(Phone.SOFT_RIGHT);
		Phone.key(Phone.SOFT_RIGHT);
		assertEquals(0, num("game.uiState"));
		// refresh adds strength 5 * 2 to the sword row's two attack columns, which the test takes
		// as 25 in all.
		assertEquals("the steel sword's attack", 5 * 2 + 25, s[3]);
	}

	// [0] popups, [1] blows that took their value off, [2] knock-backs, [3] moves while knocked back, seen by fight()
	private static int[] seen;

	// holds FIRE at the unit, following it each time a blow throws it back, until it falls
	private static void fight(final int i) throws Exception {
		// Body raises defence in refresh, so the monsters' blows during the fight cost little,
		// though takeHit still takes at least 1.
		Phone.stats()[20] = 100;	// a body that outlasts the monsters' blows meanwhile
		Phone.stats()[6] = 9999;
		seen = new int[4];
		// At most 30 rounds, each starting with a fresh approach after the unit is thrown back.
		for (int n = 0; n < 30 && rows()[i][5] > 0; n++) {
			approach(i);
			final int hp = rows()[i][5];
			final int[] at = { unit(i)[1], unit(i)[2] };
			Phone.press(Phone.FIRE);
			Phone.waitUntil("the blow", () -> {
				int[] u = unit(i);
				if (u[13] == 1) {
					seen[0]++;
					// Counted once, when the popup's value matches the HP lost since the round
					// began.
					if (u[14] > 0 && seen[1] == 0 && rows()[i][5] == hp - u[14]) {
						seen[1]++;
					}
				}
				if (u[8] == 2 || u[8] == 9) {
					seen[2]++;
					// A unit that has moved away ends the round, so approach can follow it.
					if (u[1] != at[0] || u[2] != at[1]) {
						seen[3]++;
						return true;
					}
				}
				int[] s = Phone.stats();
				// Otherwise, the round ends when the unit dies or is no longer next to the hero.
				return rows()[i][5] <= 0 || Math.abs(rows()[i][1] - s[1]) + Math.abs(rows()[i][2] - s[2]) != 1;
			});
			Phone.release(Phone.FIRE);
			// Waits out strike action 4, so that isBusy does not refuse the next press.
			Phone.waitUntil("the hero's blow ends", () -> Phone.hero()[8] != 4);
		}
		assertTrue("unit " + i + " is beaten", rows()[i][5] <= 0);
	}

	// steps toward the unit until the hero stands next to it, facing it
	private static void approach(int i) throws Exception {
		for (int n = 0; n < 200; n++) {
			int[] s = Phone.stats();
			int dx = rows()[i][1] - s[1], dy = rows()[i][2] - s[2];
			// Picks the direction along the longer axis; ties go vertical.
			int dir = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1);
			// At distance 1, facing the unit is enough, because move turns the hero even when the
			// tile is taken.
			if (Math.abs(dx) + Math.abs(dy) == 1 && Phone.hero()[17] == dir) {
				return;
			}
			Phone.step(dir);
			// If the step did nothing while the hero is still apart, a sidestep on the other axis
			// goes round the block.
			if (s[1] == Phone.stats()[1] && s[2] == Phone.stats()[2] && Math.abs(dx) + Math.abs(dy) > 1) {	// blocked: round it
				Phone.step(dir < 2 ? (dx < 0 ? 2 : 3) : (dy < 0 ? 0 : 1));
			}
		}
		fail("unit " + i + " out of reach");
	}

	// the hero's next MP and HP regeneration 40 frames away, so that MP counts are exact
	private static void noRegen() throws Exception {
		// tickStats increments first and acts at 40, so resetting to 0 delays the next point by 40
		// frames.
		Phone.set(Phone.screen, "game.player.regenTimer", Integer.valueOf(0));
	}

	private static Object npcs() throws Exception {
		// Index 1 is map 1's NPC table.
		return ((Object[])Phone.get(Phone.screen, "game.npcs"))[1];
	}

	private static int[][] rows() throws Exception {
		return (int[][])Phone.get(npcs(), "rows");
	}

	private static int[] unit(int i) throws Exception {
		return ((int[][])Phone.get(npcs(), "unitState"))[i];
	}

	private static int num(String path) throws Exception {
		return Phone.num(path);
	}

	// the bag's count of an item
	private static int amount(int item) throws Exception {
		return ((Integer)Phone.call(Phone.get(Phone.screen, "game.player.bag"), "amountOf", Integer.valueOf(item))).intValue();
	}

	// flying blows of the monsters at the hero, of a look: 1 arrow, 3 axe
	private static int effect(int look) throws Exception {
		int n = 0;
		for (int[] row : (int[][])Phone.get(Phone.screen, "game.effects.rows")) {
			// Column 3 at 2 marks a blow at the hero, as takeHit checks; column 12 is the look.
			n += row[0] == 2 && row[3] == 2 && row[12] == look ? 1 : 0;
		}
		return n;
	}

	// the hero's blows on the map
	private static int strikes() throws Exception {
		int n = 0;
		for (int[] row : (int[][])Phone.get(Phone.screen, "game.effects.rows")) {
			// Column 3 at 1 marks the hero's blows among live rows.
			n += row[0] > 0 && row[3] == 1 ? 1 : 0;
		}
		return n;
	}
}
