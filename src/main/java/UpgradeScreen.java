/*
 * Runs a six-level upgrade screen: render and its private draw helpers paint the slot art, and
 * handleInput moves between a level row (GameState.itemCursor 0) and a row of six slots
 * (itemCursor 1). upgradeLevel spends GameData.spiritEnergy to raise level, recalculates each
 * front member's stats and sets showPanel. While showPanel holds, drawPanel shows the level's
 * bonuses and navigateNext steps GameState.focusIndex through the members. After the last member
 * it calls applyLevelState, which writes per-level skill values into GameData.skillEffects and
 * sets showInfo. drawUnlockInfo and stepUnlockInfo then walk the members the same way, sharing
 * level, focusIndex and the two flags.
 */
import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen {

    /**
     * Per-level rows read by drawPanel as upgradeBonuses[level - 1][0..3]; it must hold a row for each
     * level from 1 to 6 before the panel is shown.
     */
    public static short[][] upgradeBonuses = null;

    /** (x, y, w, h, drawX, drawY); row i*2 for a slot not yet reached, row i*2+1 once reached */
    public static int[][] swordRects = {
            {0, 0, 28, 51, 20, 52},
            {108, 59, 63, 58, 17, 49},
            {0, 52, 22, 50, 167, 52},
            {154, 0, 50, 57, 164, 47},
            {69, 3, 21, 37, 38, 121},
            {52, 0, 50, 50, 36, 112},
            {48, 1, 21, 45, 158, 118},
            {103, 1, 46, 55, 156, 112},
            {28, 1, 20, 47, 101, 42},
            {0, 0, 48, 56, 96, 36},
            {23, 54, 50, 40, 71, 92},
            {5, 60, 102, 46, 71, 89}
    };

    /**
     * Counts upgrades bought, from 0 to 6. upgradeLevel stops raising it at 6 and handleInput
     * refuses a purchase at 6. drawSlots counts slot i as reached when level > i, so level 2 shows
     * slots 0 and 1 as reached.
     */
    public static int level = 0;
    /**
     * Set by a successful upgradeLevel and cleared by navigateNext after the last member.
     * drawPanel draws nothing while it is false.
     */
    public static boolean showPanel = false;
    /**
     * Indexed by level in itemCursor 0 and by cursorIndex in itemCursor 1, so it needs six entries to
     * cover cursorIndex 0 to 5 and level 0 to 5.
     */
    public static boolean[] unlocked = new boolean[6];
    /**
     * Raised by applyLevelState unless its flag is true. It is lowered by stepUnlockInfo after the
     * last member, or by applyLevelState for level 6. drawUnlockInfo draws only while it is true.
     */
    public static boolean showInfo = false;
    /**
     * Set together with GameState.actionOpen when handleInput allows a purchase; nothing in this
     * class clears it.
     */
    public static boolean pendingOpen = false;
    /**
     * Set just before a slot's select list is opened from itemCursor 1.
     */
    public static boolean selecting = false;

    /**
     * Draw order sets the layering: slot art first, then the info panel for the screenState, then
     * buttons and GameState's top bar over everything. ScreenState values other than 0 and 2 draw
     * no info panel. In state 2 the panel follows itemCursor: 8 on the level row and 7 on the slot
     * row.
     */
    public static void render(Graphics g) {
        drawTopBar(g);
        GameState.drawSlotRow(g, 9, 166, 0);
        drawSlots(g);
        drawLevelIcons(g);

        switch (GameState.screenState) {
            case 0:
                GameState.drawInfoPanel(g, 5, 0);
                break;
            case 2:
                if (GameState.itemCursor == 0) GameState.drawInfoPanel(g, 8, 0);
                else GameState.drawInfoPanel(g, 7, 0);
                break;
        }

        UiPainter.drawButtons(g, true, true);
        GameState.drawTopBar(g);
    }

    /**
     * Each branch returns right after acting, so one call handles at most one action. The back
     * keys are tested before the others, so back wins when several keys are pending.
     */
    public static void handleInput() {
        switch (GameState.itemCursor) {
            case 0: {
                // Either key of a pair counts, and the non-short-circuit | evaluates both
                // consumeKey calls even when the first is true.
                if (SmsPayCanvas.consumeKey(262144) | SmsPayCanvas.consumeKey(16388)) {
                    // Back hands control to GameState.setScreenState(0).
                    GameState.setScreenState(0);
                    return;
                }
                // Moves to the slot row and resets GameState.subCursor; cursorIndex keeps its last
                // value.
                if (SmsPayCanvas.consumeKey(33024)) {
                    ++GameState.itemCursor;
                    GameState.subCursor = 0;
                    return;
                }
                if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568)) {
                    // Tested before unlocked[level], so level 6 never indexes past the six entries
                    // of unlocked.
                    if (level >= 6) {
                        UiPainter.showMessage("\u0110\u00e3 l\u00ean \u0111\u1ebfn max level", 0xFF0000);
                        return;
                    }
                    // unlocked is read at the level about to be bought, so at level 2 the purchase
                    // needs unlocked[2].
                    if (unlocked[level]) {
                        pendingOpen = true;
                        GameState.actionOpen = true;
                        GameState.setPopupRows(1, 0, 9);
                    } else {
                        UiPainter.showMessage("Kh\u00f4ng m\u1edf ra", 0xFF0000);
                    }
                    return;
                }
                break;
            }
            case 1: {
                // Backs out to itemCursor 0 and keeps cursorIndex, so the cursor stays where it was on
                // re-entry.
                if (SmsPayCanvas.consumeKey(262144) | SmsPayCanvas.consumeKey(16388)) {
                    --GameState.itemCursor;
                    return;
                }
                // An unlocked slot opens a select list for cursorIndex. It is list 32 when
                // slotItemIds[0] holds an item there and list 31 when it holds -1.
                if (SmsPayCanvas.consumeKey(131072) | SmsPayCanvas.consumeKey(65568)) {
                    if (unlocked[GameState.cursorIndex]) {
                        selecting = true;
                        if (GameData.slotItemIds[0][GameState.cursorIndex] != -1) {
                            GameState.openSelectList(new int[]{32}, GameState.cursorIndex);
                        } else {
                            GameState.openSelectList(new int[]{31}, GameState.cursorIndex);
                        }
                    } else UiPainter.showMessage("Kh\u00f4ng m\u1edf ra", 0xFF0000);
                    return;
                }
                if (SmsPayCanvas.consumeKey(8256)) {
                    // cursorIndex stays within 0 to 5, matching the six slots and the six entries of
                    // unlocked.
                    if (GameState.cursorIndex < 5) ++GameState.cursorIndex;
                    return;
                }
                // Moves one slot left and stops at 0.
                if (SmsPayCanvas.consumeKey(4112)) {
                    if (GameState.cursorIndex > 0) --GameState.cursorIndex;
                    return;
                }
                break;
            }
        }
    }

    /**
     * Draws one panelImage region twice: at x 6 with flag 8192 and at x 120 with flag 0. drawSlots
     * uses the same pairing for the two halves of a slot not yet reached.
     */
    private static void drawTopBar(Graphics g) {
        UiPainter.drawImageRegion(g, GameState.panelImage, 0, 22, 116, 260, 8192, 6, 64);
        UiPainter.drawImageRegion(g, GameState.panelImage, 0, 22, 116, 260, 0, 120, 64);
    }

    /**
     * Same pattern on a slotFrame region, at x 87 and x 115, 28 pixels apart, followed by text 127
     * at (104, 144).
     */
    private static void drawLevelIcons(Graphics g) {
        UiPainter.drawImageRegion(g, GameState.slotFrame, 47, 24, 29, 22, 8192, 87, 140);
        UiPainter.drawImageRegion(g, GameState.slotFrame, 47, 24, 29, 22, 0, 115, 140);
        UiPainter.drawText(g, IconSheets.glyphTexts[127], 104, 144, 12758616, -1, 20);
    }

    /**
     * Slots are painted from 5 down to 0, so a lower slot lies over any higher one it overlaps.
     * Example for slot 0 not yet reached: row 0 gives a 28x51 region drawn at (20, 52) with flag
     * 8192, then at (48, 52), which is drawX plus width, with flag 0. Once the slot is reached,
     * row 1 is used for both calls, at (17, 49) with flag 0.
     */
    private static void drawSlots(Graphics g) {
        UiPainter.setFullClip(g);
        // each slot is drawn in two halves, from the reached or the not-yet-reached rows
        for (int i = 5; i >= 0; --i) {
            UiPainter.drawImageRegion(g,
                    (level > i) ? GameState.swordIcon2 : GameState.swordIcon1,
                    (level > i) ? swordRects[i * 2 + 1][0] : swordRects[i * 2][0],
                    (level > i) ? swordRects[i * 2 + 1][1] : swordRects[i * 2][1],
                    (level > i) ? swordRects[i * 2 + 1][2] : swordRects[i * 2][2],
                    (level > i) ? swordRects[i * 2 + 1][3] : swordRects[i * 2][3],
                    (level > i) ? 0 : 8192,
                    (level > i) ? swordRects[i * 2 + 1][4] : swordRects[i * 2][4],
                    (level > i) ? swordRects[i * 2 + 1][5] : swordRects[i * 2][5]);
            UiPainter.drawImageRegion(g,
                    (level > i) ? GameState.swordIcon2 : GameState.swordIcon1,
                    (level > i) ? swordRects[i * 2 + 1][0] : swordRects[i * 2][0],
                    (level > i) ? swordRects[i * 2 + 1][1] : swordRects[i * 2][1],
                    (level > i) ? swordRects[i * 2 + 1][2] : swordRects[i * 2][2],
                    (level > i) ? swordRects[i * 2 + 1][3] : swordRects[i * 2][3],
                    0,
                    (level > i) ? swordRects[i * 2 + 1][4] : swordRects[i * 2][4] + swordRects[i * 2][2],
                    (level > i) ? swordRects[i * 2 + 1][5] : swordRects[i * 2][5]);
        }
    }

    /**
     * Text positions are fixed, and only the last line depends on level, so this can be drawn at
     * any level.
     */
    public static void drawCost(Graphics g) {
        UiPainter.drawText(g, IconSheets.glyphTexts[122], 130, 220, 12758616, -1, 17);
        UiPainter.drawText(g, IconSheets.glyphTexts[8], 50, 235, 12758616, -1, 20);
        // glyphTexts[36 + level] gives level 1 text 37; level 0 has no entry there and falls back to
        // text 116.
        if (level > 0)
            UiPainter.drawText(g, IconSheets.glyphTexts[36 + level], 98, 235, 12758616, -1, 20);
        else
            UiPainter.drawText(g, IconSheets.glyphTexts[116], 92, 235, 12758616, -1, 20);
    }

    /**
     * Follows slotItemIds[focusIndex][cursorIndex] to an item id, then reads that item's row of
     * itemTable[0]. Field 2 picks the name, field 3 a level text at the same offset of 36 that
     * drawCost uses, field 6 a stat label through GameState.statLabelIds, and field 7 or 8 the
     * number.
     */
    public static void drawDetail(Graphics g, int slot) {
        UiPainter.drawText(g, IconSheets.glyphTexts[35], 30, 230, 12758616, -1, 20);
        // Emptiness is tested on row slot, but the item fields below are read from row
        // focusIndex, so both must name the same member for the lines to match.
        if (GameData.slotItemIds[slot][GameState.cursorIndex] == -1) {
            UiPainter.drawText(g, IconSheets.glyphTexts[116], 120, 230, 12758616, -1, 20);
            return;
        }
        UiPainter.drawText(g, GameData.itemNameGlyphs[0][GameData.itemTable[0][GameData.slotItemIds[GameState.focusIndex][GameState.cursorIndex]][2]], 140, 230, 12758616, -1, 24);
        UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.itemTable[0][GameData.slotItemIds[GameState.focusIndex][GameState.cursorIndex]][3]], 170, 230, 12758616, -1, 20);
        UiPainter.drawText(g, IconSheets.glyphTexts[GameState.statLabelIds[GameData.itemTable[0][GameData.slotItemIds[GameState.focusIndex][GameState.cursorIndex]][6]]], 30, 245, 12758616, -1, 20);
        UiPainter.drawText(g, IconSheets.glyphTexts[56], 78, 245, 12758616, -1, 20);
        // A nonzero field 7 is drawn with a menuImages[2] overlay at the same spot; otherwise
        // field 8 is drawn alone.
        if (GameData.itemTable[0][GameData.slotItemIds[GameState.focusIndex][GameState.cursorIndex]][7] != 0) {
            UiPainter.drawNumber(g, GameData.itemTable[0][GameData.slotItemIds[GameState.focusIndex][GameState.cursorIndex]][7], 132, 246, 2, 24);
            UiPainter.drawImageRegion(g, IconSheets.menuImages[2], 84, 0, 8, 70, 0, 132, 246);
        } else {
            UiPainter.drawNumber(g, GameData.itemTable[0][GameData.slotItemIds[GameState.focusIndex][GameState.cursorIndex]][8], 132, 246, 2, 24);
        }
    }

    /**
     * The price depends on the level before buying: 1000 while level is 0 to 2, and 10000 from 3
     * on. Example: at level 2 with 1500 energy, the purchase leaves 500 and reaches level 3. At
     * level 3 with the same 1500, only the shortage message appears and nothing changes.
     */
    public static void upgradeLevel() {
        if (level < 3) {
            if (GameData.spiritEnergy >= 1000) {
                GameData.spiritEnergy -= 1000;
                if (level < 6) ++level;
                // Every member from 0 to frontCount is recalculated, so the new level takes effect
                // for the whole party.
                for (int i = 0; i <= GameData.frontCount; ++i) {
                    GameData.recalcStats(i);
                }
                // Opens the bonus panel that drawPanel shows and navigateNext steps through.
                showPanel = true;
            } else {
                UiPainter.showMessage("Linh th\u1ea1ch ch\u01b0a \u0111\u1ee7", 0xFF0000);
            }
        } else if (GameData.spiritEnergy >= 10000) {
            GameData.spiritEnergy -= 10000;
            if (level < 6) ++level;
            for (int i = 0; i <= GameData.frontCount; ++i) {
                GameData.recalcStats(i);
            }
            showPanel = true;
        } else {
            UiPainter.showMessage("Linh th\u1ea1ch ch\u01b0a \u0111\u1ee7", 0xFF0000);
        }
    }

    public static void drawPanel(Graphics g) {
        // Reads upgradeBonuses[level - 1], so this is only valid once upgradeLevel has raised level to at
        // least 1.
        if (!showPanel) return;
        UiPainter.drawFramedBox(g, 40, 90, 162, 105, 0, 1);

        // Each pass draws at the same coordinates and reads GameState.focusIndex rather than i, so
        // the header shows the member navigateNext has reached. Example: level 1 reads row 0 of
        // upgradeBonuses for the four values under texts 90, 91, 93 and 94, which are spaced 15
        // pixels apart from y 130.
        for (int i = 0; i <= GameData.frontCount; ++i) {
            UiPainter.drawText(g, IconSheets.glyphTexts[1 + GameState.focusIndex], 90, 105, 12758616, -1, 24);
            UiPainter.drawText(g, IconSheets.glyphTexts[0], 120, 105, 12758616, -1, 24);
            UiPainter.drawText(g, IconSheets.glyphTexts[56], 120, 105, 12758616, -1, 20);

            UiPainter.drawText(g, IconSheets.glyphTexts[90], 60, 130, 12758616, -1, 20);
            UiPainter.drawNumber(g, upgradeBonuses[level - 1][0], 160, 132, 2, 24);

            UiPainter.drawText(g, IconSheets.glyphTexts[91], 60, 145, 12758616, -1, 20);
            UiPainter.drawNumber(g, upgradeBonuses[level - 1][1], 160, 147, 2, 24);

            UiPainter.drawText(g, IconSheets.glyphTexts[93], 60, 160, 12758616, -1, 20);
            UiPainter.drawNumber(g, upgradeBonuses[level - 1][2], 160, 162, 2, 24);

            UiPainter.drawText(g, IconSheets.glyphTexts[94], 60, 175, 12758616, -1, 20);
            UiPainter.drawNumber(g, upgradeBonuses[level - 1][3], 160, 177, 2, 24);
        }

        // Puts one cursor icon beside each of the four value rows, at y 130, 145, 160 and 175.
        for (int i = 0; i < 4; ++i) {
            UiPainter.drawImageRegion(g, IconSheets.cursorImage, 14, 0, 11, 11, 0, 108, 130 + i * 15);
        }
    }

    /**
     * Uses ||, so only the first pending key of the three is consumed, unlike the | pairs in
     * handleInput. Example with frontCount 1: the first press moves focusIndex from 0 to 1. The
     * second press closes the panel, resets focusIndex and applies the skill state.
     */
    public static void navigateNext() {
        if (SmsPayCanvas.consumeKey(65568) || SmsPayCanvas.consumeKey(131072) || SmsPayCanvas.consumeKey(262144)) {
            // Steps through members 0 to frontCount; after the last one, the panel closes and the
            // skill state for the new level is applied.
            if (GameState.focusIndex < GameData.frontCount) {
                ++GameState.focusIndex;
                return;
            }
            // Resetting focusIndex here lets drawUnlockInfo and stepUnlockInfo start again from
            // member 0.
            showPanel = false;
            GameState.focusIndex = 0;
            applyLevelState(level, false);
        }
    }

    /**
     * Writes column 13 = 1 and a level-dependent column 12 for the three skills in rows 0 and 1 of
     * heroSkills, and both rows always get the same values. Column 12 is 1 everywhere at level 0.
     * It becomes 2 for skill 0 at level 1, skill 1 at level 2 and skill 2 at level 3, then 3 in
     * the same order over levels 4 to 6. Example: level 4 gives skill 0 the value 3 and skills 1
     * and 2 the value 2. A true flag leaves showInfo untouched, and a level outside 0 to 6 writes
     * nothing.
     */
    public static void applyLevelState(int lvl, boolean flag) {
        if (!flag) showInfo = true;

        switch (lvl) {
            case 0:
                GameData.skillEffects[GameData.heroSkills[0][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][0]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[0][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][1]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[0][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][2]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[1][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][0]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[1][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][1]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[1][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][2]][12] = 1;
                break;
            case 1:
                GameData.skillEffects[GameData.heroSkills[0][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][0]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[0][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][1]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[0][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][2]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[1][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][0]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][1]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[1][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][2]][12] = 1;
                break;
            case 2:
                GameData.skillEffects[GameData.heroSkills[0][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][0]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[0][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][1]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[0][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][2]][12] = 1;

                GameData.skillEffects[GameData.heroSkills[1][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][0]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][1]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][2]][12] = 1;
                break;
            case 3:
                GameData.skillEffects[GameData.heroSkills[0][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][0]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[0][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][1]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[0][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][2]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][0]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][1]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][2]][12] = 2;
                break;
            case 4:
                GameData.skillEffects[GameData.heroSkills[0][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][0]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[0][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][1]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[0][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][2]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][0]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[1][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][1]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][2]][12] = 2;
                break;
            case 5:
                GameData.skillEffects[GameData.heroSkills[0][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][0]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[0][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][1]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[0][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][2]][12] = 2;

                GameData.skillEffects[GameData.heroSkills[1][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][0]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[1][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][1]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[1][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][2]][12] = 2;
                break;
            case 6:
                GameData.skillEffects[GameData.heroSkills[0][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][0]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[0][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][1]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[0][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[0][2]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[1][0]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][0]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[1][1]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][1]][12] = 3;

                GameData.skillEffects[GameData.heroSkills[1][2]][13] = 1;
                GameData.skillEffects[GameData.heroSkills[1][2]][12] = 3;

                // Level 6 lowers showInfo again after the flag check raised it, so no unlock info
                // is shown for that level.
                showInfo = false;
                break;
        }
    }

    /**
     * Lists, for member focusIndex, the skills tied to the current level, each name followed by
     * glyphTexts[36 + column 12]. Example: at level 2, a skill whose column 12 equals 2 shows text
     * 38. Levels 0 and 6 have no case and draw only the box and header.
     */
    public static void drawUnlockInfo(Graphics g) {
        if (!showInfo) return;
        UiPainter.drawFramedBox(g, 40, 90, 162, 90, 0, 1);
        UiPainter.drawText(g, IconSheets.glyphTexts[1 + GameState.focusIndex], 80, 105, 12758616, -1, 17);
        UiPainter.drawText(g, IconSheets.glyphTexts[84], 140, 105, 12758616, -1, 17);

        switch (level) {
            case 1:
                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][0]], 60, 130, 12758616, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[GameState.focusIndex][0]][12]], 130, 130, 12758616, -1, 20);

                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][2]], 60, 145, 12758616, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[GameState.focusIndex][2]][12]], 130, 145, 12758616, -1, 20);
                break;

            case 2:
                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][0]], 60, 130, 12758616, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[GameState.focusIndex][0]][12]], 130, 130, 12758616, -1, 20);

                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][1]], 60, 145, 12758616, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[GameState.focusIndex][1]][12]], 130, 145, 12758616, -1, 20);
                break;

            case 3:
                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][1]], 60, 130, 12758616, -1, 20);
                // The skill level is read from member 0's skill while the name comes from
                // focusIndex.
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[0][1]][12]], 130, 130, 12758616, -1, 20);

                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][2]], 60, 145, 12758616, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[0][2]][12]], 130, 145, 12758616, -1, 20);
                break;

            case 4:
                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][0]], 60, 130, 12758616, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[0][0]][12]], 130, 130, 12758616, -1, 20);
                break;

            case 5:
                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][2]], 60, 130, 12758616, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[GameState.focusIndex][2]][12]], 130, 130, 12758616, -1, 20);

                UiPainter.drawText(g, GameData.skillNames[GameData.heroSkills[GameState.focusIndex][1]], 60, 145, 12758616, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.skillEffects[GameData.heroSkills[GameState.focusIndex][1]][12]], 130, 145, 12758616, -1, 20);
                break;
        }
    }

    /**
     * Unlike navigateNext, each step re-runs applyLevelState(level, false), which rewrites the
     * same values and keeps showInfo raised for the next member. After the last member, showInfo
     * is lowered and focusIndex is reset to 0.
     */
    public static void stepUnlockInfo() {
        if (SmsPayCanvas.consumeKey(65568) || SmsPayCanvas.consumeKey(131072) || SmsPayCanvas.consumeKey(262144)) {
            if (GameState.focusIndex < GameData.frontCount) {
                ++GameState.focusIndex;
                applyLevelState(level, false);
                return;
            }
            showInfo = false;
            GameState.focusIndex = 0;
        }
    }
}
