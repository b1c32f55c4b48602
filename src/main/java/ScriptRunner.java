/*
 * Interprets a scene's event script, loaded from a resource as an array of byte instructions whose
 * first byte is an opcode, together with a table of dialogue strings. executeScript runs
 * instructions from scriptPc for as long as running stays true: opcodes that finish at once call
 * advance() to go on to the next instruction, and opcodes that start a timed action set a flag and
 * call stopWaiting(). Each timed action has an update method that moves the action one step per
 * call and calls advance() itself when the action ends. handleTrigger, handleInteract and
 * waitForEvent search the whole instruction list for a matching entry and move scriptPc there.
 * Opcodes 61 and 62 bracket a block that is recorded into savedCommands and then stepped by
 * replayRecorded until every recorded command has finished. All state is static and is shared with
 * SmsPayCanvas, GameData, IconSheets and TileMap, so loadEventScript must have filled instructions
 * before any other method here reads it.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptRunner {
   /**
    * Sprite indices written by replayed opcode 63, with savedCount as the next free entry;
    * replayRecorded zeroes both when the replay ends, and there is room for ten entries.
    */
   public static int[] savedSlots = new int[10];
   public static int savedCount = 0;
   /**
    * Set when replayed opcode 63 shows a sprite. Opcode 45, the end of a timer and the end of a
    * replay clear it again.
    */
   public static boolean hasPendingSprites = false;
   /**
    * Colour list of the running timer. Opcode 44 fills it with values combined from byte pairs and
    * opcode 68 fills it through GameText.colorTable; it is set to null whenever a timer ends or is
    * cancelled.
    */
   public static int[] flashColors = new int[]{0};
   /**
    * Counts updateTimer calls made while timerActive is set and no message is shown; it is
    * compared against timerLimit and reset to 0 when the timer ends.
    */
   public static int frameCounter = 0;
   public static short levelCap = -1;
   /**
    * Index of the current instruction, where -1 means none. advance() increments before the next
    * instruction is read, so after a jump to index i the instruction at i + 1 runs next.
    */
   private static int scriptPc = -1;
   /**
    * Byte 1 of the last opcode 0 section header that was read. handleInteract sets it to 1,
    * opcodes 4 and 20 set it back to 0, and waitForEvent does nothing while it is 1.
    */
   private static byte scriptMode = -1;
   public static String[] sceneNames = null;
   public static String[] npcNames;
   public static String currentText = "";
   public static String[] hintTexts;
   private static int stringCount;
   private static String[] dialogueStrings;
   private static int instructionCount;
   /**
    * One byte array per instruction, with the opcode at index 0. Lengths vary by opcode, and
    * several opcodes pick their form by checking the length.
    */
   private static byte[][] instructions;
   public static byte imageAnchor;
   public static boolean inCutscene = false;
   public static boolean keyInjected = false;
   /**
    * Scratch arguments for opcodes 63 to 69. Element 0 is 1 while the command is active and 0 once
    * it has finished. During replay this field points at the row of savedCommands being stepped,
    * so writes made there update the recorded row.
    */
   public static int[] commandArgs = new int[10];
   /**
    * Patrol rows built by indexMovingObjects from opcode 80 instructions and read by
    * updatePatrols; movingObjectCount rows are in use.
    */
   public static int[][] movingObjects = new int[10][6];
   public static int movingObjectCount = 0;
   /**
    * One row per instruction inside an opcode 61 block, holding a copy of commandArgs.
    * savedOpcodes holds each row's opcode, and savedCommandCount is the number of rows.
    */
   private static int[][] savedCommands;
   private static byte[] savedOpcodes;
   private static int savedCommandCount;
   /**
    * True from opcode 62 until replayRecorded finds no active row. It makes markCommandDone and
    * updateTimer leave their work to the replay.
    */
   private static boolean replaying = false;
   private static boolean commandDone = false;
   /**
    * Keeps the executeScript loop going. advance() and skipNext() set it, and stopWaiting() clears
    * it.
    */
   private static boolean running = false;
   public static boolean landingLocked = false;
   /**
    * Game state stored by opcode 40 before a fade out, so that a later opcode 40 with byte 1 equal
    * to 0 can fade back into it.
    */
   private static int savedGameState = 0;
   /**
    * pendingDialog and dialogClosable belong to the speech bubble shown by showBubble;
    * pendingEffect belongs to the effect sprite shown by queueEffect.
    */
   private static boolean pendingDialog = false;
   private static boolean pendingEffect = false;
   private static boolean dialogClosable = false;
   /**
    * Sprite index used by updateMove and updateSpriteWait; it stays -100 until setMoveTarget or
    * startSpriteWait sets it.
    */
   private static int moveIndex = -100;
   private static int moveDx = 0;
   private static int moveDy = 0;
   private static int targetX = 0;
   private static int targetY = 0;
   private static byte moveCameraFlag = 0;
   private static byte moveEndFrame = 0;
   private static boolean movingSprite = false;
   private static boolean waitingSpriteAnim = false;
   private static boolean movingGroup = false;
   /**
    * groupArrived, groupDx and groupDy are indexed by position in GameData.frontSlots, not by
    * sprite index.
    */
   private static boolean[] groupArrived = new boolean[7];
   private static int[] groupDx = new int[7];
   private static int[] groupDy = new int[7];
   /**
    * End animation for a group move; -1 means each sprite takes its default from groupFrames.
    */
   private static byte groupOverrideFrame = -1;
   /**
    * Per-sprite formation offsets used by opcode 16; zeroOffsets keeps everyone on the target
    * point and is used by opcode 12.
    */
   private static final byte[][] formationOffsets = new byte[][]{{0, -14}, {-23, 0}, {23, 0}, {0, 14}};
   private static final byte[][] zeroOffsets = new byte[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}};
   /**
    * Default end animation for sprite indices 0 to 3, used when groupOverrideFrame is -1.
    */
   private static final byte[] groupFrames = new byte[]{1, 3, 2, 0};
   /**
    * Either formationOffsets or zeroOffsets, chosen by startGroupMove and then read by
    * updateGroupMove.
    */
   private static byte[][] groupOffsets;
   /**
    * Per-axis camera step and target used by updateCamera. camTargetX is also the centre that a
    * shake returns the camera to.
    */
   private static int camStepX = 0;
   private static int camStepY = 0;
   private static int camTargetX = 0;
   private static int camTargetY = 0;
   private static boolean cameraMoving = false;
   /**
    * When true, updateCamera resumes the script as the pan ends. Opcode 1 sets it; a group move
    * sets it false so that updateGroupMove resumes instead.
    */
   private static boolean resumeAfterPan = false;
   /**
    * Remaining shake steps and offset size. A negative shakeCount makes updateShake shake without
    * end.
    */
   private static int shakeCount = 0;
   private static int shakeAmplitude = 0;
   private static boolean shaking = false;
   public static boolean timerActive = false;
   public static int timerLimit = 0;
   public static boolean effectActive = false;
   /**
    * Countdown read by updateEffectTimer; the script resumes once it drops below 0.
    */
   public static int effectFrames = -1;
   public static byte sceneMode = 0;
   /**
    * Chooses the gold reward of opcode 79 in scene mode 0: 1 gives 1000, 2 gives 600, 3 gives 200,
    * and -1 skips the reward and the wait. Opcode 79 sets it back to 1 after each use.
    */
   public static int challengeTries = 1;
   /**
    * Position and facing of sprite 0, stored by opcode 79.
    */
   public static int playerX = 0;
   public static int playerY = 0;
   public static byte playerFacing = 0;

   /**
    * Only moves the index and sets running. Nothing runs until executeScript is called, and inside
    * executeScript the loop simply goes on to the new index.
    */
   public static void advance() {
      scriptPc++;
      running = true;
   }

   private static void startReplay() {
      replaying = true;
   }

   /**
    * Only the recording pass of opcode 61 reads commandDone. replayRecorded sets it directly, so
    * it is not touched while replaying.
    */
   private static void markCommandDone() {
      if (!replaying) {
         commandDone = true;
      }
   }

   /**
    * Passes over the instruction after the current one. Opcode 99 uses it when checkSoundPrompt
    * returns true, so from index p execution goes on at p + 2.
    */
   public static void skipNext() {
      scriptPc += 2;
      running = true;
   }

   /**
    * Ends the executeScript loop. The script resumes only when an update method, a dialog or
    * another entry point calls advance().
    */
   private static void stopWaiting() {
      running = false;
   }

   /**
    * Looks for the first opcode 3 instruction whose byte 1 equals SmsPayCanvas.selectedItem and
    * readies the instruction after it. Nothing happens in script mode 1 or when no entry matches.
    */
   public static void waitForEvent() {
      if (scriptMode != 1) {
         for(int i = 0; i < instructionCount; ++i) {
            if (instructions[i][0] == 3 && instructions[i][1] == SmsPayCanvas.selectedItem) {
               scriptPc = i;
               advance();
               return;
            }
         }
      }

   }

   /**
    * Walks every opcode 42 and 8 entry in order and acts on the first one whose trigger id
    * matches. When none of its flag conditions hold, the entry changes scene; otherwise the script
    * goes on just after it.
    */
   public static void handleTrigger(byte triggerId) {
      for(int i = 0; i < instructionCount; ++i) {
         if (instructions[i][0] == 42 || instructions[i][0] == 8) {
            byte conditionCount = 0;
            if (instructions[i][0] == 42) {
               conditionCount = instructions[i][3];
            }

            // The condition array is built before the trigger id is checked, so entries with other
            // ids also allocate one.
            byte[][] conditions = new byte[conditionCount][2];
            // Layout for opcodes 42 and 8: trigger id at 1 and scene at 2. Opcode 42 then has a
            // condition count at 3 and that many flag/value pairs from 4. After these come x (two
            // bytes), y (two bytes), the spawn flag and an optional threshold for getLevel(0).
            // With two conditions the pairs fill 4 to 7, x is 8–9, y 10–11, the spawn flag 12 and
            // the threshold 13, for a length of 14. Opcode 8 has no conditions, so its threshold
            // sits at 9 and its length is 10.
            if (instructions[i][1] == triggerId && instructions[i].length == 10 + (conditionCount << 1) && GameData.getLevel(0) < instructions[i][9 + (conditionCount << 1)]) {
               UiPainter.showMessage("C\u1ea5p b\u1eadc ch\u01b0a \u0111\u1ee7!", 12758616);
               stopWaiting();
               return;
            }

            // Copies the flag/value pairs. For opcode 8 conditionCount is 0, so nothing is copied
            // and the scene change below always applies to it.
            for(int c = 0; c < conditionCount; ++c) {
               conditions[c][0] = instructions[i][4 + (c << 1)];
               conditions[c][1] = instructions[i][5 + (c << 1)];
            }

            if (instructions[i][1] == triggerId) {
               // allConditionsFalse returns true for an empty list. Example: a pair (4, 1) with
               // slotValues[4] equal to 1 makes it false, so scriptPc becomes i and the
               // instruction at i + 1 is readied instead of the scene change.
               if (allConditionsFalse(conditions)) {
                  // Stores the destination scene and the entry point and facing for the new scene,
                  // then starts a fade out. The fade is expected to carry out the move.
                  SmsPayCanvas.currentScene = instructions[i][2];
                  GameData.entryX = MathUtil.combineBytes(instructions[i][4 + (conditionCount << 1)], instructions[i][5 + (conditionCount << 1)]);
                  GameData.entryY = MathUtil.combineBytes(instructions[i][6 + (conditionCount << 1)], instructions[i][7 + (conditionCount << 1)]);
                  GameData.entryFacing = instructions[i][8 + (conditionCount << 1)];
                  SmsPayCanvas.startFadeOut(7);
                  stopWaiting();
                  return;
               }

               scriptPc = i;
               advance();
               return;
            }
         }
      }

   }

   /**
    * Starts the first opcode 14 entry for this target whose flag conditions all hold. If an
    * entry's conditions fail, later opcode 14 entries for the same target are still tried, so a
    * script can list different responses for different flag states.
    */
   public static void handleInteract(byte targetId) {
      for(int i = 0; i < instructionCount; ++i) {
         if (instructions[i][0] == 14 && instructions[i][1] == targetId) {
            // Layout: target at 1, count at 2, and the pairs from 3. With two conditions the pairs
            // fill bytes 3 to 6.
            byte conditionCount = instructions[i][2];
            byte[][] conditions = new byte[conditionCount][2];

            for(int c = 0; c < conditionCount; ++c) {
               conditions[c][0] = instructions[i][3 + (c << 1)];
               conditions[c][1] = instructions[i][4 + (c << 1)];
            }

            if (conditionCount == 0 || allConditionsMet(conditions)) {
               // Mode 1 marks an interaction section, which stops waitForEvent from jumping
               // elsewhere. The party lands first if it is flying, and state 9 is entered before
               // the script runs.
               scriptMode = 1;
               if (SmsPayCanvas.inFlight) {
                  GameData.forceLanding();
               }

               SmsPayCanvas.setState(9);
               scriptPc = i;
               advance();
               return;
            }
         }
      }

   }

   /**
    * Scans the whole script at load time for opcode 78 entries with value 1 or 2; the last one
    * found wins. Value 0 is applied only when executeScript reaches the instruction.
    */
   public static void applyOptions() {
      for(int i = 0; i < instructionCount; ++i) {
         if (instructions[i][0] == 78) {
            if (instructions[i][1] == 1) {
               UiPainter.floatingMode = 1;
            } else if (instructions[i][1] == 2) {
               UiPainter.floatingMode = 2;
               UiPainter.floatingReady = true;
            }
         }
      }

   }

   /**
    * Runs instructions until one of them calls stopWaiting(), sleeping 10 ms before each one.
    * Opcodes that call advance() continue within the same call, so a run of instant opcodes
    * finishes in one call.
    */
   public static void executeScript() {
      while(running) {
         SmsPayCanvas.sleepMillis(10L);
         switch (instructions[scriptPc][0]) {
            // Opcode 0 is a section header whose byte 1 gives the section type.
            case 0:
               scriptMode = instructions[scriptPc][1];
               switch (scriptMode) {
                  // Type 0 is a free-roaming section: it places the party, reloads the scene
                  // script, enters state 10 and stops.
                  case 0:
                     GameData.placeParty(false);
                     IconSheets.loadSceneScript();
                     SmsPayCanvas.setState(10);
                     stopWaiting();
                     return;
                  case 1:
                     // Type 1 layout: flag id at 2, condition count at 3, the pairs from 4, then
                     // camera x and y as two-byte values. With one condition the pairs are bytes 4
                     // and 5, x is bytes 6 and 7, and y is bytes 8 and 9.
                     byte conditionCount = instructions[scriptPc][3];
                     byte[][] conditions = new byte[conditionCount][2];

                     for(int c = 0; c < conditionCount; ++c) {
                        conditions[c][0] = instructions[scriptPc][4 + (c << 1)];
                        conditions[c][1] = instructions[scriptPc][5 + (c << 1)];
                     }

                     if (allConditionsMet(conditions) || conditionCount == 0) {
                        byte flagId = instructions[scriptPc][2];
                        if (SmsPayCanvas.isNotDone(flagId)) {
                           // Subtracting 120 and 160 places the point at that offset from the
                           // camera corner. Example: x 500 and y 400 give a camera position of
                           // 380, 240.
                           TileMap.setCamera(MathUtil.combineBytes(instructions[scriptPc][4 + (conditionCount << 1)], instructions[scriptPc][5 + (conditionCount << 1)]) - 120, MathUtil.combineBytes(instructions[scriptPc][6 + (conditionCount << 1)], instructions[scriptPc][7 + (conditionCount << 1)]) - 160);
                           SmsPayCanvas.setState(9);
                           advance();
                           return;
                        }
                     }

                     // When the conditions fail or the flag is already done, startNextSection
                     // looks for the next opcode 0 header after this one and runs it instead.
                     startNextSection(false);
                     return;
                  case 2:
                     // Type 2 starts a scripted battle. Byte 2 is the foe count and bytes 3 and 4
                     // are the foe types; the script position is moved past the header before the
                     // fade out begins.
                     SmsPayCanvas.scriptBattle = true;
                     ScriptVars.foeCount = instructions[scriptPc][2];
                     ScriptVars.foeTypes[0] = instructions[scriptPc][3];
                     ScriptVars.foeTypes[1] = instructions[scriptPc][4];
                     SmsPayCanvas.startFadeOut(7);
                     advance();
                     return;
                  default:
                     break;
               }
               break;
            // Opcode 1 pans the camera. The three-byte form targets the first sprite with cue id
            // byte 1 and reads the speed from byte 2. The longer form reads x from bytes 1 and 2,
            // y from bytes 3 and 4, and the speed from byte 5. If no sprite matches, the target
            // stays at 0, 0.
            case 1:
               int targetX = 0;
               int targetY = 0;
               byte panSpeed;
               if (instructions[scriptPc].length == 3) {
                  for(byte s = 0; s < IconSheets.spriteCount; ++s) {
                     if (IconSheets.sprites[s].getCueId() == instructions[scriptPc][1]) {
                        targetX = IconSheets.sprites[s].posX;
                        targetY = IconSheets.sprites[s].posY;
                        break;
                     }
                  }

                  panSpeed = instructions[scriptPc][2];
               } else {
                  targetX = MathUtil.combineBytes(instructions[scriptPc][1], instructions[scriptPc][2]);
                  targetY = MathUtil.combineBytes(instructions[scriptPc][3], instructions[scriptPc][4]);
                  panSpeed = instructions[scriptPc][5];
               }

               // A speed of 0 or less jumps the camera straight away and continues. Any other
               // speed starts a pan, and updateCamera resumes the script when the pan ends.
               if (panSpeed <= 0) {
                  TileMap.setCamera(targetX - 120, targetY - 160);
                  advance();
                  break;
               } else {
                  startCameraMove(targetX, targetY, panSpeed, true);
                  stopWaiting();
                  break;
               }
            case 2:
               // Dialogue index from bytes 2 and 3 and speaker byte 1. Byte 4 is passed only when
               // the instruction is longer than four bytes, and 0 is used otherwise. The script
               // waits until the dialog resumes it.
               currentText = dialogueStrings[MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3])];
               SmsPayCanvas.showDialog(currentText, instructions[scriptPc][1], instructions[scriptPc].length > 4 ? instructions[scriptPc][4] : 0);
               SmsPayCanvas.resumeAfterDialog = true;
               stopWaiting();
               break;
            case 4:
               // Opcode 4 ends a section: the mode returns to 0, the scene script is reloaded,
               // state 10 is entered, and resumeAfterDialog is cleared so no dialog restarts the
               // script.
               if (scriptMode != 0) {
                  scriptMode = 0;
               }

               IconSheets.loadSceneScript();
               SmsPayCanvas.setState(10);
               SmsPayCanvas.resumeAfterDialog = false;
               stopWaiting();
               break;
            case 5:
               // Byte 1 picks the reward or banner shown. Every kind waits for the dialog to
               // resume the script, and kinds other than 0, 1, 2, 5, 6, 7, 8 and 9 show nothing
               // but still wait.
               SmsPayCanvas.resumeAfterDialog = true;
               if (instructions[scriptPc][1] == 0) {
                  SmsPayCanvas.applyEffect(instructions[scriptPc][2], instructions[scriptPc][3], instructions[scriptPc][4], (byte)-4);
               } else if (instructions[scriptPc][1] == 1) {
                  // For kinds 1 and 8, byte 4 picks the sign: 0 adds the value combined from bytes
                  // 2 and 3, and anything else subtracts it.
                  if (instructions[scriptPc][4] == 0) {
                     SmsPayCanvas.gainSpirit(MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]));
                  } else {
                     SmsPayCanvas.gainSpirit(-MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]));
                  }
               } else if (instructions[scriptPc][1] == 2) {
                  SmsPayCanvas.showBannerSkill(instructions[scriptPc][2], instructions[scriptPc][3]);
               } else if (instructions[scriptPc][1] == 5) {
                  SmsPayCanvas.applyEffect(instructions[scriptPc][2], instructions[scriptPc][3], instructions[scriptPc][4], (byte)-9);
               } else if (instructions[scriptPc][1] == 6) {
                  SmsPayCanvas.applyEffect(instructions[scriptPc][2], instructions[scriptPc][3], instructions[scriptPc][4], (byte)-10);
               } else if (instructions[scriptPc][1] == 7) {
                  SmsPayCanvas.applyEffect(instructions[scriptPc][2], instructions[scriptPc][3], instructions[scriptPc][4], (byte)-11);
               } else if (instructions[scriptPc][1] == 8) {
                  if (instructions[scriptPc][4] == 0) {
                     SmsPayCanvas.gainGold(MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]));
                  } else {
                     SmsPayCanvas.gainGold(-MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]));
                  }
               } else if (instructions[scriptPc][1] == 9) {
                  SmsPayCanvas.showBannerPair(instructions[scriptPc][2], instructions[scriptPc][3], instructions[scriptPc][4], instructions[scriptPc][5], (byte)-12);
               }

               stopWaiting();
               break;
            case 6:
               // Sets the effect countdown from byte 1 and waits. Example: 5 resumes the script on
               // the sixth updateEffectTimer call, when the count reaches -1.
               effectFrames = instructions[scriptPc][1];
               effectActive = true;
               stopWaiting();
               break;
            case 7:
               // A value above 1 in byte 2 sets the slot silently and continues. Otherwise a
               // banner is shown and the script waits for the dialog. A four-byte instruction
               // shows the banner only when byte 3 is 1.
               if (instructions[scriptPc][2] > 1) {
                  SmsPayCanvas.setSlot(instructions[scriptPc][1], instructions[scriptPc][2]);
                  advance();
                  break;
               } else {
                  if (instructions[scriptPc].length != 4 || instructions[scriptPc][3] == 1) {
                     SmsPayCanvas.showBannerItem(instructions[scriptPc][1], instructions[scriptPc][2]);
                  }

                  SmsPayCanvas.resumeAfterDialog = true;
                  stopWaiting();
                  break;
               }
            case 8:
               // The getLevel(0) check applies only to ten-byte instructions, with the threshold
               // at byte 9. The scene changes when the score is at least byte 3; otherwise the
               // script continues.
               if (instructions[scriptPc].length == 10 && GameData.getLevel(0) < instructions[scriptPc][9]) {
                  UiPainter.showMessage("C\u1ea5p b\u1eadc ch\u01b0a \u0111\u1ee7!", 12758616);
                  stopWaiting();
                  return;
               }

               // Same layout as opcode 8 in handleTrigger: scene at 2, x at 4 and 5, y at 6 and 7,
               // facing at 8. When the threshold is not met the script moves on to the next
               // instruction.
               if (instructions[scriptPc][3] <= SmsPayCanvas.countSlots()) {
                  SmsPayCanvas.currentScene = instructions[scriptPc][2];
                  GameData.entryX = MathUtil.combineBytes(instructions[scriptPc][4], instructions[scriptPc][5]);
                  GameData.entryY = MathUtil.combineBytes(instructions[scriptPc][6], instructions[scriptPc][7]);
                  GameData.entryFacing = instructions[scriptPc][8];
                  SmsPayCanvas.startFadeOut(7);
                  stopWaiting();
                  return;
               }

               advance();
               break;
            case 9:
               // Opcode 9 shows the first sprite with cue id byte 1, switching its animation when
               // byte 2 is 0 or more, and waits until updateSpriteWait sees that animation pass a
               // frame.
               for(int i = 0; i < IconSheets.spriteCount; ++i) {
                  if (IconSheets.sprites[i].getCueId() == instructions[scriptPc][1]) {
                     if (instructions[scriptPc][2] >= 0) {
                        IconSheets.sprites[i].resetAnimation(instructions[scriptPc][2]);
                     }

                     IconSheets.sprites[i].setVisible(true);
                     startSpriteWait(i);
                     stopWaiting();
                     return;
                  }
               }
               break;
            case 10:
               // Opcode 10 moves the first sprite with cue id byte 1 to x in bytes 2 and 3 and y
               // in bytes 4 and 5. Byte 6 is the start animation (negative keeps the current one),
               // byte 7 the speed, byte 8 the camera flag (0 follows) and byte 9 the end
               // animation.
               for(int i = 0; i < IconSheets.spriteCount; ++i) {
                  if (IconSheets.sprites[i].getCueId() == instructions[scriptPc][1]) {
                     int destX = MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]);
                     int destY = MathUtil.combineBytes(instructions[scriptPc][4], instructions[scriptPc][5]);
                     if (instructions[scriptPc][6] >= 0) {
                        IconSheets.sprites[i].resetAnimation(instructions[scriptPc][6]);
                     }

                     byte speed;
                     // A speed of 0 or less places the sprite at once and continues without
                     // waiting.
                     if ((speed = instructions[scriptPc][7]) <= 0) {
                        IconSheets.sprites[i].setPosX(destX);
                        IconSheets.sprites[i].setPosY(destY);
                        if (instructions[scriptPc][8] == 0) {
                           TileMap.setCamera(destX - 120, destY - 160);
                        }

                        IconSheets.sprites[i].setVisible(true);
                        advance();
                        return;
                     }

                     // Each axis gets the full speed, signed toward the target. Example: a sprite
                     // at x 100 with a target of 40 and speed 4 gets dx -4; updateMove moves it to
                     // 44 after 14 steps and sets it to 40 on the 15th.
                     int dx = speed;
                     if (IconSheets.sprites[i].posX - destX > 0) {
                        dx = -speed;
                     }

                     int dy = speed;
                     if (IconSheets.sprites[i].posY - destY > 0) {
                        dy = -speed;
                     }

                     setMoveTarget(i, destX, destY, dx, dy, instructions[scriptPc][8], instructions[scriptPc][9]);
                     stopWaiting();
                     break;
                  }
               }
               break;
            case 11:
               // Jump: the two-byte value is an instruction index, and advance() runs the
               // instruction after it. Example: a value of 20 makes instruction 21 run next.
               scriptPc = MathUtil.combineBytes(instructions[scriptPc][1], instructions[scriptPc][2]);
               advance();
               break;
            case 12:
            case 16:
               // Target x in bytes 1 and 2, y in bytes 3 and 4, speed at 5, end animation at 6 and
               // camera flag at 7. A speed of 0 places the group at once and continues; otherwise
               // updateGroupMove resumes the script.
               startGroupMove(MathUtil.combineBytes(instructions[scriptPc][1], instructions[scriptPc][2]), MathUtil.combineBytes(instructions[scriptPc][3], instructions[scriptPc][4]), instructions[scriptPc][5], instructions[scriptPc][6], instructions[scriptPc][7], instructions[scriptPc][0] == 16);
               if (instructions[scriptPc][5] == 0) {
                  advance();
                  break;
               }

               stopWaiting();
               break;
            case 13:
               // Opcode 13 shows a closable bubble over the first sprite with cue id byte 1, with
               // byte 2 as the frame. updateDialog resumes the script once the bubble closes.
               for(int i = 0; i < IconSheets.spriteCount; ++i) {
                  if (IconSheets.sprites[i].getCueId() == instructions[scriptPc][1]) {
                     showBubble(IconSheets.sprites[i], instructions[scriptPc][2], true);
                     stopWaiting();
                     return;
                  }
               }
               break;
            case 15:
               for(int i = 0; i < IconSheets.spriteCount; ++i) {
                  if (IconSheets.sprites[i].getCueId() == instructions[scriptPc][1]) {
                     IconSheets.sprites[i].setVisible(false);
                     advance();
                     return;
                  }
               }
               break;
            case 17:
               // The member id is stored as -(byte + 2), so byte 0 gives -2 and byte 3 gives -5.
               // Opcodes 18, 19, 81 and 82 use the same form.
               GameData.addToFront((byte)(-(instructions[scriptPc][1] + 2)));
               GameData.refreshMember((byte)(-(instructions[scriptPc][1] + 2)));
               advance();
               break;
            case 18:
               // The front-row removal is passed true when byte 2 is 0.
               GameData.removeFromFront((byte)(-(instructions[scriptPc][1] + 2)), instructions[scriptPc][2] == 0);
               GameData.removeFromBack((byte)(-(instructions[scriptPc][1] + 2)));
               advance();
               break;
            case 19:
               // A levelCap of -1 turns this shortcut off. Otherwise, once getLevel(0) reaches
               // levelCap, this opcode is passed over.
               if (GameData.getLevel(0) >= levelCap && levelCap != -1) {
                  advance();
                  break;
               }

               // The item index comes from bytes 2 and 3. The script waits for the dialog to
               // resume it.
               SmsPayCanvas.showBannerItemIdx((byte)(-(instructions[scriptPc][1] + 2)), MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]));
               SmsPayCanvas.resumeAfterDialog = true;
               stopWaiting();
               break;
            case 20:
               // Byte 1 equal to 1 enters state 15 and ends the section. Any other value is stored
               // in exitCount and the script goes on.
               if (instructions[scriptPc][1] == 1) {
                  SmsPayCanvas.setState(15);
                  scriptMode = 0;
                  stopWaiting();
                  return;
               }

               SmsPayCanvas.exitCount = instructions[scriptPc][1];
               advance();
               break;
            case 21:
               // The longer form places effect frame byte 5 at x from bytes 1 and 2 and y from
               // bytes 3 and 4. The short form uses the position of the first sprite with cue id
               // byte 1 and frame byte 2. In both forms the script goes on at once, and
               // updateEffect hides the effect later.
               if (instructions[scriptPc].length > 3) {
                  queueEffect(MathUtil.combineBytes(instructions[scriptPc][1], instructions[scriptPc][2]), MathUtil.combineBytes(instructions[scriptPc][3], instructions[scriptPc][4]), instructions[scriptPc][5]);
                  advance();
                  break;
               } else {
                  for(int i = 0; i < IconSheets.spriteCount; ++i) {
                     if (IconSheets.sprites[i].getCueId() == instructions[scriptPc][1]) {
                        queueEffect(IconSheets.sprites[i].posX, IconSheets.sprites[i].posY, instructions[scriptPc][2]);
                        advance();
                        return;
                     }
                  }
               }
               break;
            case 24:
               // Byte 2 equal to 0 sets the done flag in byte 1 and any other value clears it.
               // Opcodes 28 and 55 use the same rule for their own flag sets.
               if (instructions[scriptPc][2] == 0) {
                  SmsPayCanvas.setDoneBit(instructions[scriptPc][1]);
               } else {
                  SmsPayCanvas.clearDoneBit(instructions[scriptPc][1]);
               }

               advance();
               break;
            case 25:
               if (!SmsPayCanvas.inFlight) {
                  GameData.takeOff();
               }

               advance();
               break;
            case 26:
               if (SmsPayCanvas.inFlight) {
                  GameData.forceLanding();
               }

               advance();
               break;
            case 27:
            // Opcode 27 is applied only at load time by applyObjectStates, so at run time it is
            // passed over like opcode 100.
            case 100:
               advance();
               break;
            case 28:
               if (instructions[scriptPc][2] == 0) {
                  SmsPayCanvas.setSeenBit(instructions[scriptPc][1]);
               } else {
                  SmsPayCanvas.clearSeenBit(instructions[scriptPc][1]);
               }

               advance();
               break;
            case 29:
               // Shows byte 1 consecutive dialogue strings, starting at the index in bytes 2 and
               // 3, as a list. This requires GameState.level of 200 or more; otherwise only a
               // message is shown. Both paths stop and wait.
               if (GameState.level >= 200) {
                  String[] shownLines = new String[instructions[scriptPc][1]];

                  for(int d = 0; d < instructions[scriptPc][1]; ++d) {
                     shownLines[d] = dialogueStrings[MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]) + d];
                  }

                  SmsPayCanvas.showList(shownLines);
                  stopWaiting();
               } else {
                  UiPainter.showMessageValue("Huy\u1ec1n kh\u00ed ch\u01b0a \u0111\u1ee7", 65280, 0);
                  stopWaiting();
               }
               break;
            case 30:
               // Conditional skip: when the flag in byte 1 has been seen, byte 2 is added before
               // advance(). Example: at index 10 with byte 2 equal to 3, instruction 14 runs next;
               // otherwise instruction 11 runs.
               if (!SmsPayCanvas.isNotSeen(instructions[scriptPc][1])) {
                  scriptPc += instructions[scriptPc][2];
               }

               advance();
               break;
            case 31:
               // Branch table: the offset is read from byte listPos + 1, so list position 0 uses
               // byte 1 and position 2 uses byte 3. It is added to the index before advance().
               scriptPc += instructions[scriptPc][SmsPayCanvas.listPos + 1];
               advance();
               break;
            case 32:
               SmsPayCanvas.saveGame();
               UiPainter.showMessage("L\u01b0u th\u00e0nh c\u00f4ng", 9350625);
               advance();
               break;
            case 33:
               advance();
               break;
            case 34:
               advance();
               break;
            case 35:
               // With arguments, the shake takes its size from byte 1 and its step count from byte
               // 2. A count of -1 keeps shaking while the script goes on, and any other count
               // waits for updateShake. The one-byte form stops any shake and puts the camera back
               // at camTargetX.
               if (instructions[scriptPc].length > 1) {
                  startShake(instructions[scriptPc][1], instructions[scriptPc][2]);
                  if (instructions[scriptPc][2] == -1) {
                     advance();
                     break;
                  }

                  stopWaiting();
                  break;
               } else {
                  TileMap.setCameraX(camTargetX, true);
                  shaking = false;
                  advance();
                  break;
               }
            case 36:
               // Byte 2 equal to 0 switches to the game state in byte 1; otherwise the script
               // sleeps for byte 1 milliseconds. In both cases it then continues.
               if (instructions[scriptPc][2] == 0) {
                  SmsPayCanvas.setState(instructions[scriptPc][1]);
               } else {
                  SmsPayCanvas.sleepMillis(instructions[scriptPc][1]);
               }

               advance();
               break;
            case 38:
               stopWaiting();
               SmsPayCanvas.startFadeOut(13);
               break;
            case 39:
               stopWaiting();
               break;
            case 40:
               // Byte 1 equal to 0 fades back into the state stored earlier. Any other value
               // stores the current state first and fades out. The script continues either way.
               if (instructions[scriptPc][1] == 0) {
                  SmsPayCanvas.startFadeIn(savedGameState);
               } else {
                  savedGameState = SmsPayCanvas.currentState;
                  SmsPayCanvas.startFadeOut(18);
               }

               advance();
               break;
            case 41:
               // Both forms load the picture named by byte 1 from the /h/ resources and wait on
               // the effect countdown. The five-byte form counts for the value in bytes 2 and 3,
               // starts the slide at 40 minus the picture height, and sets the caption from byte
               // 4. The other form uses anchor byte 2, 1000 frames and 55 minus the height; a
               // picture 100 pixels high gives -45.
               if (instructions[scriptPc].length == 5) {
                  imageAnchor = -1;
                  SmsPayCanvas.backgroundImage = IconSheets.loadImageSimple("/h/" + instructions[scriptPc][1]);
                  effectFrames = MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]);
                  effectActive = true;
                  SmsPayCanvas.transitionDone = false;
                  SmsPayCanvas.slideOffset = 40 - SmsPayCanvas.backgroundImage.getHeight();
                  SmsPayCanvas.textOffset = 0;
                  SmsPayCanvas.captionIndex = instructions[scriptPc][4];
               } else {
                  imageAnchor = instructions[scriptPc][2];
                  SmsPayCanvas.backgroundImage = IconSheets.loadImageSimple("/h/" + instructions[scriptPc][1]);
                  effectFrames = 1000;
                  effectActive = true;
                  SmsPayCanvas.transitionDone = false;
                  SmsPayCanvas.slideOffset = 55 - SmsPayCanvas.backgroundImage.getHeight();
               }

               stopWaiting();
               break;
            case 43:
               levelCap = instructions[scriptPc][1];
               advance();
               break;
            case 44:
               // Byte 2 gives the number of colours, each built from a byte pair starting at byte
               // 3, and byte 1 the timer limit. A limit of -1 never expires, so the script goes on
               // while the timer runs; any other limit waits for updateTimer.
               flashColors = new int[instructions[scriptPc][2]];

               for(int i = 0; i < flashColors.length; ++i) {
                  flashColors[i] = MathUtil.combineBytes(instructions[scriptPc][3 + (i << 1)], instructions[scriptPc][4 + (i << 1)]);
               }

               setTimer(instructions[scriptPc][1]);
               if (instructions[scriptPc][1] == -1) {
                  advance();
                  break;
               }

               stopWaiting();
               break;
            case 45:
               // Cancels any running timer without waiting for it.
               timerLimit = 0;
               frameCounter = 0;
               flashColors = null;
               timerActive = false;
               hasPendingSprites = false;
               advance();
               break;
            case 50:
               // Byte 2 picks the entry in each GameData table. Columns 2 and 3 of its current
               // stats are copied from its final stats and its experience is set to 0.
               GameData.setLevel(instructions[scriptPc][1], instructions[scriptPc][2]);
               GameData.currentStats[instructions[scriptPc][2]][2] = GameData.finalStats[instructions[scriptPc][2]][2];
               GameData.currentStats[instructions[scriptPc][2]][3] = GameData.finalStats[instructions[scriptPc][2]][3];
               GameData.heroExp[instructions[scriptPc][2]] = 0;
               advance();
               break;
            case 51:
               SmsPayCanvas.applyEffect(instructions[scriptPc][1], instructions[scriptPc][2], instructions[scriptPc][3], (byte)-9);
               SmsPayCanvas.resumeAfterDialog = true;
               stopWaiting();
               break;
            case 52:
               GameData.setUpgradeLevel(instructions[scriptPc][1]);
               advance();
               break;
            case 54:
               // Opcodes 54 and 56 store the member as -(byte + 1), so byte 0 gives -1, unlike the
               // -(byte + 2) form used by opcodes 17 to 19. The value is combined from bytes 3 and
               // 4.
               GameData.equipItem((byte)(-instructions[scriptPc][1] - 1), instructions[scriptPc][2], (short)MathUtil.combineBytes(instructions[scriptPc][3], instructions[scriptPc][4]));
               advance();
               break;
            case 55:
               if (instructions[scriptPc][2] == 0) {
                  SmsPayCanvas.setExtraBit(instructions[scriptPc][1]);
               } else {
                  SmsPayCanvas.clearExtraBit(instructions[scriptPc][1]);
               }

               advance();
               break;
            case 56:
               GameData.unequipItem((byte)(-instructions[scriptPc][1] - 1), instructions[scriptPc][2], (short)MathUtil.combineBytes(instructions[scriptPc][3], instructions[scriptPc][4]));
               advance();
               break;
            case 57:
               effectActive = true;
               effectFrames = 3000;
               SmsPayCanvas.transitionDone = false;
               // The text starts five line heights above its first position, and the script waits
               // on a 3000-frame effect countdown.
               SmsPayCanvas.textOffset = -(GameText.lineHeight * 5);
               SmsPayCanvas.introActive = true;
               SmsPayCanvas.textIndex = instructions[scriptPc][1];
               stopWaiting();
               break;
            case 58:
               // Starts a scripted session with id byte 1 and clears any held keys. Byte 2 equal
               // to 0 continues at once; otherwise the script stops here.
               inCutscene = true;
               GameState.actionCount = 0;
               GameState.beginSession();
               GameState.sessionId = instructions[scriptPc][1];
               SmsPayCanvas.clearKeys();
               if (instructions[scriptPc][2] == 0) {
                  advance();
                  break;
               }

               stopWaiting();
               break;
            case 59:
               GameState.endSession();
               inCutscene = false;
               advance();
               break;
            case 60:
               keyInjected = true;
               // Replaces the key flags with the value mapped from byte 1 by keyFromCode. Byte 2
               // equal to 0 continues and any other value waits.
               SmsPayCanvas.keyFlags = keyFromCode(instructions[scriptPc][1]);
               if (instructions[scriptPc][2] == 0) {
                  advance();
                  break;
               }

               stopWaiting();
               break;
            case 61: {
               // Runs every command up to opcode 62 once and records it for parallel replay
               if (savedCommands == null) {
                  savedCommands = new int[30][10];
                  savedOpcodes = new byte[30];
               }

               int next;
               // Each instruction up to the next opcode 62 is run once, through a nested
               // executeScript call, with commandDone cleared before it. Opcodes 63 to 69 fill
               // commandArgs and stop, so the nested call returns after a single instruction. The
               // rows are copied because commandArgs is reused by the next command. There are 30
               // rows.
               for(next = scriptPc + 1; instructions[next][0] != 62; ++next) {
                  scriptPc = next;
                  commandDone = false;
                  running = true;
                  executeScript();
                  if (commandDone) {
                     savedOpcodes[savedCommandCount] = instructions[scriptPc][0];

                     for(byte k = 0; k < 10; ++k) {
                        savedCommands[savedCommandCount][k] = commandArgs[k];
                     }
                  }

                  savedOpcodes[savedCommandCount] = instructions[scriptPc][0];
                  ++savedCommandCount;
               }

               // Setting the index to next - 1 and then advancing leaves scriptPc on the opcode 62
               // line, which starts the replay.
               scriptPc = next - 1;
               advance();
               break;
            }
            case 62:
               // Replay begins here. replayRecorded steps the recorded rows and advances past this
               // line once none of them is active.
               startReplay();
               stopWaiting();
               break;
            case 63:
               // The 63 row holds: active flag, sprite cue id, frames to show, x, y, frame, and a
               // first-step flag that replayCommand clears after placing the sprite.
               commandArgs[0] = 1;
               commandArgs[1] = instructions[scriptPc][1];
               commandArgs[2] = instructions[scriptPc][2];
               commandArgs[3] = MathUtil.combineBytes(instructions[scriptPc][3], instructions[scriptPc][4]);
               commandArgs[4] = MathUtil.combineBytes(instructions[scriptPc][5], instructions[scriptPc][6]);
               commandArgs[5] = instructions[scriptPc][7];
               commandArgs[6] = 1;
               markCommandDone();
               stopWaiting();
               break;
            case 64:
               // The 64 row holds: active flag, cue id, x, y, animation set (negative keeps the
               // current one), speed, camera flag (0 follows) and end animation. The start
               // animation is applied here so that the sprite faces its path before the replay
               // begins.
               commandArgs[0] = 1;
               commandArgs[1] = instructions[scriptPc][1];
               commandArgs[2] = MathUtil.combineBytes(instructions[scriptPc][2], instructions[scriptPc][3]);
               commandArgs[3] = MathUtil.combineBytes(instructions[scriptPc][4], instructions[scriptPc][5]);
               commandArgs[4] = instructions[scriptPc][6];
               commandArgs[5] = instructions[scriptPc][7];
               commandArgs[6] = instructions[scriptPc][8];
               commandArgs[7] = instructions[scriptPc][9];

               for(int i = 0; i < IconSheets.spriteCount; ++i) {
                  if (IconSheets.sprites[i].getCueId() == commandArgs[1]) {
                     if (commandArgs[4] >= 0) {
                        IconSheets.sprites[i].resetAnimation((byte)commandArgs[4]);
                     }
                     break;
                  }
               }

               markCommandDone();
               stopWaiting();
               break;
            case 65:
               // The long form is tagged 0 and holds x, y and frame. The short form is tagged 1
               // and holds the cue id of the sprite to follow and a frame. In both forms index 5
               // is the first-step flag.
               if (instructions[scriptPc].length > 3) {
                  commandArgs[0] = 1;
                  commandArgs[1] = 0;
                  commandArgs[2] = MathUtil.combineBytes(instructions[scriptPc][1], instructions[scriptPc][2]);
                  commandArgs[3] = MathUtil.combineBytes(instructions[scriptPc][3], instructions[scriptPc][4]);
                  commandArgs[4] = instructions[scriptPc][5];
               } else {
                  commandArgs[0] = 1;
                  commandArgs[1] = 1;
                  commandArgs[2] = instructions[scriptPc][1];
                  commandArgs[3] = instructions[scriptPc][2];
               }

               commandArgs[5] = 1;
               markCommandDone();
               stopWaiting();
               break;
            case 66:
               commandArgs[0] = 1;
               // Byte 1 is the number of replay steps that later rows must wait.
               commandArgs[1] = instructions[scriptPc][1];
               markCommandDone();
               stopWaiting();
               break;
            case 67:
               commandArgs[0] = 1;
               commandArgs[1] = instructions[scriptPc][1];
               commandArgs[2] = instructions[scriptPc][2];
               // The shake size and step count are also stored in the shared shake fields, and the
               // current camera x becomes the centre, because replayed opcode 67 reads those
               // fields rather than the row.
               shakeAmplitude = commandArgs[1];
               shakeCount = commandArgs[2];
               camTargetX = TileMap.getCameraX();
               markCommandDone();
               stopWaiting();
               break;
            case 68: {
               commandArgs[0] = 1;
               commandArgs[1] = instructions[scriptPc][1];
               commandArgs[2] = instructions[scriptPc][2];
               commandArgs[3] = instructions[scriptPc][3];
               commandArgs[4] = instructions[scriptPc][4];
               commandArgs[5] = instructions[scriptPc][5];
               // Bytes 2 to 5 are colour table indices, and byte 1 also sets the shared timer
               // limit that replayed opcode 68 compares frameCounter against.
               timerLimit = commandArgs[1];
               // Entries of 100 or more mark unused slots
               int valueCount = 0;

               for(int k = 2; k <= 5; ++k) {
                  if (commandArgs[k] < 100) {
                     ++valueCount;
                  }
               }

               flashColors = new int[valueCount];

               // This loop counts the valid entries but then reads the first valueCount entries in
               // order, so valid indices must come before the values of 100 or more.
               for(int k = 0; k < valueCount; ++k) {
                  flashColors[k] = GameText.colorTable[commandArgs[k + 2]];
               }

               timerActive = true;
               markCommandDone();
               stopWaiting();
               break;
            }
            case 69:
               commandArgs[0] = 1;
               commandArgs[1] = instructions[scriptPc][1];
               markCommandDone();
               stopWaiting();
               break;
            case 70:
               // Byte 1 equal to 0 sets the flag and any other value clears it. Opcode 71 uses the
               // same rule.
               if (instructions[scriptPc][1] == 0) {
                  landingLocked = true;
               } else {
                  landingLocked = false;
               }

               advance();
               break;
            case 71:
               if (instructions[scriptPc][1] == 0) {
                  SmsPayCanvas.soundAsked = true;
               } else {
                  SmsPayCanvas.soundAsked = false;
               }

               advance();
               break;
            case 73:
               // Opens the script shop for the stock group in byte 1, listing byte 2 items taken
               // from byte 3 onward.
               SmsPayCanvas.codeMenuOpen = true;
               SmsPayCanvas.shopMenuCursor = 0;
               GameData.scriptShopGroup = instructions[scriptPc][1];
               GameData.scriptShopOpen = true;
               GameData.scriptShopStock = new short[instructions[scriptPc][2]][2];

               for(int i = 0; i < instructions[scriptPc][2]; ++i) {
                  // Each item id combines the stock group with the listed byte: group 2 with
                  // byte 5 gives 205. The second column starts at -1.
                  GameData.scriptShopStock[i][0] = (short)(GameData.scriptShopGroup * 100 + instructions[scriptPc][i + 3]);
                  GameData.scriptShopStock[i][1] = -1;
               }

               // Groups 0, 2, 3 and 6 each set one list id with the group as its argument; any
               // other group leaves GameState.listIds and listArgs unchanged.
               switch (GameData.scriptShopGroup) {
                  case 0:
                     GameState.listIds = new int[]{52};
                     GameState.listArgs = new byte[]{instructions[scriptPc][1]};
                     break;
                  case 2:
                     GameState.listIds = new int[]{49};
                     GameState.listArgs = new byte[]{instructions[scriptPc][1]};
                     break;
                  case 3:
                     GameState.listIds = new int[]{51};
                     GameState.listArgs = new byte[]{instructions[scriptPc][1]};
                     break;
                  case 6:
                     GameState.listIds = new int[]{48};
                     GameState.listArgs = new byte[]{instructions[scriptPc][1]};
                     break;
                  default:
                     break;
               }

               advance();
               break;
            case 74:
               GameData.scriptShopOpen = false;
               advance();
               break;
            case 75:
               // Byte 2 equal to 1 unlocks entry byte 1 and any other value locks it.
               if (instructions[scriptPc][2] == 1) {
                  UpgradeScreen.unlocked[instructions[scriptPc][1]] = true;
               } else {
                  UpgradeScreen.unlocked[instructions[scriptPc][1]] = false;
               }

               advance();
               break;
            case 76:
               startWeather(instructions[scriptPc][1], instructions[scriptPc][2], instructions[scriptPc][3]);
               advance();
               break;
            case 77: {
               // The colour string is built from bytes 3, 4 and 5, the start level from bytes 1
               // and 2, and the step, step mode and type from bytes 6, 7 and 8.
               String color = MathUtil.toHexColor(instructions[scriptPc][3], instructions[scriptPc][4], instructions[scriptPc][5]);
               configureScreen(MathUtil.combineBytes(instructions[scriptPc][1], instructions[scriptPc][2]), color, instructions[scriptPc][6], instructions[scriptPc][7], instructions[scriptPc][8]);
               advance();
               break;
            }
            case 78:
               // Only value 0 is applied here; values 1 and 2 are applied when applyOptions scans
               // the script.
               if (instructions[scriptPc][1] == 0) {
                  UiPainter.floatingMode = 0;
               }

               advance();
               break;
            case 79:
               // Stores the scene mode from byte 1, clears the patrol rows, and records where
               // sprite 0 stands and which way it faces.
               sceneMode = instructions[scriptPc][1];
               movingObjectCount = 0;
               playerX = IconSheets.sprites[0].posX;
               playerY = IconSheets.sprites[0].posY;
               playerFacing = IconSheets.sprites[0].facingDir;
               // Mode 0 shifts Y by an amount set by challengeTries (1000, 600 or 200 for levels 1–3),
               // hides special sprites and waits. An challengeTries of -1 only continues the script.
               // Either way challengeTries goes back to 1, and other modes just continue.
               if (sceneMode == 0) {
                  switch (challengeTries) {
                     case -1:
                        advance();
                        challengeTries = 1;
                        return;
                     case 1:
                        SmsPayCanvas.gainGold(1000);
                        break;
                     case 2:
                        SmsPayCanvas.gainGold(600);
                        break;
                     case 3:
                        SmsPayCanvas.gainGold(200);
                        break;
                     default:
                        break;
                  }

                  challengeTries = 1;

                  for(int i = 0; i < IconSheets.spriteCount; ++i) {
                     if (IconSheets.sprites[i].isSpecial) {
                        IconSheets.sprites[i].setVisible(false);
                     }
                  }

                  SmsPayCanvas.resumeAfterDialog = true;
                  stopWaiting();
                  break;
               }

               advance();
               break;
            case 80:
               advance();
               break;
            case 81:
               // Clears the slot in byte 2 for member -(byte 1 + 2).
               ItemPanel.clearSlotAt(-(instructions[scriptPc][1] + 2), instructions[scriptPc][2]);
               advance();
               break;
            case 82:
               // Fills the slot from a template for member -(byte 1 + 2) and then recalculates
               // that member's stats.
               ItemPanel.setSlotFromTemplate(-(instructions[scriptPc][1] + 2), instructions[scriptPc][2], instructions[scriptPc][3]);
               GameData.recalcStats(-(instructions[scriptPc][1] + 2));
               advance();
               break;
            case 83:
               ItemPanel.addItem(instructions[scriptPc][1], instructions[scriptPc][2], instructions[scriptPc][3]);
               advance();
               break;
            case 84:
               ItemPanel.reduceItemCount(instructions[scriptPc][1], instructions[scriptPc][2], instructions[scriptPc][3]);
               advance();
               break;
            case 99:
               SmsPayCanvas.smsEnabled = true;
               // When checkSoundPrompt returns false the script stops; otherwise the following
               // instruction is passed over.
               if (!SmsPayCanvas.checkSoundPrompt(instructions[scriptPc][1])) {
                  stopWaiting();
                  break;
               }

               skipNext();
               break;
            default:
               break;
         }
      }

   }

   /**
    * Maps a prompt code to the keyFlags value; codes outside 0–7 give the same value as code 0.
    */
   private static int keyFromCode(byte code) {
      switch (code) {
         case 0:
            return 65536;
         case 1:
            return 4096;
         case 2:
            return 8192;
         case 3:
            return 16384;
         case 4:
            return 32768;
         case 5:
            return 131072;
         case 6:
            return 262144;
         case 7:
            return 128;
         default:
            return 65536;
      }
   }

   /**
    * Steps every recorded row that is still active (element 0 above 0). Because replayCommand
    * switches on the current instruction's opcode byte, that byte is set to each row's opcode in
    * turn and commandArgs is pointed at the row. Both are put back after the loop so that the
    * current line still reads as opcode 62. When no row was active, all replay state is cleared
    * and the script moves past opcode 62.
    */
   public static void replayRecorded() {
      if (replaying) {
         boolean onlyBlockers = true;
         byte savedOpcode = instructions[scriptPc][0];
         int[] savedArgs = commandArgs;

         for(int index = 0; index < savedCommandCount; ++index) {
            if (savedCommands[index][0] > 0) {
               instructions[scriptPc][0] = savedOpcodes[index];
               commandArgs = savedCommands[index];
               commandDone = true;
               onlyBlockers = false;
               // An active opcode 66 row ends the pass after its own step, so rows recorded after
               // it get no step until its count runs out. Example: a count of 3 holds the later
               // rows for three calls and lets them start on the fourth. Rows recorded before it
               // still step on every call.
               if (savedOpcodes[index] == 66) {
                  replayCommand(index);
                  break;
               }

               replayCommand(index);
            }
         }

         instructions[scriptPc][0] = savedOpcode;
         commandArgs = savedArgs;
         if (onlyBlockers) {
            commandDone = false;
            replaying = false;
            savedCommands = null;
            savedOpcodes = null;
            savedCommandCount = 0;
            savedCount = 0;
            IconSheets.scriptEffectIndex = 0;
            hasPendingSprites = false;

            for(int i = 0; i < savedSlots.length; ++i) {
               savedSlots[i] = 0;
            }

            advance();
         }

      }
   }

   /**
    * Carries out one step of the recorded command at row index. During replay commandArgs is that
    * same row, so clearing element 0 through either name marks it as finished.
    */
   private static void replayCommand(int index) {
      if (replaying) {
         switch (instructions[scriptPc][0]) {
            case 63:
               for(int i = 0; i < IconSheets.spriteCount; ++i) {
                  if (IconSheets.sprites[i].getCueId() == commandArgs[1]) {
                     // On the first step the sprite index is recorded in savedSlots, and the
                     // sprite is placed and shown. The row then stays active until the sprite's
                     // animation has passed the frame count in element 2, and the sprite is hidden
                     // at that point.
                     if (commandArgs[6] == 1) {
                        savedSlots[savedCount] = i;
                        IconSheets.sprites[i].setPosition(commandArgs[3], commandArgs[4], (byte)commandArgs[5]);
                        IconSheets.sprites[i].setVisible(true);
                        commandArgs[6] = 0;
                        ++savedCount;
                        hasPendingSprites = true;
                     }

                     if (IconSheets.sprites[i].hasPassedFrames(commandArgs[2])) {
                        IconSheets.sprites[i].setVisible(false);
                        commandArgs[0] = 0;
                        savedCommands[index][0] = 0;
                     }
                     break;
                  }
               }
               break;
            case 64:
               for(int i = 0; i < IconSheets.spriteCount; ++i) {
                  if (IconSheets.sprites[i].getCueId() == commandArgs[1]) {
                     int destX = commandArgs[2];
                     int destY = commandArgs[3];
                     // A non-negative animation set is applied again on every step of the move.
                     if (commandArgs[4] >= 0) {
                        IconSheets.sprites[i].setFrameSet((byte)commandArgs[4]);
                     }

                     int stepSpeed;
                     // A speed of 0 or less places the sprite and finishes in one step, in the
                     // same way as opcode 10.
                     if ((stepSpeed = commandArgs[5]) <= 0) {
                        IconSheets.sprites[i].setPosX(destX);
                        IconSheets.sprites[i].setPosY(destY);
                        if (commandArgs[6] == 0) {
                           TileMap.setCamera(destX - 120, destY - 160);
                        }

                        IconSheets.sprites[i].setVisible(true);
                        commandArgs[0] = 0;
                        savedCommands[index][0] = 0;
                        return;
                     }

                     int dx = stepSpeed;
                     if (IconSheets.sprites[i].posX - destX > 0) {
                        dx = -stepSpeed;
                     }

                     int dy = stepSpeed;
                     if (IconSheets.sprites[i].posY - destY > 0) {
                        dy = -stepSpeed;
                     }

                     // Each axis moves by the signed speed and snaps to the target once it is
                     // within one step, so the move ends exactly on the destination.
                     if (Math.abs(IconSheets.sprites[i].posX - destX) <= Math.abs(dx)) {
                        IconSheets.sprites[i].setPosX(destX);
                     } else {
                        IconSheets.sprites[i].moveX(dx);
                     }

                     if (Math.abs(IconSheets.sprites[i].posY - destY) <= Math.abs(dy)) {
                        IconSheets.sprites[i].setPosY(destY);
                     } else {
                        IconSheets.sprites[i].moveY(dy);
                     }

                     if (commandArgs[6] == 0) {
                        TileMap.setCamera(IconSheets.sprites[i].posX - 120, IconSheets.sprites[i].posY - 160);
                     }

                     // On arrival, every sprite with the recorded cue id switches to the end
                     // animation.
                     if (IconSheets.sprites[i].posX == destX && IconSheets.sprites[i].posY == destY) {
                        commandArgs[0] = 0;
                        savedCommands[index][0] = 0;

                        for(int k = 0; k < IconSheets.spriteCount; ++k) {
                           if (IconSheets.sprites[k].getCueId() == savedCommands[index][1]) {
                              IconSheets.sprites[k].resetAnimation((byte)savedCommands[index][7]);
                           }
                        }
                     }
                     break;
                  }
               }
               break;
            case 65:
               if (commandArgs[1] != 0) {
                  for(int i = 0; i < IconSheets.spriteCount; ++i) {
                     if (IconSheets.sprites[i].getCueId() == commandArgs[2]) {
                        if (commandArgs[5] == 1) {
                           // The recorded slot number doubles as the scriptEffects index.
                           IconSheets.scriptEffects[index].setPosition(IconSheets.sprites[i].posX, IconSheets.sprites[i].posY, (byte)commandArgs[3]);
                           IconSheets.scriptEffects[index].setVisible(true);
                           commandArgs[5] = 0;
                        }
                        break;
                     }
                  }
               } else if (commandArgs[5] == 1) {
                  // The long form also advances IconSheets.scriptEffectIndex the first time it
                  // runs. The effect itself is the one at row index.
                  ++IconSheets.scriptEffectIndex;
                  IconSheets.scriptEffects[index].setPosition(commandArgs[2], commandArgs[3], (byte)commandArgs[4]);
                  IconSheets.scriptEffects[index].setVisible(true);
                  commandArgs[5] = 0;
               }

               // Either form finishes once the effect animation has passed one frame, and the
               // effect is hidden then.
               if (IconSheets.scriptEffects[index].hasPassedFrames(1)) {
                  IconSheets.scriptEffects[index].setVisible(false);
                  commandArgs[0] = 0;
                  savedCommands[index][0] = 0;
               }
               break;
            case 66:
               // Counts down once per replay call and finishes at 0 or below.
               commandArgs[1]--;
               if (commandArgs[1] <= 0) {
                  commandArgs[0] = 0;
                  savedCommands[index][0] = 0;
               }
               break;
            case 67:
               // The camera is offset on odd counts and centred on even ones. Example: a count of
               // 3 gives offsets of the size, 0, the size and 0; the count then drops to -1 and
               // the camera is put back.
               TileMap.setCameraX(camTargetX + shakeAmplitude * (shakeCount % 2), false);
               --shakeCount;
               if (shakeCount < 0) {
                  TileMap.setCameraX(camTargetX, true);
                  commandArgs[0] = 0;
                  savedCommands[index][0] = 0;
               }
               break;
            case 68:
               // Waits while the limit is -1 or frameCounter has not yet passed the limit.
               // updateTimer does the counting but leaves the expiry to this step during replay.
               if (timerLimit == -1 || frameCounter <= timerLimit) {
                  return;
               }

               flashColors = null;
               timerActive = false;
               hasPendingSprites = false;
               frameCounter = 0;
               commandArgs[0] = 0;
               savedCommands[index][0] = 0;
               break;
            case 69:
               // Hides the first sprite with the cue id and finishes in a single step.
               for(int i = 0; i < IconSheets.spriteCount; ++i) {
                  if (IconSheets.sprites[i].getCueId() == commandArgs[1]) {
                     IconSheets.sprites[i].setVisible(false);
                     break;
                  }
               }

               commandArgs[0] = 0;
               savedCommands[index][0] = 0;
         }

      }
   }

   /**
    * Looks forward from scriptPc + 1 for the next opcode 0 header. A type 0 header stops there in
    * free-roaming state, and the party is placed with the given flag. A type 1 header whose
    * conditions hold and whose flag is not done becomes the current section. When its conditions
    * fail, the search goes on past it by recursion. Headers of other types are passed over. When
    * nothing fits, scriptPc becomes -1.
    */
   public static void startNextSection(boolean flag) {
      for(int i = scriptPc + 1; i < instructionCount; ++i) {
         if (instructions[i][0] == 0) {
            scriptMode = instructions[i][1];
            switch (scriptMode) {
               case 0:
                  scriptPc = i;
                  GameData.placeParty(flag);
                  SmsPayCanvas.setState(10);
                  stopWaiting();
                  return;
               case 1:
                  byte conditionCount = instructions[i][3];
                  byte[][] conditions = new byte[conditionCount][2];

                  for(int c = 0; c < conditionCount; ++c) {
                     conditions[c][0] = instructions[i][4 + (c << 1)];
                     conditions[c][1] = instructions[i][5 + (c << 1)];
                  }

                  // An empty condition list passes. The camera is moved only when there is at
                  // least one condition, and the section starts with a fade in from state 9.
                  if (allConditionsMet(conditions)) {
                     byte flagId = instructions[i][2];
                     if (SmsPayCanvas.isNotDone(flagId)) {
                        if (SmsPayCanvas.inFlight) {
                           GameData.forceLanding();
                        }

                        if (conditionCount != 0) {
                           TileMap.setCamera(MathUtil.combineBytes(instructions[i][4 + (conditionCount << 1)], instructions[i][5 + (conditionCount << 1)]) - 120, MathUtil.combineBytes(instructions[i][6 + (conditionCount << 1)], instructions[i][7 + (conditionCount << 1)]) - 160);
                        }

                        SmsPayCanvas.setState(9);
                        SmsPayCanvas.startFadeIn(9);
                        scriptPc = i;
                        advance();
                        return;
                     }
                  }

                  scriptPc = i;
                  startNextSection(flag);
                  return;
            }
         }
      }

      scriptPc = -1;
   }

   /**
    * Drops the loaded script and its strings. Flags such as running and the wait states in
    * resetFlags are left as they are.
    */
   public static void reset() {
      scriptPc = -1;
      stringCount = 0;
      dialogueStrings = null;
      instructionCount = 0;
      instructions = null;
   }

   /**
    * The name, scene and hint tables are read only the first time, while npcNames is still null.
    * The scene script follows, and then the load-time opcodes are applied in order: 27 and 37,
    * then 76 and 77, then 80.
    */
   public static void loadEventScript() {
      if (npcNames == null) {
         loadStringTables();
      }

      loadScript("e" + SmsPayCanvas.currentScene);
      applyObjectStates();
      applyStartEffects();
      indexMovingObjects();
   }

   private static void applyStartEffects() {
      for(int i = 0; i < instructionCount; ++i) {
         if (instructions[i][0] == 76) {
            // Only effect timings 2 and 3 are applied at load, and timing 2 also sets
            // UiPainter.weather2Active. Other timings wait until opcode 76 runs.
            if (instructions[i][3] == 2) {
               startWeather(instructions[i][1], instructions[i][2], instructions[i][3]);
               UiPainter.weather2Active = true;
            }

            if (instructions[i][3] == 3) {
               startWeather(instructions[i][1], instructions[i][2], instructions[i][3]);
            }
         } else if (instructions[i][0] == 77) {
            String color;
            // Likewise only screen types 2 and 3 are applied at load, and type 2 also sets
            // UiPainter.fade2Active.
            if (instructions[i][8] == 2) {
               color = MathUtil.toHexColor(instructions[i][3], instructions[i][4], instructions[i][5]);
               configureScreen(MathUtil.combineBytes(instructions[i][1], instructions[i][2]), color, instructions[i][6], instructions[i][7], instructions[i][8]);
               UiPainter.fade2Active = true;
            }

            if (instructions[i][8] == 3) {
               color = MathUtil.toHexColor(instructions[i][3], instructions[i][4], instructions[i][5]);
               configureScreen(MathUtil.combineBytes(instructions[i][1], instructions[i][2]), color, instructions[i][6], instructions[i][7], instructions[i][8]);
            }
         }
      }

   }

   private static void indexMovingObjects() {
      movingObjectCount = 0;

      for(int i = 0; i < instructionCount; ++i) {
         if (instructions[i][0] == 80) {
            // Row layout read by updatePatrols: cue id, x, y, patrol type, range and step. One row is
            // filled per opcode 80 instruction, and only 10 rows exist.
            movingObjects[movingObjectCount][0] = instructions[i][1];
            movingObjects[movingObjectCount][1] = MathUtil.combineBytes(instructions[i][2], instructions[i][3]);
            movingObjects[movingObjectCount][2] = MathUtil.combineBytes(instructions[i][4], instructions[i][5]);
            movingObjects[movingObjectCount][3] = instructions[i][6];
            movingObjects[movingObjectCount][4] = MathUtil.combineBytes(instructions[i][7], instructions[i][8]);
            movingObjects[movingObjectCount][5] = instructions[i][9];

            for(int j = 0; j < IconSheets.spriteCount; ++j) {
               if (IconSheets.sprites[j].getCueId() == movingObjects[movingObjectCount][0]) {
                  // Matching sprites start with the patrol type from the script; updatePatrols flips it
                  // each time the sprite turns.
                  IconSheets.sprites[j].facingDir = (byte)movingObjects[movingObjectCount][3];
               }
            }

            ++movingObjectCount;
         }
      }

      for(int i = 0; i < IconSheets.spriteCount; ++i) {
         // In scene mode 1, special sprites start visible so updatePatrols can patrol them.
         if (IconSheets.sprites[i].isSpecial && sceneMode == 1) {
            IconSheets.sprites[i].setVisible(true);
         }
      }

   }

   /**
    * Applies opcodes 27 and 37 when the scene loads, each only when all of its flag conditions
    * hold (an empty list passes). Layout: count at 1, the pairs from 2, then the sprite cue id.
    * With one condition the cue id is at byte 4, and for opcode 37 x follows at bytes 5 and 6, y
    * at 7 and 8, and the frame at 9.
    */
   private static void applyObjectStates() {
      for(int i = 0; i < instructionCount; ++i) {
         if (instructions[i][0] == 27) {
            byte count = instructions[i][1];
            byte[][] conditions = new byte[count][2];

            for(int c = 0; c < count; ++c) {
               conditions[c][0] = instructions[i][2 + (c << 1)];
               conditions[c][1] = instructions[i][3 + (c << 1)];
            }

            if (allConditionsMet(conditions)) {
               applyObjectState(i, count << 1, instructions[i][0]);
            }
         } else if (instructions[i][0] == 37) {
            byte count = instructions[i][1];
            byte[][] conditions = new byte[count][2];

            for(int c = 0; c < count; ++c) {
               conditions[c][0] = instructions[i][2 + (c << 1)];
               conditions[c][1] = instructions[i][3 + (c << 1)];
            }

            if (allConditionsMet(conditions)) {
               applyObjectState(i, count << 1, instructions[i][0]);
            }
         }
      }

   }

   private static void loadScript(String name) {
      // State is reset before reading, so an IOException still leaves no script position and no
      // effect running.
      effectActive = false;
      scriptPc = -1;
      scriptMode = -1;
      System.out.println("\u5bfc\u5165\u811a\u672c===/s/" + name + ".hy");

      try {
         // Stream layout: a signed byte count followed by that many bytes for
         // GameData.scriptBytes; an int instruction count, with each instruction given as an
         // unsigned-byte length and its bytes; then an int string count and the strings in
         // DataInputStream UTF form. Each instruction therefore holds at most 255 bytes.
         DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream("/s/" + name + ".hy"));
         GameData.scriptByteCount = dis.readByte();
         GameData.scriptBytes = new byte[GameData.scriptByteCount];

         int r;
         for(r = 0; r < GameData.scriptByteCount; ++r) {
            GameData.scriptBytes[r] = dis.readByte();
         }
         instructionCount = dis.readInt();
         instructions = new byte[instructionCount][];

         for(r = 0; r < instructionCount; ++r) {
            int len = dis.readUnsignedByte();
            instructions[r] = new byte[len];

            for(int j = 0; j < len; ++j) {
               instructions[r][j] = dis.readByte();
            }
         }

         stringCount = dis.readInt();
         dialogueStrings = new String[stringCount];

         for(r = 0; r < stringCount; ++r) {
            dialogueStrings[r] = dis.readUTF();
         }

         dis.close();
         System.gc();
      } catch (IOException e) {}

   }

   private static void loadStringTables() {
      try {
         // Three tables read in a row, each introduced by an unsigned-byte count, so a table holds
         // at most 255 strings.
         DataInputStream dis = new DataInputStream("/s/".getClass().getResourceAsStream("/s/n.hy"));
         npcNames = new String[dis.readUnsignedByte()];

         int j;
         for(j = 0; j < npcNames.length; ++j) {
            npcNames[j] = dis.readUTF();
         }

         sceneNames = new String[dis.readUnsignedByte()];

         for(j = 0; j < sceneNames.length; ++j) {
            sceneNames[j] = dis.readUTF();
         }

         hintTexts = new String[dis.readUnsignedByte()];

         for(j = 0; j < hintTexts.length; ++j) {
            hintTexts[j] = dis.readUTF();
         }

         dis.close();
         System.gc();
      } catch (IOException e) {}

   }

   /**
    * Returns false as soon as any pair matches its slot value, and true for an empty list.
    * Example: with slotValues[2] equal to 5, the pair (2, 5) gives false.
    */
   private static boolean allConditionsFalse(byte[][] conditions) {
      for(int i = 0; i < conditions.length; ++i) {
         if (SmsPayCanvas.slotValues[conditions[i][0]] == conditions[i][1]) {
            return false;
         }
      }

      return true;
   }

   /**
    * Every pair must match its slot value. Example: pairs (1, 0) and (3, 2) pass only when
    * slotValues[1] is 0 and slotValues[3] is 2.
    */
   private static boolean allConditionsMet(byte[][] conditions) {
      if (conditions.length == 0) {
         return true;
      } else {
         for(int i = 0; i < conditions.length; ++i) {
            if (SmsPayCanvas.slotValues[conditions[i][0]] != conditions[i][1]) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * Ends the effect countdown and drops the background picture.
    */
   private static void clearEffect() {
      effectActive = false;
      SmsPayCanvas.backgroundImage = null;
      SmsPayCanvas.transitionDone = false;
   }

   private static void startWeather(int effectId, int intensity, int timing) {
      WeatherEffect.setMode(effectId, intensity, timing);
   }

   /**
    * Used both by opcode 77 at run time and by applyStartEffects when the scene loads.
    */
   public static void configureScreen(int startLevel, String color, int levelStep, int stepMode, int type) {
      SmsPayCanvas.screenFadeMode = (byte)type;
      // Type 0 clears UiPainter.fade2Active and weather3Active. The color string is read as hexadecimal, so
      // "FF0000" gives 16711680.
      if (type == 0) {
         if (UiPainter.fade2Active) {
            UiPainter.fade2Active = false;
         }

         if (UiPainter.weather3Active) {
            UiPainter.weather3Active = false;
         }
      }

      SmsPayCanvas.screenFadeLevel = startLevel;
      SmsPayCanvas.screenFadeColor = Integer.parseInt(color, 16);
      SmsPayCanvas.screenFadeStep = levelStep;
      SmsPayCanvas.screenFadeType = stepMode;
   }

   /**
    * Runs only in scene mode 1. Sprites with fixedPath are hidden on every call. A special sprite
    * with a patrol row moves by the row's step in the direction of its facingDir, and turns with a
    * new animation once it has gone beyond the range from the start point. Example: start y 100,
    * range 20 and step 5 on facing 0 move it up to 75, where it turns to facing 1 and moves down
    * to 125 before turning back.
    */
   public static void updatePatrols() {
      if (sceneMode == 1) {
         for(int i = 0; i < IconSheets.sprites.length; ++i) {
            if (IconSheets.sprites[i].fixedPath) {
               IconSheets.sprites[i].setVisible(false);
            } else if (IconSheets.sprites[i].isSpecial) {
               for(int j = 0; j < movingObjectCount; ++j) {
                  if (IconSheets.sprites[i].getCueId() == movingObjects[j][0]) {
                     switch (IconSheets.sprites[i].facingDir) {
                        case 0:
                           // Facing 0 moves up while the sprite is at most the range above its
                           // start y. Facing 1 moves down while it is at most the range below it.
                           if (movingObjects[j][2] - IconSheets.sprites[i].posY <= movingObjects[j][4]) {
                              IconSheets.sprites[i].moveY(-movingObjects[j][5]);
                           } else {
                              IconSheets.sprites[i].resetAnimation((byte) 5);
                              IconSheets.sprites[i].facingDir = 1;
                           }
                           break;
                        case 1:
                           if (IconSheets.sprites[i].posY - movingObjects[j][4] <= movingObjects[j][2]) {
                              IconSheets.sprites[i].moveY(movingObjects[j][5]);
                           } else {
                              IconSheets.sprites[i].resetAnimation((byte) 4);
                              IconSheets.sprites[i].facingDir = 0;
                           }
                           break;
                        case 2:
                           // Facing 2 moves left while the sprite is at most the range left of its
                           // start x. Facing 3 moves right while it is at most the range right of
                           // it.
                           if (IconSheets.sprites[i].posX + movingObjects[j][4] >= movingObjects[j][1]) {
                              IconSheets.sprites[i].moveX(-movingObjects[j][5]);
                           } else {
                              IconSheets.sprites[i].resetAnimation((byte) 7);
                              IconSheets.sprites[i].facingDir = 3;
                           }
                           break;
                        case 3:
                           if (IconSheets.sprites[i].posX - movingObjects[j][1] <= movingObjects[j][4]) {
                              IconSheets.sprites[i].moveX(movingObjects[j][5]);
                           } else {
                              IconSheets.sprites[i].resetAnimation((byte) 6);
                              IconSheets.sprites[i].facingDir = 2;
                           }
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * Here i is the instruction index, k is twice the condition count (the byte length of the
    * pairs), and type is the opcode. Every sprite with the matching cue id is changed, not only
    * the first one.
    */
   private static void applyObjectState(int i, int k, int type) {
      for(int j = 0; j < IconSheets.spriteCount; ++j) {
         if (IconSheets.sprites[j].getCueId() == instructions[i][2 + k]) {
            if (type == 37) {
               IconSheets.sprites[j].setVisible(true);
               IconSheets.sprites[j].setPosition(MathUtil.combineBytes(instructions[i][3 + k], instructions[i][4 + k]), MathUtil.combineBytes(instructions[i][5 + k], instructions[i][6 + k]), instructions[i][7 + k]);
            } else {
               IconSheets.sprites[j].setVisible(false);
            }
         }
      }

   }

   /**
    * Places the bubble 10 pixels left of and 65 pixels above the target sprite. Only a closable
    * bubble is closed by updateDialog; any other bubble stays until cancelDialog is called.
    */
   public static void showBubble(Sprite target, byte arrowFrame, boolean closable) {
      IconSheets.bubbleSprite.setPosition(target.posX - 10, target.posY - 60 - 5, arrowFrame);
      IconSheets.bubbleSprite.setVisible(true);
      pendingDialog = true;
      dialogClosable = closable;
   }

   /**
    * Closes a closable bubble once its animation has passed a frame or updateVisibility returns
    * false, and resumes the script. The result is true while the bubble is still waiting.
    */
   public static boolean updateDialog() {
      if (pendingDialog && dialogClosable && (IconSheets.bubbleSprite.hasPassedFrames(1) || !IconSheets.bubbleSprite.updateVisibility())) {
         IconSheets.bubbleSprite.setVisible(false);
         advance();
         pendingDialog = false;
         dialogClosable = false;
      }

      return dialogClosable;
   }

   /**
    * Hides the bubble without resuming the script.
    */
   public static void cancelDialog() {
      if (pendingDialog) {
         IconSheets.bubbleSprite.setVisible(false);
         pendingDialog = false;
         dialogClosable = false;
      }

   }

   /**
    * Uses the current scriptEffectIndex without changing it, so a second effect queued before this
    * one ends reuses the same sprite.
    */
   private static void queueEffect(int x, int y, byte frame) {
      IconSheets.scriptEffects[IconSheets.scriptEffectIndex].setPosition(x, y, frame);
      IconSheets.scriptEffects[IconSheets.scriptEffectIndex].setVisible(true);
      pendingEffect = true;
   }

   public static boolean updateEffect() {
      // Same close rule for the effect sprite at scriptEffectIndex. This never resumes the script, since
      // opcode 21 has already continued it.
      if (pendingEffect && (IconSheets.scriptEffects[IconSheets.scriptEffectIndex].hasPassedFrames(1) || !IconSheets.scriptEffects[IconSheets.scriptEffectIndex].updateVisibility())) {
         IconSheets.scriptEffects[IconSheets.scriptEffectIndex].setVisible(false);
         pendingEffect = false;
      }

      return pendingEffect;
   }

   /**
    * Stores the move that updateMove carries out step by step.
    */
   private static void setMoveTarget(int idx, int tx, int ty, int dx, int dy, byte camFlag, byte endFrame) {
      moveIndex = idx;
      moveDx = dx;
      moveDy = dy;
      targetX = tx;
      targetY = ty;
      moveCameraFlag = camFlag;
      movingSprite = true;
      moveEndFrame = endFrame;
   }

   /**
    * Each call moves each axis by its step, or snaps to the target once the sprite is within one
    * step. When both axes arrive, the script resumes and the sprite switches to the end animation.
    * The result is true while the move continues.
    */
   public static boolean updateMove() {
      if (movingSprite) {
         if (Math.abs(IconSheets.sprites[moveIndex].posX - targetX) <= Math.abs(moveDx)) {
            IconSheets.sprites[moveIndex].setPosX(targetX);
         } else {
            IconSheets.sprites[moveIndex].moveX(moveDx);
         }

         if (Math.abs(IconSheets.sprites[moveIndex].posY - targetY) <= Math.abs(moveDy)) {
            IconSheets.sprites[moveIndex].setPosY(targetY);
         } else {
            IconSheets.sprites[moveIndex].moveY(moveDy);
         }

         if (moveCameraFlag == 0) {
            TileMap.setCamera(IconSheets.sprites[moveIndex].posX - 120, IconSheets.sprites[moveIndex].posY - 160);
         }

         if (IconSheets.sprites[moveIndex].posX == targetX && IconSheets.sprites[moveIndex].posY == targetY) {
            advance();
            movingSprite = false;
            IconSheets.sprites[moveIndex].resetAnimation(moveEndFrame);
         }
      }

      return movingSprite;
   }

   private static void startSpriteWait(int idx) {
      moveIndex = idx;
      waitingSpriteAnim = true;
   }

   /**
    * Resumes the script once the sprite's animation has passed one frame, and returns true while
    * it is still waiting.
    */
   public static boolean updateSpriteWait() {
      if (waitingSpriteAnim && IconSheets.sprites[moveIndex].hasPassedFrames(1)) {
         advance();
         waitingSpriteAnim = false;
      }

      return waitingSpriteAnim;
   }

   /**
    * In the main view only sprite 0 moves, with no offsets and no change of animation. Otherwise
    * every member from 0 to frontCount inclusive moves to the target plus its offset. Offsets and
    * default end frames are looked up by sprite index, so members must be sprite indices 0–3, and
    * groupArrived holds at most 7 members.
    */
   private static void startGroupMove(int tx, int ty, int speed, byte endFrame, byte camFlag, boolean useFormation) {
      targetX = tx;
      targetY = ty;
      groupOverrideFrame = endFrame;
      // The on-foot branch moves every front member; the in-flight branch below moves sprite 0
      // alone.
      if (!SmsPayCanvas.inFlight) {
         if (useFormation) {
            groupOffsets = formationOffsets;
         } else {
            groupOffsets = zeroOffsets;
         }

         if (speed == 0) {
            for(int i = 0; i <= GameData.frontCount; ++i) {
               IconSheets.sprites[GameData.frontSlots[i]].setPosX(tx + groupOffsets[GameData.frontSlots[i]][0]);
               IconSheets.sprites[GameData.frontSlots[i]].setPosY(ty + groupOffsets[GameData.frontSlots[i]][1]);
               IconSheets.sprites[GameData.frontSlots[i]].setVisible(true);
               if (groupOverrideFrame > -1) {
                  IconSheets.sprites[GameData.frontSlots[i]].resetAnimation(groupOverrideFrame);
               } else {
                  IconSheets.sprites[GameData.frontSlots[i]].resetAnimation(groupFrames[GameData.frontSlots[i]]);
               }
            }

            if (camFlag == 0) {
               TileMap.setCamera(tx - 120, ty - 160);
            }

            return;
         }

         // The camera pans at the same speed but does not resume the script, because
         // updateGroupMove does that once every member has arrived.
         if (camFlag == 0) {
            startCameraMove(tx, ty, speed, false);
         }

         for(int i = 0; i <= GameData.frontCount; ++i) {
            groupArrived[i] = false;
            int dx = tx + groupOffsets[GameData.frontSlots[i]][0] - IconSheets.sprites[GameData.frontSlots[i]].posX;
            int dy = ty + groupOffsets[GameData.frontSlots[i]][1] - IconSheets.sprites[GameData.frontSlots[i]].posY;
            // Both axes use the full speed, so a member moves diagonally until one axis snaps. The
            // walking animation follows the longer axis: 4 or 5 (up or down) when the vertical
            // distance is larger, and 6 or 7 (left or right) otherwise.
            if (Math.abs(dx) < Math.abs(dy)) {
               if (tx + groupOffsets[GameData.frontSlots[i]][0] < IconSheets.sprites[GameData.frontSlots[i]].posX) {
                  groupDx[i] = -speed;
               } else {
                  groupDx[i] = speed;
               }

               if (ty + groupOffsets[GameData.frontSlots[i]][1] < IconSheets.sprites[GameData.frontSlots[i]].posY) {
                  IconSheets.sprites[GameData.frontSlots[i]].resetAnimation((byte) 4);
                  groupDy[i] = -speed;
               } else {
                  IconSheets.sprites[GameData.frontSlots[i]].resetAnimation((byte) 5);
                  groupDy[i] = speed;
               }
            } else {
               if (ty + groupOffsets[GameData.frontSlots[i]][1] < IconSheets.sprites[GameData.frontSlots[i]].posY) {
                  groupDy[i] = -speed;
               } else {
                  groupDy[i] = speed;
               }

               if (tx + groupOffsets[GameData.frontSlots[i]][0] < IconSheets.sprites[GameData.frontSlots[i]].posX) {
                  IconSheets.sprites[GameData.frontSlots[i]].resetAnimation((byte) 6);
                  groupDx[i] = -speed;
               } else {
                  IconSheets.sprites[GameData.frontSlots[i]].resetAnimation((byte) 7);
                  groupDx[i] = speed;
               }
            }
         }
      } else {
         groupOffsets = zeroOffsets;
         if (speed == 0) {
            IconSheets.sprites[0].setPosX(tx);
            IconSheets.sprites[0].setPosY(ty);
            IconSheets.sprites[0].setVisible(true);
            if (camFlag == 0) {
               TileMap.setCamera(tx - 120, ty - 160);
            }

            return;
         }

         if (camFlag == 0) {
            startCameraMove(tx, ty, speed, false);
         }

         groupArrived[0] = false;
         int dx = tx - IconSheets.sprites[0].posX;
         int dy = ty - IconSheets.sprites[0].posY;
         if (Math.abs(dx) < Math.abs(dy)) {
            if (tx < IconSheets.sprites[0].posX) {
               groupDx[0] = -speed;
            } else {
               groupDx[0] = speed;
            }

            if (ty < IconSheets.sprites[0].posY) {
               groupDy[0] = -speed;
            } else {
               groupDy[0] = speed;
            }
         } else {
            if (ty < IconSheets.sprites[0].posY) {
               groupDy[0] = -speed;
            } else {
               groupDy[0] = speed;
            }

            if (tx < IconSheets.sprites[0].posX) {
               groupDx[0] = -speed;
            } else {
               groupDx[0] = speed;
            }
         }
      }

      movingGroup = true;
   }

   /**
    * Each member moves until it stands exactly on its own target, then switches to its end
    * animation. The script resumes once all members from 0 to frontCount have arrived. The result
    * is true while the move is still running.
    */
   public static boolean updateGroupMove() {
      if (movingGroup) {
         if (!SmsPayCanvas.inFlight) {
            for(int i = 0; i <= GameData.frontCount; ++i) {
               if (!groupArrived[i]) {
                  if (Math.abs(IconSheets.sprites[GameData.frontSlots[i]].posX - (targetX + groupOffsets[GameData.frontSlots[i]][0])) <= Math.abs(groupDx[i])) {
                     IconSheets.sprites[GameData.frontSlots[i]].setPosX(targetX + groupOffsets[GameData.frontSlots[i]][0]);
                  } else {
                     IconSheets.sprites[GameData.frontSlots[i]].moveX(groupDx[i]);
                  }

                  if (Math.abs(IconSheets.sprites[GameData.frontSlots[i]].posY - (targetY + groupOffsets[GameData.frontSlots[i]][1])) <= Math.abs(groupDy[i])) {
                     IconSheets.sprites[GameData.frontSlots[i]].setPosY(targetY + groupOffsets[GameData.frontSlots[i]][1]);
                  } else {
                     IconSheets.sprites[GameData.frontSlots[i]].moveY(groupDy[i]);
                  }

                  if (IconSheets.sprites[GameData.frontSlots[i]].posX == targetX + groupOffsets[GameData.frontSlots[i]][0] && IconSheets.sprites[GameData.frontSlots[i]].posY == targetY + groupOffsets[GameData.frontSlots[i]][1]) {
                     groupArrived[i] = true;
                     if (groupOverrideFrame > -1) {
                        IconSheets.sprites[GameData.frontSlots[i]].resetAnimation(groupOverrideFrame);
                     } else {
                        IconSheets.sprites[GameData.frontSlots[i]].resetAnimation(groupFrames[GameData.frontSlots[i]]);
                     }
                  }
               }
            }

            if (allGroupArrived()) {
               advance();
               movingGroup = false;
            }
         } else if (!groupArrived[0]) {
            if (Math.abs(IconSheets.sprites[0].posX - targetX) <= Math.abs(groupDx[0])) {
               IconSheets.sprites[0].setPosX(targetX);
            } else {
               IconSheets.sprites[0].moveX(groupDx[0]);
            }

            if (Math.abs(IconSheets.sprites[0].posY - targetY) <= Math.abs(groupDy[0])) {
               IconSheets.sprites[0].setPosY(targetY);
            } else {
               IconSheets.sprites[0].moveY(groupDy[0]);
            }

            if (IconSheets.sprites[0].posX == targetX && IconSheets.sprites[0].posY == targetY) {
               groupArrived[0] = true;
               advance();
               movingGroup = false;
            }
         }
      }

      return movingGroup;
   }

   private static boolean allGroupArrived() {
      for(int i = 0; i <= GameData.frontCount; ++i) {
         if (!groupArrived[i]) {
            return false;
         }
      }

      return true;
   }

   /**
    * The target is the camera corner for centring on x and y, clamped by TileMap. Each axis steps
    * toward it by the speed. Example: with the camera x at 0, a point at x 300 gives a target of
    * clampX(180) and a positive step.
    */
   private static void startCameraMove(int x, int y, int speed, boolean advanceWhenDone) {
      camTargetX = TileMap.clampX(x - 120);
      camTargetY = TileMap.clampY(y - 160);
      camStepX = speed;
      if (camTargetX - TileMap.getCameraX() < 0) {
         camStepX = -speed;
      }

      camStepY = speed;
      if (camTargetY - TileMap.getCameraY() < 0) {
         camStepY = -speed;
      }

      resumeAfterPan = advanceWhenDone;
      cameraMoving = true;
   }

   /**
    * Each axis steps toward its target or snaps once within one step. When both arrive the pan
    * ends, and the script resumes only if resumeAfterPan is set. The result is true while the pan
    * continues.
    */
   public static boolean updateCamera() {
      if (cameraMoving) {
         if (Math.abs(TileMap.getCameraX() - camTargetX) <= Math.abs(camStepX)) {
            TileMap.setCameraX(camTargetX, true);
         } else {
            TileMap.setCameraX(TileMap.getCameraX() + camStepX, true);
         }

         if (Math.abs(TileMap.getCameraY() - camTargetY) <= Math.abs(camStepY)) {
            TileMap.setCameraY(camTargetY);
         } else {
            TileMap.setCameraY(TileMap.getCameraY() + camStepY);
         }

         if (TileMap.getCameraX() == camTargetX && TileMap.getCameraY() == camTargetY) {
            if (resumeAfterPan) {
               advance();
            }

            cameraMoving = false;
         }
      }

      return cameraMoving;
   }

   private static void startShake(int amplitude, int duration) {
      shaking = true;
      shakeAmplitude = amplitude;
      shakeCount = duration;
      camTargetX = TileMap.getCameraX();
   }

   /**
    * With a count of 0 or more, the camera x alternates between the offset and the centre as the
    * count's parity changes; at -1 the camera is put back and the script resumes. Example: a count
    * of 2 gives offsets of 0, the size and 0. A negative count shakes without end and wraps to -1
    * at -10000 so that the count stays bounded; it never resumes the script and stops only when
    * the one-byte form of opcode 35 runs.
    */
   public static boolean updateShake() {
      if (shaking) {
         if (shakeCount < 0) {
            TileMap.setCameraX(camTargetX + shakeAmplitude * (-shakeCount % 2), false);
            --shakeCount;
            if (shakeCount == -10000) {
               shakeCount = -1;
            }
         } else {
            TileMap.setCameraX(camTargetX + shakeAmplitude * (shakeCount % 2), false);
            --shakeCount;
            if (shakeCount < 0) {
               TileMap.setCameraX(camTargetX, true);
               advance();
               shaking = false;
            }
         }
      }

      return shaking;
   }

   private static void setTimer(int limit) {
      timerLimit = limit;
      timerActive = true;
   }

   public static boolean updateTimer() {
      if (timerActive) {
         if (!SmsPayCanvas.messageShown) {
            ++frameCounter;
         }

         // The limit is passed on the frame after it is reached, so a limit of 30 expires when
         // frameCounter becomes 31. No frames are counted while SmsPayCanvas.messageShown is set.
         if (timerLimit != -1 && frameCounter > timerLimit && !replaying) {
            flashColors = null;
            timerActive = false;
            hasPendingSprites = false;
            frameCounter = 0;
            advance();
         }
      }

      return timerActive;
   }

   /**
    * Each call also steps the queued effect, counts down effectFrames, and ends the effect and
    * resumes the script once the count drops below 0.
    */
   public static boolean updateEffectTimer() {
      if (effectActive) {
         updateEffect();
         --effectFrames;
         if (effectFrames < 0) {
            clearEffect();
            advance();
         }
      }

      return effectActive;
   }

   /**
    * Clears every wait flag so that no update method resumes the script. Timers and replay state
    * are left running.
    */
   public static void resetFlags() {
      effectActive = false;
      shaking = false;
      cameraMoving = false;
      resumeAfterPan = false;
      movingGroup = false;
      movingSprite = false;
      waitingSpriteAnim = false;
      pendingDialog = false;
      pendingEffect = false;
      dialogClosable = false;
   }
}
