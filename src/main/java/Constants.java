// The hero: attributes, state, bag, weapons, skills, and the sprites GameScene draws for them.
// stats[1],[2] = tile, [3],[4] = attack min,max, [6]/[7] = HP/max, [10] = defence, [11] = hit chance,
// [12]/[13] = MP/max, [14] = level, [15]/[16] = exp/next, [17] = attribute points, [18] = skill points,
// [19..22] = strength, body, agility, inner force, [23] = equipped weapon slot, [24..29] = skill 1..6 levels.
// state[0] = direction (0 up, 1 down, 2 left, 3 right), [1],[2] = pixel position, [6] = 1 while the hero can be struck,
// [8] = action (0 idle, 1 walk, 3 dying, 4 strike, 5..8 skill 1..4), [11] = 1 hidden, [13..15] = damage popup, [17] = facing.
final class Constants
{
	/**
	 * Written into tile layer 1 as a byte, so it must stay within -128..127. move() treats any
	 * nonzero value there as taken, and act() treats a positive one as a unit.
	 */
	public static final int PLAYER_MARKER = 100;
	public static final int PLAYER_SLOT = 100;
	// sprite frame of a unit for [action][direction]: 0 idle, 1 walk, 2 hurt, 3 die, 4 strike, 5..8 skills, 9 knocked back
	public static int[][] animTable = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10, 11 }, { 12, 13, 14, 15 }, { 16, 17, 18, 19 },
			{ 20, 21, 22, 23 }, { 24, 25, 26, 27 }, { 28, 29, 30, 31 }, { 32, 33, 34, 35 }, { 36, 37, 38, 39 } };
	private static int[][] steps = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };	// tile offset of each direction
	/**
	 * Indexed by the skill number 1..4, so [0] is never charged.
	 */
	private static int[] skillCost = { 0, 5, 10, 15, 25 };	// MP of skills 1..4

	private GameScene scene;
	public int[] stats = new int[30];
	public int[] state = new int[18];
	public int[][] timers = new int[2][5];	// [0][n] cooldown left, [1][n] full cooldown of skill n
	public int gold;
	public int moving;		// 1 while a script walks the hero to targetX,targetY
	public int targetX;
	public int targetY;
	public ToolShop bag;
	public ItemShop weapons;
	public SpriteAnimator playerSprite;
	public SpriteAnimator weaponAnim;
	public SpriteAnimator magicAnim;
	public SpriteAnimator heroAnim;
	public SpriteAnimator sideAnim;
	public SpriteAnimator[] trailAnims = new SpriteAnimator[3];
	public SpriteAnimator[] projectiles = new SpriteAnimator[3];
	public SpriteAnimator[] shotAnims = new SpriteAnimator[3];
	public SpriteAnimator[] sparkAnims = new SpriteAnimator[4];
	private int regenTimer = 0;

	Constants(GameScene scene) {
		this.scene = scene;
	}

	public final void init(HudRenderer canvas) {
		playerSprite = new SpriteAnimator(new SpriteData(HudRenderer.loadImage(GameScene.animDir + "hero.p"), GameScene.animDir + "hero.gnp"));
		SpriteData effect = new SpriteData(HudRenderer.loadImage("/Xeffect/skill.p"), "/Xeffect/skill.gnp");
		weaponAnim = new SpriteAnimator(effect);
		magicAnim = new SpriteAnimator(effect);
		heroAnim = new SpriteAnimator(effect);
		sideAnim = new SpriteAnimator(effect);
		for (int i = 0; i < 3; i++) {
			trailAnims[i] = new SpriteAnimator(effect);
			projectiles[i] = new SpriteAnimator(effect);
			shotAnims[i] = new SpriteAnimator(effect);
		}
		for (int i = 0; i < sparkAnims.length; i++) {
			sparkAnims[i] = new SpriteAnimator(effect);
		}

		// Full cooldowns of skills 1..4 in ticks of the skill timers. [0] belongs to no skill.
		timers[1] = new int[] { 0, 30, 60, 90, 150 };
		stats[14] = 1;
		stats[16] = 30;
		for (int i = 19; i <= 22; i++) {
			stats[i] = 5;
		}
		stats[24] = 1;
		bag = new ToolShop();
		bag.reset(20);
		bag.grant(1, 3);
		bag.grant(2, 3);
		weapons = new ItemShop();
		weapons.reset(5);
		weapons.addItem(1);
		gold = 100;
		// The maxima are derived, so refresh() must run before HP and MP are filled. With every
		// attribute at 5 and level 1: max HP 50 + 50 + 10 = 110, max MP 20 + 30 = 50.
		refresh();
		stats[6] = stats[7];
		stats[12] = stats[13];
		state[0] = 1;
		state[17] = 1;
	}

	// clears what belongs to the map left behind
	public final void reset() {
		state[6] = 1;
		state[8] = 0;
		state[11] = 0;
		state[13] = 0;
		moving = 0;
		weaponAnim.playing = false;
		magicAnim.playing = false;
		heroAnim.playing = false;
		sideAnim.playing = false;
		for (int i = 0; i < 3; i++) {
			trailAnims[i].playing = false;
			projectiles[i].playing = false;
			shotAnims[i].playing = false;
		}
		for (int i = 0; i < sparkAnims.length; i++) {
			sparkAnims[i].playing = false;
		}
	}

	public final void placeAt(int x, int y) {
		stats[1] = x;
		stats[2] = y;
		state[1] = (x << GameScene.tileShift) + GameScene.halfTile;
		state[2] = (y << GameScene.tileShift) + GameScene.halfTile;
		scene.tileMap[1][y][x] = (byte)PLAYER_MARKER;
		playerSprite.setPosition(state[1], state[2]);
	}

	public final void beginMap() {
		refresh();
		playerSprite.play(animTable[0][state[17]]);
	}

	// every frame, on every map: the derived values follow the weapon in hand, and the hero slowly recovers
	public final void tickStats() {
		// Runs every frame, so a weapon change shows at once. Every 40th frame it restores 1 HP
		// and 1 MP, never past the maxima.
		refresh();
		if (++regenTimer < 40) {
			return;
		}
		regenTimer = 0;
		heal(1);
		if (stats[12] < stats[13]) {
			stats[12]++;
		}
	}

	public final void tick() {
		if (state[8] == 1) {
			walk();
		}
		playerSprite.setPosition(state[1], state[2]);
		// Idle and walk loop. Strikes, skills and dying play once, so isBusy() sees their end as
		// playing going false.
		if (state[8] <= 1) {
			playerSprite.advanceLoop();
		} else {
			playerSprite.advance();
		}
		magicAnim.advance();
		// Blows on the hero are only taken on maps whose flag is 1, the same check attack and
		// skills make.
		if (GameScene.mapFlags[scene.currentMap] == 1) {
			takeHit();
		}
	}

	public final int isBusy() {
		// Busy while walking, or while a strike or skill animation still plays.
		if (state[8] == 1 || (state[8] >= 4 && state[8] <= 8 && playerSprite.playing)) {
			return 1;
		}
		return 0;
	}

	public final void idle() {
		// Restarts the idle frame only on a change of action or after a one-shot animation, so a
		// looping idle is not reset on every call.
		if (state[8] != 0 || !playerSprite.playing) {
			state[8] = 0;
			playerSprite.play(animTable[0][state[17]]);
		}
	}

	// on a free frame: at 0 HP the hero falls
	public final void rest() {
		if (stats[6] > 0) {
			return;
		}
		// Clamps a negative HP to 0, and state[6] = 0 stops further hits.
		stats[6] = 0;
		state[6] = 0;
		state[8] = 3;
		playerSprite.play(animTable[3][state[17]]);
	}

	public final void turn(int dir) {
		move(dir);
	}

	// faces dir and steps onto the next tile when it is free; walking into a door travels
	public final void move(int dir) {
		// No move while dying, under a script walk, or busy.
		if (state[8] == 3 || moving == 1 || isBusy() == 1) {
			return;
		}
		state[0] = dir;
		state[17] = dir;
		int x = stats[1] + steps[dir][0];
		int y = stats[2] + steps[dir][1];
		if (x >= 0 && y >= 0 && x < scene.mapWidth && y < scene.mapHeight) {
			// The byte is read as 0..255. Cell 1 is open floor, and a value above 1 is the event
			// row standing there.
			int cell = scene.tileMap[3][y][x] & 255;
			if (cell == 1 && scene.tileMap[1][y][x] == 0) {
				step(x, y);
				return;
			}
			// Only events whose row [3] is 1 start by walking into them. Others need FIRE through
			// act().
			if (cell > 1 && scene.events[scene.currentMap].rows[cell][3] == 1) {
				scene.setPendingAction(1, scene.currentMap, cell);
			}
		}
		// A blocked step still turns the hero, which is how facing a tile without leaving your own
		// works.
		playerSprite.play(animTable[0][dir]);
	}

	private void step(int x, int y) {
		// The occupancy moves at once; the pixel position catches up in walk(). Both layer-1
		// writes must happen together, or a tile stays marked or is left free.
		scene.tileMap[1][stats[2]][stats[1]] = 0;
		scene.tileMap[1][y][x] = (byte)PLAYER_MARKER;
		stats[1] = x;
		stats[2] = y;
		state[8] = 1;
		playerSprite.play(animTable[1][state[0]]);
	}

	// moves the pixel position toward the tile; on arrival picks up what lies there
	private void walk() {
		// One axis moves per tick, x first. Arrival needs an exact match, so the distance to the
		// centre must be a multiple of UnitController.moveStep.
		int x = (stats[1] << GameScene.tileShift) + GameScene.halfTile;
		int y = (stats[2] << GameScene.tileShift) + GameScene.halfTile;
		if (state[1] < x) {
			state[1] += UnitController.moveStep;
		} else if (state[1] > x) {
			state[1] -= UnitController.moveStep;
		} else if (state[2] < y) {
			state[2] += UnitController.moveStep;
		} else if (state[2] > y) {
			state[2] -= UnitController.moveStep;
		}
		if (state[1] != x || state[2] != y) {
			return;
		}
		state[8] = 0;
		// Layer 5 holds drop rows. Only a row whose [0] is positive is still on the ground.
		int slot = scene.tileMap[5][stats[2]][stats[1]];
		if (slot > 0 && scene.drops.rows[slot][0] > 0) {
			scene.collectDrop(slot);
		}
	}

	// a script walks the hero one tile at a time to targetX,targetY
	public final void scriptWalk(byte[][][] tiles) {
		if (moving != 1) {
			return;
		}
		playerSprite.setPosition(state[1], state[2]);
		playerSprite.advanceLoop();
		if (state[8] == 1) {
			walk();
			return;
		}
		int dir;
		if (stats[2] > targetY) {
			dir = 0;
		} else if (stats[2] < targetY) {
			dir = 1;
		} else if (stats[1] > targetX) {
			dir = 2;
		} else if (stats[1] < targetX) {
			dir = 3;
		} else {
			moving = 0;
			idle();
			return;
		}
		int x = stats[1] + steps[dir][0];
		int y = stats[2] + steps[dir][1];
		state[0] = dir;
		state[17] = dir;
		if (tiles[3][y][x] == 1 && tiles[1][y][x] == 0) {
			step(x, y);
		} else {
			moving = 0;
			idle();
		}
	}

	// an EntityTable row whose [3] is 2 on the hero's tile is a blow from a unit
	private void takeHit() {
		int hit = scene.tileMap[4][stats[2]][stats[1]];
		if (hit <= 0 || scene.effects.rows[hit][3] != 2 || state[8] == 3) {
			return;
		}
		state[13] = 1;
		state[15] = 0;
		// Agility is the dodge chance out of 100. A dodge leaves a 0 in the popup.
		if (GameScreen.randomBelow(100) < stats[21]) {
			state[14] = 0;
		} else {
			// The blow's value minus defence, and never below 1. A blow of 12 against defence 5
			// takes 7; a blow of 3 takes 1.
			int damage = scene.effects.rows[hit][4] - stats[10];
			if (damage < 1) {
				damage = 1;
			}
			stats[6] -= damage;
			state[14] = damage;
		}
		// The blow is cleared from the tile and its table, so it lands only once.
		scene.tileMap[4][stats[2]][stats[1]] = 0;
		scene.effects.clearRow(hit);
	}

	// a blow on the faced tile, for the units standing there
	public final void attack() {
		if (GameScene.mapFlags[scene.currentMap] != 1) {
			return;
		}
		int x = stats[1] + steps[state[17]][0];
		int y = stats[2] + steps[state[17]][1];
		state[8] = 4;
		playerSprite.play(animTable[4][state[17]]);
		show(weaponAnim, state[17], x, y);
		strike(x, y, GameScreen.randomRange(stats[3], stats[4] + 1), 0);
	}

	private void strike(int x, int y, int damage, int push) {
		scene.effects.allocate(scene, x, y, 1, damage, push, 0, 0, 0, 3, 0, 0);
	}

	private static void show(SpriteAnimator anim, int frame, int x, int y) {
		anim.setPosition((x << GameScene.tileShift) + GameScene.halfTile, (y << GameScene.tileShift) + GameScene.halfTile);
		anim.play(frame);
	}

	// skill n (1..4, keys 1 3 7 9): costs MP, then waits its cooldown
	public final void useShortcut(int n) {
		// Skill n's level is stats[23 + n], so skills 1..4 use stats[24..27]. Nothing is spent
		// unless every check passes.
		if (GameScene.mapFlags[scene.currentMap] != 1 || stats[23 + n] <= 0 || timers[0][n] > 0 || stats[12] < skillCost[n]
				|| state[8] == 3 || isBusy() == 1) {
			return;
		}
		stats[12] -= skillCost[n];
		timers[0][n] = timers[1][n];
		state[8] = 4 + n;
		playerSprite.play(animTable[4 + n][state[17]]);
		// Skill level 1 deals 3/4 of min + max; each level adds another 1/4. Min 20 and max 22
		// give 42 * 3 / 4 = 31 at level 1 and 42 at level 2.
		int damage = (stats[3] + stats[4]) * (2 + stats[23 + n]) / 4;
		int x = stats[1];
		int y = stats[2];
		int dx = steps[state[17]][0];
		int dy = steps[state[17]][1];
		switch (n) {
			case 1:	// whirlwind: the eight tiles around the hero
				show(heroAnim, 4, x, y);
				show(sideAnim, 5, x + dx, y + dy);
				for (int i = -1; i <= 1; i++) {
					for (int j = -1; j <= 1; j++) {
						if (i != 0 || j != 0) {
							strike(x + i, y + j, damage, 3);
						}
					}
				}
				break;
			case 2:	// thrown blades: a line of four tiles ahead
				for (int i = 1; i <= 4; i++) {
					// There are only three projectile animators, so the fourth tile is struck
					// without a sprite.
					if (i <= 3) {
						show(projectiles[i - 1], 6, x + dx * i, y + dy * i);
					}
					strike(x + dx * i, y + dy * i, damage, 2);
				}
				break;
			case 3:	// shots ahead and to both sides, three tiles each
				for (int k = 0; k < 3; k++) {
					// (dy, dx) and (-dy, -dx) are perpendicular to the facing. Facing up (0, -1),
					// the side shots go along (-1, 0) and (1, 0).
					int sx = k == 0 ? dx : (k == 1 ? dy : -dy);
					int sy = k == 0 ? dy : (k == 1 ? dx : -dx);
					show(trailAnims[k], 8, x + sx, y + sy);
					show(shotAnims[k], 7, x + sx * 3, y + sy * 3);
					for (int i = 1; i <= 3; i++) {
						strike(x + sx * i, y + sy * i, damage, 3);
					}
				}
				break;
			default:	// magic: the five by five tiles around the hero
				show(magicAnim, 9, x, y);
				for (int i = 0; i < sparkAnims.length; i++) {
					// Uses the four directions of steps, so there can be no more than four sparks.
					show(sparkAnims[i], 10, x + steps[i][0] * 2, y + steps[i][1] * 2);
				}
				for (int i = -2; i <= 2; i++) {
					for (int j = -2; j <= 2; j++) {
						// Unlike the whirlwind, this also strikes the hero's own tile.
						strike(x + i, y + j, damage, 1);
					}
				}
				break;
		}
	}

	// FIRE on the faced tile: an NPC's ready script starts; an NPC or event with an action runs it
	public final void act(GameScreen screen) {
		if (state[8] == 3 || isBusy() == 1) {
			return;
		}
		int x = stats[1] + steps[state[17]][0];
		int y = stats[2] + steps[state[17]][1];
		// Checked before the tile layers are read, since the faced tile may lie off the map.
		if (x < 0 || y < 0 || x >= scene.mapWidth || y >= scene.mapHeight) {
			return;
		}
		int map = scene.currentMap;
		int unit = scene.tileMap[1][y][x];
		if (unit > 0) {
			int event = scene.scripts.findReadyEvent(scene, unit);
			if (event > 0) {
				scene.scripts.triggerEvent(event);
			} else if (scene.npcs[map].usesWeapon(unit) == 0 && scene.npcs[map].rows[unit][3] > 0) {
				scene.setPendingAction(2, map, unit);
			}
			// A unit on the tile hides any event cell under it.
			return;
		}
		int cell = scene.tileMap[3][y][x] & 255;
		if (cell > 1) {
			scene.setPendingAction(1, map, cell);
		}
	}

	// the first usable bag row of the kind (1 HP, 2 MP), or -1
	public final int findSlot(int kind) {
		for (int i = 0; i < bag.rowCount; i++) {
			// Row [1] is 1 for a usable item, [2] is the kind, and [4] the count left.
			if (bag.rows[i][1] == 1 && bag.rows[i][2] == kind && bag.rows[i][4] > 0) {
				return i;
			}
		}
		return -1;
	}

	public final void use(int slot) {
		int[] row = bag.getRow(slot);
		// Kind 1 heals; any other kind restores MP, capped at the maximum.
		if (row[2] == 1) {
			heal(row[3]);
		} else {
			stats[12] += row[3];
			if (stats[12] > stats[13]) {
				stats[12] = stats[13];
			}
		}
		bag.reduce(slot, 1);
	}

	public final void heal(int n) {
		stats[6] += n;
		if (stats[6] > stats[7]) {
			stats[6] = stats[7];
		}
	}

	public final void addExp(int n) {
		stats[15] += n;
		// A loop, so one large gain can raise several levels. At level 2 with 59/60, adding 30
		// gives 89: level 3 with 29/90, 3 attribute points and 1 skill point.
		while (stats[15] >= stats[16]) {
			stats[15] -= stats[16];
			stats[14]++;
			stats[16] = stats[14] * 30;
			stats[17] += 3;
			stats[18]++;
			// The maxima grow with the level, so they are recomputed before HP and MP are
			// refilled.
			refresh();
			stats[6] = stats[7];
			stats[12] = stats[13];
		}
	}

	// derived values from the attributes, the passive skills 5 and 6 and the equipped weapon
	public final void refresh() {
		// stats[23] must index an existing weapon row, because every derived value reads it.
		int[] weapon = weapons.rows[stats[23]];
		// Strength counts twice, so one more strength point adds 2 to the attack. Strength 5 gives
		// 10 plus weapon[2] + weapon[3].
		stats[3] = stats[19] * 2 + weapon[2] + weapon[3] + stats[28] * 5;
		// The maximum is the minimum plus 2 per level, plus weapon[7] only when weapon[6] is 1.
		stats[4] = stats[3] + stats[14] * 2 + (weapon[6] == 1 ? weapon[7] : 0);
		stats[7] = 50 + stats[20] * 10 + stats[14] * 10;
		stats[10] = stats[20] + stats[29] * 3;
		// Agility 20 gives 60 + 40 = 100. Higher values are capped, so hit chance never exceeds
		// 100.
		stats[11] = 60 + stats[21] * 2 + (weapon[4] + weapon[5]) / 5;
		if (stats[11] > 100) {
			stats[11] = 100;
		}
		stats[13] = 20 + stats[22] * 6;
		// Clamps HP to a maximum that may just have dropped, for example after a weapon change.
		heal(0);
		if (stats[12] > stats[13]) {
			stats[12] = stats[13];
		}
	}
}
