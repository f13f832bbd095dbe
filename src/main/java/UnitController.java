/**
 * Runs every map unit of a level, using a static per-type table (unitStats) and two per-unit
 * tables. loadLevel reads the unit rows through the inherited table loader and builds unitState
 * beside them, holding each unit's pixel position, direction, action, speed, cooldown and hit
 * display. updateUnits is then called each frame to animate, move, fight and kill units, choosing
 * a branch by each type's behavior code. Units share the scene's tile layers: layer 1 holds the
 * index of the unit on each tile, layer 3 marks walkable tiles with 1, layer 4 holds effect ids
 * that can hit units, and layer 5 receives drop slots. updateMovement is a separate scripted walk
 * toward targetX/targetY that runs while inScript is nonzero, and updateUnits does nothing during
 * that time. Tile columns rows[1]/rows[2], pixel columns unitState[1]/[2] and the layer-1 entry
 * move together, so any move must update all three.
 */
final class UnitController extends DataTable {
   /**
    * Per-type stats indexed by rows[index][0]. Column 0 holds the type's number and selects the
    * boss pattern; column 1 picks the behavior branch; column 3 picks melee (0) or ranged (1).
    * Column 4 is copied into health and columns 5 and 6 into the damage range; column 7 is the
    * experience awarded on death and column 8 the attack cooldown in frames.
    */
   public static int[][] unitStats = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0}, {1, 0, 1, 0, 0, 0, 0, 0, 0}, {2, 1, 1, 0, 0, 0, 0, 0, 0}, {3, 1, 1, 0, 0, 0, 0, 0, 0}, {4, 1, 1, 0, 0, 0, 0, 0, 0}, {5, 7, 1, 0, 0, 0, 0, 0, 0}, {6, 1, 1, 0, 0, 0, 0, 0, 0}, {7, 6, 1, 0, 0, 0, 0, 0, 0}, {8, 7, 1, 0, 0, 0, 0, 0, 0}, {9, 7, 1, 0, 0, 0, 0, 0, 0}, {10, 2, 1, 0, 999, 999, 999, 999, 0}, {11, 2, 1, 0, 999, 999, 999, 999, 0}, {12, 2, 1, 0, 999, 999, 999, 999, 0}, {13, 2, 1, 0, 999, 999, 999, 999, 0}, {14, 2, 1, 0, 999, 999, 999, 999, 0}, {15, 2, 1, 0, 999, 999, 999, 999, 0}, {16, 2, 1, 0, 999, 999, 999, 999, 0}, {17, 4, 1, 0, 2000, 100, 150, 200, 30}, {18, 4, 1, 0, 5000, 160, 350, 400, 30}, {19, 4, 1, 0, 200, 10, 20, 30, 30}, {20, 4, 1, 0, 420, 15, 30, 50, 30}, {21, 5, 1, 0, 500, 30, 40, 60, 30}, {22, 4, 1, 0, 700, 40, 60, 70, 20}, {23, 4, 1, 1, 700, 20, 40, 80, 30}, {24, 5, 2, 0, 3000, 50, 70, 300, 100}, {25, 4, 1, 0, 2200, 70, 100, 150, 40}, {26, 4, 1, 0, 1000, 100, 130, 200, 20}, {27, 5, 2, 0, 9000, 160, 240, 1500, 100}, {28, 4, 1, 0, 800, 60, 80, 100, 30}, {29, 5, 2, 0, 5000, 100, 150, 800, 100}, {30, 2, 1, 0, 999, 999, 999, 999, 0}, {31, 2, 1, 0, 999, 999, 999, 999, 0}};
   /**
    * Tile offsets (x, y) that updateBoss checks for incoming effects: x from -2 to 2 on the unit's
    * row and on the row above, ten tiles in all, so a large unit can be hit anywhere on a
    * five-by-two footprint.
    */
   private static int[][] neighborOffsets = new int[][]{{0, 0}, {-1, 0}, {-2, 0}, {1, 0}, {2, 0}, {0, -1}, {-1, -1}, {-2, -1}, {1, -1}, {2, -1}};
   /**
    * Runtime state, 18 ints per unit. [0] is the move direction (0 lowers y, 1 raises y, 2 lowers
    * x, 3 raises x) and [1]/[2] the pixel centre; [4]/[5] are the spawn tile and [6]/[7] the
    * candidate tile of the current step. [8] is the action (0 idle, 1 walk, 2 hit, 3 dying, 4
    * attack, 9 pushed back). [9] is walk speed in pixels, [10] the cooldown counter, [13]-[15] the
    * damage display flag, amount and timer, [16] hits since the last push, and [17] the facing
    * that picks the clip.
    */
   public int[][] unitState;
   /**
    * One animator per unit; its playing flag turning false is the signal every behavior uses to
    * choose its next action, and blocked moves clear it to force an earlier choice.
    */
   public SpriteAnimator[] sprites;
   /**
    * Second animator per unit, placed 20 pixels above the unit when damage lands and given a clip
    * from randomBelow(8).
    */
   public SpriteAnimator[] overlays;
   /**
    * Scripted-walk mode: while nonzero, updateUnits skips all units and updateMovement drives the
    * walk; updateMovement sets it to 2 on arrival and does not reset it.
    */
   public int inScript = 0;
   /**
    * Target tile column for the scripted walk; compared with rows[1], as targetY is with rows[2].
    */
   public int targetX = 0;
   public int targetY = 0;
   /**
    * Pixels a scripted or wandering unit moves per frame; with a 16-pixel tile a unit crosses a
    * tile in four frames.
    */
   public static int moveStep = 4;
   /**
    * Push-back distance in pixels per frame for actions 2 and 9. It is one field for the whole
    * controller, so the value last set by any hit (0, 1, 4 or 5) applies to every unit currently
    * pushed back.
    */
   private int strideLength = 2;
   /**
    * Maps a wander roll of 0 to 7 to an action: 0 to 3 become directions and the other entries
    * give 4, meaning stand still, so half of those rolls idle.
    */
   private static int[] actionTable = new int[]{0, 1, 2, 3, 4, 4, 4, 4, 4};
   /**
    * Deaths per unit type, indexed like unitStats; cleared by loadLevel and raised only when a
    * behavior-4 unit finishes dying.
    */
   public static int[] killCounts;
   /**
    * Running total raised beside killCounts; loadLevel does not clear it.
    */
   public static int totalKills;
   public static int bonusCount;

   /**
    * Loads the unit rows, whose columns are: type (0), tile x and y (1, 2), damage range (3, 4),
    * health (5) and alive flag (6). It then derives the runtime state from them. Must run before
    * any update, since unitState and killCounts are created only here.
    */
   public final void loadLevel(String path) {
      this.loadFromResource(path, 1);
      // Columns 13-15 are not written below and rely on the new array starting at zero.
      this.unitState = new int[this.capacity][18];
      killCounts = new int[unitStats.length];

      for(int index = 0; index < this.capacity; ++index) {
         this.unitState[index][0] = 1;
         // Pixel centre of the tile: with tileSize 16 and halfTile 8, tile 3 gives 3 * 16 + 8 =
         // 56, and 56 >> tileShift (4) maps back to tile 3 in the movement code.
         this.unitState[index][1] = this.rows[index][1] * GameScene.tileSize + GameScene.halfTile;
         this.unitState[index][2] = this.rows[index][2] * GameScene.tileSize + GameScene.halfTile;
         this.unitState[index][3] = 3;
         this.unitState[index][4] = this.rows[index][1];
         this.unitState[index][5] = this.rows[index][2];
         this.unitState[index][8] = 0;
         this.unitState[index][9] = 2;
         // A random starting cooldown, so units loaded together do not all act on the same frame.
         this.unitState[index][10] = GameScreen.randomBelow(40);
         this.unitState[index][11] = 0;
         this.unitState[index][12] = 0;
         this.unitState[index][16] = 0;
         this.unitState[index][17] = 1;
         // Every loaded row starts alive, whatever the resource held in column 6.
         this.rows[index][6] = 1;
         // Only behavior-4 units take health and damage from the type table; all others keep the
         // values read from the resource.
         if (unitStats[this.rows[index][0]][1] == 4) {
            this.rows[index][5] = unitStats[this.rows[index][0]][4];
            this.rows[index][3] = unitStats[this.rows[index][0]][5];
            this.rows[index][4] = unitStats[this.rows[index][0]][6];
         }
      }

   }

   /**
    * Writes every unit's runtime state back to the loadLevel start values and also zeroes the hit
    * display columns 13-15. Pixel position is taken from the tile currently in rows[1]/[2], not
    * the spawn tile. Health, the alive flag and killCounts are left as they are.
    */
   public final void resetUnits() {
      for(int index = 0; index < this.capacity; ++index) {
         this.unitState[index][0] = 1;
         this.unitState[index][1] = this.rows[index][1] * GameScene.tileSize + GameScene.halfTile;
         this.unitState[index][2] = this.rows[index][2] * GameScene.tileSize + GameScene.halfTile;
         this.unitState[index][3] = 3;
         this.unitState[index][4] = this.rows[index][1];
         this.unitState[index][5] = this.rows[index][2];
         this.unitState[index][8] = 0;
         this.unitState[index][9] = 2;
         this.unitState[index][10] = GameScreen.randomBelow(40);
         this.unitState[index][11] = 0;
         this.unitState[index][12] = 0;
         this.unitState[index][13] = 0;
         this.unitState[index][14] = 0;
         this.unitState[index][15] = 0;
         this.unitState[index][16] = 0;
         this.unitState[index][17] = 1;
      }

   }

   /**
    * Marks a unit dead and frees its layer-1 tile. An index at or past rowCount is ignored. A tile
    * at or past mapWidth/mapHeight would index outside the layer, so in that case only the flag is
    * cleared.
    */
   public final void removeUnit(int index, GameScene scene) {
      if (index < this.rowCount) {
         this.rows[index][6] = 0;
         if (this.rows[index][1] >= scene.mapWidth || this.rows[index][2] >= scene.mapHeight) {
            return;
         }

         scene.tileMap[1][this.rows[index][2]][this.rows[index][1]] = 0;
      }

   }

   /**
    * Scripted walk of one unit toward (targetX, targetY), called each frame while inScript is
    * nonzero. Each time the clip ends it picks a direction, closing the row gap before the column
    * gap; from (2,5) toward (4,1) the first choice is 0 because 5 > 1. While walking it moves
    * moveStep pixels per frame and updates the tile and occupancy as it goes.
    */
   public final void updateMovement(int index, byte[][][] tiles) {
      if (this.inScript != 0) {
         this.sprites[index].advance();
         if (!this.sprites[index].playing) {
            // Already on the target tile: idle.
            if (this.rows[index][1] == this.targetX && this.rows[index][2] == this.targetY) {
               this.unitState[index][8] = 0;
            } else if (this.rows[index][2] > this.targetY) {
               this.unitState[index][8] = 1;
               this.unitState[index][0] = 0;
               this.unitState[index][17] = 0;
            } else if (this.rows[index][2] < this.targetY) {
               this.unitState[index][8] = 1;
               this.unitState[index][0] = 1;
               this.unitState[index][17] = 1;
            } else if (this.rows[index][1] > this.targetX) {
               this.unitState[index][8] = 1;
               this.unitState[index][0] = 2;
               this.unitState[index][17] = 2;
            } else if (this.rows[index][1] < this.targetX) {
               this.unitState[index][8] = 1;
               this.unitState[index][0] = 3;
               this.unitState[index][17] = 3;
            }

            // animTable is indexed by action, then facing; walking with facing 0 uses
            // animTable[1][0].
            this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
         }

         if (this.unitState[index][8] == 1) {
            switch(this.unitState[index][0]) {
            case 0:
               this.unitState[index][2] -= moveStep;
               break;
            case 1:
               this.unitState[index][2] += moveStep;
               break;
            case 2:
               this.unitState[index][1] -= moveStep;
               break;
            case 3:
               this.unitState[index][1] += moveStep;
            }

            this.sprites[index].setPosition(this.unitState[index][1], this.unitState[index][2]);
            // Clears the old tile only if it still holds this unit, so another unit's entry is not
            // wiped.
            if (tiles[1][this.rows[index][2]][this.rows[index][1]] == index) {
               tiles[1][this.rows[index][2]][this.rows[index][1]] = 0;
            }

            // The tile follows the pixel centre through the shift, so the new tile is claimed in
            // layer 1 as soon as the centre crosses into it.
            this.rows[index][1] = this.unitState[index][1] >> GameScene.tileShift;
            this.rows[index][2] = this.unitState[index][2] >> GameScene.tileShift;
            tiles[1][this.rows[index][2]][this.rows[index][1]] = (byte)index;
            // Arrival is tested on the tile, not the pixel centre, so the unit stops as soon as
            // its centre enters the target tile; inScript becomes 2 and the idle clip plays.
            if (this.rows[index][1] == this.targetX && this.rows[index][2] == this.targetY) {
               this.inScript = 2;
               this.unitState[index][8] = 0;
               this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
            }
         }

      }
   }

   /**
    * Per-frame update of every alive unit; it runs only when inScript is zero or below. The type's
    * behavior code picks the branch: 1, 6 and 7 loop clip 0, 2 loops clip 1, 3 wanders, 4 fights
    * the player and can be hit, and 5 runs the boss logic. Any other code does nothing.
    */
   public final void updateUnits(GameScene scene) {
      if (this.inScript <= 0) {
         byte[][][] tiles = scene.tileMap;
         int width = scene.pixelWidth;
         int height = scene.pixelHeight;
         int nextX = 0;
         int nextY = 0;

         // Bounded by unitState.length, which loadLevel sized to capacity, so rows must have at
         // least that many entries.
         for(int index = 0; index < this.unitState.length; ++index) {
            // Column 6 is the alive flag; dead units are skipped entirely, animations included.
            if (this.rows[index][6] == 1) {
               int value;
               byte effectId;
               switch(unitStats[this.rows[index][0]][1]) {
               case 1:
               case 6:
               case 7:
                  this.sprites[index].advance();
                  if (!this.sprites[index].playing) {
                     this.sprites[index].play(0);
                  }
                  break;
               case 2:
                  this.sprites[index].advance();
                  if (!this.sprites[index].playing) {
                     this.sprites[index].play(1);
                  }
                  break;
               // Wanderers step moveStep pixels per frame in direction [0] while their action is
               // walk.
               case 3:
                  this.sprites[index].advance();
                  if (this.unitState[index][8] == 1) {
                     switch(this.unitState[index][0]) {
                     case 0:
                        nextX = this.unitState[index][1];
                        nextY = this.unitState[index][2] - moveStep;
                        break;
                     case 1:
                        nextX = this.unitState[index][1];
                        nextY = this.unitState[index][2] + moveStep;
                        break;
                     case 2:
                        nextX = this.unitState[index][1] - moveStep;
                        nextY = this.unitState[index][2];
                        break;
                     case 3:
                        nextX = this.unitState[index][1] + moveStep;
                        nextY = this.unitState[index][2];
                     }

                     // The step is taken only if the new pixel stays inside the map's pixel size
                     // and its tile is empty or already this unit's, and walkable (layer 3 equal
                     // to 1). Then pixel, sprite, old and new occupancy and tile columns all move
                     // together.
                     if (nextX >= 0 && nextX < width && nextY >= 0 && nextY < height) {
                        this.unitState[index][6] = nextX >> GameScene.tileShift;
                        this.unitState[index][7] = nextY >> GameScene.tileShift;
                        if ((tiles[1][this.unitState[index][7]][this.unitState[index][6]] == 0 || tiles[1][this.unitState[index][7]][this.unitState[index][6]] == index) && tiles[3][this.unitState[index][7]][this.unitState[index][6]] == 1) {
                           this.unitState[index][1] = nextX;
                           this.unitState[index][2] = nextY;
                           this.sprites[index].setPosition(nextX, nextY);
                           tiles[1][this.rows[index][2]][this.rows[index][1]] = 0;
                           tiles[1][this.unitState[index][7]][this.unitState[index][6]] = (byte)index;
                           this.rows[index][1] = this.unitState[index][6];
                           this.rows[index][2] = this.unitState[index][7];
                        } else {
                           // A blocked step ends the clip, so the choice below picks a new action
                           // on this same frame.
                           this.sprites[index].playing = false;
                        }
                     } else {
                        this.sprites[index].playing = false;
                     }
                  }

                  if (!this.sprites[index].playing) {
                     // Roll through actionTable: a roll of 2 walks in direction 2, and a roll of 6
                     // gives 4, which idles.
                     value = GameScreen.randomBelow(8);
                     value = actionTable[value];
                     if (value == 4) {
                        this.unitState[index][8] = 0;
                     } else {
                        this.unitState[index][8] = 1;
                        this.unitState[index][0] = value;
                        // Only sideways directions update facing [17], so a vertical move keeps
                        // the last side-facing clip.
                        if (this.unitState[index][0] == 2 || this.unitState[index][0] == 3) {
                           this.unitState[index][17] = this.unitState[index][0];
                        }
                     }

                     this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                  }
                  break;
               // Fighter: counts down the cooldown and the damage display, chooses a new action
               // when the clip ends, moves while the clip plays, and then checks its tile for an
               // incoming effect.
               case 4:
                  this.overlays[index].advance();
                  this.sprites[index].advance();
                  // The cooldown stops at zero; the attack code below acts only when it is exactly
                  // 0.
                  if (this.unitState[index][10] > 0) {
                     --this.unitState[index][10];
                  }

                  // The display timer rises by 4 per frame and the flag clears once it passes 40,
                  // which is on the 11th frame.
                  if (this.unitState[index][13] == 1) {
                     this.unitState[index][15] += 4;
                     if (this.unitState[index][15] > 40) {
                        this.unitState[index][13] = 0;
                     }
                  }

                  // Decisions wait for the current clip to finish, so a hit, attack or death clip
                  // plays through before anything else is chosen.
                  if (!this.sprites[index].playing) {
                     switch(this.unitState[index][8]) {
                     // The dying clip has ended: take the unit out of play and free its tile.
                     case 3:
                        this.rows[index][5] = 0;
                        this.rows[index][6] = 0;
                        tiles[1][this.rows[index][2]][this.rows[index][1]] = 0;
                        // a dead unit is counted and may leave a drop on its tile
                        if (this.rows[index][6] <= 0) {
                           // Counted once per death, because the unit is skipped as dead on later
                           // frames.
                           ++killCounts[this.rows[index][0]];
                           ++totalKills;
                           // A roll of 70 or less drops something, split by the thresholds below.
                           // Examples: 27 gives item type 2, 34 gives type 8, and 50 gives type 0
                           // with an amount from randomRange(5, 30).
                           value = GameScreen.randomBelow(100);
                           if (value <= 70) {
                              int itemType;
                              int amount;
                              if (value < 10) {
                                 itemType = 3;
                                 amount = 1;
                              } else if (value < 20) {
                                 itemType = 4;
                                 amount = 1;
                              } else if (value < 25) {
                                 itemType = 1;
                                 amount = 1;
                              } else if (value < 30) {
                                 itemType = 2;
                                 amount = 1;
                              } else if (value < 33) {
                                 itemType = 7;
                                 amount = 1;
                              } else if (value < 36) {
                                 itemType = 8;
                                 amount = 1;
                              } else {
                                 itemType = 0;
                                 amount = GameScreen.randomRange(5, 30);
                              }

                              SlotTable drops = scene.drops;
                              int tileX = this.rows[index][1];
                              int tileY = this.rows[index][2];

                              // Slot 0 is never handed out, so 0 in layer 5 can mean no drop. The
                              // first slot with column 0 at zero or below is taken; if none is
                              // free, nothing is dropped.
                              for(int slot = 1; slot < drops.rows.length; ++slot) {
                                 if (drops.rows[slot][0] <= 0) {
                                    // Column 0 marks the slot in use: 1 for item type 0 and 2 for
                                    // any other type.
                                    drops.rows[slot][0] = 1;
                                    if (itemType > 0) {
                                       drops.rows[slot][0] = 2;
                                    }

                                    drops.rows[slot][1] = tileX;
                                    drops.rows[slot][2] = tileY;
                                    drops.rows[slot][3] = itemType;
                                    drops.rows[slot][4] = amount;
                                    drops.rows[slot][5] = 400;
                                    drops.rows[slot][6] = 1;
                                    // Pixel centre of the drop tile, built with a shift instead of
                                    // the multiply used in loadLevel; the two agree when tileSize
                                    // equals 1 << tileShift.
                                    drops.rows[slot][7] = (tileX << GameScene.tileShift) + GameScene.halfTile;
                                    drops.rows[slot][8] = (tileY << GameScene.tileShift) + GameScene.halfTile;
                                    // Layer 5 stores the slot number so the drop can be found from
                                    // its tile.
                                    scene.tileMap[5][tileY][tileX] = (byte)slot;
                                    break;
                                 }
                              }
                           }
                        }
                        break;
                     // Any action other than a finished death.
                     default:
                        // Health gone but still alive: start the dying clip once and award the
                        // type's experience; the unit is removed when that clip ends, in the case
                        // above.
                        if (this.rows[index][5] <= 0 && this.rows[index][6] > 0) {
                           this.unitState[index][8] = 3;
                           this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                           scene.player.addExp(unitStats[this.rows[index][0]][7]);
                        } else {
                           // Column 3 of the type: 0 selects the melee branch and 1 the ranged
                           // branch; other values choose nothing here.
                           value = unitStats[this.rows[index][0]][3];
                           if (value == 0) {
                              // melee: close in on the player and strike when adjacent
                              int distX = GameScreen.abs(scene.player.state[1] - this.unitState[index][1]);
                              int distY = GameScreen.abs(scene.player.state[2] - this.unitState[index][2]);
                              if (!this.sprites[index].playing) {
                                 // Melee bands: under 50 stand facing the player, over 200 stand,
                                 // 121 to 200 wander at speed 2, and 50 to 120 chase at speed 4.
                                 // Example: a distance of 80 chases, facing the player, and
                                 // findFreeDirection may turn it aside if the next tile is
                                 // blocked.
                                 if (distX + distY < 50) {
                                    this.unitState[index][8] = 0;
                                    this.unitState[index][9] = 2;
                                    this.faceTowards(index, scene.player.stats[1], scene.player.stats[2]);
                                 } else if (distX + distY > 200) {
                                    this.unitState[index][8] = 0;
                                    this.unitState[index][9] = 2;
                                    this.faceTowards(index, scene.player.stats[1], scene.player.stats[2]);
                                 } else if (distX + distY > 120) {
                                    this.unitState[index][8] = 1;
                                    this.unitState[index][9] = 2;
                                    this.unitState[index][0] = GameScreen.randomBelow(4);
                                    if (this.unitState[index][0] == 2 || this.unitState[index][0] == 3) {
                                       this.unitState[index][17] = this.unitState[index][0];
                                    }
                                 } else {
                                    this.unitState[index][8] = 1;
                                    this.unitState[index][9] = 4;
                                    // A chase restarts the cooldown at a random value below the
                                    // type's cooldown, so the first strike after closing in comes
                                    // after a random delay.
                                    this.unitState[index][10] = GameScreen.randomBelow(this.getCooldown(index));
                                    this.faceTowards(index, scene.player.stats[1], scene.player.stats[2]);
                                    this.findFreeDirection(index, scene);
                                 }

                                 this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                              }

                              // When the cooldown hits 0 and the player's state[6] is positive, it
                              // strikes only within 30 pixels, and the cooldown resets either way.
                              // Between 30 and 49 the unit stands but does not strike.
                              if (this.unitState[index][10] == 0 && scene.player.state[6] > 0) {
                                 if (distX + distY < 30) {
                                    this.unitState[index][8] = 4;
                                    this.faceTowards(index, scene.player.stats[1], scene.player.stats[2]);
                                    this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                                    // The damage effect is placed at the player's stats[1]/[2],
                                    // with damage drawn from the unit's range in rows[3] to
                                    // rows[4].
                                    scene.effects.allocate(scene, scene.player.stats[1], scene.player.stats[2], 2, GameScreen.randomRange(this.rows[index][3], this.rows[index][4]), 0, 0, 0, 0, 30, 0, 0);
                                 }

                                 this.unitState[index][10] = this.getCooldown(index);
                              }
                           } else if (value == 1) {
                              // ranged: keep some distance and shoot along the facing direction
                              int distX = GameScreen.abs(scene.player.state[1] - this.unitState[index][1]);
                              int distY = GameScreen.abs(scene.player.state[2] - this.unitState[index][2]);
                              if (!this.sprites[index].playing) {
                                 // Ranged bands: under 110 stand facing the player, over 200
                                 // stand, 161 to 200 wander, and 110 to 160 approach. Shots fire
                                 // under 120, so while standing close or early in an approach.
                                 if (distX + distY < 110) {
                                    this.unitState[index][8] = 0;
                                    this.unitState[index][9] = 2;
                                    this.faceTowards(index, scene.player.stats[1], scene.player.stats[2]);
                                 } else if (distX + distY > 200) {
                                    this.unitState[index][8] = 0;
                                    this.unitState[index][9] = 2;
                                    this.faceTowards(index, scene.player.stats[1], scene.player.stats[2]);
                                 } else if (distX + distY > 160) {
                                    this.unitState[index][8] = 1;
                                    this.unitState[index][9] = 2;
                                    this.unitState[index][0] = GameScreen.randomBelow(4);
                                    if (this.unitState[index][0] == 2 || this.unitState[index][0] == 3) {
                                       this.unitState[index][17] = this.unitState[index][0];
                                    }
                                 } else {
                                    this.unitState[index][8] = 1;
                                    this.unitState[index][9] = 4;
                                    this.unitState[index][10] = GameScreen.randomBelow(this.getCooldown(index));
                                    this.faceTowards(index, scene.player.stats[1], scene.player.stats[2]);
                                    this.findFreeDirection(index, scene);
                                 }

                                 this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                              }

                              // Unlike the melee branch, the player's state[6] is not checked
                              // before firing.
                              if (this.unitState[index][10] == 0) {
                                 if (distX + distY < 120) {
                                    this.unitState[index][8] = 4;
                                    this.faceTowards(index, scene.player.stats[1], scene.player.stats[2]);
                                    this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                                    // The shot starts on the unit's tile. The 8 goes in the x or y
                                    // slot by facing: 0 gives y -8, 1 gives y 8, 2 gives x -8, 3
                                    // gives x 8, and the last argument repeats the facing.
                                    switch(this.unitState[index][17]) {
                                    case 0:
                                       scene.effects.allocate(scene, this.rows[index][1], this.rows[index][2], 2, GameScreen.randomRange(this.rows[index][3], this.rows[index][4]), 0, 0, 0, -8, 30, 1, 0);
                                       break;
                                    case 1:
                                       scene.effects.allocate(scene, this.rows[index][1], this.rows[index][2], 2, GameScreen.randomRange(this.rows[index][3], this.rows[index][4]), 0, 0, 0, 8, 30, 1, 1);
                                       break;
                                    case 2:
                                       scene.effects.allocate(scene, this.rows[index][1], this.rows[index][2], 2, GameScreen.randomRange(this.rows[index][3], this.rows[index][4]), 0, 0, -8, 0, 30, 1, 2);
                                       break;
                                    case 3:
                                       scene.effects.allocate(scene, this.rows[index][1], this.rows[index][2], 2, GameScreen.randomRange(this.rows[index][3], this.rows[index][4]), 0, 0, 8, 0, 30, 1, 3);
                                       break;
                                    default:
                                       break;
                                    }
                                 }

                                 this.unitState[index][10] = this.getCooldown(index);
                              }
                           }
                        }
                     }
                  } else {
                     // While a clip plays, walk (1) moves by speed [9] and actions 2 and 9 slide
                     // back by strideLength; idle, attack and dying stay in place.
                     switch(this.unitState[index][8]) {
                     case 1:
                        switch(this.unitState[index][0]) {
                        case 0:
                           nextX = this.unitState[index][1];
                           nextY = this.unitState[index][2] - this.unitState[index][9];
                           break;
                        case 1:
                           nextX = this.unitState[index][1];
                           nextY = this.unitState[index][2] + this.unitState[index][9];
                           break;
                        case 2:
                           nextX = this.unitState[index][1] - this.unitState[index][9];
                           nextY = this.unitState[index][2];
                           break;
                        case 3:
                           nextX = this.unitState[index][1] + this.unitState[index][9];
                           nextY = this.unitState[index][2];
                        }

                        if (nextX >= 0 && nextX < width && nextY >= 0 && nextY < height) {
                           this.unitState[index][6] = nextX >> GameScene.tileShift;
                           this.unitState[index][7] = nextY >> GameScene.tileShift;
                           if ((tiles[1][this.unitState[index][7]][this.unitState[index][6]] == 0 || tiles[1][this.unitState[index][7]][this.unitState[index][6]] == index) && tiles[3][this.unitState[index][7]][this.unitState[index][6]] == 1) {
                              this.unitState[index][1] = nextX;
                              this.unitState[index][2] = nextY;
                              this.sprites[index].setPosition(nextX, nextY);
                              tiles[1][this.rows[index][2]][this.rows[index][1]] = 0;
                              tiles[1][this.unitState[index][7]][this.unitState[index][6]] = (byte)index;
                              this.rows[index][1] = this.unitState[index][6];
                              this.rows[index][2] = this.unitState[index][7];
                           } else {
                              this.sprites[index].playing = false;
                           }
                        } else {
                           this.sprites[index].playing = false;
                        }
                        break;
                     case 2:
                     case 9:
                        // pushed back against the facing direction
                        switch(this.unitState[index][17]) {
                        case 0:
                           nextY = this.unitState[index][2] + this.strideLength;
                           nextX = this.unitState[index][1];
                           break;
                        case 1:
                           nextY = this.unitState[index][2] - this.strideLength;
                           nextX = this.unitState[index][1];
                           break;
                        case 2:
                           nextX = this.unitState[index][1] + this.strideLength;
                           nextY = this.unitState[index][2];
                           break;
                        case 3:
                           nextX = this.unitState[index][1] - this.strideLength;
                           nextY = this.unitState[index][2];
                        }

                        // Same bounds, occupancy and walkable test as walking; a blocked push ends
                        // the hit clip early.
                        if (nextX >= 0 && nextX < width && nextY >= 0 && nextY < height) {
                           this.unitState[index][6] = nextX >> GameScene.tileShift;
                           this.unitState[index][7] = nextY >> GameScene.tileShift;
                           if ((tiles[1][this.unitState[index][7]][this.unitState[index][6]] == 0 || tiles[1][this.unitState[index][7]][this.unitState[index][6]] == index) && tiles[3][this.unitState[index][7]][this.unitState[index][6]] == 1) {
                              this.unitState[index][1] = nextX;
                              this.unitState[index][2] = nextY;
                              this.sprites[index].setPosition(nextX, nextY);
                              tiles[1][this.rows[index][2]][this.rows[index][1]] = 0;
                              tiles[1][this.unitState[index][7]][this.unitState[index][6]] = (byte)index;
                              this.rows[index][1] = this.unitState[index][6];
                              this.rows[index][2] = this.unitState[index][7];
                           } else {
                              this.sprites[index].playing = false;
                           }
                        } else {
                           this.sprites[index].playing = false;
                        }
                     }
                  }

                  // An effect in layer 4 on the unit's tile counts only if its column 3 is 1 and
                  // the unit still has health. Once counted, it is consumed below whether it hits
                  // or misses.
                  if ((effectId = tiles[4][this.rows[index][2]][this.rows[index][1]]) > 0 && scene.effects.rows[effectId][3] == 1 && this.rows[index][5] > 0) {
                     value = GameScreen.randomBelow(100);
                     // player.stats[11] works as a hit chance in percent: with 80, a roll of 85
                     // misses and shows 0 damage, while a roll of 40 subtracts the effect's column
                     // 4 from health.
                     if (value > scene.player.stats[11]) {
                        this.unitState[index][13] = 1;
                        this.unitState[index][14] = 0;
                        this.unitState[index][15] = 0;
                     } else {
                        this.unitState[index][13] = 1;
                        this.unitState[index][14] = scene.effects.rows[effectId][4];
                        this.unitState[index][15] = 0;
                        this.rows[index][5] -= scene.effects.rows[effectId][4];
                        // A unit already pushed back (9) keeps that action rather than switching
                        // to hit.
                        if (this.unitState[index][8] != 9) {
                           this.unitState[index][8] = 2;
                        }

                        this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                        this.overlays[index].play(GameScreen.randomBelow(8));
                        this.overlays[index].setPosition(this.unitState[index][1], this.unitState[index][2] - 20);
                     }

                     // Every counted effect raises the count, misses included; the third one, or a
                     // fatal hit, forces a push back with stride 4 and resets the count.
                     ++this.unitState[index][16];
                     if (this.unitState[index][16] > 2 || this.rows[index][5] <= 0) {
                        this.strideLength = 4;
                        this.unitState[index][16] = 0;
                        this.unitState[index][8] = 9;
                        this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                     }

                     // Effect column 5 can override the stride, each time forcing action 9: 1 sets
                     // 0 (no movement), 2 sets 1, 3 sets 5. Because the stride is shared, this
                     // also changes the push of other units being pushed back.
                     switch(scene.effects.rows[effectId][5]) {
                     case 1:
                        this.strideLength = 0;
                        this.unitState[index][8] = 9;
                        this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                        break;
                     case 2:
                        this.strideLength = 1;
                        this.unitState[index][8] = 9;
                        this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                        break;
                     case 3:
                        this.strideLength = 5;
                        this.unitState[index][8] = 9;
                        this.sprites[index].play(Constants.animTable[this.unitState[index][8]][this.unitState[index][17]]);
                     }

                     // Removed from both the tile and the effect table, so each effect is counted
                     // once.
                     tiles[4][this.rows[index][2]][this.rows[index][1]] = 0;
                     scene.effects.clearRow(effectId);
                  }
                  break;
               // Boss patterns are keyed by the type number in column 0: 21 and 24 share one, 27
               // and 29 another.
               case 5:
                  switch(unitStats[this.rows[index][0]][0]) {
                  case 21:
                  case 24:
                     this.updateBoss(scene, index, 1);
                     // Fires when frameIndex is 2, stepIndex is 13 and frameTick % 3 is 1. Three
                     // effects of damage 20 are spawned: one from the unit's tile with 3 -
                     // randomRange(0, 6) in the x slot, and two from four columns left and right,
                     // one row down, spreading outward.
                     if (this.sprites[index].frameIndex == 2 && this.sprites[index].stepIndex == 13 && this.sprites[index].frameTick % 3 == 1) {
                        scene.effects.allocate(scene, this.rows[index][1], this.rows[index][2], 2, 20, 0, 0, 3 - GameScreen.randomRange(0, 6), 11, 100, 3, 1);
                        scene.effects.allocate(scene, this.rows[index][1] - 4, this.rows[index][2] + 1, 2, 20, 0, 0, -GameScreen.randomRange(2, 5), 9, 100, 3, 1);
                        scene.effects.allocate(scene, this.rows[index][1] + 4, this.rows[index][2] + 1, 2, 20, 0, 0, GameScreen.randomRange(2, 5), 9, 100, 3, 1);
                     }
                     break;
                  case 27:
                  case 29:
                     this.updateBoss(scene, index, 1);
                     // Fires on frameTick 0 while stepIndex is 1 to 5, so one clip can release up
                     // to five volleys of three effects.
                     if (this.sprites[index].frameIndex == 2 && this.sprites[index].frameTick == 0 && this.sprites[index].stepIndex > 0 && this.sprites[index].stepIndex < 6) {
                        scene.effects.allocate(scene, this.rows[index][1], this.rows[index][2], 2, 20, 0, 0, 0, 9, 100, 2, 1);
                        scene.effects.allocate(scene, this.rows[index][1] - 4, this.rows[index][2] + 1, 2, 20, 0, 0, -GameScreen.randomRange(1, 4), 8, 100, 2, 1);
                        scene.effects.allocate(scene, this.rows[index][1] + 4, this.rows[index][2] + 1, 2, 20, 0, 0, GameScreen.randomRange(1, 4), 8, 100, 2, 1);
                     }
                  }
                  break;
               default:
                  break;
               }
            }
         }

      }
   }

   /**
    * Boss logic: faces down, counts down the cooldown and damage display like the fighter, and on
    * each clip end either dies, attacks or walks sideways toward the player. Unlike behavior 4,
    * its death adds no kill count and no drop.
    */
   private void updateBoss(GameScene scene, int index, int variant) {
      int nextX = 0;
      int nextY = 0;
      int width = scene.pixelWidth;
      int height = scene.pixelHeight;
      byte[][][] tiles = scene.tileMap;
      // Facing is pinned to 1 each frame; clips are played by number (1 walk, 2 attack, 3 dying)
      // rather than through animTable.
      this.unitState[index][17] = 1;
      this.overlays[index].advance();
      this.sprites[index].advance();
      if (this.unitState[index][10] > 0) {
         --this.unitState[index][10];
      }

      byte effectId;
      int offset;
      if (this.unitState[index][13] == 1) {
         this.unitState[index][15] += 4;
         if (this.unitState[index][15] > 40) {
            this.unitState[index][13] = 0;
         }
      }

      if (!this.sprites[index].playing) {
         switch(this.unitState[index][8]) {
         case 3:
            this.rows[index][5] = 0;
            this.rows[index][6] = 0;
            tiles[1][this.rows[index][2]][this.rows[index][1]] = 0;
            break;
         default:
            if (this.rows[index][5] <= 0 && this.rows[index][6] > 0) {
               this.unitState[index][8] = 3;
               this.sprites[index].play(3);
               scene.player.addExp(unitStats[this.rows[index][0]][7]);
               break;
            }

            // On zero cooldown it plays clip 2 and resets the cooldown; the effects themselves are
            // spawned by updateUnits on chosen frames of that clip.
            if (this.unitState[index][10] == 0) {
               this.unitState[index][8] = 2;
               this.sprites[index].play(2);
               this.unitState[index][10] = this.getCooldown(index);
               break;
            }

            // Horizontal chase only: direction 3 when the player's pixel x is greater, otherwise
            // 2, including equal x.
            if (this.unitState[index][1] < scene.player.state[1]) {
               this.unitState[index][0] = 3;
            } else {
               this.unitState[index][0] = 2;
            }

            this.unitState[index][8] = 1;
            this.sprites[index].play(1);
            break;
         }
      } else if (this.unitState[index][8] == 1) {
         // Walking uses the same bounds, occupancy and walkable test as other units; only the
         // centre tile is marked in layer 1, though hits are taken over the wider footprint.
         switch(this.unitState[index][0]) {
         case 0:
            nextX = this.unitState[index][1];
            nextY = this.unitState[index][2] - this.unitState[index][9];
            break;
         case 1:
            nextX = this.unitState[index][1];
            nextY = this.unitState[index][2] + this.unitState[index][9];
            break;
         case 2:
            nextX = this.unitState[index][1] - this.unitState[index][9];
            nextY = this.unitState[index][2];
            break;
         case 3:
            nextX = this.unitState[index][1] + this.unitState[index][9];
            nextY = this.unitState[index][2];
         }

         if (nextX >= 0 && nextX < width && nextY >= 0 && nextY < height) {
            this.unitState[index][6] = nextX >> GameScene.tileShift;
            this.unitState[index][7] = nextY >> GameScene.tileShift;
            if ((tiles[1][this.unitState[index][7]][this.unitState[index][6]] == 0 || tiles[1][this.unitState[index][7]][this.unitState[index][6]] == index) && tiles[3][this.unitState[index][7]][this.unitState[index][6]] == 1) {
               this.unitState[index][1] = nextX;
               this.unitState[index][2] = nextY;
               this.sprites[index].setPosition(nextX, nextY);
               tiles[1][this.rows[index][2]][this.rows[index][1]] = 0;
               tiles[1][this.unitState[index][7]][this.unitState[index][6]] = (byte)index;
               this.rows[index][1] = this.unitState[index][6];
               this.rows[index][2] = this.unitState[index][7];
            } else {
               this.sprites[index].playing = false;
            }
         } else {
            this.sprites[index].playing = false;
         }
      }

      // large units can be hit on any tile of their footprint
      for(offset = 0; offset < neighborOffsets.length; ++offset) {
         // Example: at tile (10, 6) the checked tiles are columns 8 to 12 on rows 6 and 5; tiles
         // off the map fail the bounds test.
         nextX = this.rows[index][1] + neighborOffsets[offset][0];
         nextY = this.rows[index][2] + neighborOffsets[offset][1];
         if (nextX >= 0 && nextX < scene.mapWidth && nextY >= 0 && nextY < scene.mapHeight && (effectId = tiles[4][nextY][nextX]) > 0 && scene.effects.rows[effectId][3] == 1 && this.rows[index][5] > 0) {
            // Same roll as the fighter: above player.stats[11] shows 0 damage, otherwise the
            // effect's column 4 is subtracted; a boss gets no hit action or push back.
            int roll = GameScreen.randomBelow(100);
            if (roll > scene.player.stats[11]) {
               this.unitState[index][13] = 1;
               this.unitState[index][14] = 0;
               this.unitState[index][15] = 0;
            } else {
               this.unitState[index][13] = 1;
               this.unitState[index][14] = scene.effects.rows[effectId][4];
               this.unitState[index][15] = 0;
               this.rows[index][5] -= scene.effects.rows[effectId][4];
               this.overlays[index].play(GameScreen.randomBelow(8));
               this.overlays[index].setPosition(this.unitState[index][1], this.unitState[index][2] - 20);
            }

            tiles[4][nextY][nextX] = 0;
            scene.effects.clearRow(effectId);
            // Only the first matching effect in offset order is consumed per frame.
            break;
         }
      }

   }

   /**
    * Behavior code from column 1 of the unit's type.
    */
   public final int getBehavior(int index) {
      return unitStats[this.rows[index][0]][1];
   }

   /**
    * Cooldown in frames from column 8 of the unit's type; type 17, for example, gives 30.
    */
   private int getCooldown(int index) {
      return unitStats[this.rows[index][0]][8];
   }

   /**
    * Turns a unit toward a tile: the axis with the larger distance wins, ties go to the horizontal
    * axis, and only when both distances are zero does the direction stay as it was. Example: unit
    * (5,5) and target (7,2) give 2 < 3, and 5 > 2, so direction 0. Facing [17] always copies the
    * result.
    */
   private void faceTowards(int index, int x, int y) {
      if (GameScreen.abs(this.rows[index][1] - x) < GameScreen.abs(this.rows[index][2] - y)) {
         if (this.rows[index][2] > y) {
            this.unitState[index][0] = 0;
         } else if (this.rows[index][2] < y) {
            this.unitState[index][0] = 1;
         }
      } else if (this.rows[index][1] > x) {
         this.unitState[index][0] = 2;
      } else if (this.rows[index][1] < x) {
         this.unitState[index][0] = 3;
      }

      this.unitState[index][17] = this.unitState[index][0];
   }

   /**
    * Keeps the direction if the adjacent tile that way is free (layer 1 zero or below) and
    * walkable, otherwise tries the alternatives. Direction and facing are written on every try, so
    * if all four are blocked the unit ends facing the opposite way.
    */
   private void findFreeDirection(int index, GameScene scene) {
      // try the current facing first, then both sides, then turning back
      int[][] order = new int[][]{{0, 2, 3, 1}, {1, 3, 2, 0}, {2, 0, 1, 3}, {3, 1, 0, 2}};
      // The order row follows the starting direction: from 2 it tries 2, then 0 and 1, then 3.
      int start = this.unitState[index][0];

      for(int step = 0; step < 4; ++step) {
         this.unitState[index][0] = order[start][step];
         this.unitState[index][17] = this.unitState[index][0];
         int nextX = 0;
         int nextY = 0;
         switch(this.unitState[index][0]) {
         case 0:
            nextX = this.rows[index][1];
            nextY = this.rows[index][2] - 1;
            break;
         case 1:
            nextX = this.rows[index][1];
            nextY = this.rows[index][2] + 1;
            break;
         case 2:
            nextX = this.rows[index][1] - 1;
            nextY = this.rows[index][2];
            break;
         case 3:
            nextX = this.rows[index][1] + 1;
            nextY = this.rows[index][2];
            break;
         default:
            break;
         }

         if (nextX >= 0 && nextX < scene.mapWidth && nextY >= 0 && nextY < scene.mapHeight && scene.tileMap[1][nextY][nextX] <= 0 && scene.tileMap[3][nextY][nextX] == 1) {
            return;
         }
      }

   }

   /**
    * Returns 1 for behavior codes 4 and 5, otherwise 0.
    */
   public final int usesWeapon(int index) {
      return unitStats[this.rows[index][0]][1] != 4 && unitStats[this.rows[index][0]][1] != 5 ? 0 : 1;
   }

   /**
    * Returns 1 for behavior codes 2, 3 and 4, otherwise 0.
    */
   public final int isFighter(int index) {
      return unitStats[this.rows[index][0]][1] != 2 && unitStats[this.rows[index][0]][1] != 3 && unitStats[this.rows[index][0]][1] != 4 ? 0 : 1;
   }
}
