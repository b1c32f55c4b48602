import javax.microedition.lcdui.Graphics;

public final class UpgradeScreen {

    /**
     * Per-level rows read by drawPanel as cache[level - 1][0..3]; it must hold a row for each
     * level from 1 to 6 before the panel is shown.
     */
    public static short[][] cache = null;

    /** (x, y, w, h, drawX, drawY); row i*2 for a slot not yet reached, row i*2+1 once reached */
    public static int[][] spriteRects = {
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
     * Number of slots reached, 0 to 6; a slot i counts as reached when level > i, so level 3 means
     * slots 0, 1 and 2.
     */
    public static int level = 0;
    public static boolean showPanel = false;
    /**
     * Indexed by level in subState 0 and by slotIndex in subState 1, so it needs six entries to
     * cover slotIndex 0 to 5 and level 0 to 5.
     */
    public static boolean[] unlocked = new boolean[6];
    public static boolean showInfo = false;
    public static boolean pendingOpen = false;
    public static boolean selecting = false;

    /**
     * Draw order matters: the top bar and frame go first, then the slots and icons over them, and
     * the soft keys and overlay last so they stay on top.
     */
    public static void render(Graphics g) {
        drawTopBar(g);
        GameScreen.drawFrame(g, 9, 166, 0);
        drawSlots(g);
        drawLevelIcons(g);

        switch (GameScreen.menuMode) {
            case 0:
                GameScreen.drawSoftKeyHint(g, 5, 0);
                break;
            case 2:
                if (GameScreen.subState == 0) GameScreen.drawSoftKeyHint(g, 8, 0);
                else GameScreen.drawSoftKeyHint(g, 7, 0);
                break;
        }

        Renderer.drawSoftKeys(g, true, true);
        GameScreen.drawOverlay(g);
    }

    public static void handleInput() {
        switch (GameScreen.subState) {
            case 0: {
                // Either key of a pair counts, and the non-short-circuit | evaluates both
                // isPressed calls even when the first is true.
                if (Input.isPressed(262144) | Input.isPressed(16388)) {
                    GameScreen.setScreen(0);
                    return;
                }
                if (Input.isPressed(33024)) {
                    ++GameScreen.subState;
                    GameScreen.subCursor = 0;
                    return;
                }
                if (Input.isPressed(131072) | Input.isPressed(65568)) {
                    // Checked before unlocked[level] is read, because level 6 would index past the
                    // six-entry array.
                    if (level >= 6) {
                        Renderer.showMessage("\u0110\u00e3 l\u00ean \u0111\u1ebfn max level", 0xFF0000);
                        return;
                    }
                    // Only opens the confirmation dialog; the money check and the level increase
                    // are in upgradeLevel.
                    if (unlocked[level]) {
                        pendingOpen = true;
                        GameScreen.dialogOpen = true;
                        GameScreen.openDialog(1, 0, 9);
                    } else {
                        Renderer.showMessage("Kh\u00f4ng m\u1edf ra", 0xFF0000);
                    }
                    return;
                }
                break;
            }
            case 1: {
                // Backs out to subState 0 and keeps slotIndex, so the cursor stays where it was on
                // re-entry.
                if (Input.isPressed(262144) | Input.isPressed(16388)) {
                    --GameScreen.subState;
                    return;
                }
                if (Input.isPressed(131072) | Input.isPressed(65568)) {
                    if (unlocked[GameScreen.slotIndex]) {
                        selecting = true;
                        // Menu entry 32 is offered when the slot already holds an item, 31 when it
                        // is empty (-1); only member 0's row is checked.
                        if (PlayerData.equipped[0][GameScreen.slotIndex] != -1) {
                            GameScreen.openMenu(new int[]{32}, GameScreen.slotIndex);
                        } else {
                            GameScreen.openMenu(new int[]{31}, GameScreen.slotIndex);
                        }
                    } else Renderer.showMessage("Kh\u00f4ng m\u1edf ra", 0xFF0000);
                    return;
                }
                if (Input.isPressed(8256)) {
                    // slotIndex stays within 0 to 5, matching the six slots and the six entries of
                    // unlocked.
                    if (GameScreen.slotIndex < 5) ++GameScreen.slotIndex;
                    return;
                }
                if (Input.isPressed(4112)) {
                    if (GameScreen.slotIndex > 0) --GameScreen.slotIndex;
                    return;
                }
                break;
            }
        }
    }

    private static void drawTopBar(Graphics g) {
        // The same strip is drawn twice, once with transform 8192 at x 6 and once untransformed at
        // x 120, to make both halves of the bar.
        Renderer.drawRegion(g, GameScreen.panelImage, 0, 22, 116, 260, 8192, 6, 64);
        Renderer.drawRegion(g, GameScreen.panelImage, 0, 22, 116, 260, 0, 120, 64);
    }

    private static void drawLevelIcons(Graphics g) {
        // The same mirrored pairing as the top bar: the icon at x 87 is transformed and the one at
        // x 115 is drawn plainly.
        Renderer.drawRegion(g, GameScreen.iconImage, 47, 24, 29, 22, 8192, 87, 140);
        Renderer.drawRegion(g, GameScreen.iconImage, 47, 24, 29, 22, 0, 115, 140);
        Renderer.drawText(g, Assets.texts[127], 104, 144, 12758616, -1, 20);
    }

    private static void drawSlots(Graphics g) {
        Renderer.drawBackdrop(g);
        // each slot is drawn in two halves, from the reached or the not-yet-reached rows
        for (int i = 5; i >= 0; --i) {
            Renderer.drawRegion(g,
                    (level > i) ? GameScreen.slotOnImage : GameScreen.slotOffImage,
                    (level > i) ? spriteRects[i * 2 + 1][0] : spriteRects[i * 2][0],
                    (level > i) ? spriteRects[i * 2 + 1][1] : spriteRects[i * 2][1],
                    (level > i) ? spriteRects[i * 2 + 1][2] : spriteRects[i * 2][2],
                    (level > i) ? spriteRects[i * 2 + 1][3] : spriteRects[i * 2][3],
                    (level > i) ? 0 : 8192,
                    (level > i) ? spriteRects[i * 2 + 1][4] : spriteRects[i * 2][4],
                    (level > i) ? spriteRects[i * 2 + 1][5] : spriteRects[i * 2][5]);
            // For a slot not yet reached, the second half is offset right by the region width,
            // e.g. slot 0 draws at x 20 and x 20 + 28 = 48; a reached slot draws the same region
            // twice at one spot.
            Renderer.drawRegion(g,
                    (level > i) ? GameScreen.slotOnImage : GameScreen.slotOffImage,
                    (level > i) ? spriteRects[i * 2 + 1][0] : spriteRects[i * 2][0],
                    (level > i) ? spriteRects[i * 2 + 1][1] : spriteRects[i * 2][1],
                    (level > i) ? spriteRects[i * 2 + 1][2] : spriteRects[i * 2][2],
                    (level > i) ? spriteRects[i * 2 + 1][3] : spriteRects[i * 2][3],
                    0,
                    (level > i) ? spriteRects[i * 2 + 1][4] : spriteRects[i * 2][4] + spriteRects[i * 2][2],
                    (level > i) ? spriteRects[i * 2 + 1][5] : spriteRects[i * 2][5]);
        }
    }

    public static void drawCost(Graphics g) {
        Renderer.drawText(g, Assets.texts[122], 130, 220, 12758616, -1, 17);
        Renderer.drawText(g, Assets.texts[8], 50, 235, 12758616, -1, 20);
        // texts[36 + level] gives level 1 text 37; level 0 has no entry there and falls back to
        // text 116.
        if (level > 0)
            Renderer.drawText(g, Assets.texts[36 + level], 98, 235, 12758616, -1, 20);
        else
            Renderer.drawText(g, Assets.texts[116], 92, 235, 12758616, -1, 20);
    }

    public static void drawDetail(Graphics g, int slot) {
        Renderer.drawText(g, Assets.texts[35], 30, 230, 12758616, -1, 20);
        // Emptiness is tested on row slot, but the item fields below are read from row
        // memberIndex, so both must name the same member for the lines to match.
        if (PlayerData.equipped[slot][GameScreen.slotIndex] == -1) {
            Renderer.drawText(g, Assets.texts[116], 120, 230, 12758616, -1, 20);
            return;
        }
        Renderer.drawText(g, PlayerData.itemNames[0][PlayerData.itemData[0][PlayerData.equipped[GameScreen.memberIndex][GameScreen.slotIndex]][2]], 140, 230, 12758616, -1, 24);
        Renderer.drawText(g, Assets.texts[36 + PlayerData.itemData[0][PlayerData.equipped[GameScreen.memberIndex][GameScreen.slotIndex]][3]], 170, 230, 12758616, -1, 20);
        Renderer.drawText(g, Assets.texts[GameScreen.typeTextIds[PlayerData.itemData[0][PlayerData.equipped[GameScreen.memberIndex][GameScreen.slotIndex]][6]]], 30, 245, 12758616, -1, 20);
        Renderer.drawText(g, Assets.texts[56], 78, 245, 12758616, -1, 20);
        // Field 7 is drawn with a marker image when it is nonzero; otherwise field 8 is shown
        // instead.
        if (PlayerData.itemData[0][PlayerData.equipped[GameScreen.memberIndex][GameScreen.slotIndex]][7] != 0) {
            Renderer.drawNumber(g, PlayerData.itemData[0][PlayerData.equipped[GameScreen.memberIndex][GameScreen.slotIndex]][7], 132, 246, 2, 24);
            Renderer.drawRegion(g, Assets.images[2], 84, 0, 8, 70, 0, 132, 246);
        } else {
            Renderer.drawNumber(g, PlayerData.itemData[0][PlayerData.equipped[GameScreen.memberIndex][GameScreen.slotIndex]][8], 132, 246, 2, 24);
        }
    }

    /**
     * Levels 0 to 2 cost 1000 and levels 3 and up cost 10000; money is only taken when the balance
     * covers the full price.
     */
    public static void upgradeLevel() {
        if (level < 3) {
            if (PlayerData.money >= 1000) {
                PlayerData.money -= 1000;
                // Caps level at 6, so the money is still taken when level is already 6.
                if (level < 6) ++level;
                // Every member from 0 to lastMember is recalculated, so the new level takes effect
                // for the whole party.
                for (int i = 0; i <= PlayerData.lastMember; ++i) {
                    PlayerData.recalcStats(i);
                }
                showPanel = true;
            } else {
                Renderer.showMessage("Linh th\u1ea1ch ch\u01b0a \u0111\u1ee7", 0xFF0000);
            }
        } else if (PlayerData.money >= 10000) {
            PlayerData.money -= 10000;
            if (level < 6) ++level;
            for (int i = 0; i <= PlayerData.lastMember; ++i) {
                PlayerData.recalcStats(i);
            }
            showPanel = true;
        } else {
            Renderer.showMessage("Linh th\u1ea1ch ch\u01b0a \u0111\u1ee7", 0xFF0000);
        }
    }

    public static void drawPanel(Graphics g) {
        // Reads cache[level - 1], so this is only valid once upgradeLevel has raised level to at
        // least 1.
        if (!showPanel) return;
        Renderer.drawBox(g, 40, 90, 162, 105, 0, 1);

        // Each pass draws at the same coordinates, so only the values of the last pass remain
        // visible.
        for (int i = 0; i <= PlayerData.lastMember; ++i) {
            Renderer.drawText(g, Assets.texts[1 + GameScreen.memberIndex], 90, 105, 12758616, -1, 24);
            Renderer.drawText(g, Assets.texts[0], 120, 105, 12758616, -1, 24);
            Renderer.drawText(g, Assets.texts[56], 120, 105, 12758616, -1, 20);

            Renderer.drawText(g, Assets.texts[90], 60, 130, 12758616, -1, 20);
            Renderer.drawNumber(g, cache[level - 1][0], 160, 132, 2, 24);

            Renderer.drawText(g, Assets.texts[91], 60, 145, 12758616, -1, 20);
            Renderer.drawNumber(g, cache[level - 1][1], 160, 147, 2, 24);

            Renderer.drawText(g, Assets.texts[93], 60, 160, 12758616, -1, 20);
            Renderer.drawNumber(g, cache[level - 1][2], 160, 162, 2, 24);

            Renderer.drawText(g, Assets.texts[94], 60, 175, 12758616, -1, 20);
            Renderer.drawNumber(g, cache[level - 1][3], 160, 177, 2, 24);
        }

        // Four markers, 15 pixels apart, one beside each of the four stat rows at y 130 to 175.
        for (int i = 0; i < 4; ++i) {
            Renderer.drawRegion(g, Assets.markImage, 14, 0, 11, 11, 0, 108, 130 + i * 15);
        }
    }

    public static void navigateNext() {
        if (Input.isPressed(65568) || Input.isPressed(131072) || Input.isPressed(262144)) {
            // Steps through members 0 to lastMember; after the last one, the panel closes and the
            // skill state for the new level is applied.
            if (GameScreen.memberIndex < PlayerData.lastMember) {
                ++GameScreen.memberIndex;
                return;
            }
            showPanel = false;
            GameScreen.memberIndex = 0;
            applyLevelState(level, false);
        }
    }

    /**
     * Sets the skill-level field 12 to an absolute value for each level, so calling it twice has
     * the same result as once. A false flag also turns on the info popup.
     */
    public static void applyLevelState(int lvl, boolean flag) {
        if (!flag) showInfo = true;

        // Field 12 climbs from 1 to 3 as the level goes from 0 to 6; at each level the same skills
        // are raised for both members, e.g. level 1 raises skill slot 0 of each to 2.
        switch (lvl) {
            case 0:
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][12] = 1;
                break;
            case 1:
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][12] = 1;
                break;
            case 2:
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][12] = 1;

                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][12] = 1;
                break;
            case 3:
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][12] = 2;
                break;
            case 4:
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][12] = 2;
                break;
            case 5:
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][12] = 2;

                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][12] = 2;
                break;
            case 6:
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][0]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][1]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[0][2]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][0]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][1]][12] = 3;

                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][13] = 1;
                PlayerData.skillLevels[PlayerData.memberSkills[1][2]][12] = 3;

                // At the top level the info popup is turned back off, even when flag is false.
                showInfo = false;
                break;
        }
    }

    public static void drawUnlockInfo(Graphics g) {
        if (!showInfo) return;
        Renderer.drawBox(g, 40, 90, 162, 90, 0, 1);
        Renderer.drawText(g, Assets.texts[1 + GameScreen.memberIndex], 80, 105, 12758616, -1, 17);
        Renderer.drawText(g, Assets.texts[84], 140, 105, 12758616, -1, 17);

        // Shows only the skills whose level rose at this level, e.g. level 2 lists skill slots 0
        // and 1; level 6 shows none.
        switch (level) {
            case 1:
                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][0]], 60, 130, 12758616, -1, 20);
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[GameScreen.memberIndex][0]][12]], 130, 130, 12758616, -1, 20);

                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][2]], 60, 145, 12758616, -1, 20);
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[GameScreen.memberIndex][2]][12]], 130, 145, 12758616, -1, 20);
                break;

            case 2:
                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][0]], 60, 130, 12758616, -1, 20);
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[GameScreen.memberIndex][0]][12]], 130, 130, 12758616, -1, 20);

                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][1]], 60, 145, 12758616, -1, 20);
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[GameScreen.memberIndex][1]][12]], 130, 145, 12758616, -1, 20);
                break;

            case 3:
                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][1]], 60, 130, 12758616, -1, 20);
                // The skill level is read from member 0's skill while the name comes from
                // memberIndex.
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[0][1]][12]], 130, 130, 12758616, -1, 20);

                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][2]], 60, 145, 12758616, -1, 20);
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[0][2]][12]], 130, 145, 12758616, -1, 20);
                break;

            case 4:
                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][0]], 60, 130, 12758616, -1, 20);
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[0][0]][12]], 130, 130, 12758616, -1, 20);
                break;

            case 5:
                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][2]], 60, 130, 12758616, -1, 20);
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[GameScreen.memberIndex][2]][12]], 130, 130, 12758616, -1, 20);

                Renderer.drawText(g, PlayerData.skillNames[PlayerData.memberSkills[GameScreen.memberIndex][1]], 60, 145, 12758616, -1, 20);
                Renderer.drawText(g, Assets.texts[36 + PlayerData.skillLevels[PlayerData.memberSkills[GameScreen.memberIndex][1]][12]], 130, 145, 12758616, -1, 20);
                break;
        }
    }

    public static void navigatePrevious() {
        // Steps through members and reapplies the level state for each one, then closes the popup
        // after the last.
        if (Input.isPressed(65568) || Input.isPressed(131072) || Input.isPressed(262144)) {
            if (GameScreen.memberIndex < PlayerData.lastMember) {
                ++GameScreen.memberIndex;
                applyLevelState(level, false);
                return;
            }
            showInfo = false;
            GameScreen.memberIndex = 0;
        }
    }
}
