/*
 * Runs scripted events from a list table loaded from list.spt, with one row per event holding its
 * state, NPC group and start condition. findReadyEvent picks the first unstarted event whose
 * condition holds, and triggerEvent loads that event's command table and dialog text. runStep then
 * executes one command row per call and advances eventStep. prepareStep fills in the speaker, face
 * and text index. render draws the growing box, the dialog, the feeling icon and the effect
 * animations from those same fields. Waits counted in frames, walks, the emotion animation and a
 * set feelingVisible all make runStep return 0 without executing a command.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScriptRunner extends DataTable {
   private TextPanel dialog;
   private HudRenderer view;
   public static String scriptPath = "/script/";
   private static String facePath = "/face/";
   private static String scriptExt = ".spt";
   private static String dialogExt = ".dlg";
   /**
    * Index 0 is empty; command 29 accepts only sprite indices 1 to 3, so entry 0 is never loaded.
    */
   private String[] effectPaths = new String[]{"", "/Xeffect/Light06.p", "/Xeffect/Light07.p", "/Xeffect/fireball.p"};
   private String[] effectGraphicPaths = new String[]{"", "/Xeffect/Light06.gnp", "/Xeffect/Light07.gnp", "/Xeffect/fireball.gnp"};
   /**
    * Column 5 of the current command; it indexes TextPanel.parsedParts, the brace-split pieces of
    * the running event's dialog file.
    */
   private int speakerIndex;
   private String speakerName;
   private Image faceImage;
   private SpriteData feelingSprite;
   private SpriteAnimator feelingAnim;
   private SpriteData[] effectSprites;
   private SpriteAnimator[] effectAnims;
   /**
    * Row of the list table for the running event; 0 means none, and runStep and render return at
    * once in that case.
    */
   public int currentEvent = 0;
   /**
    * Row of eventData to execute next; triggerEvent starts it at 1, so row 0 of a script is never
    * executed.
    */
   private int eventStep = 0;
   private DataTable eventData = null;
   /**
    * Frames of box growth drawn so far; prepareStep resets it to 0 and render counts it up to 4.
    */
   private int drawStep = 0;
   private int faceOnRight = 0;
   /**
    * runStep calls left to skip; command 2 sets it to 15 and command 5 to its argument.
    */
   private int waitFrames = 0;
   /**
    * Public and reset to zero by no method of this class; while it is set, runStep executes
    * nothing.
    */
   public int feelingVisible = 0;
   private int narrating = 0;
   private int topBanner = 0;
   /**
    * Walker of the current move: PLAYER_SLOT for the player, otherwise a unit row in the event's
    * NPC group, 0 when nothing walks.
    */
   private int targetId = 0;
   /**
    * Non-zero while command 11's emotion animation plays; runStep waits for it to stop.
    */
   private int waitAnim = 0;
   private int effectSlot = 0;

   public final void initialize(HudRenderer renderer, TextPanel textPanel) {
      this.view = renderer;
      this.dialog = textPanel;
      this.loadFromResource(scriptPath + "list" + scriptExt, 1);
      this.currentEvent = 0;
      this.eventData = new DataTable();
      this.faceImage = null;
      Image feelingImage = HudRenderer.loadImage(scriptPath + "feeling.p");
      this.feelingSprite = new SpriteData(feelingImage, scriptPath + "feel.gnp");
      this.feelingAnim = new SpriteAnimator(this.feelingSprite);
      this.effectSprites = new SpriteData[4];
      this.effectSprites[3] = null;
      this.effectSprites[2] = null;
      this.effectSprites[1] = null;
      this.effectSprites[0] = null;
      // Eleven animator slots; commands 29 and 30 only accept slots 1 to 10.
      this.effectAnims = new SpriteAnimator[11];
   }

   public final int findReadyEvent(GameScene scene, int trigger) {
      // Narrows the list to events for the current map and trigger; in each filtered row, column 0
      // is the event id and column 1 its state.
      this.filterByKeys(2, scene.currentMap, 0, 3, trigger, 0, 1);
      if (this.filteredCount <= 0) {
         return 0;
      } else {
         for(int index = 0; index < this.filteredCount; ++index) {
            // Only events in state 0 or below (not started) are tested, and the first ready one in
            // filter order is returned.
            if (this.filtered[index][1] <= 0) {
               int eventId = this.filtered[index][0];
               boolean ready;
               // column 4 holds the start condition type, columns 5 and 6 its arguments
               if (this.rows[eventId][4] == 0) {
                  ready = true;
               } else {
                  switch(this.rows[eventId][4]) {
                  case 1:
                     ready = scene.missions.canComplete(scene, this.rows[eventId][5]);
                     break;
                  case 2:
                     // Type 2 requires another event, whose id is in column 5, to have reached
                     // state 2.
                     ready = this.rows[this.rows[eventId][5]][1] == 2;
                     break;
                  case 3:
                     // Type 3 requires the bag to hold at least column 6 of the item in column 5,
                     // e.g. at least 3 of item 7.
                     ready = scene.player.bag.amountOf(this.rows[eventId][5]) >= this.rows[eventId][6];
                     break;
                  default:
                     ready = false;
                  }
               }

               if (ready) {
                  return eventId;
               }
            }
         }

         return 0;
      }
   }

   public final void triggerEvent(int eventId) {
      // Setting state 1 marks the event as running, so findReadyEvent skips it and a second
      // trigger does nothing.
      if (eventId > 0 && this.rows[eventId][1] <= 0) {
         this.rows[eventId][1] = 1;
         this.eventData.loadFromResource(scriptPath + String.valueOf(eventId) + scriptExt, 1);
         this.currentEvent = eventId;
         this.eventStep = 1;
         // The dialog file goes into TextPanel's static buffer and is split on braces; parsedParts
         // always belongs to the event started last.
         TextPanel.readResource(scriptPath + String.valueOf(eventId) + dialogExt);
         TextPanel.splitBraces(TextPanel.rawText);
      }
   }

   private void prepareStep(GameScene scene) {
      if (this.currentEvent <= 0) {
         return;
      }

      // Past the end of the command table nothing is prepared, and the previous speaker fields
      // stay as they were.
      if (this.eventStep >= this.eventData.rows.length) {
         return;
      }

      this.drawStep = 0;
      this.speakerIndex = this.eventData.rows[this.eventStep][5];
      this.faceImage = null;
      // Only dialog (command 3) sets the name, face and side; banner command 2 uses only the text
      // index.
      if (this.eventData.rows[this.eventStep][0] == 3) {
         int nameIndex;
         // For the player the name index is 1; otherwise column 1 is a unit row in the NPC group,
         // and that unit's column 0 holds the name index.
         if (this.eventData.rows[this.eventStep][1] == Constants.PLAYER_SLOT) {
            nameIndex = 1;
         } else {
            nameIndex = this.eventData.rows[this.eventStep][1];
            nameIndex = scene.npcs[this.rows[this.currentEvent][2]].rows[nameIndex][0];
         }

         this.speakerName = this.dialog.npcNames[nameIndex];
         if (this.eventData.rows[this.eventStep][2] > 0) {
            // A positive column 2 selects /face/<n>.p, so a value of 12 loads /face/12.p; 0 leaves
            // no face.
            this.faceImage = HudRenderer.loadImage(facePath + String.valueOf(this.eventData.rows[this.eventStep][2]) + ".p");
         }

         if (this.eventData.rows[this.eventStep][3] == 0) {
            this.faceOnRight = 0;
         } else {
            this.faceOnRight = 1;
         }

      }
   }

   public final int runStep(GameScene scene, GameScreen screen) {
      if (this.currentEvent <= 0) {
         return 0;
      } else if (this.eventStep > this.eventData.rowCount) {
         scene.player.moving = 0;
         scene.npcs[this.rows[this.currentEvent][2]].inScript = 0;
         this.currentEvent = 0;
         this.eventStep = 1;
         return 0;
      } else if (this.feelingVisible > 0) {
         return 0;
      } else {
         int index;
         // A walk blocks until scene.player.moving or the group's inScript drops from 1. targetId
         // itself stays set until command 9, so later calls keep driving the walk.
         if (this.targetId > 0) {
            if (this.targetId == Constants.PLAYER_SLOT) {
               scene.player.scriptWalk(scene.tileMap);
               if (scene.player.moving == 1) {
                  return 0;
               }
            } else {
               scene.npcs[this.rows[this.currentEvent][2]].updateMovement(this.targetId, scene.tileMap);
               if (scene.npcs[this.rows[this.currentEvent][2]].inScript == 1) {
                  return 0;
               }
            }
         }

         if (this.waitAnim > 0) {
            if (this.feelingAnim.playing) {
               return 0;
            }

            this.waitAnim = 0;
         }

         // Effect animators advance once per runStep call, even when the frame wait below returns
         // early.
         for(index = 0; index < this.effectAnims.length; ++index) {
            if (this.effectAnims[index] != null) {
               this.effectAnims[index].advance();
            }
         }

         if (this.waitFrames > 0) {
            --this.waitFrames;
            return 0;
         } else {
            // Column 0 of each row is the command code; columns 1 to 4 are its arguments.
            switch(this.eventData.rows[this.eventStep][0]) {
            case 1:
               // End of the event: column 1 becomes its new state, so writing 2 satisfies type-2
               // conditions of other events.
               this.rows[this.currentEvent][1] = this.eventData.rows[this.eventStep][1];
               this.topBanner = 0;
               this.narrating = 0;
               scene.player.moving = 0;
               scene.npcs[this.rows[this.currentEvent][2]].inScript = 0;
               this.currentEvent = 0;
               scene.refreshNpcStates();
               break;
            case 2:
               this.topBanner = 1;
               this.narrating = 0;
               this.prepareStep(scene);
               // Holds the banner for 15 calls, which covers render's four-frame box growth before
               // the next command.
               this.waitFrames = 15;
               break;
            case 3:
               this.narrating = 1;
               this.topBanner = 0;
               this.prepareStep(scene);
               // The dialog stays up until feelingVisible is cleared from outside this class.
               this.feelingVisible = 1;
               this.feelingAnim.play(0);
               break;
            case 4:
               this.topBanner = 0;
               this.narrating = 0;
               break;
            case 5:
               this.waitFrames = this.eventData.rows[this.eventStep][1];
               break;
            case 6:
               this.feelingVisible = 1;
               this.feelingAnim.play(0);
               break;
            case 7:
               this.targetId = this.eventData.rows[this.eventStep][1];
               if (this.targetId == Constants.PLAYER_SLOT) {
                  scene.player.moving = 1;
                  // Relative move: current position plus the offsets in columns 2 and 3, so x 40
                  // with offset 16 gives targetX 56.
                  scene.player.targetX = scene.player.stats[1] + this.eventData.rows[this.eventStep][2];
                  scene.player.targetY = scene.player.stats[2] + this.eventData.rows[this.eventStep][3];
               } else {
                  scene.npcs[this.rows[this.currentEvent][2]].inScript = 1;
                  scene.npcs[this.rows[this.currentEvent][2]].targetX = scene.npcs[this.rows[this.currentEvent][2]].rows[this.targetId][1] + this.eventData.rows[this.eventStep][2];
                  scene.npcs[this.rows[this.currentEvent][2]].targetY = scene.npcs[this.rows[this.currentEvent][2]].rows[this.targetId][2] + this.eventData.rows[this.eventStep][3];
               }
               break;
            case 8:
               this.targetId = this.eventData.rows[this.eventStep][1];
               if (this.targetId == Constants.PLAYER_SLOT) {
                  scene.player.moving = 1;
                  // Absolute move: columns 2 and 3 are the target itself.
                  scene.player.targetX = this.eventData.rows[this.eventStep][2];
                  scene.player.targetY = this.eventData.rows[this.eventStep][3];
               } else {
                  scene.npcs[this.rows[this.currentEvent][2]].inScript = 1;
                  scene.npcs[this.rows[this.currentEvent][2]].targetX = this.eventData.rows[this.eventStep][2];
                  scene.npcs[this.rows[this.currentEvent][2]].targetY = this.eventData.rows[this.eventStep][3];
               }
               break;
            case 9:
               if (this.targetId == Constants.PLAYER_SLOT) {
                  scene.player.moving = 0;
               } else {
                  scene.npcs[this.rows[this.currentEvent][2]].inScript = 0;
               }

               this.targetId = 0;
               break;
            case 10:
               if (this.eventData.rows[this.eventStep][1] == Constants.PLAYER_SLOT) {
                  // Resets the animation set to 0 and plays the pose in column 2 from row 0 of
                  // animTable.
                  scene.player.state[8] = 0;
                  scene.player.state[0] = this.eventData.rows[this.eventStep][2];
                  scene.player.state[17] = scene.player.state[0];
                  scene.player.playerSprite.play(Constants.animTable[scene.player.state[8]][scene.player.state[0]]);
               } else {
                  scene.npcs[this.rows[this.currentEvent][2]].unitState[this.eventData.rows[this.eventStep][1]][8] = 0;
                  scene.npcs[this.rows[this.currentEvent][2]].unitState[this.eventData.rows[this.eventStep][1]][0] = this.eventData.rows[this.eventStep][2];
                  scene.npcs[this.rows[this.currentEvent][2]].unitState[this.eventData.rows[this.eventStep][1]][17] = this.eventData.rows[this.eventStep][2];
                  scene.npcs[this.rows[this.currentEvent][2]].sprites[this.eventData.rows[this.eventStep][1]].play(Constants.animTable[scene.npcs[this.rows[this.currentEvent][2]].unitState[this.eventData.rows[this.eventStep][1]][8]][scene.npcs[this.rows[this.currentEvent][2]].unitState[this.eventData.rows[this.eventStep][1]][0]]);
               }
               break;
            case 11:
               this.waitAnim = 1;
               // Column 2 picks the animation, which is placed two tiles (tileSize << 1) above the
               // unit, converted to screen space by subtracting the camera.
               this.feelingAnim.play(this.eventData.rows[this.eventStep][2]);
               if (this.eventData.rows[this.eventStep][1] == Constants.PLAYER_SLOT) {
                  this.feelingAnim.setPosition(scene.player.state[1] - scene.cameraX, scene.player.state[2] - scene.cameraY - (GameScene.tileSize << 1));
               } else {
                  this.feelingAnim.setPosition(scene.npcs[this.rows[this.currentEvent][2]].unitState[this.eventData.rows[this.eventStep][1]][1] - scene.cameraX, scene.npcs[this.rows[this.currentEvent][2]].unitState[this.eventData.rows[this.eventStep][1]][2] - scene.cameraY - (GameScene.tileSize << 1));
               }
               break;
            case 12:
               this.topBanner = 0;
               this.narrating = 0;
               // State 0 lets the event trigger again. The menu opens only if none is open.
               this.rows[this.currentEvent][1] = 0;
               scene.player.moving = 0;
               scene.npcs[this.rows[this.currentEvent][2]].inScript = 0;
               this.currentEvent = 0;
               if (scene.menuState == 0) {
                  scene.openMenu(1);
               }
               break;
            case 13:
               scene.events[this.rows[this.currentEvent][2]].markCell(this.eventData.rows[this.eventStep][1], scene);
               break;
            case 14:
               if (this.eventData.rows[this.eventStep][1] == Constants.PLAYER_SLOT) {
                  // Moves column 4 of the item in column 3 from the side in column 1 to the side
                  // in column 2; only the player's bag changes.
                  scene.player.bag.consume(this.eventData.rows[this.eventStep][3], this.eventData.rows[this.eventStep][4]);
               }

               if (this.eventData.rows[this.eventStep][2] == Constants.PLAYER_SLOT) {
                  scene.player.bag.grant(this.eventData.rows[this.eventStep][3], this.eventData.rows[this.eventStep][4]);
               }
               break;
            case 15:
               if (this.eventData.rows[this.eventStep][1] == Constants.PLAYER_SLOT) {
                  scene.player.weapons.removeItem(this.eventData.rows[this.eventStep][3]);
               }

               if (this.eventData.rows[this.eventStep][2] == Constants.PLAYER_SLOT) {
                  scene.player.weapons.addItem(this.eventData.rows[this.eventStep][3]);
               }
               break;
            case 16:
               if (this.eventData.rows[this.eventStep][2] == Constants.PLAYER_SLOT) {
                  // Sets one of the player's flags, at stats index 23 plus column 3.
                  scene.player.stats[23 + this.eventData.rows[this.eventStep][3]] = 1;
               }
               break;
            case 17:
               this.topBanner = 0;
               this.narrating = 0;
               this.rows[this.currentEvent][1] = 0;
               scene.player.moving = 0;
               scene.npcs[this.rows[this.currentEvent][2]].inScript = 0;
               this.currentEvent = 0;
               if (scene.menuState == 0) {
                  scene.openMenu(2);
               }
               break;
            case 18:
               if (this.eventData.rows[this.eventStep][2] == Constants.PLAYER_SLOT) {
                  scene.player.heal(this.eventData.rows[this.eventStep][3]);
               }
               break;
            case 19:
               if (this.eventData.rows[this.eventStep][2] == Constants.PLAYER_SLOT) {
                  // Column 3 counts in hundreds, so 5 means 500 gold; any receiver other than the
                  // player means the player pays.
                  scene.player.gold += this.eventData.rows[this.eventStep][3] * 100;
               } else {
                  scene.player.gold -= this.eventData.rows[this.eventStep][3] * 100;
               }
               break;
            case 20:
               scene.missions.markAvailable(this.eventData.rows[this.eventStep][1]);
               break;
            case 21:
               scene.missions.markActive(this.eventData.rows[this.eventStep][1]);
               break;
            case 22:
               scene.missions.markDone(this.eventData.rows[this.eventStep][1]);
               break;
            case 23:
               this.topBanner = 0;
               this.narrating = 0;
               this.rows[this.currentEvent][1] = 0;
               scene.player.moving = 0;
               scene.npcs[this.rows[this.currentEvent][2]].inScript = 0;
               this.currentEvent = 0;
               // The only command that returns 1. eventStep is not advanced, but currentEvent is
               // 0, so later calls return 0 at once.
               return 1;
            case 24:
               // Sets the state of any event in the list, using the id in column 1 and the value
               // in column 2.
               this.rows[this.eventData.rows[this.eventStep][1]][1] = this.eventData.rows[this.eventStep][2];
               break;
            case 25:
            // Code 25 and unknown codes do nothing, but still advance eventStep.
            default:
               break;
            case 26:
               // Column 4 becomes the event's state. The event is closed before the map in column
               // 1 loads at position columns 2 and 3.
               this.rows[this.currentEvent][1] = this.eventData.rows[this.eventStep][4];
               this.topBanner = 0;
               this.narrating = 0;
               scene.player.moving = 0;
               scene.npcs[this.rows[this.currentEvent][2]].inScript = 0;
               this.currentEvent = 0;
               scene.refreshNpcStates();
               screen.beginLoading((short)2);
               screen.saveSettings();
               scene.loadMap(this.eventData.rows[this.eventStep][1], this.eventData.rows[this.eventStep][2], this.eventData.rows[this.eventStep][3]);
               break;
            case 27:
               screen.saveData.flags[this.eventData.rows[this.eventStep][1]] = 1;
               break;
            case 28:
               if (this.eventData.rows[this.eventStep][1] == Constants.PLAYER_SLOT) {
                  scene.player.state[11] = this.eventData.rows[this.eventStep][2];
               } else {
                  scene.npcs[this.rows[this.currentEvent][2]].unitState[this.eventData.rows[this.eventStep][1]][11] = this.eventData.rows[this.eventStep][2];
               }
               break;
            case 29: {
               // load an effect sprite on demand and bind a new animator to the given slot
               int spriteIndex = this.eventData.rows[this.eventStep][1];
               int slot = this.eventData.rows[this.eventStep][2];
               // Sprite 0 and slot 0 are rejected along with out-of-range values, so a bad script
               // row is silently ignored.
               if (spriteIndex > 0 && spriteIndex < this.effectSprites.length && slot > 0 && slot < this.effectAnims.length) {
                  // Each sprite sheet loads once and is shared by every animator bound to it,
                  // until command 31 clears them.
                  if (this.effectSprites[spriteIndex] == null) {
                     Image effectImage = HudRenderer.loadImage(this.effectPaths[spriteIndex]);
                     this.effectSprites[spriteIndex] = new SpriteData(effectImage, this.effectGraphicPaths[spriteIndex]);
                  }

                  this.effectAnims[slot] = new SpriteAnimator(this.effectSprites[spriteIndex]);
               }
               break;
            }
            case 30:
               if (this.eventData.rows[this.eventStep][1] > 0 && this.eventData.rows[this.eventStep][1] < this.effectAnims.length) {
                  this.effectSlot = this.eventData.rows[this.eventStep][1];
                  // Columns 3 and 4 are tile coordinates, turned into pixels by shifting left by
                  // GameScene.tileShift.
                  this.effectAnims[this.effectSlot].setPosition(this.eventData.rows[this.eventStep][3] << GameScene.tileShift, this.eventData.rows[this.eventStep][4] << GameScene.tileShift);
                  this.effectAnims[this.effectSlot].play(this.eventData.rows[this.eventStep][2]);
                  scene.startFlash();
                  scene.startShake();
               }
               break;
            case 31:
               // Drops every animator and cached sheet, so effects must be loaded again with
               // command 29.
               for(index = 0; index < this.effectAnims.length; ++index) {
                  this.effectAnims[index] = null;
               }

               for(index = 0; index < this.effectSprites.length; ++index) {
                  this.effectSprites[index] = null;
               }

               this.effectSlot = 0;
               break;
            case 32:
               // Writes column 2 into column 6 of the given unit row of the event's NPC group.
               scene.npcs[this.rows[this.currentEvent][2]].rows[this.eventData.rows[this.eventStep][1]][6] = this.eventData.rows[this.eventStep][2];
               break;
            case 33: {
               int target = this.eventData.rows[this.eventStep][1];
               int animSet = this.eventData.rows[this.eventStep][2];
               int animId = this.eventData.rows[this.eventStep][3];
               if (target == Constants.PLAYER_SLOT) {
                  scene.player.state[8] = animSet;
                  scene.player.state[0] = animId;
                  scene.player.state[17] = animId;
                  scene.player.playerSprite.play(Constants.animTable[animSet][animId]);
               } else {
                  scene.npcs[this.rows[this.currentEvent][2]].unitState[target][8] = animSet;
                  scene.npcs[this.rows[this.currentEvent][2]].unitState[target][0] = animId;
                  scene.npcs[this.rows[this.currentEvent][2]].unitState[target][17] = animId;
                  scene.npcs[this.rows[this.currentEvent][2]].sprites[target].play(Constants.animTable[animSet][animId]);
               }
               break;
            }
            case 34:
               // Columns 1 and 2 each independently start a shake or a flash when equal to 1.
               if (this.eventData.rows[this.eventStep][1] == 1) {
                  scene.startShake();
               }

               if (this.eventData.rows[this.eventStep][2] == 1) {
                  scene.startFlash();
               }
            }

            // Every command except 23 advances to the next row, including those that just started
            // a wait.
            ++this.eventStep;
            return 0;
         }
      }
   }

   public final void render(Graphics g) {
      if (this.currentEvent <= 0) {
         return;
      }

      int width;
      if (this.topBanner > 0) {
         // For four frames the box grows: width screenWidth / 5 * drawStep, height 16 * drawStep,
         // centred. With width 240 at step 3 this is a 144 by 48 box at x 48.
         if (this.drawStep < 4) {
            // box grows over the first frames before the text is shown
            width = HudRenderer.screenWidth / 5 * this.drawStep;
            int height = 16 * this.drawStep;
            int x = (HudRenderer.screenWidth - width) / 2;
            int y = (HudRenderer.screenHeight - height) / 2;
            this.view.drawColoredBox(g, x, y, width, height, -7836901);
            ++this.drawStep;
         } else {
            width = HudRenderer.screenWidth;
            // After the growth, the text is wrapped in a 64-pixel band centred vertically across
            // the full width.
            int top = (HudRenderer.screenHeight - 64) / 2;
            this.dialog.drawWrappedText(g, TextPanel.parsedParts[this.speakerIndex], 0, top, width, 64, 2);
         }
      }

      if (this.narrating > 0) {
         if (this.drawStep < 4) {
            width = HudRenderer.screenWidth / 5 * this.drawStep;
            int height = 16 * this.drawStep;
            int x = (HudRenderer.screenWidth - width) / 2;
            // The dialog box grows in the same way but is anchored to the bottom edge.
            int y = HudRenderer.screenHeight - height;
            this.view.drawColoredBox(g, x, y, width, height, -16111040);
            ++this.drawStep;
         } else {
            width = HudRenderer.screenWidth;
            // The dialog panel is 100 pixels high at the bottom, with the name above the text and
            // the face drawn just above the panel at the left or right edge.
            int top = HudRenderer.screenHeight - 100;
            this.view.drawFramePanel(g, 0, top, width, 100);
            this.dialog.drawWrappedText(g, TextPanel.parsedParts[this.speakerIndex], 5, top + 25, width - 10, 90, 0);
            this.dialog.drawShadowedText(g, this.speakerName, 10, top + 5, -196864);
            if (this.faceImage != null) {
               if (this.faceOnRight == 0) {
                  g.drawImage(this.faceImage, 0, top - this.faceImage.getHeight(), 0);
               } else {
                  g.drawImage(this.faceImage, HudRenderer.screenWidth - this.faceImage.getWidth(), top - this.faceImage.getHeight(), 0);
               }
            }
         }
      }

      if (this.feelingVisible > 0) {
         // The icon loops at the bottom-right corner for as long as feelingVisible is set.
         this.feelingAnim.advanceLoop();
         this.feelingAnim.setPosition(HudRenderer.screenWidth - 20, HudRenderer.screenHeight - 10);
         this.feelingAnim.draw(g, 0, 0);
      }

      if (this.waitAnim > 0) {
         // Advanced here once per frame; when it stops, runStep clears waitAnim on its next call.
         this.feelingAnim.advance();
         if (this.feelingAnim.playing) {
            this.feelingAnim.draw(g, 0, 0);
         }
      }

      // Effects are drawn every frame but advanced only in runStep.
      for(int index = 0; index < this.effectAnims.length; ++index) {
         if (this.effectAnims[index] != null) {
            this.effectAnims[index].draw(g, 0, 0);
         }
      }

   }
}
