/*
 * Runs a full-screen MIDP game canvas. The constructor reads a device profile to pick screen size
 * and soft-key codes, a background thread advances the game roughly every 50 ms, key and pointer
 * handlers drive a menu state machine, and paint draws whichever screen is current. `state` picks
 * the top-level screen: logo, title, main menu, settings, text pages, save/load slots or in-game.
 * `gameState` picks the in-game sub-screen: loading, play, skill text or mini map. Input handlers
 * set held-key flags and edit menu fields, and the run loop reads those flags to move the player.
 * Saves use a fixed byte order in per-slot record stores plus a header store of slot summaries.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Màn hình chính của trò chơi
final class GameScreen extends Canvas implements Runnable {
    // Cấu hình màn hình
    private int screenWidth = 240, screenHeight = 320; // Kích thước mặc định
    /**
     * Target frame period; when a frame finishes early, run waits out the rest, so the game loop
     * ticks at most about 20 times a second.
     */
    private int frameDelayMs = 50; // Thời gian mỗi khung hình (ms)
    
    // Mã phím mềm
    private static int softKeyLeft = 0; 
    /**
     * Both soft-key codes start at 0 and the constructor changes them only for a recognised device
     * tag; keyPressed returns early on key code 0, so until then only the alternate codes below
     * work as soft keys.
     */
    private static int softKeyRight = 0; 
    /**
     * Checked in addition to softKeyLeft/softKeyRight, so these codes act as soft keys whatever
     * device tag was read.
     */
    private static int altSoftKeyLeft = -21; 
    private static int altSoftKeyRight = -22;
    
    // Môi trường chạy
    public boolean paused = false; // Tạm dừng game
    /**
     * run keeps looping only while this field refers to the thread executing it, so assigning a
     * new thread here, as startThread does, makes an earlier loop leave after its current frame.
     */
    private volatile Thread gameThread = null; 
    private GTS midlet; 
    private TextPanel ui; 
    /**
     * Draws the HUD, menus and sprites and loads image stages; its loadProgress value drives the
     * in-game loading screen in run.
     */
    private HudRenderer imageBank; 
    private MusicPlayer music; 
    
    // Trạng thái giao diện
    private int stateTimer = 0; 
    /**
     * Main-menu item index from 0 to cursorMax; LEFT/RIGHT wrap it at both ends, and handleSelect
     * maps it to new game, load, sound, the two text pages and the quit prompt.
     */
    private int cursor = 0; 
    /**
     * Six main-menu entries, indexes 0 to 5.
     */
    private int cursorMax = 5; 
    
    // Điều khiển người chơi
    private int fireHeld = 0; 
    /**
     * These flags, with fireHeld above, are 1 while the matching direction or fire key (game
     * action, or digit 2/4/5/6/8) is down and 0 after release; run reads them each frame to drive
     * the player.
     */
    private int upHeld = 0; 
    private int downHeld = 0; 
    private int leftHeld = 0; 
    private int rightHeld = 0; 
    
    // Quản lý lưu game/load game
    private int loadingProgress = 0; 
    /**
     * Highlighted row in the save/load picker, kept within 0 to 2; the record store used is
     * recordStoreNames[saveSlot + 1], because index 0 is the settings header store.
     */
    private int saveSlot = 0; 
    /**
     * Top-level screen: 1 logo, 0 title, 2 main menu, 4 in game, 5/6/82 text pages, 7/81 volume,
     * 33/34 confirm prompts, 110/120 slot picker, 111/121/122/123 slot notices, 124 game over.
     */
    private short state = 1; // Trạng thái chính của game
    private long lastFrameTime = 0; // Thời gian xử lý khung hình vừa rồi
    /**
     * In-game sub-screen used while state is 4: 1 loading, 2 playing, 4 skill text, 6 mini map.
     */
    private short gameState = 1; // Trạng thái trong game
    /**
     * Sub-screen that run switches to once the loading counters both reach 50.
     */
    private short nextGameState = 2; 
    
    // Đối tượng chính khác
    public GameScene game; 
    /**
     * Slot summaries shown in the picker: grid[slot][0] is a save counter value, grid[slot][1] is
     * non-zero once the slot is used, and grid[slot][2] is the level byte; flags and header are
     * also stored, all through saveSettings.
     */
    public Buffers saveData; 
    
    /**
     * Number appended to "/skill/" when a skill unlocks during play; the highest one unlocked in a
     * frame is what remains stored.
     */
    private int selectedSkill = 0; // Skill được chọn hiện tại
    /**
     * Bag row or weapon row marked for discard by confirm; the left soft key in uiState 32 or 42
     * removes it.
     */
    private int pendingIndex = 0; // Chỉ số vật phẩm/vũ khí đang chờ xác nhận
    private static Random random = new Random(); // Đối tượng Random dùng chung
    /**
     * Index 0 holds the settings header written by saveSettings; indexes 1 to 3 hold the three
     * game saves.
     */
    private String[] recordStoreNames = {"ZY_HEAD", "ZY_SAVE1", "ZY_SAVE2", "ZY_SAVE3"}; // Tên các file lưu game

    // Phương thức khởi tạo
    GameScreen(GTS midlet) {
        setFullScreenMode(true); // Chế độ toàn màn hình
        this.midlet = midlet;
        // The renderer is built with the 240x320 defaults, before the device profile below can
        // change screenWidth and screenHeight.
        imageBank = new HudRenderer(this.screenWidth, this.screenHeight); 
        imageBank.loadStage(0); 
        ui = new TextPanel(imageBank); 
        ui.loadNameTables(); 
        if (ui != null) { 
            // Đọc cấu hình máy từ file /SYS/def.pp
            TextPanel.readResource("/SYS/def.pp"); 
            TextPanel.splitAmpersand(TextPanel.rawText); 
            // Xác định loại máy và điều chỉnh kích thước/mã phím
            if (ui.parsedParts[0].endsWith("NK")) {
                softKeyLeft = -6; softKeyRight = -7;
                if (ui.parsedParts[1].endsWith("640")) { this.screenWidth = 640; this.screenHeight = 360; }
                if (ui.parsedParts[1].endsWith("352")) { this.screenWidth = 352; this.screenHeight = 416; }
                if (ui.parsedParts[1].endsWith("320")) { this.screenWidth = 320; this.screenHeight = 240; }
                if (ui.parsedParts[1].endsWith("240")) { this.screenWidth = 240; this.screenHeight = 320; }
                if (ui.parsedParts[1].endsWith("208")) { this.screenWidth = 208; this.screenHeight = 208; }
                if (ui.parsedParts[1].endsWith("176")) { this.screenWidth = 176; this.screenHeight = 208; }
                // The 160 code maps to a 128-pixel width here and in the other tag blocks.
                if (ui.parsedParts[1].endsWith("160")) { this.screenWidth = 128; this.screenHeight = 160; }
                if (ui.parsedParts[1].endsWith("128")) { this.screenWidth = 128; this.screenHeight = 128; }
            }
            if (ui.parsedParts[0].endsWith("SE")) {
                softKeyLeft = -6; softKeyRight = -7;
                if (ui.parsedParts[1].endsWith("240")) { this.screenWidth = 240; this.screenHeight = 320; }
                if (ui.parsedParts[1].endsWith("176")) { this.screenWidth = 176; this.screenHeight = 220; }
                if (ui.parsedParts[1].endsWith("160")) { this.screenWidth = 128; this.screenHeight = 160; }
                if (ui.parsedParts[1].endsWith("128")) { this.screenWidth = 128; this.screenHeight = 128; }
            }
            if (ui.parsedParts[0].endsWith("MT")) {
                // This tag uses positive codes 21/22, unlike the negative -6/-7 of the other two.
                softKeyLeft = 21; softKeyRight = 22;
                if (ui.parsedParts[1].endsWith("240")) { this.screenWidth = 240; this.screenHeight = 320; }
                if (ui.parsedParts[1].endsWith("176")) { this.screenWidth = 176; this.screenHeight = 204; }
                if (ui.parsedParts[1].endsWith("160")) { this.screenWidth = 128; this.screenHeight = 160; }
                if (ui.parsedParts[1].endsWith("128")) { this.screenWidth = 128; this.screenHeight = 128; }
            }
        }
        if (ui != null) { 
            // caption is shown by text pages 5 and 82, and subtitle by page 6.
            this.ui.caption = TextPanel.readResource("/SYS/he.pp"); 
            this.ui.subtitle = TextPanel.readResource("/SYS/ab.pp"); 
        }
        this.music = new MusicPlayer(); // Tạo đối tượng phát nhạc
        this.music.init(); 
        this.saveData = new Buffers(); // Khởi tạo dữ liệu lưu
        // Fills saveData from the header store; if the store is missing or empty it returns false
        // and saveData keeps what Buffers was built with.
        loadSettings(); 
        // State 1 is the logo sequence, which paint times using stateTimer.
        setState((short)1); // Đặt trạng thái ban đầu
    }

    // Xử lý sự kiện bấm con trỏ trên màn hình
    protected final void pointerPressed(int x, int y) {
        // Only the bottom 20-pixel strip reacts, split into 20-pixel columns from x=100 to x=240
        // that stand for the *, #, 0, 1, 3, 7 and 9 keys; for example a tap at x=150 lands in
        // 140..159 and acts as key 0 (map). Taps do something only in state 4, but any tap in the
        // strip repaints.
        if(y >= this.screenHeight-20 && y < this.screenHeight) { // Chỉ xử lý ở vùng điều khiển dưới màn hình
            if(x >= 100 && x < 120) { if(4 == this.state) { this.handleShortcut(10); } } // Nút * 
            else if(x >= 120 && x < 140) { if(4 == this.state) { this.handleShortcut(11); } } // Nút #
            else if(x >= 140 && x < 160) { if(4 == this.state) { this.handleShortcut(0);  } } // Nút 0
            else if(x >= 160 && x < 180) { if(4 == this.state) { this.handleShortcut(1);  } } // Nút 1
            else if(x >= 180 && x < 200) { if(4 == this.state) { this.handleShortcut(3);  } } // Nút 3
            else if(x >= 200 && x < 220) { if(4 == this.state) { this.handleShortcut(7);  } } // Nút 7
            else if(x >= 220 && x < 240) { if(4 == this.state) { this.handleShortcut(9);  } } // Nút 9
            this.repaint(); 
            this.serviceRepaints(); 
        }
    }

    /**
     * Handles a press in three passes: game actions (a recognised one repaints and returns at
     * once), raw digit codes, then soft keys. Being synchronized, it shares the canvas monitor
     * with the wait in run.
     */
    protected final synchronized void keyPressed(int n) {
        if (paused) { 
            return; 
        }
        if (n == 0) { 
            return; 
        }
        // A key that getGameAction maps to UP/DOWN/LEFT/RIGHT/FIRE ends the method after
        // repainting, so that press never reaches the digit or soft-key checks.
        boolean handled = true; 
        switch (getGameAction(n)) { 
        case UP: 
            upHeld = 1; 
            if(4 == state) { 
                moveUp(); 
            } else { 
                // In the slot pickers, UP moves the highlight toward slot 0 and stops there.
                switch(state) {
                case 110: 
                case 120: 
                    if(saveSlot > 0) { saveSlot--; } 
                    break;
                // Text pages scroll by -1 for UP; DOWN below passes -2 to the same call.
                case 5: 
                case 6: 
                case 82: 
                    ui.scroll(-1); 
                    break;
                default: 
                    break;
                }
            }
            break;
        case LEFT: 
            leftHeld = 1; 
            if(4 == state) { 
                moveLeft(); 
            } else { 
                switch(state) {
                // Main-menu cursor wraps: LEFT from 0 goes to cursorMax (5), and RIGHT from 5 goes
                // back to 0.
                case 2: 
                    cursor--; 
                    if(cursor < 0) { cursor = cursorMax; } 
                    break;
                case 81: 
                case 7: 
                    // Lowering from volume 1 also stops playback, so reaching 0 is silent; RIGHT
                    // from 0 does the reverse and restarts currentTrack.
                    if(music.volume == 1) { 
                        music.changeVolume(-1); 
                        music.stop(); 
                    } else { 
                        music.changeVolume(-1); 
                    } 
                    break;
                default: 
                    break;
                }
            }
            break;
        case RIGHT: 
            rightHeld = 1; 
            if(4 == state) { 
                moveRight(); 
            } else { 
                switch(state) {
                case 81: 
                case 7: 
                    if(music.volume == 0) { 
                        music.changeVolume(1); 
                        music.play(music.currentTrack); 
                    } else { 
                        music.changeVolume(1); 
                    } 
                    break;
                case 2: 
                    cursor++; 
                    if(cursor > cursorMax) { cursor = 0; } 
                    break;
                default: 
                    break;
                }
            }
            break;
        case DOWN: 
            downHeld = 1; 
            if(4 == state) { 
                moveDown(); 
            } else { 
                switch (state) {
                case 110: 
                case 120: 
                    if(saveSlot < 2) { saveSlot++; } 
                    break;
                case 5: 
                case 6: 
                case 82: 
                    ui.scroll(-2); 
                    break;
                default: 
                    break;
                }
            }
            break;
        // In game, fire goes to confirm; on every other screen it goes to handleSelect.
        case FIRE: 
            fireHeld = 1; 
            if(4 == state) { 
                confirm(); 
            } else { 
                handleSelect(); 
            } 
            break;
        default: 
            handled = false;
        } 
        if (handled) { 
            repaint(); 
            serviceRepaints(); 
            return; 
        }
        // Reached only when getGameAction gave no direction or fire, so digits 2/4/5/6/8 here
        // cover devices that do not map them to game actions; the other digits and * and # work as
        // in-game shortcuts.
        switch (n) { 
        default: 
            break;
        case 50: // Số 2
            upHeld = 1; 
            if(4 == state) { 
                moveUp(); 
            } 
            break;
        case 52: // Số 4
            leftHeld = 1; 
            if(4 == state) { 
                moveLeft(); 
            } 
            break;
        // Digit 5 behaves like FIRE: confirm in game, handleSelect elsewhere.
        case 53: // Số 5
            fireHeld = 1; 
            if(4 == state) { 
                confirm(); 
                break; 
            } 
            handleSelect(); 
            break;
        case 54: // Số 6
            rightHeld = 1; 
            if(4 == state) { 
                moveRight(); 
            } 
            break;
        case 56: // Số 8
            downHeld = 1; 
            if(4 == state) { 
                moveDown(); 
            } 
            break;
        case 49: // Số 1
            if(4 == state) { 
                handleShortcut(1); 
            } 
            break;
        case 51: // Số 3
            if(4 == state) { 
                handleShortcut(3); 
            } 
            break;
        case 55: // Số 7
            if(4 == state) { 
                handleShortcut(7); 
            } 
            break;
        case 57: // Số 9
            if(4 == state) { 
                handleShortcut(9); 
            } 
            break;
        case 48: // Số 0
            if(4 == state) { 
                handleShortcut(0); 
            } 
            break;

        case 42: // Ký tự *
            if(4 == state) { 
                handleShortcut(10); 
            } 
            break;
        case 35: // Ký tự #
            if(4 == state) { 
                handleShortcut(11); 
            } 
            break;
        } 
        // Soft keys are tested after the digit switch; the left soft key accepts or confirms on
        // the current screen.
        if (n == softKeyLeft || n == altSoftKeyLeft) {
            switch (state) { 
            default: 
                break;
            // On the title screen, the left soft key raises the volume by 5 and the right one
            // lowers it by 5, and both go on to the main menu.
            case 0: 
                this.music.changeVolume(5); 
                setState((short)2); 
                break;
            case 4: 
                { 
                    // Only during play; the loading, skill-text and map sub-screens ignore this
                    // key.
                    if (gameState == 2) { 
                        if (game.menuState > 0) {
                            switch (game.menuState) { 
                            default: 
                                break;
                            // Buy confirm: cost is quantity times unit price, for example 3 at 50
                            // gold is 150. With too little gold a tip is shown and the menu stays
                            // at 1110; otherwise the gold is taken, the item id from inventory
                            // column 0 is added to the bag, and the menu returns to the shop grid
                            // 1100.
                            case 1110: 
                                if (game.player.gold < game.selIdx * game.statValues[1]) { 
                                    ui.setTip("Bạn không đủ tiền"); 
                                    break; 
                                } 
                                game.player.gold -= game.selIdx * game.statValues[1]; 
                                game.player.bag.grant(game.inventory.rows[game.statValues[0]][0], game.selIdx); 
                                ui.setTip("Mua thành công"); 
                                game.menuState = 1100; 
                                break;
                            // Sell confirm: removes selIdx units from bag row statValues[0] and
                            // pays selIdx times statValues[1], which confirm set to half the
                            // item's column-5 value.
                            case 1210: 
                                game.player.bag.reduce(game.statValues[0], game.selIdx); 
                                game.player.gold += game.selIdx * game.statValues[1]; 
                                ui.setTip("Bán thành công"); 
                                game.menuState = 1200; 
                                break;
                            // Weapon sale: the equipped index stats[23] is kept in statValues[3]
                            // before the row is removed. If it was past the sold row (selCol), it
                            // moves down one so it still names the same weapon; for example,
                            // equipped 3 and sold 1 gives 2. The price comes from weapon column
                            // 10.
                            case 2110: 
                                game.statValues[3] = game.player.stats[23]; 
                                game.player.weapons.removeAt(game.statValues[0]); 
                                if(game.statValues[3] > game.selCol) { 
                                    game.player.stats[23] = game.statValues[3] - 1; 
                                } 
                                game.player.gold += game.statValues[1]; 
                                ui.setTip("Bán vũ khí thành công"); 
                                game.menuState = 2100; 
                                break;
                            // Refine: uses up statValues[2] units of the gem in bag row
                            // statValues[0], charges 200 gold (checked when menu 2000 was left),
                            // and refines weapon statValues[3] with gem id statValues[1].
                            case 2211: 
                                game.player.bag.reduce(game.statValues[0], game.statValues[2]); 
                                game.player.gold -= 200; 
                                game.player.weapons.refine(game.statValues[3], game.statValues[1]); 
                                ui.setTip("Rèn vũ khí thành công"); 
                                game.menuState = 2000; 
                                break;
                            } 
                        } else {
                            // The empty branch stops a pending action from also opening the
                            // dialog; openDialog runs only when no panel, menu or script event is
                            // active.
                            if (game.uiState == 0 
                                && game.pendingAction[0] != 0) { 
                                ; 
                            } else if (game.uiState == 0 
                                       && game.menuState == 0 
                                       && game.scripts.currentEvent == 0) { 
                                game.openDialog(); 
                            } 
                            // Left soft key applies the panel confirmation prompts that confirm
                            // opened (11, 21, 32, 42) and returns to the panel each came from.
                            switch (game.uiState) { 
                            default: 
                                break;
                            case 11: 
                                game.player.stats[17]--; 
                                switch (game.selItem) {
                                default: 
                                    break;
                                case 1: 
                                    game.player.stats[19]++; 
                                    break;
                                case 2: 
                                    game.player.stats[20]++; 
                                    break;
                                case 3: 
                                    game.player.stats[21]++; 
                                    break;
                                case 4: 
                                    game.player.stats[22]++; 
                                    break;
                                } 
                                game.player.refresh(); 
                                game.uiState = 10; 
                                break;
                            // Spends one skill point (stats[18]) on skill level stats[24 +
                            // selItemCol]; moveRight caps that column at 5, so stats[24] to
                            // stats[29] are reachable.
                            case 21: 
                                game.player.stats[18]--; 
                                game.player.stats[24 + game.selItemCol]++; 
                                game.uiState = 20; 
                                break;
                            // Drops one unit from the bag row confirm stored in pendingIndex.
                            case 32: 
                                game.player.bag.reduce(pendingIndex, 1); 
                                game.uiState = 30; 
                                break;
                            // Same index shift as the weapon sale: an equipped index after the
                            // removed row is reduced by one to keep pointing at the same weapon.
                            case 42: 
                                int currentEquipmentIndex = game.player.stats[23]; 
                                game.player.weapons.removeAt(pendingIndex); 
                                if (currentEquipmentIndex > game.selItemCol) { 
                                    game.player.stats[23] = currentEquipmentIndex - 1; 
                                } 
                                game.uiState = 40; 
                                break;
                            } 
                        } 
                    } 
                } 
                break;
            // Game over and the back-to-menu prompt both lead to state 2, whose setState branch
            // drops the game scene.
            case 124: 
                setState((short)2); 
                break;
            case 33: 
                setState((short)2); 
                break;
            case 34: 
                midlet.quit(); 
                break;
            // Overwrite confirmed: writes to store saveSlot + 1 and shows the success (122) or
            // failure (123) notice.
            case 121: 
                setState(saveGame(saveSlot + 1) ? (short)122 : (short)123); 
                break;
            } 
        } 
        // The right soft key steps back one level: shop and smith sub-menus go to their parent,
        // and 1000/2000 close the menu by setting menuState to 0.
        if (n == softKeyRight || n == altSoftKeyRight) { 
            switch (state) { 
            default: 
                break;
            case 0: 
                this.music.changeVolume(-5); 
                setState((short)2); 
                break;
            case 4: 
                { 
                    // Refine sub-states 2200, 2210 and 2211 all return straight to 2000, not to
                    // the previous refine step.
                    if (game.menuState > 0) {
                        switch (game.menuState) { 
                        default: 
                            break;
                        case 1100: 
                            game.menuState = 1000; 
                            break;
                        case 1110: 
                            game.menuState = 1100; 
                            break;
                        case 1200: 
                            game.menuState = 1000; 
                            break;
                        case 1210: 
                            game.menuState = 1200; 
                            break;
                        case 2100: 
                            game.menuState = 2000; 
                            break;
                        case 2110: 
                            game.menuState = 2100; 
                            break;
                        case 2200: 
                            game.menuState = 2000; 
                            break;
                        case 2210: 
                            game.menuState = 2000; 
                            break;
                        case 2211: 
                            game.menuState = 2000; 
                            break;
                        case 1000: 
                            game.menuState = 0; 
                            break;
                        case 2000: 
                            game.menuState = 0; 
                            break;
                        } 
                    } else {
                        // Confirmation prompts step back to their panel (32 to 31, 42 to 41); any
                        // other panel state, including the list panels themselves, closes the
                        // panel.
                        switch (game.uiState) { 
                        default: 
                            game.uiState = 0; 
                            break;
                        case 11: 
                            game.uiState = 10; 
                            break;
                        case 21: 
                            game.uiState = 20; 
                            break;
                        case 32: 
                            game.uiState = 31; 
                            break;
                        case 42: 
                            game.uiState = 41; 
                            break;
                        } 
                    } 
                } 
                break;
            // State is assigned directly here, which skips setState's work; for 34 that means the
            // game is not cleared, stage 1 is not reloaded and track 0 is not restarted.
            case 33: 
                state = 4; 
                break;
            case 34: 
                state = 2; 
                break;
            // Title-side pages and the load picker go back to the main menu.
            case 5: 
            case 6: 
            case 7: 
            case 110: 
                setState((short)2); 
                break;
            // In-game versions of the volume page, text page and save screens go back to play
            // (state 4).
            case 81: 
            case 82: 
            case 120: 
            case 121: 
                setState((short)4); 
                break;
            } 
        } 
        repaint(); 
        serviceRepaints(); 
    }

    /**
     * Clears held flags for both game-action and digit codes, so a key that reports as both is
     * released either way; presses arriving while paused are ignored the same way.
     */
    protected final void keyReleased(int n) {
        if (paused) { 
            return; 
        }
        if (n == 0) { 
            return; 
        }
        switch (getGameAction(n)) { 
        case UP:  
            upHeld = 0; 
            break;
        case LEFT: 
            leftHeld = 0; 
            break;
        case RIGHT:  
            rightHeld = 0; 
            break;
        case DOWN:  
            downHeld = 0; 
            break;
        case FIRE:  
            fireHeld = 0; 
            break;
        default:  
            break;
        } 
        switch (n) { 
        case 50: // Số 2
            upHeld = 0; 
            break;
        case 52: // Số 4
            leftHeld = 0; 
            break;
        case 53: // Số 5
            fireHeld = 0; 
            break;
        case 54: // Số 6
            rightHeld = 0; 
            break;
        case 56: // Số 8
            downHeld = 0; 
            break;
        default:  
            break;
        } 
    }

    /**
     * Repeats are ignored; continuous movement comes from the held flags that run polls every
     * frame.
     */
    protected final void keyRepeated(int n) { 
    }

    /**
     * Runs the entry work for the target state first and assigns state last.
     */
    public final void setState(short newState) { 
        switch (newState) { 
        default:  
            break;
        case 0:  
        case 1:  
            stateTimer = 0; 
            break;
        case 2:  
            // Going to the main menu drops the game scene, loads stage 1 images, plays track 0,
            // and resets the timer and the cursor.
            game = null; 
            System.gc(); 
            imageBank.loadStage(1); 
            music.play(0); 
            stateTimer = 0; 
            cursor = 0; 
            break;
        // paint case 124 draws this image centred on a black screen.
        case 124: 
            imageBank.backgroundImage = HudRenderer.loadImage("/SYS/over.png"); 
            break;
        case 4: 
            // Loads one of 24 tip resources, picked by randomBelow(24) (0 to 23), on each entry to
            // play.
            TextPanel.readResource(ui.tipPath + String.valueOf(randomBelow(24))); 
            break;
        case 5: 
        case 6: 
        case 82: 
            // Text pages reset the panel before they are shown.
            ui.resetHash(); 
            break;
        } 
        this.state = newState; 
    }

    /**
     * FIRE or digit 5 on every screen except the in-game one.
     */
    private void handleSelect() {
        switch (state) { 
        case 11: 
            setState((short)2); 
            break;
        case 110: 
            // Loading an unused slot (grid[..][1] == 0) shows the empty notice 111, and fire there
            // returns to the picker; a used slot starts the game from that save.
            if (saveData.grid[saveSlot][1] == 0) { 
                setState((short)111); 
            } else { 
                startGame(1); 
                setState((short)4); 
            } 
            break;
        case 120: 
            // Saving to an unused slot writes at once; a used slot first asks for overwrite (121),
            // which the left soft key accepts.
            if (saveData.grid[saveSlot][1] == 0) { 
                setState(saveGame(saveSlot + 1) ? (short)122 : (short)123); 
            } else { 
                setState((short)121); 
            } 
            break;
        case 111: 
            setState((short)110); 
            break;
        case 123: 
            setState((short)4); 
            break;
        case 122: 
            setState((short)4); 
            break;
        case 124: 
            setState((short)2); 
            break;
        case 2: 
            switch (cursor) { 
            case 0: 
                startGame(0); 
                setState((short)4); 
                break;
            case 1: 
                setState((short)110); 
                break;
            case 2: 
                setState((short)7); 
                break;
            case 3: 
                setState((short)5); 
                break;
            case 4: 
                setState((short)6); 
                break;
            case 5: 
                setState((short)34); 
                break;
            default: 
                break;
            } 
            break;
        default: 
            break;
        } 
    }

    /**
     * Starts the loop in run; because run checks gameThread each frame, calling this again makes
     * the old loop exit.
     */
    final synchronized void startThread() { 
        gameThread = new Thread(this); 
        gameThread.start(); 
    }

    /**
     * Stops the track directly and leaves currentTrack alone, so resume can restart the same
     * music.
     */
    public final void pause() { 
        if (!paused) { 
            paused = true; 
            if (music.track != null) { 
               music.track.stop(); 
            } 
        } 
    }

    /**
     * Sleeps one second on the calling thread before restarting currentTrack; interruption of the
     * sleep is ignored.
     */
    public final void resume() {
        if (paused) { 
            paused = false; 
            try { 
                Thread.sleep(1000L); 
            } catch (Exception exception) { 
                ; 
            } 
            music.play(music.currentTrack); 
        } 
    }

    /**
     * The platform calls hideNotify and showNotify when the canvas leaves and returns to the
     * screen, which pauses and resumes the game.
     */
    protected final void hideNotify() { 
        pause(); 
    }

    protected final void showNotify() { 
        resume(); 
    }

    /**
     * Frame loop: advance stateTimer, step the game when in state 4 and not paused, repaint, then
     * wait out the rest of the frame period.
     */
    public final void run() { 
        Thread thisThread = Thread.currentThread(); 
        try { 
            while (thisThread == gameThread) { 
                long timeStart = System.currentTimeMillis(); 
                // Counts up every frame whatever the state or pause; paint uses it to time the
                // logo screens.
                stateTimer++; 
                if (!paused && state == 4) { 
                    gameStep:
                    switch (gameState) { 
                    default: 
                        break;
                    case 1: 
                        // The displayed counter goes up one per frame toward the renderer's
                        // progress, so the bar moves smoothly; if loadProgress jumps to 50 at
                        // once, play still starts 50 frames later, about 2.5 s.
                        if (loadingProgress < imageBank.loadProgress) { 
                            loadingProgress++; 
                        } 
                        if (loadingProgress >= 50 &&
                            imageBank.loadProgress >= 50) { 
                            // Music is chosen by mapFlags for the current map: flag 1 plays track
                            // 2, anything else track 1.
                            if(GameScene.mapFlags[game.currentMap] == 1) { 
                                music.play(2); 
                            } else { 
                                music.play(1); 
                            } 
                            gameState = nextGameState; 
                        } 
                        break;
                    case 2:
                        try { 
                            game.updateCamera();
                            // Skills unlock when level stats[14] reaches 3, 6, 9, 12 and 15,
                            // setting stats[25] to stats[29] to 1 and reading /skill/2 to
                            // /skill/6. Several can unlock in the same frame, for example a
                            // level-7 save with both flags 0, and selectedSkill then ends at the
                            // higher one. Setting gameState to 4 takes effect next frame; this
                            // frame still finishes the play step.
                            if(game.player.stats[25] <= 0 && game.player.stats[14] >= 3) { selectedSkill = 2; game.player.stats[25] = 1; TextPanel.readResource("/skill/"+String.valueOf(selectedSkill)); gameState = 4; }
                            if(game.player.stats[26] <= 0 && game.player.stats[14] >= 6) { selectedSkill = 3; game.player.stats[26] = 1; TextPanel.readResource("/skill/"+String.valueOf(selectedSkill)); gameState = 4; }
                            if(game.player.stats[27] <= 0 && game.player.stats[14] >= 9) { selectedSkill = 4; game.player.stats[27] = 1; TextPanel.readResource("/skill/"+String.valueOf(selectedSkill)); gameState = 4; }
                            if(game.player.stats[28] <= 0 && game.player.stats[14] >= 12) { selectedSkill = 5; game.player.stats[28] = 1; TextPanel.readResource("/skill/"+String.valueOf(selectedSkill)); gameState = 4; }
                            if(game.player.stats[29] <= 0 && game.player.stats[14] >= 15) { selectedSkill = 6; game.player.stats[29] = 1; TextPanel.readResource("/skill/"+String.valueOf(selectedSkill)); gameState = 4; }
                            // Player control is frozen while a pending action, panel or menu is
                            // open.
                            game.runPendingAction(this);
                            if(game.pendingAction[0] > 0) { 
                                break;
                            }
                            if(game.uiState > 0) { 
                                break;
                            }
                            if(game.menuState > 0) { 
                                break;
                            }
                            
                            // A result of 1 from the script step means game over; the frame then
                            // continues with the checks below.
                            if(game.scripts.runStep(game,this) == 1) { 
                                setState((short)124);
                            }
                            if(game.scripts.currentEvent > 0) { 
                                break;
                            }
                            // update result 1 also means game over, but only leaves this inner
                            // switch, so the player still ticks this frame; result 2 leaves the
                            // whole play step.
                            switch(game.update()) { 
                            case 1: 
                                setState((short)124);
                                break;
                            case 2: 
                                break gameStep;
                            default: 
                                break;
                            } 
                            game.player.tick(); // Gọi phương thức tick của người chơi
                            if(game.player.isBusy() == 1) { 
                                break;
                            }
                            // While player state[8] is between 5 and 8, the player is set idle and
                            // input is ignored.
                            if(game.player.state[8] >= 5 && game.player.state[8] <= 8) { 
                                game.player.idle(); 
                                break; 
                            } 
                            game.player.rest(); 
                            if(game.player.state[8] == 3) {
                                break;
                            } 
                            // Input is read in the order fire, up, down, left, right, and only one
                            // acts per frame; while fire is held, attack is called every frame.
                            if(fireHeld == 1) { 
                                game.player.attack(); 
                                break; 
                            } 
                            if(upHeld == 1) { 
                                fireHeld = 0; 
                                game.player.turn(0); 
                                break; 
                            } 
                            if(downHeld == 1) { 
                                fireHeld = 0;
                                game.player.turn(1); 
                                break; 
                            } 
                            if(leftHeld == 1) { 
                                fireHeld = 0; 
                                game.player.turn(2); 
                                break;
                            } 
                            if(rightHeld == 1) { 
                                fireHeld = 0; 
                                game.player.turn(3); 
                                break; 
                            } 
                            game.player.idle(); 
                            break;
                        } catch (Exception exception) { 
                            exception.printStackTrace(); 
                        }
                    } 
                } 
                // Repaints every frame, including the non-game screens.
                repaint(); 
                lastFrameTime = System.currentTimeMillis() - timeStart; 
                // Example: a 12 ms frame waits 38 ms. wait releases the canvas monitor, so the
                // synchronized keyPressed can run meanwhile; a frame of 50 ms or more only yields.
                if(lastFrameTime < frameDelayMs) { 
                    synchronized (this) { 
                        wait(frameDelayMs - lastFrameTime); 
                    } 
                    continue;
                } 
                Thread.yield(); 
            } 
        } catch (InterruptedException interruptedException) { 
            interruptedException.printStackTrace(); 
        } 
    }

    /**
     * Draws the screen for the current state; logo timing and the switch to the title happen here
     * too.
     */
    protected final void paint(Graphics g) {
        // Despite the names, moveLeftX is 20 px from the right edge, where the home icon goes, and
        // moveRightX is half of width-20, where the select icon goes; on 240 wide these are 220
        // and 110.
        int moveLeftX = this.screenWidth - 20; 
        int moveRightX = (this.screenWidth - 20) / 2; 
        int controlY = this.screenHeight-16; 
        switch (state) {
        case 0: // Màn hình tiêu đề
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            imageBank.drawCenteredSprite(g, 0);
            imageBank.drawIconStart(g, 1, this.screenHeight-20);
            imageBank.drawIconRetry(g, this.screenWidth-20, this.screenHeight-20);
            break;
        case 1: // Màn hình logo/giới thiệu
            // Logo timing in frames: 0 to 19 sprite 1, 20 to 40 sprite 2, 41 to 70 sprite 3; after
            // that paint itself switches to the title, about 3.5 s at 50 ms a frame.
            if (stateTimer < 20) { // Hiển thị logo trong 20 khung hình
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                imageBank.drawCenteredSprite(g, 1);
            } else if (stateTimer >= 20 && stateTimer <= 40) { // Hiển thị logo 2
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                imageBank.drawCenteredSprite(g, 2);
            } else if (stateTimer > 40 && stateTimer <= 70) { // Hiển thị logo 3
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                imageBank.drawCenteredSprite(g, 3);
            } else if (stateTimer > 70) { // Chuyển sang màn hình tiêu đề sau 70 khung hình
                setState((short)0);
            }
            break;
      
        case 2: // Màn hình việc lựa chọn (Menu chính)
            // Particles are spawned on each main-menu paint, so their number depends on how often
            // the menu is painted.
            drawMenuButtons(g);
            ui.drawTip(g);
            imageBank.spawnParticle();
            imageBank.drawParticles(g);
            break;
        case 121: // Màn hình xác nhận ghi đè lưu
            // Prompts accepted with the left soft key (121, 33, 34) pass 2 as the last argument;
            // notices dismissed with fire (122, 123, 111) pass 1.
            imageBank.drawBottomButtons(g, 0, 100, this.screenWidth, 80, 2);
            ui.drawShadowedText(g, "Ghi đè lên?", 10, 110, -1044464); 
            break;
        case 122: // Màn hình thông báo lưu thành công
            imageBank.drawBottomButtons(g, 0, 100, this.screenWidth, 80, 1);
            ui.drawShadowedText(g, "Lưu thành công!", 10, 110, -15663344); 
            break;
        case 34: // Màn hình xác nhận thoát game
            drawMenuButtons(g);
            imageBank.drawBottomButtons(g, 0, 100, this.screenWidth, 80, 2);
            ui.drawShadowedText(g, "http://sunbirdgames.example", 10, 110, -1044464); 
            ui.drawTip(g);
            break;
        case 123: // Màn hình thông báo không thể lưu
            imageBank.drawBottomButtons(g, 0, 100, this.screenWidth, 80, 1);
            ui.drawShadowedText(g, "Không thể lưu!", 10, 110, -15663344); 
            break;
        case 11: // Màn hình phụ
            imageBank.drawBackground(g);
            break;
        case 81: 
        case 7:
            imageBank.drawBackground(g); 
            imageBank.drawArrowLeft(g, 30, 103); 
            imageBank.drawVolume(g, 60, 100, music.volume);
            imageBank.drawArrowRight(g, 100, 103); 
            imageBank.drawIconHome(g, moveLeftX, controlY); 
            break;
        case 111: // Màn hình thông tin trống lưu
            imageBank.drawBottomButtons(g, 0, 100, this.screenWidth, 80, 1);
            ui.drawShadowedText(g, "Empty ", 10, 110, -1044464); 
            break;
        case 4: // Màn hình trong game
            drawGameState(g);
            break;
        case 5: 
        case 82: 
            imageBank.drawBackground(g); 
            ui.drawWrappedText(g, ui.caption, 10, 10, this.screenWidth - 20, this.screenHeight - 30, 1); 
            imageBank.drawIconHome(g, moveLeftX, controlY); 
            break;
        case 6: 
            imageBank.drawBackground(g); 
            ui.drawWrappedText(g, ui.subtitle, 10, 10, this.screenWidth - 20, this.screenHeight - 30, 1); 
            imageBank.drawIconHome(g, moveLeftX, controlY); 
            break;
        case 33: // Màn hình xác nhận về menu chính
            drawGameState(g);
            imageBank.drawBottomButtons(g, 0, 100, this.screenWidth, 80, 2);
            ui.drawShadowedText(g, "Menu chính?", 10, 110, -1044464); 
            break;
        case 124:
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            g.drawImage(this.imageBank.backgroundImage, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            imageBank.drawIconStart(g, 1, this.screenHeight-20);
            break;
        case 110:
        case 120: // Màn hình chọn slot Load/Save
            imageBank.drawBackground(g);
            // Width of four characters, used to centre the title.
            int textWidth = this.ui.charWidth << 2; 
            this.ui.drawShadowedText(g, "Lưu trữ", (this.screenWidth - textWidth) / 2, 10, -986896);
            int[] SaveSlotY = {100, 150, 200};
            String[] SaveSlotTexts = {"Cấp độ :", "Cấp độ :", "Cấp độ :"};
            // Three 170x40 slot panels at y 100, 150 and 200, centred horizontally; the one at
            // saveSlot gets the highlight colour.
            for (int i = 0; i < 3; i++) {
                if (i == saveSlot) {
                    HudRenderer.drawSmallPanel(g, (this.screenWidth - 170) / 2, SaveSlotY[i], 170, 40, -6521493);
                } else {
                    HudRenderer.drawSmallPanel(g, (this.screenWidth - 170) / 2, SaveSlotY[i], 170, 40, -13819622);
                }
                if (saveData.grid[i][1] <= 0) {
                    SaveSlotTexts[i] = "Trống"; 
                } else {
                    // A used slot shows its counter ID and level byte; for example grid[1] = {5,
                    // 1, 12} shows ID 5 and level 12, while grid[i][1] <= 0 shows the empty label.
                    SaveSlotTexts[i] = "ID :" + String.valueOf(saveData.grid[i][0]) + "," + SaveSlotTexts[i] + String.valueOf(saveData.grid[i][2]);
                }
                ui.drawShadowedText(g, SaveSlotTexts[i], (this.screenWidth - 170) / 2 + 5, SaveSlotY[i] + 10, -986896);
            }
            imageBank.drawIconStart(g, moveRightX, controlY); // Nút chọn
            imageBank.drawIconHome(g, moveLeftX, controlY); // Nút quay lại
            break;
        }
    }
    
    /**
     * Draws the menu sprite with the frame picked by cursor at y=280 and arrows at fixed x 74 and
     * 160, whatever the screen width.
     */
    private void drawMenuButtons(Graphics g) {
        imageBank.drawTopCenteredSprite(g, 0, 0);
        imageBank.drawSpriteFrame(g, cursor, 280);
        imageBank.drawArrowLeft(g, 74, 285); // Mũi tên trái
        imageBank.drawArrowRight(g, 160, 285); // Mũi tên phải
    }

    /**
     * The argument is a mode: 0 starts a new game and 1 loads the store for the field saveSlot;
     * both build the scene and load a map.
     */
    private void startGame(int saveSlot) {
        imageBank.loadStage(99);
        // A new game enters map 1 with the arguments 8 and 19, in the same order as the load path
        // passes map, stats[1] and stats[2].
        if (saveSlot == 0) { 
            stateTimer = 0; 
            beginLoading((short)2); 
            game = null; 
            // The scene is built while beginLoading has just set gameState to 1, so play begins
            // only after the loading counters reach 50.
            game = new GameScene(imageBank, ui, music, 21);
            
            game.loadMap(1, 8, 19);
        } 
        if (saveSlot == 1) {
            stateTimer = 0; 
            beginLoading((short)2); 
            game = null; 
            game = new GameScene(imageBank, ui, music, 21); 
            int slot = this.saveSlot + 1; 
            if(slot > 0) {
                RecordStore rs = null; 
                try {
                    byte[] buffer;
                    int pos;
                    // Fields are read in exactly the order saveGame writes them: map count and
                    // current map, then events and NPC rows per map, player stats, player state,
                    // gold, bag, weapons, missions and scripts.
                    rs = RecordStore.openRecordStore(recordStoreNames[slot], true); 
                    // An empty store leaves the fresh scene's values, and loadMap below uses them.
                    if(rs.getNumRecords() > 0) { 
                        buffer = rs.getRecord(1); 
                        pos = 0; 
                        
                        // mapCount comes from the save and sets how many maps' rows are read; the
                        // row counts per map come from the new scene's own arrays.
                        game.mapCount = buffer[pos] & 255; pos++; 
                        game.currentMap = buffer[pos] & 255; pos++; 
                        
                        for(int m = 0; m < game.mapCount; m++) { 
                            for(int j = 0; j < game.events[m].rows.length; j++) { 
                               for(int c = 0; c < 7; c++) { 
                                   // 16-bit little-endian values: the low byte is masked and the
                                   // high byte keeps its sign, so -32768 to 32767 round-trip.
                                   // Example: bytes 0x2C, 0xFF give 44 + (-256) = -212.
                                   game.events[m].rows[j][c] = (buffer[pos] & 255) + (buffer[pos+1] << 8); 
                                   pos+=2; 
                               } 
                            } 
                            for(int j2 = 0; j2 < game.npcs[m].rows.length; j2++) { 
                               for(int k = 0; k < 7; k++) { 
                                   game.npcs[m].rows[j2][k] = (buffer[pos] & 255) + (buffer[pos + 1] << 8); 
                                   pos += 2; 
                               } 
                            } 
                            // The NPC rows are replaced first and then resetUnits runs on the
                            // restored rows.
                            game.npcs[m].resetUnits(); 
                        } 
                        
                        for(int i1=0; i1<game.player.stats.length; i1++) { 
                            game.player.stats[i1] = (buffer[pos] & 255) + (buffer[pos + 1] << 8); 
                            pos += 2; 
                        } 
                        for(int i2=0; i2<game.player.state.length; i2++) { 
                            game.player.state[i2] = (buffer[pos] & 255) + (buffer[pos + 1] << 8); 
                            pos += 2; 
                        } 
                        // Gold uses 4 little-endian bytes; only the top byte keeps its sign,
                        // giving a full int.
                        game.player.gold = (buffer[pos] & 255) + ((buffer[pos + 1] & 255) << 8) + ((buffer[pos + 2] & 255) << 16) + (buffer[pos + 3] << 24); 
                        pos += 4; 
                        for (int i3 = 0; i3 < game.player.bag.rows.length; i3++) { 
                            for (int j4 = 0; j4 < 6; j4++) { 
                               // Bag, weapon, mission and script cells are stored as one unsigned
                               // byte each, so they read back as 0 to 255.
                               game.player.bag.rows[i3][j4] = buffer[pos] & 255; 
                               pos++; 
                            } 
                        } 
                        game.player.bag.rowCount = buffer[pos] & 255; 
                        pos++; 
                        for (int i4 = 0; i4 < game.player.weapons.rows.length; i4++) { 
                            for (int j5 = 0; j5 < 11; j5++) { 
                               game.player.weapons.rows[i4][j5] = buffer[pos] & 255; 
                               pos++; 
                            } 
                        } 
                        game.player.weapons.rowCount = buffer[pos] & 255; 
                        pos++; 
                        for (int i5 = 0; i5 < game.missions.rows.length; i5++) { 
                            for (int j6 = 0; j6 < 15; j6++) { 
                               game.missions.rows[i5][j6] = buffer[pos] & 255; 
                               pos++; 
                            } 
                        } 
                        for (int i6 = 0; i6 < game.scripts.rows.length; i6++) { 
                            for (int j7 = 0; j7 < 7; j7++) { 
                               game.scripts.rows[i6][j7] = buffer[pos] & 255; 
                               pos++; 
                            } 
                        }
                    } 
                    rs.closeRecordStore(); 
                } catch (Exception exception) { 
                    // On any read error the store is closed and loading still goes on to loadMap
                    // with whatever fields were already filled.
                    try { rs.closeRecordStore(); } catch (Exception e) { } 
                } 
            } 
            
            // The player is placed on the saved map at saved stats[1] and stats[2].
            game.loadMap(game.currentMap, game.player.stats[1], game.player.stats[2]); 
        }
    }

    /**
     * Resets both progress counters, stops music, picks loading text and enters the loading
     * sub-screen.
     */
    public final void beginLoading(short nextGameState) {
        this.loadingProgress = 0; 
        this.imageBank.loadProgress = 0; 
        // Sets 2, so run enters play once loading completes.
        this.nextGameState = (short)2; 
        music.stop(); 
        // Loading text comes from one of 20 tip resources (0 to 19) and is shown by the loading
        // screen in drawGameState.
        TextPanel.emptyText = TextPanel.readResource(ui.tipPath + String.valueOf(randomBelow(20))); 
        gameState = 1; 
    }

    /**
     * Draws the in-game sub-screen chosen by gameState.
     */
    private void drawGameState(Graphics g) {
        switch (gameState) {
        case 1: // Màn hình tải game
            g.setColor(-12566464);
            g.fillRect(0, 0, this.screenWidth, this.screenHeight);
            ui.drawShadowedText(g, "SunbirdGames", 90, 5, -240);
            ui.drawWrappedText(g, TextPanel.emptyText, 10, 70, HudRenderer.screenWidth - 20, HudRenderer.screenHeight, 0);
            // Bar width is loadingProgress doubled, so 50 fills all 100 pixels; for example 25
            // draws 50.
            imageBank.drawProgressBar(g, (this.screenWidth - 100) / 2, 250, 0, this.loadingProgress << 1, 100);
            break;
        case 2: // Màn hình chơi game
            { 
                // Overlays are drawn in the order script, pending action, panel, menu, so later
                // ones cover earlier ones.
                game.paintWorld(g); // Vẽ bản đồ và nhân vật
                
                if(game.scripts.currentEvent > 0) { 
                    game.scripts.render(g); // Vẽ sự kiện đang chạy
                } 
                
                if(game.pendingAction[0] > 0) { 
                    game.drawPendingAction(g); // Vẽ hành động chờ
                } 
                
                if (game.uiState > 0) { 
                    game.paintPanel(g); // Vẽ bảng điều khiển người chơi
                } 
                
                if(game.menuState > 0) { 
                    game.paintMenu(g); // Vẽ menu game
                } 
                // Panel states come in tens, so this gives 0 for 10..19 up to 5 for 60..69; value
                // 4 (uiState 50..59) hides the select icon.
                int buttonGroupIndex = game.uiState / 10 - 1; 
                int leftX = this.screenWidth - 20; 
                int midX = (this.screenWidth - 20) / 2; 
                int bottomY = this.screenHeight - 15; 
                
                // The close icon shows only when nothing covers the world.
                if (game.scripts.currentEvent == 0 && game.pendingAction[0] == 0 && game.uiState == 0 && game.menuState == 0) {
                     this.imageBank.drawIconClose(g, 5, bottomY); // Nút đóng khung hiển thị
                }
                if(game.uiState > 0) { 
                    if(buttonGroupIndex != 4) { 
                       this.imageBank.drawIconStart(g, midX, bottomY); // Nút bắt đầu
                    }
                    this.imageBank.drawIconHome(g, leftX, bottomY); // Nút quay lại
                } 
                if(game.menuState > 0) { 
                    switch (game.menuState) {
                    default:  
                        this.imageBank.drawIconStart(g, midX, bottomY); // Nút bắt đầu
                        this.imageBank.drawIconHome(g, leftX, bottomY); // Nút quay lại
                        break;
                    // Quantity and confirm steps draw the select icon at x=5 instead of the
                    // centre.
                    case 1110: 
                    case 1210: 
                    case 1310: 
                    case 2110: 
                    case 2211: 
                    case 2311:  
                        this.imageBank.drawIconStart(g, 5, bottomY); 
                        this.imageBank.drawIconHome(g, leftX, bottomY); 
                        break;
                    } 
                }
                ui.drawTip(g); // Vẽ tip hướng dẫn
            } 
            break;
        // Skill text shown after an unlock; handleShortcut(0) returns to play.
        case 4: 
            game.paintHelp(g); 
            break;
        // Mini map; handleShortcut(0) returns to play and frees backBuffer.
        case 6: // Màn hình bản đồ
            game.paintMiniMap(g); 
            break;
            
        }
    }

    /**
     * UP during play: moves the selection in an open panel, otherwise in an open menu, otherwise
     * walks the player.
     */
    private void moveUp() {
        if (gameState != 2) { 
            return; 
        }
        // selItem is the row in the list panels, with row 0 as the tab header; in action prompts
        // 31/41, tabIndex picks the option.
        if (game.uiState > 0) {
            switch (game.uiState) { 
            case 30: 
                if (game.selItem > 0) { 
                    game.selItem--; 
                } 
                break;
            case 40: 
                if (game.selItem > 0) { 
                    game.selItem--; 
                } 
                break;
            case 50: 
                if (game.selItem > 0) { 
                    game.selItem--; 
                } 
                break;
            case 10: 
                if (game.selItem > 0) { 
                    game.selItem--; 
                } 
                break;
            case 20: 
                if (game.selItem > 0) { 
                    game.selItem--; 
                } 
                break;
            case 31: 
                if (game.tabIndex > 0) { 
                    game.tabIndex--; 
                } 
                break;
            case 41: 
                if (game.tabIndex > 0) { 
                    game.tabIndex--; 
                } 
                break;
            case 60: 
                if (game.selItem > 0) { 
                    game.selItem--; 
                } 
                break;
            } 
            game.updateSlotHint(); 
        } else if (game.menuState > 0) {
            // Two-option menus 1000/2000 use menuIndex, and the two-row grids 1100/1200/2200 use
            // selRow.
            switch (game.menuState) { 
            case 1000: 
                game.menuIndex = 0; 
                break;
            case 1100: 
                game.selRow = 0; 
                game.updateItemHint(); 
                break;
            case 1200: 
                game.selRow = 0; 
                game.updateItemHint(); 
                break;
            case 2000: 
                game.menuIndex = 0; 
                break;
            case 2200: 
                game.selRow = 0; 
                game.updateItemHint(); 
                break;
            } 
        } else if (game.scripts.currentEvent != 0 || game.player.state[8] < 5 || game.player.state[8] > 8) { 
            // Taken together, the player walks only when no script event runs and state[8] is
            // outside 5 to 8.
            if (game.scripts.currentEvent == 0) { 
                game.player.move(0); 
            } 
        }
    }

    /**
     * DOWN counterpart of moveUp with a bottom limit per panel.
     */
    private void moveDown() {
        if (gameState != 2) { 
            return; 
        }
        if (game.uiState > 0) {
            switch(game.uiState) { 
            case 30: 
                // Row limits: 30 down to row 2; 40, 50 and 20 down to row 1 (they step only from
                // 0); 10 and 60 down to row 4; tab options down to 2.
                if (game.selItem < 2) { 
                    game.selItem++; 
                } 
                break;
            case 40: 
                if (0 >= game.selItem) {
                   game.selItem++; 
                } 
                break;
            case 50: 
                if (0 >= game.selItem) {
                    game.selItem++; 
                }
                break;
            case 10: 
                if (game.selItem < 4) { 
                   game.selItem++; 
                } 
                break;
            case 20: 
                if (0 >= game.selItem) { 
                    game.selItem++; 
                }
                break;
            case 31: 
                if (game.tabIndex < 2) { 
                    game.tabIndex++; 
                } 
                break;
            case 41: 
                if (game.tabIndex < 2) { 
                    game.tabIndex++; 
                } 
                break;
            case 60: 
                if (game.selItem < 4) { 
                    game.selItem++; 
                } 
                break;
            } 
            game.updateSlotHint(); 
        } else if (game.menuState > 0) {
            // Chooses the second option or second grid row.
            switch(game.menuState) { 
            case 1000: 
                game.menuIndex = 1; 
                break;
            case 1100: 
                game.selRow = 1; 
                game.updateItemHint(); 
                break;
            case 1200: 
                game.selRow = 1; 
                game.updateItemHint(); 
                break;
            case 2000: 
                game.menuIndex = 1; 
                break;
            case 2200: 
                game.selRow = 1; 
                game.updateItemHint(); 
                break;
            } 
        } else if (game.scripts.currentEvent != 0 || game.player.state[8] < 5 || game.player.state[8] > 8) { 
            if (game.scripts.currentEvent == 0) { 
                game.player.move(1); 
            } 
        }
    }

    // Di chuyển qua trái (Left)
    private void moveLeft() {
        // LEFT during play: on the tab header row (selItem 0) it cycles panel tabs, otherwise it
        // moves the column; in menus it moves the column or quantity; else it walks.
        if (gameState != 2) { 
            return; 
        }
        if (game.uiState > 0) {
            switch (game.uiState) { 
            case 10: 
                // Tabs wrap in a ring 10, 20, 30, 40, 50, 60, and LEFT moves to the previous one,
                // for example 10 to 60; each tab change resets selItemCol.
                if (game.selItem == 0) { 
                    game.uiState = 60; 
                    game.selItemCol = 0; 
                } 
                break;
            case 20: 
                if (game.selItem == 0) { 
                    game.uiState = 10; 
                    game.selItemCol = 0; 
                } else if (game.selItem == 1 && game.selItemCol > 0) { 
                    game.selItemCol--; 
                } 
                break;
            case 30: 
                if (game.selItem == 0) { 
                    game.uiState = 20; 
                    game.selItemCol = 0; 
                } else if (game.selItem > 0 && game.selItemCol > 0) { 
                    game.selItemCol--; 
                } 
                break;
            case 40: 
                if (game.selItem == 0) { 
                    game.uiState = 30; 
                    game.selItemCol = 0; 
                } else if (game.selItem == 1 && game.selItemCol > 0) { 
                    game.selItemCol--; 
                } 
                break;
            case 50: 
                if (game.selItem == 0) { 
                    game.uiState = 40; 
                    game.selItemCol = 0; 
                } else if (game.selItem == 1) { 
                    game.missions.selectPrevious(); 
                } 
                break;
            case 60: 
                if (game.selItem == 0) { 
                    game.uiState = 50; 
                    game.selItemCol = 0; 
                } 
                break;
            } 
            game.updateSlotHint(); 
        } else if (game.menuState > 0) {
            // Shop and smith grids move selCol down to 0; quantity prompts 1110/1210 keep selIdx
            // at 1 or more; refine weapon pick 2210 goes down to 0.
            switch (game.menuState) { 
            case 1100: 
                if (game.selCol > 0) { 
                    game.selCol--; 
                } 
                game.updateItemHint(); 
                break;
            case 1110: 
                if (game.selIdx > 1) { 
                    game.selIdx--; 
                } 
                break;
            case 1200: 
                if (game.selCol > 0) { 
                    game.selCol--; 
                } 
                game.updateItemHint(); 
                break;
            case 1210: 
                if (game.selIdx > 1) { 
                    game.selIdx--; 
                } 
                break;
            case 2100: 
                if(game.selCol > 0) { 
                    game.selCol--; 
                } 
                game.updateItemHint(); 
                break;
            case 2200: 
                if(game.selCol > 0) { 
                    game.selCol--; 
                } 
                game.updateItemHint(); 
                break;
            case 2210: 
                if(game.selIdx > 0) { 
                    game.selIdx--; 
                } 
                break;
            } 
        } else if (game.scripts.currentEvent != 0 || game.player.state[8] < 5 || game.player.state[8] > 8) { 
            if (game.scripts.currentEvent == 0) { 
                game.player.move(2); 
            } 
        }
    }

    // Di chuyển qua phải (Right)
    private void moveRight() {
        // RIGHT counterpart of moveLeft: the next tab, or a higher column within each panel's
        // limit.
        if (gameState != 2) { 
            return; 
        }
        if (game.uiState > 0) {
            // Column limits: skills 0 to 5 (panel 20), bag 0 to 9 (30), weapons 0 to 4 (40);
            // mission panel 50 steps through missions instead.
            switch(game.uiState) { 
            case 10: 
                if (game.selItem == 0) { 
                    game.uiState = 20; 
                    game.selItemCol = 0; 
                } 
                break;
            case 20: 
                if (game.selItem == 0) { 
                    game.uiState = 30; 
                    game.selItemCol = 0; 
                } else if (game.selItem == 1 && game.selItemCol < 5) { 
                    game.selItemCol++; 
                } 
                break;
            case 30: 
                if (game.selItem == 0) { 
                    game.uiState = 40; 
                    game.selItemCol = 0; 
                } else if (game.selItem > 0 && game.selItemCol < 9) { 
                    game.selItemCol++; 
                } 
                break;
            case 40: 
                if (game.selItem == 0) { 
                    game.uiState = 50; 
                    game.selItemCol = 0; 
                } else if (game.selItem == 1 && game.selItemCol < 4) { 
                    game.selItemCol++; 
                } 
                break;
            case 50: 
                if (game.selItem == 0) { 
                    game.uiState = 60; 
                    game.selItemCol = 0; 
                } else if (game.selItem == 1) { 
                    game.missions.selectNext(); 
                } 
                break;
            case 60: 
                if (game.selItem == 0) { 
                    game.uiState = 10; 
                    game.selItemCol = 0; 
                } 
                break;
            } 
            game.updateSlotHint(); 
        } else if (game.menuState > 0) {
            switch(game.menuState) { 
            case 1100: 
                if (game.selCol < 9) { 
                   game.selCol++; 
                } 
                game.updateItemHint(); 
                break;
            case 1110: 
                // Quantity can rise to statValues[2], the stock or owned count that confirm
                // stored.
                if (game.selIdx < game.statValues[2]) { 
                   game.selIdx++; 
                } 
                break;
            case 1200: 
                if (game.selCol < 9) { 
                   game.selCol++; 
                } 
                game.updateItemHint(); 
                break;
            case 1210: 
                if (game.selIdx < game.statValues[2]) { 
                   game.selIdx++; 
                } 
                break;
            case 2100: 
                if (game.selCol < 4) { 
                    game.selCol++; 
                } 
                game.updateItemHint(); 
                break;
            case 2200: 
                if (game.selCol < 9) { 
                   game.selCol++; 
                } 
                game.updateItemHint(); 
                break;
            case 2210: 
                // Weapon pick for refine goes from 0 to 4, matching the five weapon columns.
                if (game.selIdx < 4) { 
                    game.selIdx++; 
                } 
                game.updateItemHint(); 
                break;
            } 
        } else if (game.scripts.currentEvent != 0 || game.player.state[8] < 5 || game.player.state[8] > 8) { 
            if (game.scripts.currentEvent == 0) { 
                game.player.move(3); 
            } 
        }
    }

    /**
     * FIRE during play: dismisses a script overlay, steps into the open panel or menu, or else
     * makes the player act.
     */
    private void confirm() {
        if (gameState != 2) { 
            return; 
        }
        // While a script event runs, fire only clears feelingVisible; panels and menus are not
        // touched.
        if (game.scripts.currentEvent > 0) { 
            // Đóng thông báo đang hiện trong trận
            if (game.scripts.feelingVisible > 0) { 
                game.scripts.feelingVisible = 0; 
            } 
        } else { 
                if (game.uiState > 0) {
                    switch(game.uiState) { 
                    case 10: 
                        // selItem 0 is the tab row; rows 1 to 4 need at least one free point in
                        // stats[17] and open prompt 11, which the left soft key applies.
                        if (game.selItem > 0 && game.player.stats[17] == 0) { 
                            ui.setTip("Không có thuộc tính, chờ đợi để nâng cấp"); 
                            break; 
                        } 
                        switch(game.selItem) { 
                        case 1: 
                            TextPanel.emptyText = "Phải là một điểm thuộc tính mạnh mẽ được thêm vào nó?"; 
                            game.uiState = 11; 
                            break;
                        case 2: 
                            TextPanel.emptyText = "Thực hiện một điểm thêm vào các thuộc tính vật chất?"; 
                            game.uiState = 11; 
                            break;
                        case 3: 
                            TextPanel.emptyText = "Phải là một điểm thuộc tính thêm vào Agility?"; 
                            game.uiState = 11; 
                            break;
                        case 4: 
                            TextPanel.emptyText = "Phải là một điểm thuộc tính thêm vào nội lực?"; 
                            game.uiState = 11; 
                            break;
                        default: 
                            break;
                        } 
                        break;
                    case 20: 
                        if (game.selItem > 0 && game.player.stats[18] == 0) { 
                            ui.setTip("Thiếu kĩ năng, chờ đợi để nâng cấp"); 
                            break; 
                        } 
                        // Only skills already learned (stats[24 + col] > 0) can be raised, through
                        // prompt 21.
                        if (game.selItem == 1) { 
                            if (game.player.stats[24 + game.selItemCol] <= 0) {
                               break; 
                            } 
                            TextPanel.emptyText = "Nâng cấp kỹ năng?"; 
                            game.uiState = 21; 
                        } 
                        break;
                    case 30: 
                        if (game.selItem == 0) { 
                            break; 
                        } 
                        // Bag slot from the panel cursor: rows 1 to 2 times 10 plus the column, so
                        // row 2, column 3 is slot 13.
                        int currentToolIndex = ((game.selItem * 10) - 10) + game.selItemCol; 
                        if (game.player.bag.rows[currentToolIndex][0] <= 0 || game.player.bag.rows[currentToolIndex][4] <= 0) { 
                            break; 
                        } 
                        game.tabIndex = 0; 
                        game.uiState = 31; 
                        break;
                    case 31:
                        int currentToolIndexUse = ((game.selItem * 10) - 10) + game.selItemCol; 
                        // Option 0 uses the item only when bag column 1 is 1, otherwise a tip is
                        // shown; option 1 asks for a discard (uiState 32); any other option just
                        // returns to the list.
                        if (game.tabIndex == 0) {
                            if (game.player.bag.rows[currentToolIndexUse][1] == 1) { 
                                game.player.use(currentToolIndexUse); 
                            } else { 
                                ui.setTip("Vô hiệu hóa!"); 
                                break; 
                            } 
                        } else if (game.tabIndex == 1) { 
                            // The question shown comes from TextPanel.emptyText.
                            TextPanel.emptyText = "Thoát ra?"; 
                            game.uiState = 32; 
                            pendingIndex = currentToolIndexUse; 
                            break; 
                        } 
                        game.uiState = 30; 
                        game.updateSlotHint(); 
                        break;
                    case 40: 
                        if (game.selItem == 0) { 
                            break; 
                        } 
                        int currentWeaponIndex = game.selItemCol; 
                        if (game.player.weapons.rows[currentWeaponIndex][0] <= 0 || game.player.weapons.rows[currentWeaponIndex][4] <= 0) { 
                            break; 
                        } 
                        game.tabIndex = 0; 
                        game.uiState = 41; 
                        break;
                    case 41: 
                        // Option 0 equips the selected weapon; option 1 asks for a discard unless
                        // it is the one equipped; after equipping, or with any other option, the
                        // list panel 40 returns.
                        if (game.tabIndex == 0) { 
                            game.player.stats[23] = game.selItemCol; 
                        } else if (game.tabIndex == 1) { 
                            int currentEquipmentIndex = game.selItemCol; 
                            if (currentEquipmentIndex == game.player.stats[23]) { 
                                ui.setTip("Không thể tháo vũ khí đang dùng!"); 
                                break; 
                            } 
                            TextPanel.emptyText = "Thoát ra?"; 
                            game.uiState = 42; 
                            pendingIndex = currentEquipmentIndex; 
                            break; 
                        } 
                        game.uiState = 40; 
                        game.updateSlotHint(); 
                        break;
                    case 60:
                        // System tab rows: 1 closes the panel, 2 opens volume (81), 3 opens the
                        // text page (82), 4 asks to return to the main menu (33).
                        switch(game.selItem) { 
                        case 1: 
                            game.uiState = 0; 
                            break;
                        case 2: 
                            setState((short)81); 
                            break;
                        case 3: 
                            setState((short)82); 
                            break;
                        case 4: 
                            setState((short)33); 
                            break;
                        } 
                        break;
                    } 
                } else if (game.menuState > 0) {
                    switch(game.menuState) { 
                    // Shop root: option 0 buys from inventory (1100), option 1 sells from the bag
                    // (1200); both start at grid cell 0.
                    case 1000: 
                        if (game.menuIndex == 0) { 
                            game.menuState = 1100; 
                        } else if (game.menuIndex == 1) { 
                            game.menuState = 1200; 
                        } 
                        game.selCol = 0; 
                        game.selRow = 0; 
                        game.updateItemHint(); 
                        break;
                    case 1100:
                        // Grid slot is selRow*10 + selCol, so rows 0 to 1 give slots 0 to 19.
                        // statValues keeps slot, unit price (column 5) and stock (column 4), and
                        // quantity starts at 1.
                        int currentInventorySlot = (game.selRow * 10) + game.selCol;
                        if (game.inventory.rows[currentInventorySlot][0] > 0 && game.inventory.rows[currentInventorySlot][4] > 0) {
                           game.statValues[0] = currentInventorySlot;
                           game.statValues[1] = game.inventory.rows[currentInventorySlot][5];
                           game.statValues[2] = game.inventory.rows[currentInventorySlot][4];
                           game.selIdx = 1; 
                           game.menuState = 1110; 
                        } else {
                           ui.setTip("Thanh trống, các mục chọn hợp lệ");
                           break;
                        }
                        break;
                    case 1200:
                        int currentToolSlot = (game.selRow * 10) + game.selCol;
                        if (game.player.bag.rows[currentToolSlot][0] > 0 && game.player.bag.rows[currentToolSlot][4] > 0) {
                           // Bag items with type 3 in column 1 cannot be sold.
                           if(game.player.bag.rows[currentToolSlot][1] == 3) { 
                               ui.setTip("Nhiệm vụ, không bán!");
                               break;
                           } 
                           game.statValues[0] = currentToolSlot;
                           // Sell price is half the item value, rounded down, for example 45 gives
                           // 22; the quantity starts at the full owned count.
                           game.statValues[1] = game.player.bag.rows[currentToolSlot][5] / 2;
                           game.statValues[2] = game.player.bag.rows[currentToolSlot][4];
                           game.selIdx = game.player.bag.rows[currentToolSlot][4]; 
                           game.menuState = 1210; 
                        } else {
                           ui.setTip("Thanh trống, các mục chọn hợp lệ");
                           break;
                        }
                        break;
                    case 2000: 
                        if (game.menuIndex == 0) { 
                            game.menuState = 2100; 
                        } else if (game.menuIndex == 1) {
                            // Refine needs at least 200 gold to enter; the 200 is charged only
                            // when the left soft key confirms 2211.
                            if(game.player.gold < 200) { 
                                ui.setTip("Giả mạo không phù hợp là cần thiết cho 200 vàng"); 
                                break; 
                            } 
                            game.menuState = 2200; 
                        } 
                        game.selCol = 0; 
                        game.selRow = 0; 
                        game.updateItemHint(); 
                        break;
                    case 2100:
                        int currentWeaponSlot = game.selCol;
                        if (game.player.weapons.rows[currentWeaponSlot][0] == 0) {
                            ui.setTip("Trang bị, chọn một vũ khí hiệu quả");
                            break;
                        }
                        // The equipped weapon cannot be sold; otherwise the slot and the column-10
                        // price go to 2110 for the left soft key.
                        if (currentWeaponSlot == game.player.stats[23]) {
                            ui.setTip("Không thể bán những vũ khí đã được trang bị"); 
                            break;
                        } else {
                           game.statValues[0] = currentWeaponSlot;
                           game.statValues[1] = game.player.weapons.rows[currentWeaponSlot][10];
                           game.menuState = 2110; 
                        }
                        break;
                    case 2200:
                        int currentStoneSlot = (game.selRow * 10) + game.selCol;
                        if (game.player.bag.rows[currentStoneSlot][0] > 0 && game.player.bag.rows[currentStoneSlot][4] > 0) {
                           // Only bag items with type 0 in column 1 are accepted as refine stones;
                           // the stone id is kept and one unit will be used.
                           if(game.player.bag.rows[currentStoneSlot][1] != 0) { 
                               ui.setTip("Không phải đá quý");
                               break;
                           } 
                           game.statValues[0] = currentStoneSlot;
                           game.statValues[1] = game.player.bag.rows[currentStoneSlot][0]; 
                           game.statValues[2] = 1; 
                           game.selIdx = 0;
                           game.menuState = 2210; 
                           game.updateItemHint();
                        } else {
                           ui.setTip("Thanh trống, các mục chọn hợp lệ");
                           break;
                        }
                        break;
                    case 2210:
                        int currentWeaponSlotRefine = game.selIdx;
                        if (game.player.weapons.rows[currentWeaponSlotRefine][0] == 0) {
                            ui.setTip("Trang bị, chọn một vũ khí hiệu quả");
                            break;
                        }
                        // A weapon whose column 8 has reached column 9 cannot be refined further;
                        // otherwise its index is kept and 2211 waits for the left soft key.
                        if (game.player.weapons.rows[currentWeaponSlotRefine][8] >= game.player.weapons.rows[currentWeaponSlotRefine][9]) {
                            ui.setTip("rèn vũ khí đã xong");
                            break;
                        } else {
                           game.statValues[3] = currentWeaponSlotRefine; 
                           game.menuState = 2211; 
                        }
                        break;
                    } 
                } else if (game.pendingAction[0] <= 0) { 
                    // With nothing open and no pending action, fire goes to the player's act.
                    game.player.act(this); 
                } 
        } 
    }

    /**
     * In-game shortcuts from digits, * and #, or the on-screen strip; key 0 toggles the map, and
     * menuState is not checked here.
     */
    private void handleShortcut(int key) {
        // Key 0 leaves the skill-text and map screens; leaving the map also clears backBuffer.
        if (gameState == 4 && key == 0) { 
            gameState = 2; 
            return; 
        }
        if (gameState == 6 && key == 0) { 
            gameState = 2; 
            game.backBuffer = null; 
            return; 
        }
        if (gameState != 2) { 
            return; 
        }
        // Other shortcuts need plain play with no script event, panel or pending action.
        if (game.scripts.currentEvent > 0 || game.uiState > 0 || game.pendingAction[0] > 0) {
            return; 
        }
        // Keys 1, 3, 7 and 9 use shortcut slots 1 to 4.
        switch (key) {
        case 0: 
            game.backBuffer = HudRenderer.loadImage("/SYS/map.png"); 
            gameState = 6; 
            break;
        case 1: 
            game.player.useShortcut(1); 
            break;
        case 3: 
            game.player.useShortcut(2); 
            break;
        case 7: 
            game.player.useShortcut(3); 
            break;
        case 9: 
            game.player.useShortcut(4); 
            break;
        case 10: 
           // The * key does nothing but show a tip when stats[6] equals stats[7]; otherwise it
           // uses the first slot findSlot(1) returns, or shows a tip when it returns a negative
           // value.
           if(game.player.stats[6] == game.player.stats[7]) { 
               ui.setTip("Bạn không cần điều trị");
               break;
           }
           int usableHealthItem = game.player.findSlot(1); 
           if (usableHealthItem >= 0) { 
                game.player.use(usableHealthItem);
           } else { 
               ui.setTip("Thuốc điều trị chấn thương!"); 
           }
           break;
        case 11: 
           if (game.player.stats[12] == game.player.stats[13]) { 
               ui.setTip("nội lực đầy");
               break;
           }
           int usableMagicItem = game.player.findSlot(2); 
           if (usableMagicItem >= 0) { 
                game.player.use(usableMagicItem);
           } else { 
               ui.setTip("Nội lực không đủ để tiếp tục!"); 
               break; 
           } 
           break;
        default: 
            break;
        }
    }

    public static int randomBelow(int limit) { 
        // Returns 0 to limit-1 by taking the magnitude and the remainder; for example -37 with
        // limit 24 gives 13. limit must be positive, since 0 throws ArithmeticException.
        int i = random.nextInt(); 
        if (i < 0) i = -i; 
        return i % limit; 
    }

    /**
     * Returns min up to max-1, with max excluded, and returns min when min >= max; for example (5,
     * 8) gives 5 + n%3, so 5 to 7.
     */
    public static int randomRange(int min, int max) { 
        if (min >= max) { 
            return min; 
        } 
        int n = random.nextInt(); 
        int n2 = max - min; 
        if (n < 0) n = -n; 
        return min + n % n2; 
    }

    public static int abs(int i) { 
        if (i < 0) { 
            i = -i; 
        } 
        return i; 
    }

    // Lưu game
    private boolean saveGame(int slot) {
        // Needs a running game and slot 1 to 3; otherwise it returns false without touching
        // storage.
        if (game != null && slot > 0) {
            // Fixed 15360-byte buffer; only pos bytes are stored. Writing past the end throws, and
            // the catch below turns that into false.
            byte[] buffer = new byte[15360]; // Buffer lưu trữ
            RecordStore rs = null; 
            try {
                int pos = 0; 
                
                // The store is created if missing, and record 1 holds the whole save.
                rs = RecordStore.openRecordStore(recordStoreNames[slot], true); 

                // Lưu thông tin map hiện tại
                buffer[0] = (byte)game.mapCount; pos++; 
                // Each byte written here must match the read order in startGame exactly; adding or
                // reordering a field requires changing both.
                buffer[1] = (byte)game.currentMap; pos++;
                
                // Lưu dữ liệu sự kiện và NPC cho tất cả map
                for(int m = 0; m < game.mapCount; m++) { 
                    for(int i = 0; i < game.events[m].rows.length; i++) { 
                        for(int j = 0; j < 7; j++) { 
                             // Values are cut to 16 bits, low byte first; startGame sign-extends
                             // the high byte when reading back.
                             buffer[pos] = (byte)game.events[m].rows[i][j]; pos++; 
                             buffer[pos] = (byte)(game.events[m].rows[i][j] >> 8); pos++; 
                        } 
                     }
                    for (int i2 = 0; i2 < game.npcs[m].rows.length; i2++) {
                        for (int j2 = 0; j2 < 7; j2++) {
                            buffer[pos] = (byte) game.npcs[m].rows[i2][j2]; pos++;
                            buffer[pos] = (byte) (game.npcs[m].rows[i2][j2] >> 8); pos++;
                        }
                    }
                }

                // Lưu chỉ số và trạng thái người chơi
                for(int i = 0; i < game.player.stats.length; i++) { 
                    buffer[pos] = (byte)game.player.stats[i]; pos++; 
                    buffer[pos] = (byte)(game.player.stats[i] >> 8); pos++;
                }
                for(int i2 = 0; i2 < game.player.state.length; i2++) { 
                    buffer[pos] = (byte)game.player.state[i2]; pos++; 
                    buffer[pos] = (byte)(game.player.state[i2] >> 8); pos++;
                }
                buffer[pos] = (byte)game.player.gold; pos++; 
                buffer[pos] = (byte)(game.player.gold >> 8); pos++;
                buffer[pos] = (byte)(game.player.gold >> 16); pos++;
                buffer[pos] = (byte)(game.player.gold >> 24); pos++; 
                
                // Lưu dữ liệu công cụ/túi đồ
                for(int i = 0; i < game.player.bag.rows.length; i++) { 
                    // Bag, weapon, mission and script cells keep only their low 8 bits.
                    for(int j = 0; j < 6; j++) { 
                        buffer[pos] = (byte)game.player.bag.rows[i][j]; 
                        pos++; 
                    } 
                }
                buffer[pos] = (byte)game.player.bag.rowCount; pos++; 
                
                // Lưu dữ liệu vật phẩm khác
                for(int i = 0; i < game.player.weapons.rows.length; i++) { 
                    for(int j = 0; j < 11; j++) { 
                        buffer[pos] = (byte)game.player.weapons.rows[i][j]; 
                        pos++; 
                    } 
                }
                buffer[pos] = (byte)game.player.weapons.rowCount; pos++; 
                
                // Lưu dữ liệu bảng trạng thái
                for(int i = 0; i < game.missions.rows.length; i++) { 
                     for(int j = 0; j < 15; j++) { 
                         buffer[pos] = (byte)game.missions.rows[i][j]; 
                         pos++; 
                     } 
                }
                
                // Lưu dữ liệu chiến đấu
                for(int i = 0; i < game.scripts.rows.length; i++) { 
                    for(int j = 0; j < 7; j++) { 
                        buffer[pos] = (byte)game.scripts.rows[i][j]; 
                        pos++; 
                    } 
                }
                
                // Ghi dữ liệu vào RecordStore
                if(rs.getNumRecords() > 0) { 
                    // Overwrites record 1 when present, otherwise adds it as the first record.
                    rs.setRecord(1, buffer, 0, pos); 
                } else { 
                    rs.addRecord(buffer, 0, pos); 
                }
                rs.closeRecordStore(); 
            } catch (Exception exception) {  
                // On failure the store is closed if it was opened, and the slot summary is left
                // unchanged.
                try { rs.closeRecordStore(); } catch (Exception e) { } 
                return false; 
            } 
            // The running counter becomes this slot's ID. header and grid hold bytes (they are
            // copied into a byte[] without casts), so the counter wraps from 127 to -128 and the
            // level is kept as one byte.
            saveData.header[0]++; 
            saveData.grid[slot - 1][0] = saveData.header[0]; 
            saveData.grid[slot - 1][1] = 1; 
            saveData.grid[slot - 1][2] = (byte) game.player.stats[14]; 
            // The result also depends on writing the header store, so a save whose record was
            // written still returns false if that step fails.
            return saveSettings(); 
        }
        return false; 
    }

    // Lưu cài đặt chung
    public final boolean saveSettings() {
        // Layout: 8 flag bytes, 9 slot-grid bytes (3 slots by 3), 3 header bytes, 20 bytes in all;
        // loadSettings reads the same order.
        byte[] buffer = new byte[256];
        try {
            RecordStore rs = RecordStore.openRecordStore(recordStoreNames[0], true);
            int pos = 0;
            for (int i = 0; i < 8; i++) { 
                buffer[pos] = saveData.flags[i]; 
                pos++; 
            }
            for (int i2 = 0; i2 < 3; i2++) {
                for (int j = 0; j < 3; j++) {
                    buffer[pos] = saveData.grid[i2][j]; 
                    pos++;
                }
            }
            for (int i3 = 0; i3 < 3; i3++) {
                buffer[pos] = saveData.header[i3]; 
                pos++;
            }
            // Keeps the header in record 1, replacing it when it exists.
            if(rs.getNumRecords() > 0) { 
                rs.setRecord(1, buffer, 0, pos); 
            } else { 
                rs.addRecord(buffer, 0, pos); 
            } 
            rs.closeRecordStore(); 
            return true; 
        } catch (Exception exception) { 
            exception.printStackTrace(); 
            return false; 
        }
    }

    // Tải cài đặt chung
    private boolean loadSettings() {
        try {
            RecordStore rs;
            int pos;
            // Opens without creating, so on first run the missing store throws and the method
            // returns false; an empty store also returns false.
            if ((rs = RecordStore.openRecordStore(recordStoreNames[0], false)).getNumRecords() <= 0) { 
                rs.closeRecordStore(); 
                return false; 
            }
            byte[] buffer = rs.getRecord(1);
            rs.closeRecordStore(); 
            pos = 0;
            // Reads the 20 bytes back in the order saveSettings wrote them; a shorter record
            // throws and returns false after part of saveData has been filled.
            for (int i = 0; i < 8; i++) { 
                saveData.flags[i] = buffer[pos]; 
                pos++; 
            }
            for (int i2 = 0; i2 < 3; i2++) {
                for (int j = 0; j < 3; j++) {
                    saveData.grid[i2][j] = buffer[pos]; 
                    pos++;
                }
            }
            for (int i3 = 0; i3 < 3; i3++) {
                saveData.header[i3] = buffer[pos]; 
                pos++;
            }
            return true; 
        } catch (Exception exception) { 
            return false; 
        }
    }
}
