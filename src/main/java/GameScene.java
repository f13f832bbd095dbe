/*
 * Runs a tile-based game scene: it loads each map's tile layers, tilesets, event and NPC tables
 * and sprites, advances one game frame at a time, carries out actions triggered by events or NPCs,
 * and paints the world, the HUD, the menus, the status panel, the world map and the help screen.
 * The tile layers link the scene to its tables: units, events, effects and drops are written into
 * the grid as row indices into the events, npcs, effects and drops tables, and the drawing code
 * reads them back with & 255. updateCamera sets a target from the player position, and paintWorld
 * eases the camera toward that target. The constructor loads every map's tables and all UI images.
 * loadMap must run before update or paintWorld, because both read tileMap and the NPC animators.
 * setPendingAction records an action, then runPendingAction and drawPendingAction are called each
 * frame until slot 0 of pendingAction returns to 0.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScene {
	/**
	 * Besides its drawing helpers, loadMap writes its loadProgress field in steps of ten, from 10
	 * up to 50.
	 */
	private HudRenderer canvas;			// HUD / menu elements
	TextPanel text;				// text rendering (task dialogs, hints)
	/**
	 * Resource folder prefixes. Each path is built by plain string concatenation, so map 3's tile
	 * data comes from ysenceDir + "DMap." + 3, which is "/Ysence/DMap.3".
	 */
	private static String ysenceDir = "/Ysence/";
	public static String animDir = "/Yanim/";
	private static String skillDir = "/skill/";
	private static String itemDir = "/item/";
	private static String weaponDir = "/weapon/";
	/**
	 * Top-left world pixel of the visible area. paintWorld moves it halfway toward targetX/targetY
	 * each frame, and the shake step adds its offsets to it directly.
	 */
	public int cameraX = 0;				// camera scrolling position
	public int cameraY = 0;
	/**
	 * Set only by updateCamera, from the player position. It is clamped so the viewport stays
	 * inside the map whenever the map is at least as large as the viewport.
	 */
	private int targetX = 0;			// desired scroll target
	private int targetY = 0;
	/**
	 * Holds x, y, width and height. The constructor replaces the 240 by 320 defaults with the
	 * screen size, and both the clamping in updateCamera and the background fill in paintWorld use
	 * it.
	 */
	private int[] viewport = { 0, 0, 240, 320 };	// viewport rect
	/**
	 * Recomputed by paintWorld each frame as first column, first row, end column and end row in
	 * tiles. The end values are exclusive and capped at the map size.
	 */
	private int[] viewClip = { 0, 0, 0, 0 };		// visible tile range
	/**
	 * Both tables are indexed by map id and are all loaded in the constructor, so removed units
	 * and marked cells on one map remain when the player returns to it.
	 */
	public CellMarker[] events;	// map events (per map)
	public UnitController[] npcs;			// NPC data (per map)
	public Constants player;			// player state
	public ScriptRunner scripts;			// scripted events
	public MissionList missions;		// quest/task list
	public EntityTable effects;		// projectile/effect entities
	public SlotTable drops;			// ground item drops
	public ToolShop inventory;		// shop inventory
	/**
	 * These three must agree: tileShift is the base-two logarithm of tileSize and halfTile is half
	 * of tileSize. Positions are converted with shifts in some places and with tileSize arithmetic
	 * in others.
	 */
	public static int tileSize = 16;			// tile size in pixels
	public static int halfTile = 8;
	public static int tileShift = 4;			// >>4 = /16
	/**
	 * Layers 0 to 3 are read from the map resource. Layers 4 and 5 are zeroed on load and then
	 * hold row indices into effects and drops. Cells are bytes read back with & 255, so an index
	 * stays usable up to 255.
	 */
	public byte[][][] tileMap;			// 6 layers: floor, units, items, events, effects, ground drops
	public int mapWidth = 0;			// map size in tiles
	public int mapHeight = 0;
	public int pixelWidth;			// map size in pixels
	public int pixelHeight;
	/**
	 * Indexed by tile frame number. Entry 0 is never filled, because a cell value of 0 means no
	 * tile.
	 */
	private int[][] floorTileCoords;		// floor tile sheet frame positions
	private int[][] itemTileCoords;		// item tile sheet frame positions
	private Image floorImage;			// floor tileset
	private Image itemImage;			// item tileset
	private SpriteData[] npcSprites;		// loaded NPC sprite data
	private SpriteData effectSprite;		// effect sprite data
	private SpriteData doorSprite;		// door sprite data
	/**
	 * One animator each serves every door and every flying axe. paintWorld repositions the
	 * animator before each draw, so all doors show the same frame.
	 */
	private SpriteAnimator doorAnim;			// door animation
	private SpriteData axeSprite;		// flying axe sprite
	private SpriteAnimator axeAnim;			// flying axe animation
	private Image bagImage;			// bag pickup icon
	private Image shadowImage;			// shadow under units
	private Image headImage;			// player portrait panel
	private Image effectImage1;		// NPC marker icon 1
	private Image effectImage2;		// NPC marker icon 2
	private Image arrowImage;			// arrow projectile
	private Image fireballImage;		// fireball projectile
	/**
	 * Drawn whole by paintMiniMap. Nothing in this class loads it.
	 */
	public Image backBuffer;			// world map background
	/**
	 * startShake sets the counter to 10. Each paintWorld frame adds row [counter] to the camera
	 * and then decrements, so rows 10 down to 1 are applied in that order. Those ten offsets sum
	 * to (2, 2), which the camera easing then pulls back toward the target.
	 */
	private int[][] shakeOffsets = { { 0, 0 }, { -2, -2 }, { 0, 4 }, { 2, -2 }, { 2, -2 }, { 0, 4 }, { -2, -2 }, { -2, -2 }, { 0, 4 }, { 2, -2 },
			{ 2, -2 }, { 0, 4 }, { -2, -2 } };	// screen shake: [0][0] = remaining steps, then x,y per step
	/**
	 * startFlash sets the counter to 20. paintWorld fills the viewport with entry [counter] and
	 * decrements, so entries 20 down to 1 play, switching between two colours every two frames.
	 */
	private int[] flashColors = { 0, -65536, -65536, -16777216, -16777216, -65536, -65536, -16777216, -16777216, -65536, -65536,
			-16777216, -16777216, -65536, -65536, -16777216, -16777216, -65536, -65536, -16777216, -16777216 };	// screen flash: [0] = remaining steps
	/**
	 * Set to 21 in the constructor. mapFlags and the DMap, DEvt and DNpc resources are indexed by
	 * the same map ids.
	 */
	public int mapCount;			// number of maps
	public int currentMap;			// current map index
	/**
	 * Advanced by updateCamera and paintMiniMap. drawCorners reads it modulo 7 and the NPC marker
	 * bob reads it modulo 5.
	 */
	private int frameCounter = 0;			// animation frame counter
	/**
	 * loadMap sets it to 60. paintWorld shows the map-name banner and decrements it once per
	 * painted frame.
	 */
	private int messageTimer = 0;			// map name banner timer
	/**
	 * Indexed by map id. Where the flag is 1, update runs the effect, drop and player-animation
	 * work and paintWorld draws the combat sprites; refreshNpcStates returns early on those maps.
	 */
	public static int[] mapFlags = { 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };	// 1 = fight map
	/**
	 * Indexed by currentMap in paintMiniMap, which draws the pulsing selection frame centred on
	 * the pair.
	 */
	private static int[][] mapPoints = { { 41, 219 }, { 55, 228 }, { 64, 194 }, { 41, 199 }, { 158, 165 }, { 183, 203 }, { 197, 179 },
			{ 157, 194 }, { 124, 190 }, { 91, 168 }, { 60, 148 }, { 46, 117 }, { 98, 127 }, { 129, 261 }, { 75, 252 }, { 80, 281 },
			{ 70, 311 }, { 153, 131 }, { 133, 100 }, { 138, 69 }, { 168, 56 }, { 136, 39 }, { 207, 118 }, { 166, 237 }, { 31, 262 } };	// world-map screen positions
	/**
	 * A value of 0 means no marker. A value of 1 means an NPC of that type has a ready script
	 * event. A value of 2 means a filtered mission whose column 2 names that type can be
	 * completed. paintWorld draws effectImage1 or effectImage2 above the unit to match.
	 */
	private int[] npcState;		// NPC marker state per unit type
	/**
	 * Filled by setPendingAction and consumed by runPendingAction and drawPendingAction. Slot 3
	 * counts calls since the action began, and slot 0 back at 0 means nothing is pending.
	 */
	public int[] pendingAction = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };	// 0=source(1=event,2=npc),1=map,2=row,3=phase,4=action,5..7=args
	/**
	 * openMenu opens the two root menus, 1000 and 2000. paintMenu also draws states 1100, 1110,
	 * 1200, 1210, 2100, 2110, 2200, 2210 and 2211, and updateItemHint loads descriptions for
	 * several of them.
	 */
	public int menuState = 0;				// menu/panel state
	public int menuIndex;			// menu highlighted index
	/**
	 * selRow * 10 + selCol gives the slot in the ten-column grids. selCol << 5 places the corner
	 * frame on the 32 px weapon slots.
	 */
	public int selCol;	// selected grid column (inventory/weapons)
	public int selRow;		// selected grid row (inventory)
	/**
	 * Used as the quantity in panels 1110 and 1210, and as the weapon slot in 2210.
	 */
	public int selIdx;			// menu & slot selection index
	/**
	 * paintMenu reads entry 1 in several ways: as a unit price multiplied by selIdx in 1110 and
	 * 1210, as a plain value in 2110, and as an item id in 2211, where entry 3 is a weapon slot.
	 */
	public int[] statValues = { 0, 0, 0, 0, 0, 0 };		// numeric entry input values
	private Image swordImage;			// menu labels sprite sheet
	/**
	 * The tens digit picks the tab in paintPanel, from 10 for tab 0 up to 60 for tab 5. The units
	 * digit opens a popup over the tab, such as 31 or 42. A value of 0 or less means the panel is
	 * closed, and the HUD check in paintWorld relies on that.
	 */
	public int uiState = 0;			// status panel state
	/**
	 * Column within the current tab. selItem 0 means the cursor is on the tab row, and larger
	 * values are rows counted from 1.
	 */
	public int selItemCol = 0;			// panel grid column
	public int selItem = 0;			// panel selection index
	/**
	 * Highlighted row of the three-option popups 31 and 41. paintPanel declares a local with the
	 * same name for the tab, so this field is read only in those popups.
	 */
	public int tabIndex = 0;			// popup menu index

	private Image tabImage;			// selected tab frame
	private Image starImage;
	private Image wordsImage;
	private Image msxdImage;
	private Image mjndImage;
	private Image itemIcons;			// item icon strip
	private Image weaponIcons;		// weapon icon strip
	private Image moneyImage;			// coin icon
	private Image sparkImage;			// selection corner sprite
	private Image selectImage;		// equipped weapon mark
	private Image keyImage;			// keycap labels
	private Image infoImage;			// weapon info background
	private Image wzImage;			// minimap button
	/**
	 * Index 0 is drawn for a skill slot that has not been learned, and as the background of an
	 * icon that is cooling down. Indices 1 to 6 are the per-skill icons.
	 */
	private Image[] skillIcons;		// skill icons (0..6)

	/**
	 * Loads every map's event and NPC tables, creates the player and the script, mission, effect
	 * and drop tables, stocks the shop, and loads all shared sprites and UI images. A map's tiles
	 * are not loaded until loadMap runs.
	 */
	GameScene(HudRenderer _canvas, TextPanel _text, MusicPlayer musicPlayer, int resumeMapIdx)
	{
		canvas = _canvas;
		text = _text;
		// Must be set before the tables below are sized, since initEventsAndNpcs loops up to it.
		mapCount = 21;		// number of maps
		currentMap = 1;	// starting map
		// The viewport covers the whole screen from the top-left corner.
		viewport[0] = 0;
		viewport[1] = 0;
		viewport[2] = HudRenderer.screenWidth;
		viewport[3] = HudRenderer.screenHeight;
		this.events = new CellMarker[mapCount];
		npcs = new UnitController[mapCount];
		initEventsAndNpcs();

		// Sprite cache indexed by unit type, so all NPCs of one type share one SpriteData.
		// loadMapSprites empties it on each map load.
		npcSprites = new SpriteData[UnitController.unitStats.length];
		player = new Constants(this);			// player state
		player.init(canvas);
		scripts = new ScriptRunner();
		scripts.initialize(canvas, this.text);
		missions = new MissionList();
		missions.initialize(this.text);
		effects = new EntityTable();
		drops = new SlotTable();
		// Marker state per unit type, sized like the sprite cache.
		npcState = new int[UnitController.unitStats.length];

		inventory = new ToolShop();		// shop inventory entries
		// reset is given 20 and paintMenu 1100 lays the stock out ten per row. grant is then
		// called with an item id and an amount: ids 1 to 4 get 20 each, and ids 7 and 8 get 10
		// each.
		inventory.reset(20);
		inventory.grant(1, 20);
		inventory.grant(2, 20);
		inventory.grant(3, 20);
		inventory.grant(4, 20);
		inventory.grant(7, 10);
		inventory.grant(8, 10);

		swordImage = HudRenderer.loadImage("/UI/sword.png");

		// The door and flying-axe animations start at once. update loops them through advanceLoop
		// on every map.
		doorSprite = new SpriteData(HudRenderer.loadImage("/Xeffect/door.p"), "/Xeffect/door.gnp");
		doorAnim = new SpriteAnimator(doorSprite);
		doorAnim.play(0);

		axeSprite = new SpriteData(HudRenderer.loadImage("/Yanim/flyaxe.p"), "/Yanim/flyaxe.gnp");
		axeAnim = new SpriteAnimator(axeSprite);
		axeAnim.play(0);

		tabImage = HudRenderer.loadImage("/UI/mtitle.png");
		starImage = HudRenderer.loadImage("/UI/mstar.png");
		wordsImage = HudRenderer.loadImage("/UI/mword.png");
		msxdImage = HudRenderer.loadImage("/UI/msxd.png");
		mjndImage = HudRenderer.loadImage("/UI/mjnd.png");
		itemIcons = HudRenderer.loadImage("/item/mitem.png");
		weaponIcons = HudRenderer.loadImage("/weapon/msword.p");
		moneyImage = HudRenderer.loadImage("/UI/mmoney.png");
		sparkImage = HudRenderer.loadImage("/UI/rr.png");
		selectImage = HudRenderer.loadImage("/UI/e.png");
		keyImage = HudRenderer.loadImage("/UI/key.png");
		infoImage = HudRenderer.loadImage("/UI/winfo.png");
		wzImage = HudRenderer.loadImage("/UI/wz.png");
		skillIcons = new Image[7];
		// Loads /skill/mg0.png through /skill/mg6.png.
		for (int i = 0; i < 7; i++) {
			skillIcons[i] = HudRenderer.loadImage(GameScene.skillDir + "mg" + String.valueOf(i) + ".png");
		}

		bagImage = HudRenderer.loadImage(GameScene.animDir + "bag.p");
		shadowImage = HudRenderer.loadImage(GameScene.animDir + "shadow.png");
		effectImage1 = HudRenderer.loadImage("/Xeffect/a1.png");
		effectImage2 = HudRenderer.loadImage("/Xeffect/a2.png");
		arrowImage = HudRenderer.loadImage(GameScene.animDir + "arrow.png");
		fireballImage = HudRenderer.loadImage(GameScene.animDir + "fball.png");
		headImage = HudRenderer.loadImage("/UI/head1.png");

	}

	/**
	 * Creates one event table and one NPC table per map, from /Ysence/DEvt.<id> and
	 * /Ysence/DNpc.<id>, for ids 0 to mapCount - 1.
	 */
	private void initEventsAndNpcs() {
		for (int i = 0; i < this.mapCount; i++) {
			this.events[i] = new CellMarker();
			String path = GameScene.ysenceDir + "DEvt." + String.valueOf(i);
			this.events[i].loadFromResource(path, 1);
			this.npcs[i] = new UnitController();
			this.npcs[i].loadLevel(GameScene.ysenceDir + "DNpc." + String.valueOf(i));
		}

	}

	/**
	 * Rebuilds the sprite animators for one map's NPC rows. Row 0 is skipped, matching the unit
	 * layer, where 0 means an empty cell.
	 */
	private void loadMapSprites(int mapId) {
		// Clearing the type cache and the old animator array before System.gc makes the previous
		// map's sprite images unreachable before new ones are loaded.
		if (this.npcSprites != null) {
			for (int i = 0; i < this.npcSprites.length; ++i) {
				this.npcSprites[i] = null;
			}
		}

		this.npcs[mapId].sprites = null;
		System.gc();
		this.npcs[mapId].sprites = new SpriteAnimator[this.npcs[mapId].rowCount];
		for (int i = 1; i < this.npcs[mapId].rowCount; ++i) {
			int unitType = this.npcs[mapId].rows[i][0];
			// Each unit type is loaded once. For example, three rows of type 5 load /Yanim/npc5.p
			// and npc5.gnp a single time, and their three animators share that data.
			if (npcSprites[unitType] == null) {
				String imagePath = GameScene.animDir + "npc" + String.valueOf(unitType) + ".p";
				String framePath = GameScene.animDir + "npc" + String.valueOf(unitType) + ".gnp";
				npcSprites[unitType] = new SpriteData(HudRenderer.loadImage(imagePath), framePath);
			}
			this.npcs[mapId].sprites[i] = new SpriteAnimator(npcSprites[unitType]);
			// Starts at the unit's pixel position from unitState columns 1 and 2. paintWorld
			// repositions the sprite again before every draw.
			this.npcs[mapId].sprites[i].setPosition(this.npcs[mapId].unitState[i][1], this.npcs[mapId].unitState[i][2]);
			this.npcs[mapId].sprites[i].play(0);
		}

		effectSprite = null;
		// One effect sheet is shared, with a separate overlay animator per NPC row so each row's
		// overlay plays on its own.
		effectSprite = new SpriteData(HudRenderer.loadImage("/Xeffect/eff2.p"), "/Xeffect/eff2.gnp");
		this.npcs[mapId].overlays = null;
		this.npcs[mapId].overlays = new SpriteAnimator[this.npcs[mapId].rowCount];
		for (int i = 1; i < this.npcs[mapId].rowCount; ++i) {
			this.npcs[mapId].overlays[i] = new SpriteAnimator(effectSprite);
		}
	}

	/**
	 * Builds a lookup from floor tile number to pixel offset in the tileset, numbering frames row
	 * by row from 1 so that 0 can mean no tile. A 64 by 32 sheet gives 4 columns and 2 rows, and
	 * frame 6 is the second column of the second row, at (16, 16).
	 */
	private void buildFloorTiles() {
		// With no tileset loaded, the previous lookup is kept.
		if (floorImage == null) {
			return;
		}

		int cols = floorImage.getWidth() / tileSize;
		int rows = floorImage.getHeight() / tileSize;
		floorTileCoords = null;
		// One extra entry, so frame numbers 1 to cols * rows index the array directly.
		floorTileCoords = new int[cols * rows + 1][2];
		int frame = 0;

		for (int i = 0; i < rows; ++i) {
			for (int col = 0; col < cols; ++col) {
				++frame;
				floorTileCoords[frame][0] = col * tileSize;
				floorTileCoords[frame][1] = i * tileSize;
			}
		}

	}

	/**
	 * Same numbering as buildFloorTiles, for the item layer (layer 2), which paintWorld draws on
	 * top of units.
	 */
	private void buildItemTiles() {
		if (itemImage == null) {
			return;
		}

		int cols = itemImage.getWidth() / tileSize;
		int rows = itemImage.getHeight() / tileSize;
		itemTileCoords = null;
		itemTileCoords = new int[cols * rows + 1][2];
		int frame = 0;

		for (int i = 0; i < rows; ++i) {
			for (int col = 0; col < cols; ++col) {
				++frame;
				itemTileCoords[frame][0] = col * tileSize;
				itemTileCoords[frame][1] = i * tileSize;
			}
		}

	}

	/**
	 * Switches to mapId. It reads the tile layers, picks the tilesets, rebuilds NPC sprites and
	 * tile lookups, places the player at the spawn tile, rebuilds the unit and event layers,
	 * clears effects and drops, and may start a script. Progress is reported through
	 * canvas.loadProgress.
	 */
	public final void loadMap(int mapId, int spawnTileX, int spawnTileY) {
		currentMap = mapId;
		// The map resource starts with two bytes: width, then height, in tiles.
		byte[] header = new byte[2];

		try {

			// getResourceAsStream with a leading slash resolves an absolute resource path.
			InputStream streamMap = "0".getClass().getResourceAsStream(GameScene.ysenceDir + "DMap." + String.valueOf(mapId));
			streamMap.read(header);
			// & 0xFF reads the header bytes as unsigned, so sizes go up to 255. A stored byte of
			// -56 means 200 tiles.
			mapWidth = header[0] & 0xFF;
			mapHeight = header[1] & 0xFF;
			byte[] rowBuf = new byte[mapWidth];
			// The old map is dropped before the new one is allocated, so both are never reachable
			// at once.
			tileMap = null;
			System.gc();

			// Six layers of mapHeight rows by mapWidth columns, indexed [layer][row][col].
			tileMap = new byte[6][mapHeight][mapWidth];

			pixelWidth = mapWidth * tileSize;
			pixelHeight = mapHeight * tileSize;

			// Only the first four layers come from the file, each stored row by row.
			for (int layer = 0; layer < 4; layer++) {
				for (int row = 0; row < mapHeight; row++) {
					streamMap.read(rowBuf);
					for (int col = 0; col < mapWidth; col++) {
						tileMap[layer][row][col] = rowBuf[col];
					}
				}
			}

			streamMap.close();

		} catch (Exception _ex) {
			;
		}

		// The effect and drop layers start empty. update fills them from the effects and drops
		// tables.
		for (int row = 0; row < mapHeight; row++) {
			for (int col = 0; col < mapWidth; col++) {
				tileMap[4][row][col] = 0;
				tileMap[5][row][col] = 0;
			}
		}

		canvas.loadProgress = 10;
		floorImage = null;
		itemImage = null;
		System.gc();

		// Several maps share a tileset pair, and map 6 uses the hole images. An id without a case
		// leaves both images null, and the tile builders then return without changing their
		// lookups.
		switch(mapId){
			case 0:
			case 1:{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor01.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item01.p");
				break;
			}
			case 2:{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor02.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item02.p");
				break;
			}
			case 3:{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor03.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item03.p");
				break;
			}
			case 4:{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor04.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item04.p");
				break;
			}
			case 5:
			case 7:
			case 13:{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor05.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item05.p");
				break;
			}

			case 6:
			{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "hole0.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "hole1.p");
				break;
			}
			case 8:{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor08.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item08.p");
				break;
			}
			case 9:
			case 10:
			case 11:
			case 12:
			{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor07.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item07.p");
				break;
			}
			case 14:
			case 15:
			case 16:
			{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor09.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item09.p");
				break;
			}
			case 17:
			case 18:
			{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor06.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item06.p");
				break;
			}
			case 19:
			case 20:
			{
				floorImage = HudRenderer.loadImage(GameScene.ysenceDir + "floor10.p");
				itemImage = HudRenderer.loadImage(GameScene.ysenceDir + "item10.p");
				break;
			}
		}

		canvas.loadProgress = 20;
		loadMapSprites(mapId);
		canvas.loadProgress = 30;
		buildFloorTiles();
		canvas.loadProgress = 40;
		buildItemTiles();

		// Spawn coordinates past the map edge fall back to the centre. On a map 30 tiles wide, x
		// 40 becomes 15.
		if (spawnTileX >= tileMap[0][0].length) {
			spawnTileX = tileMap[0][0].length / 2;
		}

		if (spawnTileY >= tileMap[0].length) {
			spawnTileY = tileMap[0].length / 2;
		}

		// The player is reset, then placed on the spawn tile, then beginMap is called, in that
		// order.
		player.reset();
		player.placeAt(spawnTileX, spawnTileY);
		player.beginMap();

		// Each call recomputes the same clamped target from the new player position and advances
		// frameCounter. The camera itself only moves in paintWorld, easing toward this target.
		for (int i = 0; i < 10; i++) {
			updateCamera();
		}
		canvas.loadProgress = 50;
		// updateNpcStats runs first so that units it re-enables, with column 6 set to 1, are
		// written into the unit layer by markMapTiles.
		updateNpcStats(mapId);

		markMapTiles(mapId);

		// Effects and drops from the previous map are discarded; their layers were zeroed above.
		this.effects.clearAll();
		this.drops.clearAll();

		int spawn;
		// If a script event is ready for index 0 on entry, it is started at once.
		if ((spawn = scripts.findReadyEvent(this, 0)) > 0) {
			scripts.triggerEvent(spawn);
		}

		// Marker states are computed after any entry script has been triggered.
		refreshNpcStates();
		// Moves the tip above the screen and shows the map-name banner for 60 painted frames.
		text.tipY = -40;
		messageTimer = 60;
	}

	/**
	 * Rebuilds the unit layer (1) and the event layer (3) from the map's NPC and event tables,
	 * keeping the player's cell.
	 */
	private void markMapTiles(int mapId) {
		// clear unit cells except the player, reset door cells
		for(int row=0; row < this.mapHeight;row++) {
			for (int col = 0; col < this.mapWidth; col++) {
				if(tileMap[1][row][col] != Constants.PLAYER_MARKER) {
					tileMap[1][row][col] = 0;
				}
				// Event cells from the file that hold a value above 1 are reduced to 1 before the
				// event rows are written back.
				if(tileMap[3][row][col]>1)
					tileMap[3][row][col] = 1;
			}
		}
		// NPCs -> unit layer
		for(int i=1; i<this.npcs[mapId].rows.length; i++) {
			// A unit with a type and a non-zero column 6 is written as its row index at row =
			// column 2, column = column 1; any other unit clears its cell. The byte cast wraps
			// indices above 127, and readers undo that with & 255.
			if(this.npcs[mapId].rows[i][0] != 0 && this.npcs[mapId].rows[i][6] != 0){
				tileMap[1][this.npcs[mapId].rows[i][2]][this.npcs[mapId].rows[i][1]] = (byte) i;
			}
			else{
				tileMap[1][this.npcs[mapId].rows[i][2]][this.npcs[mapId].rows[i][1]] = 0;
			}
		}
		// Events -> event layer
		for(int i=2; i<this.events[mapId].rows.length; i++) {
			// Event rows start at 2. Rows whose action code (column 3) is 1, the map change,
			// always get their index. Other rows get it when column 0 is positive and column 6 is
			// non-zero. A row with both columns non-zero but column 0 negative leaves the cell as
			// it is. All remaining rows set the cell to 1.
			if(this.events[mapId].rows[i][3] == 1){
				tileMap[3][this.events[mapId].rows[i][2]][this.events[mapId].rows[i][1]] = (byte) i;
			}else if(this.events[mapId].rows[i][0] != 0 && this.events[mapId].rows[i][6] != 0) {
				if(this.events[mapId].rows[i][0] > 0){
					tileMap[3][this.events[mapId].rows[i][2]][this.events[mapId].rows[i][1]] = (byte) i;
				}
			}else {
				tileMap[3][this.events[mapId].rows[i][2]][this.events[mapId].rows[i][1]] = 1;
			}

		}

	}

	/**
	 * Re-enables each unit whose type has unitStats column 1 equal to 4 or 5. It clears unitState
	 * column 8, reloads column 5 from unitStats column 4 and sets column 6 to 1, whatever state
	 * the unit was left in on an earlier visit.
	 */
	private void updateNpcStats(int mapId) {
		for(int i = 1; i < this.npcs[mapId].rows.length; ++i) {
			int unitType;
			if ((unitType = this.npcs[mapId].rows[i][0]) > 0 && (UnitController.unitStats[unitType][1] == 4 || UnitController.unitStats[unitType][1] == 5)) {
				this.npcs[mapId].unitState[i][8] = 0;
				this.npcs[mapId].rows[i][5] = UnitController.unitStats[unitType][4];
				this.npcs[mapId].rows[i][6] = 1;
			}
		}
	}

	/**
	 * Sets the camera target centered on the player, clamped to the map bounds.
	 */
	public final void updateCamera() {
		// Advances the shared animation clock used by drawCorners and the NPC marker bob.
		++frameCounter;
		// Centres on the player's pixel position in state 1 and 2. A player at x 100 on a 240 px
		// wide view gives -20, which the next check raises to 0.
		targetX = player.state[1] - viewport[2] / 2;
		targetY = player.state[2] - viewport[3] / 2;
		if (targetX < viewport[0]) {
			targetX = viewport[0];
		}
		// This check comes after the left clamp, so on a map narrower than the viewport the target
		// ends up negative: 160 - 240 = -80. paintWorld then clamps its tile range at 0.
		if (targetX + viewport[2] > pixelWidth) {
			targetX = pixelWidth - viewport[2];
		}
		if (targetY < viewport[1]) {
			targetY = viewport[1];
		}
		if (targetY + viewport[3] > pixelHeight) {
			targetY = pixelHeight - viewport[3];
		}
	}

	/**
	 * Advances one game frame and usually returns 0. On maps flagged 1 with player state 8 equal
	 * to 3, it returns 2 while the player sprite plays and 1 once it has stopped, skipping the
	 * cooldown timers and tickStats in both cases.
	 */
	public final int update() {
		// UnitController's static counter is bumped, and the units update before the door and axe
		// animations advance.
		UnitController.bonusCount++;
		npcs[currentMap].updateUnits(this);
		doorAnim.advanceLoop();
		axeAnim.advanceLoop();
		byte[][] strikeGrid;

		if (mapFlags[currentMap] == 1) {

			EntityTable fx = this.effects;
			// Layer 4 mirrors the active effect rows: each live effect writes its row index into
			// the cell it occupies.
			strikeGrid = this.tileMap[4];

			for (int idx = 1; idx < fx.rows.length; ++idx) {
				switch (fx.rows[idx][0]) {
					// Type 1 stays in its cell for column 11 frames, then frees both the cell and
					// the row.
					case 1:{
						--fx.rows[idx][11];
						if (fx.rows[idx][11] <= 0) {
							strikeGrid[fx.rows[idx][2]][fx.rows[idx][1]] = 0;
							fx.rows[idx][0] = 0;
						}
						break;
					}
					case 2:{
						// Type 2 moves, and its old cell is cleared first so it never leaves a
						// stale index behind. Column 11 is its lifetime, columns 7 and 8 its pixel
						// position, and columns 9 and 10 its velocity. At x 30 with velocity 8 it
						// moves to 38, which is tile column 38 >> 4 = 2.
						strikeGrid[fx.rows[idx][2]][fx.rows[idx][1]] = 0;
						--fx.rows[idx][11];
						if (fx.rows[idx][11] <= 0) {
							fx.rows[idx][0] = 0;
							break;
						}
						fx.rows[idx][7] += fx.rows[idx][9];
						fx.rows[idx][8] += fx.rows[idx][10];
						// Leaving the map in pixels ends the effect instead of writing outside the
						// layer.
						if (fx.rows[idx][7] >= 0 && fx.rows[idx][7] < this.pixelWidth && fx.rows[idx][8] >= 0 && fx.rows[idx][8] < this.pixelHeight) {
							fx.rows[idx][1] = fx.rows[idx][7] >> tileShift;
							fx.rows[idx][2] = fx.rows[idx][8] >> tileShift;
							strikeGrid[fx.rows[idx][2]][fx.rows[idx][1]] = (byte)idx;
							break;
						}
						fx.rows[idx][0] = 0;
						break;
					}
					default:
						break;
				}
			}

			SlotTable dropTable = drops;
			strikeGrid = this.tileMap[5];

			// Drop rows use column 5 as remaining lifetime, column 6 as a visibility flag, and
			// columns 1 and 2 as the tile.
			for (int slot = 1; slot < dropTable.rows.length; ++slot) {
				if (dropTable.rows[slot][0] != 0) {
					--dropTable.rows[slot][5];
					dropTable.rows[slot][6] = 1;
					// blink while the drop is about to expire
					if (dropTable.rows[slot][5] < 100 && dropTable.rows[slot][5] > 90 || dropTable.rows[slot][5] < 80 && dropTable.rows[slot][5] > 70 || dropTable.rows[slot][5] < 60 && dropTable.rows[slot][5] > 50 || dropTable.rows[slot][5] < 40 && dropTable.rows[slot][5] > 30 || dropTable.rows[slot][5] < 20 && dropTable.rows[slot][5] > 10) {
						// Hidden in the windows 91-99, 71-79, 51-59, 31-39 and 11-19. A drop with
						// 95 frames left is hidden, and one with 85 left is shown.
						dropTable.rows[slot][6] = 0;
					}

					// At zero the drop is removed and its layer 5 cell is freed.
					if (dropTable.rows[slot][5] <= 0) {
						strikeGrid[dropTable.rows[slot][2]][dropTable.rows[slot][1]] = 0;
						dropTable.rows[slot][0] = 0;
					}
				}
			}
			// Player animations advance only on maps flagged 1, and paintWorld draws them under
			// the same flag.
			player.heroAnim.advance();
			player.sideAnim.advance();
			player.weaponAnim.advance();

			for(int i = 0; i < player.trailAnims.length; ++i) {
				player.trailAnims[i].advance();
			}

			for(int i = 0; i < player.projectiles.length; ++i) {
				player.projectiles[i].advance();
			}

			for(int i = 0; i < player.shotAnims.length; ++i) {
				player.shotAnims[i].advance();
			}

			for(int i = 0; i < player.sparkAnims.length; ++i) {
				player.sparkAnims[i].advance();
			}

			// State 13 flags a floating damage number and state 15 is its rise in pixels. The rise
			// grows by 4 each frame, and the display ends once it passes 40.
			if (player.state[13] == 1) {
				player.state[15] += 4;
				if (player.state[15] > 40) {
					player.state[13] = 0;
				}
			}

			// With state 8 at 3, the player sprite decides the return value and the rest of the
			// frame is skipped.
			if (player.state[8] == 3) {
				player.playerSprite.advance();
				if (!player.playerSprite.playing) {
					return 1;
				}

				return 2;
			}
		}

		// Cooldowns of the four skill slots, kept in timers[0][1..4]. paintWorld divides them by
		// timers[1] to draw the cooldown overlay.
		if (player.timers[0][1] > 0) {
			--player.timers[0][1];
		}

		if (player.timers[0][2] > 0) {
			--player.timers[0][2];
		}

		if (player.timers[0][3] > 0) {
			--player.timers[0][3];
		}

		if (player.timers[0][4] > 0) {
			--player.timers[0][4];
		}

		player.tickStats();

		return 0;
	}

	/**
	 * Starts only when no shake is running, so repeated calls do not lengthen it.
	 */
	public final void startShake() {
		if (shakeOffsets[0][0] == 0) {
			shakeOffsets[0][0] = 10;
		}

	}

	/**
	 * Same rule as startShake, with 20 flash steps.
	 */
	public final void startFlash() {
		if (flashColors[0] == 0) {
			flashColors[0] = 20;
		}

	}

	/**
	 * Records the action of an event row (mode 1) or an NPC row (any other mode), on map id1 at
	 * row id2. Rows with an action code above 1 are ignored unless their column 6 is 1, so map
	 * changes (code 1) are always taken. The code from column 3 and the values in columns 4 to 6
	 * are copied into slots 4 to 7.
	 */
	public final void setPendingAction(int mode, int id1, int id2) {
		if (mode == 1) {
			if (this.events[id1].rows[id2][3] > 1 && this.events[id1].rows[id2][6] != 1) {
				return;
			}

			this.pendingAction[4] = this.events[id1].rows[id2][3];
			this.pendingAction[5] = this.events[id1].rows[id2][4];
			this.pendingAction[6] = this.events[id1].rows[id2][5];
			this.pendingAction[7] = this.events[id1].rows[id2][6];
		} else {
			if (this.npcs[id1].rows[id2][3] > 1 && this.npcs[id1].rows[id2][6] != 1) {
				return;
			}

			this.pendingAction[4] = this.npcs[id1].rows[id2][3];
			this.pendingAction[5] = this.npcs[id1].rows[id2][4];
			this.pendingAction[6] = this.npcs[id1].rows[id2][5];
			this.pendingAction[7] = this.npcs[id1].rows[id2][6];
		}

		// Slot 3 restarts at 0, so runPendingAction treats its next call as the first frame.
		this.pendingAction[0] = mode;
		this.pendingAction[1] = id1;
		this.pendingAction[2] = id2;
		this.pendingAction[3] = 0;
	}

	/**
	 * Called once per frame. Each case either finishes in one call, or uses slot 3 as a frame
	 * counter and leaves slot 0 set until it ends, which keeps the HUD hidden in paintWorld
	 * meanwhile.
	 */
	public final void runPendingAction(GameScreen screen) {
		if (this.pendingAction[0] <= 0) {
			return;
		}

		switch (this.pendingAction[4]) {
			// Map change: slots 5 to 7 hold the map id and the spawn tile x and y.
			case 1:{
				screen.beginLoading((short)2);
				loadMap(pendingAction[5], pendingAction[6], pendingAction[7]);
				break;
			}
			case 2:{
				// The script text is loaded on the first call and the message stays for 15 more
				// calls. Slot 3 runs 1, 2, and so on up to 16, and at 16 the break reaches the
				// reset at the end.
				if (pendingAction[3] == 0) {
					TextPanel.emptyText = TextPanel.readResource(ScriptRunner.scriptPath + String.valueOf(pendingAction[5]));
					pendingAction[3] = 1;
				} else {
					++pendingAction[3];
				}
				if (pendingAction[3] > 15) {
					break;
				}
				return;
			}
			case 3:{
				// Shows a tip and finishes in the same call.
				text.setTip("Xin vui lòng mua chính hãng!");
				break;
			}
			case 4:
			{
				// Item reward: slot 5 is the item id and slot 6 the amount. On the ninth call,
				// when slot 3 reaches 9, the source event cell is marked or the NPC removed, and
				// the action ends.
				if (pendingAction[3] == 0) {
					player.bag.grant(pendingAction[5], pendingAction[6]);
					TextPanel.emptyText = "Nhận " + text.itemNames[pendingAction[5]] + String.valueOf(pendingAction[6]) + " MP";
					pendingAction[3] = 1;
				} else {
					++pendingAction[3];
				}

				if (pendingAction[3] > 8) {
					if (pendingAction[0] == 1) {
						events[pendingAction[1]].markCell(pendingAction[2], this);
					}
					if (pendingAction[0] == 2) {
						npcs[pendingAction[1]].removeUnit(pendingAction[2], this);
					}

					pendingAction[0] = 0;
					return;
				}

				return;
			}
			case 5:{
				if (pendingAction[3] == 0) {
					if (player.weapons.addItem(pendingAction[5]) < 0) {
						TextPanel.emptyText = "Đầy đủ vũ khí";
						// Slot 0 set to 99 matches neither source check below, so with a full
						// weapon list the event or NPC stays in place.
						pendingAction[0] = 99;
					} else {
						TextPanel.emptyText = "Chọn vũ khí --" + text.weaponNames[pendingAction[5]] + String.valueOf(pendingAction[6]);
					}

					pendingAction[3] = 1;
				} else {
					++pendingAction[3];
				}

				if (pendingAction[3] > 8) {
					if (pendingAction[0] == 1) {
						events[pendingAction[1]].markCell(pendingAction[2], this);
					}
					if (pendingAction[0] == 2) {
						npcs[pendingAction[1]].removeUnit(pendingAction[2], this);
					}

					pendingAction[0] = 0;
					return;
				}

				return;
			}
			case 6:
			{
				if (pendingAction[3] == 0) {
					// Gold reward, with the same timing as the item case.
					player.gold += pendingAction[5];
					TextPanel.emptyText = "Nhận " + String.valueOf(pendingAction[5]) + " Vàng";
					pendingAction[3] = 1;
				} else {
					++pendingAction[3];
				}

				if (pendingAction[3] > 8) {
					if (pendingAction[0] == 1) {
						events[pendingAction[1]].markCell(pendingAction[2], this);
					}
					if (pendingAction[0] == 2) {
						npcs[pendingAction[1]].removeUnit(pendingAction[2], this);
					}

					pendingAction[0] = 0;
					return;
				}

				return;
			}
			case 7:{
				if (pendingAction[3] == 0) {
					// Key check: slot 5 is the item looked up in the bag, and the result
					// overwrites slot 6. The source is marked or removed only when the item is
					// held.
					if (player.bag.amountOf(pendingAction[5]) > 0) {
						TextPanel.emptyText = "Kaka ....";
						pendingAction[6] = 1;
					} else {
						TextPanel.emptyText = "Đã khóa, cần chìa khóa";
						pendingAction[6] = 0;
					}

					pendingAction[3] = 1;
				} else {
					++pendingAction[3];
				}

				if (pendingAction[3] > 8) {
					if (pendingAction[6] == 1) {
						if (pendingAction[0] == 1) {
							events[pendingAction[1]].markCell(pendingAction[2], this);
						}
						if (pendingAction[0] == 2) {
							npcs[pendingAction[1]].removeUnit(pendingAction[2], this);
						}
					}
					// The break reaches the reset below whether or not the key was held.
					break;
				}

				return;
			}
			// Unknown action codes return without clearing slot 0, so they stay pending.
			default:
				return;
		}

		pendingAction[0] = 0;
	}

	/**
	 * Any panel other than 1 opens the second root menu; the selection state is reset either way.
	 */
	public final void openMenu(int panel) {
		if (panel == 1) {
			menuState = 1000;
		} else {
			menuState = 2000;
		}

		menuIndex = 0;
		selCol = 0;
		selRow = 0;
		selIdx = 0;
	}

	/**
	 * Loads the description text for the slot under the cursor in the current menu, or leaves
	 * rawText empty.
	 */
	public final void updateItemHint() {
		int itemId = 0;
		// Cleared first, so an empty slot shows no text.
		TextPanel.rawText = "";
		int slotIdx;
		switch (this.menuState) {
			case 1100:{
				// The grids are ten slots wide, so row 1, column 3 is slot 13.
				slotIdx = this.selRow * 10 + this.selCol;
				if (this.inventory.rows[slotIdx][0] > 0) {
					TextPanel.readResource(GameScene.itemDir + String.valueOf(this.inventory.rows[slotIdx][0]));
					return;
				}
				break;
			}
			case 1200:
			case 2200:{
				slotIdx = this.selRow * 10 + this.selCol;
				// A bag slot needs both an item id and a count (column 4) above 0.
				if (this.player.bag.rows[slotIdx][0] > 0 && this.player.bag.rows[slotIdx][4] > 0) {
					TextPanel.readResource(GameScene.itemDir + String.valueOf(this.player.bag.rows[slotIdx][0]));
					return;
				}
				break;
			}
			case 2100:{
				// An empty weapon slot keeps itemId 0, so /weapon/0 is loaded rather than nothing.
				if (this.player.weapons.rows[this.selCol][0] > 0 && this.player.weapons.rows[this.selCol][4] > 0) {
					itemId = this.player.weapons.rows[this.selCol][0];
				}

				TextPanel.readResource(GameScene.weaponDir + String.valueOf(itemId));
				return;
			}
			case 2210:{
				if (this.player.weapons.rows[this.selIdx][0] > 0 && this.player.weapons.rows[this.selIdx][4] > 0) {
					itemId = this.player.weapons.rows[this.selIdx][0];
				}

				TextPanel.readResource(GameScene.weaponDir + String.valueOf(itemId));
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Opens the status panel on its first tab with the cursor on the tab row. It refreshes the
	 * mission filter and, when any mission passes, loads the selected mission's text.
	 */
	public final void openDialog() {
		uiState = 10;
		selItemCol = 0;
		selItem = 0;
		missions.clearFiltered();
		if (missions.filteredCount > 0) {
			missions.loadSelected();
		}
	}

	/**
	 * Loads text for the cursor in the status panel tabs. uiState 20, 30, 40 and 50 are the skill,
	 * bag, weapon and mission tabs, which paintPanel draws as tab indices 1 to 4.
	 */
	public final void updateSlotHint() {
		int itemId = 0;
		if (selItem == 0) {
			TextPanel.rawText = "";
			return;
		}

		switch (uiState) {
			case 20:{
				// Skill levels live in stats 24 onward. A learned skill in column 2 loads
				// /skill/3; an unlearned one loads /skill/0.
				if (player.stats[24 + selItemCol] > 0) {
					itemId = selItemCol + 1;
				}

				TextPanel.readResource(GameScene.skillDir + String.valueOf(itemId));
				return;
			}
			case 30:{
				// selItem counts bag rows from 1, so slot = (selItem - 1) * 10 + column. selItem 2
				// with column 4 gives slot 14.
				int slotIdx = selItem * 10 - 10 + selItemCol;
				if (player.bag.rows[slotIdx][0] > 0 && player.bag.rows[slotIdx][4] > 0) {
					TextPanel.readResource(GameScene.itemDir + String.valueOf(player.bag.rows[slotIdx][0]));
					return;
				}
				break;
			}
			case 40:{
				if (player.weapons.rows[selItemCol][0] > 0 && player.weapons.rows[selItemCol][4] > 0) {
					itemId = player.weapons.rows[selItemCol][0];
				}

				TextPanel.readResource(GameScene.weaponDir + String.valueOf(itemId));
				return;
			}
			case 50:{
				missions.loadSelected();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Recomputes the marker for each NPC type on maps not flagged 1. On flagged maps it returns
	 * and leaves npcState unchanged.
	 */
	public final void refreshNpcStates() {
		if (GameScene.mapFlags[this.currentMap] == 1) {
			return;
		}
		// Reset first, so types with nothing to offer lose their marker.
		for (int i = 0; i < this.npcState.length; ++i) {
			this.npcState[i] = 0;
		}

		for (int i = 0; i < this.npcs[this.currentMap].rows.length; ++i) {
			int unitType = this.npcs[this.currentMap].rows[i][0];
			// Units with behavior 2 that have a ready script get marker 1.
			if (this.npcs[this.currentMap].getBehavior(i) == 2 && this.scripts.findReadyEvent(this, i) > 0) {
				this.npcState[unitType] = 1;
			}
		}

		// Mission markers are set afterwards, so marker 2 replaces 1 for the same type.
		this.missions.clearFiltered();
		for (int i = 0; i < this.missions.filteredCount; ++i) {
			if (missions.canComplete(this, missions.filtered[i][0])) {
				this.npcState[missions.filtered[i][2]] = 2;
			}
		}
	}

	/**
	 * Picks up a drop row. Type 1 adds column 4 as gold; type 2 grants item column 3 in the amount
	 * in column 4. Any other type does nothing.
	 */
	public final void collectDrop(int slot) {
		switch (this.drops.rows[slot][0]) {
			case 1:{
				player.gold += drops.rows[slot][4];
				this.text.setTip("Nhặt tiền " + String.valueOf(drops.rows[slot][4]));
				drops.clearRow(slot);
				tileMap[5][drops.rows[slot][2]][drops.rows[slot][1]] = 0;
				return;
			}
			case 2:{
				// A negative result from grant leaves the drop on the ground and only shows a tip.
				if (player.bag.grant(drops.rows[slot][3], drops.rows[slot][4]) < 0) {
					text.setTip("Trang bị đầy đủ!");
					return;
				}
				TextPanel.emptyText = "Nhận " + text.itemNames[drops.rows[slot][3]] + String.valueOf(drops.rows[slot][4]) + " MP";
				text.setTip(TextPanel.emptyText);
				drops.clearRow(slot);
				tileMap[5][drops.rows[slot][2]][drops.rows[slot][1]] = 0;
				break;
			}
			default:
				break;
		}

	}

	/**
	 * Draws the pending action's message in a 176 by 40 box centred on screen; on a 240 by 320
	 * screen the box sits at (32, 140). Each case uses its own box and text colour.
	 */
	public final void drawPendingAction(Graphics g) {
		if (pendingAction[0] <= 0) {
			return;
		}

		int boxX;
		int boxY;
		switch (pendingAction[4]) {
			case 2:
				// Cases 2, 4, 5 and 6 start drawing from the second call, after the first has
				// filled emptyText. Map changes and code 3 draw nothing.
				if (pendingAction[3] >= 2) {
					boxX = (HudRenderer.screenWidth - 176) / 2;
					boxY = (HudRenderer.screenHeight - 40) / 2;
					canvas.drawColoredBox(g, boxX, boxY, 176, 40, -9875648);
					text.drawShadowedText(g, TextPanel.emptyText, boxX + 10, boxY + 10, -986896);
					return;
				}
				break;
			case 4:
				if (pendingAction[3] >= 2) {
					boxX = (HudRenderer.screenWidth - 176) / 2;
					boxY = (HudRenderer.screenHeight - 40) / 2;
					canvas.drawColoredBox(g, boxX, boxY, 176, 40, -13819622);
					text.drawShadowedText(g, TextPanel.emptyText, boxX + 10, boxY + 10, -986896);
					return;
				}
				break;
			case 5:
				if (pendingAction[3] >= 2) {
					boxX = (HudRenderer.screenWidth - 176) / 2;
					boxY = (HudRenderer.screenHeight - 40) / 2;
					canvas.drawColoredBox(g, boxX, boxY, 176, 40, -13819622);
					text.drawShadowedText(g, TextPanel.emptyText, boxX + 10, boxY + 10, -5766913);
					return;
				}
				break;
			case 6:
				if (pendingAction[3] >= 2) {
					boxX = (HudRenderer.screenWidth - 176) / 2;
					boxY = (HudRenderer.screenHeight - 40) / 2;
					canvas.drawColoredBox(g, boxX, boxY, 176, 40, -13819622);
					text.drawShadowedText(g, TextPanel.emptyText, boxX + 10, boxY + 10, -11776);
					return;
				}
				break;
			case 7:
				// The key message is drawn from the first call on.
				if (pendingAction[3] <= 0) {
					return;
				}

				boxX = (HudRenderer.screenWidth - 176) / 2;
				boxY = (HudRenderer.screenHeight - 40) / 2;
				canvas.drawColoredBox(g, boxX, boxY, 176, 40, -13819622);
				text.drawShadowedText(g, TextPanel.emptyText, boxX + 10, boxY + 10, -986896);
				break;
			default:
				break;
		}

	}

	/**
	 * Eases the camera and computes the visible tile range. It then draws in layers: the
	 * background or flash, the floor and drops, then row by row the doors, units, effects and item
	 * layer, then combat sprites and numbers, the HUD and the map-name banner.
	 */
	public final void paintWorld(Graphics g) {
		if (cameraX != targetX || cameraY != targetY) {
			// Subtraction binds tighter than >>, so the camera closes half the remaining gap each
			// frame. From 0 toward 100 it goes 50, 75, 87.
			cameraX += targetX - cameraX >> 1;
			cameraY += targetY - cameraY >> 1;
		}

		viewClip[0] = cameraX >> tileShift;
		if (viewClip[0] < 0) {
			viewClip[0] = 0;
		}

		viewClip[1] = cameraY >> tileShift;
		if (viewClip[1] < 0) {
			viewClip[1] = 0;
		}

		// The end column is exclusive and rounded up when the right edge is not on a tile
		// boundary. A camera at 10 on a 240 px view gives 250 >> 4 = 15, plus 1 because 250 % 16 =
		// 10, so columns up to 15 are drawn.
		viewClip[2] = cameraX + viewport[2] >> tileShift;
		if ((cameraX + viewport[2]) % tileSize != 0) {
			++viewClip[2];
		}

		if (viewClip[2] > mapWidth) {
			viewClip[2] = mapWidth;
		}

		viewClip[3] = cameraY + viewport[3] >> tileShift;
		if ((cameraY + viewport[3]) % tileSize != 0) {
			++viewClip[3];
		}

		if (viewClip[3] > mapHeight) {
			viewClip[3] = mapHeight;
		}

		// Clears the viewport, so areas outside the map stay filled.
		g.setColor(-16777216);
		g.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
		// Ranges from 0 to 4 and lifts the NPC markers by up to 4 px.
		int bobTick = frameCounter % 5;
		int step;
		// The shake offset goes into cameraX and cameraY themselves, after the tile range was
		// computed, and the easing on later frames pulls the camera back.
		if (shakeOffsets[0][0] > 0) {
			step = shakeOffsets[0][0];
			cameraX += shakeOffsets[step][0];
			cameraY += shakeOffsets[step][1];
			--shakeOffsets[0][0];
		}

		// While flashing, the floor and drops are replaced by the flash colour; units, effects and
		// items are still drawn over it.
		if (flashColors[0] > 0) {
			step = flashColors[0];
			g.setColor(flashColors[step]);
			g.fillRect(viewport[0], viewport[1], viewport[2], viewport[3]);
			--flashColors[0];
		} else {
			for (int r = viewClip[1]; r < viewClip[3]; r++) {
				int screenR = (r << tileShift) - cameraY;

				for (int c = viewClip[0]; c < viewClip[2]; c++) {
					int screenC = (c << tileShift) - cameraX;
					int floorTile;
					// Floor value 0 is an empty cell. Anchor 20 is TOP | LEFT.
					if ((floorTile = tileMap[0][r][c] & 255) > 0) {
						g.drawRegion(floorImage, floorTileCoords[floorTile][0], floorTileCoords[floorTile][1], tileSize, tileSize, 0, screenC, screenR, 20);
					}
					int dropSlot;
					// Drops are drawn at their own pixel position (columns 7 and 8), centred by
					// anchor 3 (HCENTER | VCENTER), and only while the blink flag is 1.
					if ((dropSlot = tileMap[5][r][c] & 255) > 0 && drops.rows[dropSlot][0] > 0 && drops.rows[dropSlot][6] == 1) {
						g.drawImage(bagImage, drops.rows[dropSlot][7] - cameraX, drops.rows[dropSlot][8] - cameraY, 3);
					}
				}
			}
		}

		// Second pass, row by row. Each row's item layer is drawn after that row's units, so items
		// cover units in the same and earlier rows, while units in later rows cover them.
		for(int r = viewClip[1]; r < viewClip[3]; ++r) {
			int screenR = (r << tileShift) - cameraY;

			for(int c = viewClip[0]; c < viewClip[2]; ++c) {
				int screenC = (c << tileShift) - cameraX;
				int eventIdx;
				// A door animation is drawn where the event layer holds a row index above 1 whose
				// action code is 1.
				if ((eventIdx = this.tileMap[3][r][c] & 255) > 1 && this.events[this.currentMap].rows[eventIdx][3] == 1) {
					this.doorAnim.setPosition(screenC + halfTile, screenR + halfTile);
					this.doorAnim.draw(g, 0, 0);
				}

				int unitIdx;
				// Player state 11 equal to 1 hides the player. The weapon and magic effects are
				// drawn first, under the shadow and body.
				if ((unitIdx = this.tileMap[1][r][c] & 255) == Constants.PLAYER_MARKER) {
					if (this.player.state[11] != 1) {
						if (this.player.weaponAnim.playing) {
							this.player.weaponAnim.draw(g, cameraX, cameraY);
						}

						if (this.player.magicAnim.playing) {
							this.player.magicAnim.draw(g, cameraX, cameraY);
						}

						g.drawImage(this.shadowImage, this.player.playerSprite.posX - cameraX, this.player.playerSprite.posY - cameraY, 3);
						this.player.playerSprite.draw(g, cameraX, cameraY);
					}
				} else if (unitIdx > 0 && this.npcs[this.currentMap].rows[unitIdx][6] == 1 && this.npcs[this.currentMap].unitState[unitIdx][11] == 0) {
					// Visible NPCs have column 6 equal to 1 and unitState 11 equal to 0. The
					// sprite is moved to the unit's current pixel position before it is drawn.
					this.npcs[this.currentMap].sprites[unitIdx].setPosition(this.npcs[this.currentMap].unitState[unitIdx][1], this.npcs[this.currentMap].unitState[unitIdx][2]);
					if (this.npcs[this.currentMap].isFighter(unitIdx) == 1) {
						g.drawImage(this.shadowImage, this.npcs[this.currentMap].sprites[unitIdx].posX - cameraX, this.npcs[this.currentMap].sprites[unitIdx].posY - cameraY, 3);
					}

					this.npcs[this.currentMap].sprites[unitIdx].draw(g, cameraX, cameraY);
					// Marker by type: icon 1 for state 1 and icon 2 for state 2, anchored
					// bottom-centre (33) above the tile.
					if (this.npcState[this.npcs[this.currentMap].rows[unitIdx][0]] == 1) {
						g.drawImage(this.effectImage1, screenC + halfTile, screenR - 36 - bobTick, 33);
					} else if (npcState[this.npcs[this.currentMap].rows[unitIdx][0]] == 2) {
						g.drawImage(this.effectImage2, screenC + halfTile, screenR - 36 - bobTick, 33);
					}
				}

				int eid;
				// Effect column 12 picks the look: 1 draws arrowImage, 2 draws fireballImage, and
				// 3 uses the axe animator.
				if ((eid = this.tileMap[4][r][c] & 255) > 0 && this.effects.rows[eid][12] > 0) {
					switch (this.effects.rows[eid][12]) {
						case 1:
							// Arrows appear once their lifetime is 20 or less. Column 13 picks the
							// Sprite transform: 6 (ROT270), 5 (ROT90), 0 (none) or 2 (MIRROR).
							// Only direction 1, with transform 5, is not raised by 30 px.
							if (this.effects.rows[eid][11] <= 20) {
								switch (this.effects.rows[eid][13]) {
									case 0:
										g.drawRegion(this.arrowImage, 0, 0, 35, 4, 6, this.effects.rows[eid][7] - this.cameraX, this.effects.rows[eid][8] - this.cameraY - 30, 3);
										break;
									case 1:
										g.drawRegion(this.arrowImage, 0, 0, 35, 4, 5, this.effects.rows[eid][7] - this.cameraX, this.effects.rows[eid][8] - this.cameraY, 3);
										break;
									case 2:
										g.drawRegion(this.arrowImage, 0, 0, 35, 4, 0, this.effects.rows[eid][7] - this.cameraX, this.effects.rows[eid][8] - this.cameraY - 30, 3);
										break;
									case 3:
										g.drawRegion(this.arrowImage, 0, 0, 35, 4, 2, this.effects.rows[eid][7] - this.cameraX, this.effects.rows[eid][8] - this.cameraY - 30, 3);
										break;
									default:
										break;
								}
							}
							break;
						case 2:
							g.drawImage(this.fireballImage, this.effects.rows[eid][7] - this.cameraX, this.effects.rows[eid][8] - this.cameraY, 3);
							break;
						case 3:
							// The single axe animator is repositioned for each axe effect.
							this.axeAnim.setPosition(this.effects.rows[eid][7], this.effects.rows[eid][8]);
							this.axeAnim.draw(g, this.cameraX, this.cameraY);
							break;
						default:
							break;
					}
				}
			}

			for(int c = viewClip[0]; c < viewClip[2]; ++c) {
				int screenC = (c << tileShift) - cameraX;
				int itemTile;
				// Item tiles use the same frame numbering as the floor.
				if ((itemTile = this.tileMap[2][r][c] & 255) > 0) {
					g.drawRegion(this.itemImage, this.itemTileCoords[itemTile][0], this.itemTileCoords[itemTile][1], tileSize, tileSize, 0, screenC, screenR, 20);
				}
			}
		}

		if (mapFlags[currentMap] == 1) {	// draw projectile/effect sprites (only on fight maps)
			if (this.player.heroAnim.playing) {
				this.player.heroAnim.draw(g, this.cameraX, this.cameraY);
			}

			if (this.player.sideAnim.playing) {
				this.player.sideAnim.draw(g, this.cameraX, this.cameraY);
			}

			int i;
			for(i = 0; i < this.player.trailAnims.length; ++i) {
				if (this.player.trailAnims[i].playing) {
					this.player.trailAnims[i].draw(g, this.cameraX, this.cameraY);
				}
			}

			for(i = 0; i < this.player.projectiles.length; ++i) {
				if (this.player.projectiles[i].playing) {
					this.player.projectiles[i].draw(g, this.cameraX, this.cameraY);
				}
			}

			for(i = 0; i < this.player.shotAnims.length; ++i) {
				if (this.player.shotAnims[i].playing) {
					this.player.shotAnims[i].draw(g, this.cameraX, this.cameraY);
				}
			}

			for(i = 0; i < this.player.sparkAnims.length; ++i) {
				if (this.player.sparkAnims[i].playing) {
					this.player.sparkAnims[i].draw(g, this.cameraX, this.cameraY);
				}
			}

			// Player damage number: a value of 0 shows the miss image and any other value shows
			// the number, raised by state 15.
			if (this.player.state[13] == 1) {
				if (this.player.state[14] == 0) {
					g.drawImage(canvas.miss2Image, this.player.state[1] - this.cameraX, this.player.state[2] - this.player.state[15] - this.cameraY, 0);
				} else {
					this.canvas.drawNumberStyled(g, this.player.state[1] - this.cameraX, this.player.state[2] - this.player.state[15] - this.cameraY, this.player.state[14], 1);
				}
			}

			// Damage numbers and overlay effects are drawn only for active units where usesWeapon
			// returns 1.
			for(i = 0; i < this.npcs[this.currentMap].rows.length; ++i) {
				if (this.npcs[this.currentMap].rows[i][6] != 0 && this.npcs[this.currentMap].usesWeapon(i) == 1) {
					if (this.npcs[this.currentMap].unitState[i][13] == 1) {
						if (this.npcs[this.currentMap].unitState[i][14] == 0) {
							g.drawImage(this.canvas.missImage, this.npcs[this.currentMap].unitState[i][1] - this.cameraX, this.npcs[this.currentMap].unitState[i][2] - this.npcs[this.currentMap].unitState[i][15] - this.cameraY, 0);
						} else {
							this.canvas.drawNumberStyled(g, this.npcs[this.currentMap].unitState[i][1] - this.cameraX, this.npcs[this.currentMap].unitState[i][2] - this.npcs[this.currentMap].unitState[i][15] - this.cameraY, this.npcs[this.currentMap].unitState[i][14], 0);
						}
					}

					if (this.npcs[this.currentMap].overlays[i].playing) {
						this.npcs[this.currentMap].overlays[i].draw(g, this.cameraX, this.cameraY);
					}
				}
			}
		}

		if (this.player.state[11] != 1) {
			// HUD panel only when no menu, event or action is active
			if (uiState <= 0 && this.menuState <= 0 && this.scripts.currentEvent <= 0 && this.pendingAction[0] <= 0) {
				g.drawImage(headImage, 0, 0, 0);
				// Bars scale current over maximum to the bar width. With stats 6 and 7 at 30 of
				// 120, the bar is 30 * 50 / 120 = 12 px.
				this.canvas.drawBarFill(g, 39, 23, 2, this.player.stats[6] * 50 / this.player.stats[7], 50);
				this.canvas.drawBarFill(g, 39, 32, 1, this.player.stats[12] * 50 / this.player.stats[13], 50);
				this.canvas.drawBarFill(g, 59, 41, 0, this.player.stats[15] * 30 / this.player.stats[16], 30);
				this.canvas.drawSmallNumber(g, 18, 40, this.player.stats[14]);
				int iconY = HudRenderer.screenHeight - 20;

				for(int slot = 0; slot < 4; ++slot) {
					if (this.player.stats[slot + 24] > 0) {
						if (this.player.timers[0][slot + 1] > 0) {
							// The overlay height is remaining over total cooldown, scaled to 20
							// px. With 30 of 60 frames left it is 10, so only the top 10 px of the
							// skill icon are drawn over the empty icon.
							int cooldown = this.player.timers[0][slot + 1] * 20 / this.player.timers[1][slot + 1];
							g.drawImage(this.skillIcons[0], 160 + slot * 20, iconY, 0);
							HudRenderer.drawImageRegion(g, this.skillIcons[slot + 1], 0, 0, 20, 20 - cooldown, 160 + slot * 20, iconY);
						} else {
							g.drawImage(this.skillIcons[slot + 1], 160 + slot * 20, iconY, 0);
						}
					} else {
						g.drawImage(this.skillIcons[0], 160 + slot * 20, iconY, 0);
					}
				}

				// Key labels under the four skill slots, cut from one strip at offsets 0, 5, 13
				// and 21.
				HudRenderer.drawImageRegion(g, keyImage, 0, 0, 5, 7, 160, iconY);
				HudRenderer.drawImageRegion(g, keyImage, 5, 0, 8, 7, 180, iconY);
				HudRenderer.drawImageRegion(g, keyImage, 13, 0, 8, 7, 200, iconY);
				HudRenderer.drawImageRegion(g, keyImage, 21, 0, 8, 7, 220, iconY);
				g.drawImage(this.wzImage, 100, iconY, 0);
			}
		}

		// Map-name banner set by loadMap, counted down once per painted frame.
		if (messageTimer > 0) {
			messageTimer--;
			canvas.drawFramePanel(g, 0, 50, HudRenderer.screenWidth, 40);
			text.drawShadowedText(g, text.sceneNames[currentMap], 100, 55, -1);
		}

	}

	/**
	 * Draws the panel for menuState; states without a case draw nothing.
	 */
	public final void paintMenu(Graphics g) {
		int panelX;
		int panelY;
		switch (menuState) {
			// Root menu: two 40 by 25 buttons, with the one at menuIndex highlighted and framed.
			// The labels are 13 px rows of swordImage.
			case 1000:
				panelX = (HudRenderer.screenWidth - 60) / 2;
				panelY = (HudRenderer.screenHeight - 80) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 60, 80, -13819622);
				if (this.menuIndex == 0) {
					canvas.drawColoredBox(g, panelX + 10, panelY + 10, 40, 25, -6521493);
				} else {
					canvas.drawColoredBox(g, panelX + 10, panelY + 10, 40, 25, -9875648);
				}

				HudRenderer.drawImageRegion(g, swordImage, 0, 0, 25, 13, panelX + 17, panelY + 16);
				if (this.menuIndex == 0) {
					drawCorners(g, panelX + 10, panelY + 10, 40, 25);
				}

				if (this.menuIndex == 1) {
					canvas.drawColoredBox(g, panelX + 10, panelY + 45, 40, 25, -6521493);
				} else {
					canvas.drawColoredBox(g, panelX + 10, panelY + 45, 40, 25, -9875648);
				}

				HudRenderer.drawImageRegion(g, swordImage, 0, 13, 25, 13, panelX + 17, panelY + 51);
				if (this.menuIndex == 1) {
					drawCorners(g, panelX + 10, panelY + 45, 40, 25);
				}
				break;
			// Shop grid: ten 16 px slots per row from the inventory. A stocked slot shows its item
			// icon at x = 16 * id, and the frame (icon 0) is drawn over every slot.
			case 1100:
				panelX = (HudRenderer.screenWidth - 176) / 2;
				panelY = (HudRenderer.screenHeight - 204) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 176, 204, -9875648);
				canvas.drawColoredBox(g, panelX + 13, panelY + 100, 150, 95, -13819622);
				this.text.drawText(g, panelX + 18, panelY + 105, 140, 85);
				HudRenderer.drawImageRegion(g, swordImage, 0, 0, 25, 13, panelX + 75, panelY + 5);
				g.setColor(-13819622);
				g.fillRoundRect(panelX + 103, panelY + 26, 64, 15, 6, 6);
				g.drawImage(moneyImage, panelX + 104, panelY + 28, 0);
				canvas.drawNumber(g, panelX + 117, panelY + 29, player.gold);
				for(int pr = 0; pr < this.inventory.capacity; ++pr) {
					int dy = pr / 10;
					int scol = pr % 10;
					if (this.inventory.rows[pr][4] > 0 && this.inventory.rows[pr][0] > 0) {
						HudRenderer.drawImageRegion(g, itemIcons, 16 * this.inventory.rows[pr][0], 0, 16, 16, panelX + 8 + (scol << 4), panelY + 43 + (dy << 4));
					}

					HudRenderer.drawImageRegion(g, itemIcons, 0, 0, 16, 16, panelX + 8 + (scol << 4), panelY + 43 + (dy << 4));
				}

				// Corner frame over the selected slot; << 4 multiplies by the 16 px slot size.
				drawCorners(g, panelX + 9 + (this.selCol << 4), panelY + 44 + (this.selRow << 4), 16, 16);
				break;
			// Quantity dialog: selIdx is the count, and the line below shows count times
			// statValues[1].
			case 1110:
				panelX = (HudRenderer.screenWidth - 100) / 2;
				panelY = (HudRenderer.screenHeight - 100) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 100, 100, -9875648);
				HudRenderer.drawImageRegion(g, swordImage, 0, 0, 25, 13, panelX + 37, panelY + 5);
				HudRenderer.drawImageRegion(g, swordImage, 0, 26, 25, 13, panelX + 10, panelY + 30);
				canvas.drawArrowLeft(g, panelX + 50, panelY + 32);
				canvas.drawArrowRight(g, panelX + 90, panelY + 32);
				canvas.drawNumber(g, panelX + 65, panelY + 32, this.selIdx);
				HudRenderer.drawImageRegion(g, swordImage, 0, 39, 25, 13, panelX + 10, panelY + 50);
				canvas.drawNumber(g, panelX + 60, panelY + 52, this.selIdx * this.statValues[1]);
				HudRenderer.drawImageRegion(g, swordImage, 0, 65, 13, 13, panelX + 10, panelY + 80);
				HudRenderer.drawImageRegion(g, swordImage, 13, 65, 12, 13, panelX + 77, panelY + 80);
				break;
			case 1200:
				panelX = (HudRenderer.screenWidth - 176) / 2;
				panelY = (HudRenderer.screenHeight - 204) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 176, 204, -9875648);
				canvas.drawColoredBox(g, panelX + 13, panelY + 100, 150, 95, -13819622);
				this.text.drawText(g, panelX + 18, panelY + 105, 140, 85);
				HudRenderer.drawImageRegion(g, swordImage, 0, 13, 25, 13, panelX + 75, panelY + 5);
				g.setColor(-13819622);
				g.fillRoundRect(panelX + 103, panelY + 26, 64, 15, 6, 6);
				g.drawImage(moneyImage, panelX + 104, panelY + 28, 0);
				canvas.drawNumber(g, panelX + 117, panelY + 29, player.gold);

				// Bag grid laid out like the shop, with the stack count from column 4 printed on
				// each stocked slot.
				for(int dr = 0; dr < this.player.bag.capacity; ++dr) {
					int dy = dr / 10;
					int scol = dr % 10;
					if (this.player.bag.rows[dr][4] > 0 && this.player.bag.rows[dr][0] > 0) {
						HudRenderer.drawImageRegion(g, itemIcons, 16 * this.player.bag.rows[dr][0], 0, 16, 16, panelX + 8 + (scol << 4), panelY + 43 + (dy << 4));
						canvas.drawSmallNumber(g, panelX + 9 + (scol << 4), panelY + 44 + (dy << 4), this.player.bag.rows[dr][4]);
					}

					HudRenderer.drawImageRegion(g, itemIcons, 0, 0, 16, 16, panelX + 8 + (scol << 4), panelY + 43 + (dy << 4));
				}

				drawCorners(g, panelX + 9 + (this.selCol << 4), panelY + 44 + (this.selRow << 4), 16, 16);
				break;
			case 1210:
				panelX = (HudRenderer.screenWidth - 100) / 2;
				panelY = (HudRenderer.screenHeight - 100) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 100, 100, -9875648);
				HudRenderer.drawImageRegion(g, swordImage, 0, 13, 25, 13, panelX + 37, panelY + 5);
				HudRenderer.drawImageRegion(g, swordImage, 0, 26, 25, 13, panelX + 10, panelY + 30);
				canvas.drawArrowLeft(g, panelX + 50, panelY + 32);
				canvas.drawArrowRight(g, panelX + 90, panelY + 32);
				canvas.drawNumber(g, panelX + 65, panelY + 32, this.selIdx);
				HudRenderer.drawImageRegion(g, swordImage, 0, 52, 25, 13, panelX + 10, panelY + 50);
				canvas.drawNumber(g, panelX + 60, panelY + 52, this.selIdx * this.statValues[1]);
				HudRenderer.drawImageRegion(g, swordImage, 0, 65, 13, 13, panelX + 10, panelY + 80);
				HudRenderer.drawImageRegion(g, swordImage, 13, 65, 12, 13, panelX + 77, panelY + 80);
				break;
			case 2000:
				panelX = (HudRenderer.screenWidth - 60) / 2;
				panelY = (HudRenderer.screenHeight - 80) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 60, 80, -13819622);
				if (this.menuIndex == 0) {
					canvas.drawColoredBox(g, panelX + 10, panelY + 10, 40, 25, -6521493);
				} else {
					canvas.drawColoredBox(g, panelX + 10, panelY + 10, 40, 25, -9875648);
				}

				HudRenderer.drawImageRegion(g, swordImage, 0, 13, 25, 13, panelX + 17, panelY + 16);
				if (this.menuIndex == 0) {
					drawCorners(g, panelX + 10, panelY + 10, 40, 25);
				}

				if (this.menuIndex == 1) {
					canvas.drawColoredBox(g, panelX + 10, panelY + 45, 40, 25, -6521493);
				} else {
					canvas.drawColoredBox(g, panelX + 10, panelY + 45, 40, 25, -9875648);
				}

				HudRenderer.drawImageRegion(g, swordImage, 0, 78, 25, 13, panelX + 17, panelY + 51);
				if (this.menuIndex == 1) {
					drawCorners(g, panelX + 10, panelY + 45, 40, 25);
				}
				break;
			// Weapon list: five 30 px slots 32 px apart, icons taken at 30 * (id - 1) in the
			// strip, and selectImage on the slot whose index equals stats 23.
			case 2100:
				panelX = (HudRenderer.screenWidth - 176) / 2;
				panelY = (HudRenderer.screenHeight - 204) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 176, 204, -9875648);
				canvas.drawColoredBox(g, panelX + 8, panelY + 64, 160, 80, -13819622);
				this.text.drawText(g, panelX + 13, panelY + 69, 150, 80);
				if (this.player.weapons.rows[this.selCol][0] > 0) {
					g.drawImage(infoImage, panelX + 8, panelY + 147, 0);
					// drawNumber returns the x where the number ends, so the bonus is drawn right
					// after it.
					int attackEnd = canvas.drawNumber(g, panelX + 40, panelY + 150, this.player.weapons.rows[this.selCol][2]);
					canvas.drawBonus(g, attackEnd, panelY + 150, this.player.weapons.rows[this.selCol][3]);
					int hitEnd = canvas.drawNumber(g, panelX + 40, panelY + 165, this.player.weapons.rows[this.selCol][4]);
					canvas.drawBonus(g, hitEnd, panelY + 165, this.player.weapons.rows[this.selCol][5]);
					canvas.drawRatio(g, panelX + 40, panelY + 180, this.player.weapons.rows[this.selCol][8], this.player.weapons.rows[this.selCol][9]);
				}

				HudRenderer.drawImageRegion(g, swordImage, 0, 13, 25, 13, panelX + 75, panelY + 5);
				g.setColor(-13819622);
				g.fillRoundRect(panelX + 103, panelY + 16, 64, 15, 6, 6);
				g.drawImage(moneyImage, panelX + 104, panelY + 18, 0);
				canvas.drawNumber(g, panelX + 117, panelY + 19, player.gold);

				for(int slot = 0; slot < 5; ++slot) {
					if (this.player.weapons.rows[slot][0] > 0) {
						HudRenderer.drawImageRegion(g, weaponIcons, 30 * (this.player.weapons.rows[slot][0] - 1), 0, 30, 30, panelX + 9 + slot * 32, panelY + 31);
						if (slot == this.player.stats[23]) {
							g.drawImage(selectImage, panelX + 10 + slot * 32, panelY + 32, 0);
						}
					}

					drawSlot(g, panelX + 9 + slot * 32, panelY + 31, 30, 30);
				}

				// selCol << 5 matches the 32 px slot spacing.
				drawCorners(g, panelX + 9 + (this.selCol << 5), panelY + 31, 30, 30);
				break;
			case 2110:
				panelX = (HudRenderer.screenWidth - 100) / 2;
				panelY = (HudRenderer.screenHeight - 100) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 100, 100, -9875648);
				HudRenderer.drawImageRegion(g, swordImage, 0, 13, 25, 13, panelX + 37, panelY + 5);
				HudRenderer.drawImageRegion(g, swordImage, 0, 91, 25, 13, panelX + 10, panelY + 50);
				canvas.drawNumber(g, panelX + 60, panelY + 52, statValues[1]);
				HudRenderer.drawImageRegion(g, swordImage, 0, 65, 13, 13, panelX + 10, panelY + 80);
				HudRenderer.drawImageRegion(g, swordImage, 13, 65, 12, 13, panelX + 77, panelY + 80);
				break;
			case 2200:
				panelX = (HudRenderer.screenWidth - 176) / 2;
				panelY = (HudRenderer.screenHeight - 204) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 176, 204, -9875648);
				canvas.drawColoredBox(g, panelX + 13, panelY + 100, 150, 95, -13819622);
				this.text.drawText(g, panelX + 18, panelY + 105, 140, 85);
				HudRenderer.drawImageRegion(g, swordImage, 0, 78, 25, 13, panelX + 75, panelY + 5);
				g.setColor(-13819622);
				g.fillRoundRect(panelX + 103, panelY + 26, 64, 15, 6, 6);
				g.drawImage(moneyImage, panelX + 104, panelY + 28, 0);
				canvas.drawNumber(g, panelX + 117, panelY + 29, player.gold);

				for(int pv = 0; pv < this.player.bag.capacity; ++pv) {
					int dy = pv / 10;
					int scol = pv % 10;
					if (this.player.bag.rows[pv][4] > 0 && this.player.bag.rows[pv][0] > 0) {
						HudRenderer.drawImageRegion(g, itemIcons, 16 * this.player.bag.rows[pv][0], 0, 16, 16, panelX + 8 + (scol << 4), panelY + 43 + (dy << 4));
						canvas.drawSmallNumber(g, panelX + 9 + (scol << 4), panelY + 44 + (dy << 4), this.player.bag.rows[pv][4]);
					}

					HudRenderer.drawImageRegion(g, itemIcons, 0, 0, 16, 16, panelX + 8 + (scol << 4), panelY + 43 + (dy << 4));
				}

				drawCorners(g, panelX + 9 + (this.selCol << 4), panelY + 44 + (this.selRow << 4), 16, 16);
				break;
			case 2210:
				panelX = (HudRenderer.screenWidth - 176) / 2;
				panelY = (HudRenderer.screenHeight - 204) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 176, 204, -9875648);
				if (this.player.weapons.rows[this.selIdx][0] > 0) {
					canvas.drawColoredBox(g, panelX + 8, panelY + 64, 160, 80, -13819622);
					this.text.drawText(g, panelX + 13, panelY + 69, 150, 80);
					g.drawImage(infoImage, panelX + 8, panelY + 147, 0);
					int attackEnd = canvas.drawNumber(g, panelX + 40, panelY + 150, this.player.weapons.rows[this.selIdx][2]);
					canvas.drawBonus(g, attackEnd, panelY + 150, this.player.weapons.rows[this.selIdx][3]);
					int hitEnd = canvas.drawNumber(g, panelX + 40, panelY + 165, this.player.weapons.rows[this.selIdx][4]);
					canvas.drawBonus(g, hitEnd, panelY + 165, this.player.weapons.rows[this.selIdx][5]);
					canvas.drawRatio(g, panelX + 40, panelY + 180, this.player.weapons.rows[this.selIdx][8], this.player.weapons.rows[this.selIdx][9]);
				}

				HudRenderer.drawImageRegion(g, swordImage, 0, 78, 25, 13, panelX + 75, panelY + 5);
				g.setColor(-13819622);
				g.fillRoundRect(panelX + 103, panelY + 16, 64, 15, 6, 6);
				g.drawImage(moneyImage, panelX + 104, panelY + 18, 0);
				canvas.drawNumber(g, panelX + 117, panelY + 19, player.gold);

				for(int slot = 0; slot < 5; ++slot) {
					if (this.player.weapons.rows[slot][0] > 0) {
						HudRenderer.drawImageRegion(g, weaponIcons, 30 * (this.player.weapons.rows[slot][0] - 1), 0, 30, 30, panelX + 9 + slot * 32, panelY + 31);
						if (slot == this.player.stats[23]) {
							g.drawImage(selectImage, panelX + 10 + slot * 32, panelY + 32, 0);
						}
					}

					drawSlot(g, panelX + 9 + slot * 32, panelY + 31, 30, 30);
				}

				drawCorners(g, panelX + 9 + (this.selIdx << 5), panelY + 31, 30, 30);
				break;
			case 2211:
				panelX = (HudRenderer.screenWidth - 100) / 2;
				panelY = (HudRenderer.screenHeight - 100) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 100, 100, -13819622);
				HudRenderer.drawImageRegion(g, swordImage, 0, 78, 25, 13, panelX + 37, panelY + 5);
				canvas.drawColoredBox(g, panelX + 10, panelY + 25, 80, 40, -9875648);
				// Confirmation panel: the item icon for statValues[1], a small mark from
				// utilImage, and the icon of the weapon in slot statValues[3].
				HudRenderer.drawImageRegion(g, itemIcons, 16 * this.statValues[1], 0, 16, 16, panelX + 20, panelY + 35);
				HudRenderer.drawImageRegion(g, canvas.utilImage, 58, 9, 5, 5, panelX + 40, panelY + 40);
				HudRenderer.drawImageRegion(g, weaponIcons, 30 * (this.player.weapons.rows[this.statValues[3]][0] - 1), 0, 30, 30, panelX + 50, panelY + 30);
				HudRenderer.drawImageRegion(g, swordImage, 0, 65, 13, 13, panelX + 10, panelY + 80);
				HudRenderer.drawImageRegion(g, swordImage, 13, 65, 12, 13, panelX + 77, panelY + 80);
				break;
			default:
				break;
		}

	}

	/**
	 * Draws the tabbed status panel for uiState, and any popup over it.
	 */
	public final void paintPanel(Graphics g) {
		int[] tabX = new int[] { 6, 33, 60, 87, 114, 141 };
		int panelX = (HudRenderer.screenWidth - 176) / 2;
		int panelY = (HudRenderer.screenHeight - 208) / 2;
		// The tab comes from the tens digit: uiState 10 gives 0 and 31 gives 2. This local hides
		// the tabIndex field, which the popups below read as this.tabIndex.
		int tabIndex = this.uiState / 10 - 1;
		canvas.drawColoredBox(g, panelX, panelY, 176, 208, -9875648);
		g.setColor(-1385776);
		g.drawRect(panelX + 6, panelY + 23, 163, 176);

		int col;
		// Six tab outlines 27 px apart, with light edges above and dark edges below.
		for(col = 0; col < 6; ++col) {
			final int px = panelX + tabX[col];
			final int py = panelY + 5;
			g.setColor(-1385776);
			g.drawLine(px + 2, py, px + 26, py);
			g.drawLine(px, py + 1, px, py + 14);
			g.drawLine(px + 1, py + 1, px + 1, py + 14);
			g.drawLine(px + 27, py + 1, px + 27, py + 14);
			g.drawLine(px + 28, py + 1, px + 28, py + 14);
			g.setColor(-16777216);
			g.drawLine(px + 2, py + 16, px + 26, py + 16);
			g.drawLine(px, py + 15, px + 1, py + 15);
			g.drawLine(px + 27, py + 15, px + 28, py + 15);
		}

		for(col = 0; col < 6; ++col) {
			if (tabIndex == col) {
				g.drawImage(tabImage, panelX + tabX[col], panelY + 5, 0);
				canvas.drawArrowDown(g, panelX + tabX[col] + 11, panelY + 20);
			}

			HudRenderer.drawImageRegion(g, wordsImage, 0, col * 13, 25, 13, panelX + tabX[col] + 2, panelY + 7);
		}

		int idx;
		int w;
		switch (tabIndex) {
			case 0:{
				HudRenderer.drawImageRegion(g, wordsImage, 0, 195, 25, 13, panelX + 21, panelY + 27);
				canvas.drawNumber(g, panelX + 50, panelY + 29, this.player.stats[14]);
				HudRenderer.drawImageRegion(g, wordsImage, 0, 78, 25, 13, panelX + 10, panelY + 42);
				// Star spacing is 8 px for fewer than 5 stars, otherwise 40 / count, keeping the
				// row about 40 px plus one star wide. Eight stars are 5 px apart, and a count of 0
				// also takes 8, so no division by zero occurs.
				col = this.player.stats[19] < 5 ? 8 : 40 / this.player.stats[19];

				for(idx = 0; idx < this.player.stats[19]; ++idx) {
					g.drawImage(starImage, panelX + 38 + idx * col, panelY + 44, 0);
				}

				HudRenderer.drawImageRegion(g, wordsImage, 0, 91, 25, 13, panelX + 10, panelY + 58);
				col = this.player.stats[20] < 5 ? 8 : 40 / this.player.stats[20];

				for(idx = 0; idx < this.player.stats[20]; ++idx) {
					g.drawImage(starImage, panelX + 38 + idx * col, panelY + 60, 0);
				}

				HudRenderer.drawImageRegion(g, wordsImage, 0, 104, 25, 13, panelX + 10, panelY + 74);
				col = this.player.stats[21] < 5 ? 8 : 40 / this.player.stats[21];

				for(idx = 0; idx < this.player.stats[21]; ++idx) {
					g.drawImage(starImage, panelX + 38 + idx * col, panelY + 76, 0);
				}

				HudRenderer.drawImageRegion(g, wordsImage, 0, 117, 25, 13, panelX + 10, panelY + 90);
				col = this.player.stats[22] < 5 ? 8 : 40 / this.player.stats[22];

				for(idx = 0; idx < this.player.stats[22]; ++idx) {
					g.drawImage(starImage, panelX + 38 + idx * col, panelY + 92, 0);
				}

				g.drawImage(msxdImage, panelX + 10, panelY + 106, 0);
				canvas.drawNumber(g, panelX + 50, panelY + 108, this.player.stats[17]);
				canvas.drawColoredBox(g, panelX + 10, panelY + 121, 153, 74, -13819622);
				if (selItem > 0) {
					// Rows are 16 px apart starting at 42, so selItem 1 frames the first stat row.
					drawCorners(g, panelX + 10, panelY + 26 + 16 * selItem, 26, 14);
					this.text.drawWrappedText(g, this.text.abilityNames[this.selItem], panelX + 14, panelY + 125, 145, 66, 0);
				}

				g.setColor(-13819622);
				HudRenderer.drawImageRegion(g, wordsImage, 0, 130, 25, 13, panelX + 80, panelY + 26);
				// Uses the same 50 px bar scaling as the HUD, with the exact ratio printed beside
				// it.
				w = this.player.stats[6] * 50 / this.player.stats[7];
				canvas.drawProgressBar(g, panelX + 108, panelY + 34, 2, w, 50);
				canvas.drawRatio(g, panelX + 110, panelY + 27, this.player.stats[6], this.player.stats[7]);
				HudRenderer.drawImageRegion(g, wordsImage, 0, 143, 25, 13, panelX + 80, panelY + 42);
				w = this.player.stats[12] * 50 / this.player.stats[13];
				canvas.drawProgressBar(g, panelX + 108, panelY + 50, 1, w, 50);
				canvas.drawRatio(g, panelX + 110, panelY + 43, this.player.stats[12], this.player.stats[13]);
				g.fillRoundRect(panelX + 78, panelY + 57, 84, 15, 6, 6);
				HudRenderer.drawImageRegion(g, wordsImage, 0, 156, 25, 13, panelX + 80, panelY + 58);
				// Stats 3 and then -stats 4 are printed side by side, the second starting where
				// the first ends.
				idx = canvas.drawNumber(g, panelX + 110, panelY + 60, this.player.stats[3]);
				canvas.drawNumber(g, idx, panelY + 60, -this.player.stats[4]);
				g.fillRoundRect(panelX + 78, panelY + 73, 84, 15, 6, 6);
				HudRenderer.drawImageRegion(g, wordsImage, 0, 169, 25, 13, panelX + 80, panelY + 74);
				canvas.drawNumber(g, panelX + 110, panelY + 76, this.player.stats[11]);
				g.fillRoundRect(panelX + 78, panelY + 89, 84, 15, 6, 6);
				HudRenderer.drawImageRegion(g, wordsImage, 0, 182, 25, 13, panelX + 80, panelY + 90);
				canvas.drawNumber(g, panelX + 110, panelY + 92, this.player.stats[10]);
				g.fillRoundRect(panelX + 78, panelY + 105, 84, 15, 6, 6);
				g.drawImage(moneyImage, panelX + 80, panelY + 106, 0);
				canvas.drawNumber(g, panelX + 94, panelY + 108, this.player.gold);
				break;
			}
			case 1:{
				canvas.drawColoredBox(g, panelX + 13, panelY + 72, 150, 125, -13819622);
				this.text.drawText(g, panelX + 18, panelY + 77, 140, 115);
				g.setColor(-13819622);
				g.fillRoundRect(panelX + 104, panelY + 25, 64, 15, 6, 6);
				g.drawImage(mjndImage, panelX + 105, panelY + 26, 0);
				canvas.drawNumber(g, panelX + 144, panelY + 28, this.player.stats[18]);

				// Six skill slots 26 px apart. A learned skill shows its level after the icon, at
				// the x returned by drawIconAdvance.
				for(col = 0; col < 6; ++col) {
					if (this.player.stats[col + 24] > 0) {
						g.drawImage(this.skillIcons[col + 1], panelX + 13 + col * 26, panelY + 42, 0);
						idx = canvas.drawIconAdvance(g, panelX + 13 + col * 26, panelY + 65);
						canvas.drawSmallNumber(g, idx, panelY + 65, this.player.stats[col + 24]);
					} else {
						g.drawImage(this.skillIcons[0], panelX + 13 + col * 26, panelY + 42, 0);
					}
				}

				if (this.selItem > 0) {
					drawCorners(g, panelX + 14 + 26 * this.selItemCol, panelY + 43, 19, 19);
				}
				break;
			}
			case 2:{
				canvas.drawColoredBox(g, panelX + 13, panelY + 100, 150, 95, -13819622);
				this.text.drawText(g, panelX + 18, panelY + 105, 140, 85);
				g.setColor(-13819622);
				g.fillRoundRect(panelX + 103, panelY + 26, 64, 15, 6, 6);
				g.drawImage(moneyImage, panelX + 104, panelY + 28, 0);
				canvas.drawNumber(g, panelX + 117, panelY + 29, this.player.gold);

				for(col = 0; col < this.player.bag.capacity; ++col) {
					idx = col / 10;
					w = col % 10;
					if (this.player.bag.rows[col][4] > 0 && this.player.bag.rows[col][0] > 0) {
						HudRenderer.drawImageRegion(g, itemIcons, 16 * this.player.bag.rows[col][0], 0, 16, 16, panelX + 8 + (w << 4), panelY + 43 + (idx << 4));
						canvas.drawSmallNumber(g, panelX + 9 + (w << 4), panelY + 44 + (idx << 4), this.player.bag.rows[col][4]);
					}

					HudRenderer.drawImageRegion(g, itemIcons, 0, 0, 16, 16, panelX + 8 + (w << 4), panelY + 43 + (idx << 4));
				}

				if (this.selItem > 0) {
					// selItem - 1 << 4 is (selItem - 1) * 16, since subtraction binds before the
					// shift.
					drawCorners(g, panelX + 9 + (this.selItemCol << 4), panelY + 44 + (this.selItem - 1 << 4), 16, 16);
				}
				break;
			}
			case 3:{
				canvas.drawColoredBox(g, panelX + 8, panelY + 64, 160, 80, -13819622);
				this.text.drawText(g, panelX + 13, panelY + 69, 150, 80);
				if (this.player.weapons.rows[this.selItemCol][0] > 0) {
					g.drawImage(infoImage, panelX + 8, panelY + 147, 0);
					idx = canvas.drawNumber(g, panelX + 40, panelY + 150, this.player.weapons.rows[this.selItemCol][2]);
					canvas.drawBonus(g, idx, panelY + 150, this.player.weapons.rows[this.selItemCol][3]);
					idx = canvas.drawNumber(g, panelX + 40, panelY + 165, this.player.weapons.rows[this.selItemCol][4]);
					canvas.drawBonus(g, idx, panelY + 165, this.player.weapons.rows[this.selItemCol][5]);
					canvas.drawRatio(g, panelX + 40, panelY + 180, this.player.weapons.rows[this.selItemCol][8], this.player.weapons.rows[this.selItemCol][9]);
				}

				for(col = 0; col < 5; ++col) {
					if (this.player.weapons.rows[col][0] > 0) {
						HudRenderer.drawImageRegion(g, weaponIcons, 30 * (this.player.weapons.rows[col][0] - 1), 0, 30, 30, panelX + 9 + col * 32, panelY + 31);
						if (col == this.player.stats[23]) {
							g.drawImage(selectImage, panelX + 10 + col * 32, panelY + 32, 0);
						}
					}

					drawSlot(g, panelX + 9 + col * 32, panelY + 31, 30, 30);
				}

				if (this.selItem > 0) {
					drawCorners(g, panelX + 9 + 32 * this.selItemCol, panelY + 31, 30, 30);
				}
				break;
			}
			case 4:{
				canvas.drawColoredBox(g, panelX + 8, panelY + 49, 160, 140, -13819622);
				g.setColor(-13819622);
				g.fillRoundRect(panelX + 33, panelY + 27, 110, 20, 8, 8);
				if (this.selItem > 0) {
					drawCorners(g, panelX + 33, panelY + 27, 110, 20);
				}

				// The arrows appear only when there is more than one mission to page through; the
				// rest needs at least one.
				if (this.missions.filteredCount > 1) {
					canvas.drawArrowLeft(g, panelX + 24, panelY + 32);
					canvas.drawArrowRight(g, panelX + 33 + 113, panelY + 32);
				}

				if (this.missions.filteredCount <= 0) {
					break;
				}
				canvas.drawRatio(g, panelX + 79, panelY + 189, this.missions.selectedIndex + 1, this.missions.filteredCount);
				this.text.drawShadowedText(g, this.missions.missionTitle, panelX + 40, panelY + 30, -987120);
				this.text.drawWrappedText(g, this.missions.missionDesc, panelX + 17, panelY + 54, 150, 130, 0);
				break;
			}
			case 5:{
				canvas.drawColoredBox(g, panelX + 25, panelY + 39, 128, 23, -13819622);
				canvas.drawLabel(g, 9, panelX + 64, panelY + 44);
				canvas.drawColoredBox(g, panelX + 25, panelY + 39 + 31, 128, 23, -13819622);
				canvas.drawLabel(g, 4, panelX + 64, panelY + 44 + 31);
				canvas.drawColoredBox(g, panelX + 25, panelY + 39 + 62, 128, 23, -13819622);
				canvas.drawLabel(g, 5, panelX + 64, panelY + 44 + 62);
				canvas.drawColoredBox(g, panelX + 25, panelY + 39 + 93, 128, 23, -13819622);
				canvas.drawLabel(g, 11, panelX + 64, panelY + 44 + 93);
				if (selItem > 0) {
					// Four 23 px buttons 31 px apart; selItem 1 frames the first.
					drawCorners(g, panelX + 25, panelY + 39 + 31 * (this.selItem - 1), 128, 23);
				}
				break;
			}
			default:
				break;
		}

		switch (uiState) {
			// Message popups over the current tab, showing emptyText.
			case 11:
			case 21:
				canvas.drawBottomButtons(g, 0, (HudRenderer.screenHeight - 70) / 2, HudRenderer.screenWidth, 70, 2);
				this.text.drawShadowedText(g, TextPanel.emptyText, 8, (HudRenderer.screenHeight - 70) / 2 + 8, -986896);
				return;
			case 31:
				panelX = (HudRenderer.screenWidth - 80) / 2;
				panelY = (HudRenderer.screenHeight - 80) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 80, 80, -13819622);
				canvas.drawColoredBox(g, panelX + 10, panelY + 5, 60, 20, -9875648);
				canvas.drawLabel(g, 17, panelX + 28, panelY + 8);
				canvas.drawColoredBox(g, panelX + 10, panelY + 30, 60, 20, -9875648);
				canvas.drawLabel(g, 19, panelX + 28, panelY + 8 + 25);
				canvas.drawColoredBox(g, panelX + 10, panelY + 55, 60, 20, -9875648);
				canvas.drawLabel(g, 16, panelX + 28, panelY + 8 + 50);
				// Three-option popup; the tabIndex field picks the framed row, with rows 25 px
				// apart.
				drawCorners(g, panelX + 10, panelY + 5 + 25 * this.tabIndex, 60, 20);
				return;
			case 32:
			case 42:
				canvas.drawBottomButtons(g, 0, 100, HudRenderer.screenWidth, 80, 2);
				this.text.drawShadowedText(g, TextPanel.emptyText, 10, 110, -987120);
				break;
			case 41:
				panelX = (HudRenderer.screenWidth - 80) / 2;
				panelY = (HudRenderer.screenHeight - 80) / 2;
				canvas.drawColoredBox(g, panelX, panelY, 80, 80, -13819622);
				canvas.drawColoredBox(g, panelX + 10, panelY + 5, 60, 20, -9875648);
				canvas.drawLabel(g, 18, panelX + 28, panelY + 8);
				canvas.drawColoredBox(g, panelX + 10, panelY + 30, 60, 20, -9875648);
				canvas.drawLabel(g, 19, panelX + 28, panelY + 8 + 25);
				canvas.drawColoredBox(g, panelX + 10, panelY + 55, 60, 20, -9875648);
				canvas.drawLabel(g, 16, panelX + 28, panelY + 8 + 50);
				drawCorners(g, panelX + 10, panelY + 5 + 25 * this.tabIndex, 60, 20);
				return;
			default:
				break;
		}

	}

	/**
	 * Draws four corner pieces of sparkImage around a rectangle. Over seven frames it shrinks by 1
	 * px (steps 0 and 6), keeps its size (1 and 5), grows by 1 px (2 and 4) and by 2 px (3), so
	 * the frame pulses.
	 */
	private void drawCorners(Graphics g, int x, int y, int w, int h) {
		// pulsing selection frame
		switch (frameCounter % 7) {
			case 0:
			case 6:
				++x;
				++y;
				w -= 2;
				h -= 2;
				break;
			case 2:
			case 4:
				--x;
				--y;
				w += 2;
				h += 2;
				break;
			case 3:
				x -= 2;
				y -= 2;
				w += 4;
				h += 4;
				break;
			default:
				break;
		}

		// The corners use Sprite transforms 0, 2 (MIRROR), 6 (ROT270) and 3 (ROT180) on one 8 px
		// piece, each centred on its corner.
		g.drawRegion(sparkImage, 0, 0, 8, 8, 0, x, y, 3);
		g.drawRegion(sparkImage, 0, 0, 8, 8, 2, x + w, y, 3);
		g.drawRegion(sparkImage, 0, 0, 8, 8, 6, x, y + h, 3);
		g.drawRegion(sparkImage, 0, 0, 8, 8, 3, x + w, y + h, 3);
	}

	/**
	 * World-map screen: it advances frameCounter itself so the frame around the current map's
	 * point keeps pulsing, then overlays the map name and a hint.
	 */
	public final void paintMiniMap(Graphics g) {
		++frameCounter;
		// backBuffer is public and not loaded in this class, so it must be assigned before this
		// runs.
		g.drawImage(backBuffer, 0, 0, 0);
		drawCorners(g, mapPoints[currentMap][0] - 5, mapPoints[currentMap][1] - 5, 10, 10);
		text.drawShadowedText(g, "Bấm phím 0 để trở về trò chơi", 0, HudRenderer.screenHeight - 20, -1);
		canvas.drawColoredBox(g, 0, 0, 70, 30, -9875648);
		text.drawShadowedText(g, text.sceneNames[currentMap], 7, 5, -1);
		HudRenderer.drawImageRegion(g, wzImage, 40, 0, 20, 20, 140, HudRenderer.screenHeight - 20);
	}

	/**
	 * Draws a 31 px square bevel from fixed lines: top and left in the dark colour, right and
	 * bottom in a light one.
	 */
	private static void drawSlot(Graphics g, int x, int y, int w, int h) {
		g.setColor(-13819622);
		g.drawLine(x, y, x + 30, y);
		g.drawLine(x, y, x, y + 30);
		g.setColor(-1385003);
		g.drawLine(x + 30, y + 1, x + 30, y + 30);
		g.drawLine(x + 1, y + 30, x + 30, y + 30);
	}

	/**
	 * Help screen: a fixed heading, the text currently held by text in the body, and a fixed
	 * footer hint.
	 */
	public final void paintHelp(Graphics g) {
		int panelX = (HudRenderer.screenWidth - 160) / 2;
		int panelY = (HudRenderer.screenHeight - 200) / 2;
		canvas.drawFullScreenPanel(g, panelX, panelY, 160, 200, -9875648);
		text.drawShadowedText(g, "Tìm hiểu kỹ năng mới", panelX + 40, panelY + 10, -16711936);
		text.drawText(g, panelX + 10, panelY + 30, 140, 160);
		text.drawShadowedText(g, "Bấm phím 0 để tiếp tục", panelX + 40, panelY + 200 - 25, -987136);
	}
}
