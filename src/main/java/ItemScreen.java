/*
 * Runs one screen that shows up to five unlocked slots, a detail panel for the selected slot,
 * three action buttons and a six-column grid. drawScreen renders it. handleInput moves focus
 * between the slot row, the buttons and the grid through GameState.itemCursor, then dispatches
 * button presses to handleAction. Equip and unequip edit GameData.frontSlots and
 * GameData.queuedCount. Upgrade and the grid open popups, and button 1 opens a five-column submenu
 * whose cursors enterSubmenu saves and exitSubmenu restores. All state lives in static fields of
 * GameState and GameData. slotIndex and GameState.focusIndex are kept exactly 2 apart.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemScreen {
    /**
     * Set to true by tryUpgrade at the same moment it opens the upgrade popup.
     */
    public static boolean pendingUpgrade = false;
    /**
     * Kept within 0..GameData.backCount - 1 by handleInput. drawPanel uses it to select the
     * 89-pixel-wide sprite column and the slot's label text.
     */
    public static int slotIndex = 0;

    /**
     * True from enterSubmenu until the cancel key in handleSubmenu closes the submenu.
     */
    public static boolean submenuOpen = false;

    /**
     * With no unlocked slots, only a centred message is drawn (anchor 17 is HCENTER | TOP). The
     * top bar is drawn last in both cases, so it sits above everything else.
     */
    public static void drawScreen(Graphics g){
        if (GameData.backCount > 0) {
            drawPanel(g, slotIndex);
            // Passes the slot with the same offset of 2 that GameState.focusIndex carries.
            drawDetails(g, slotIndex + 2);
            drawButtons(g);
        } else {
            g.drawString("H\u1ec7 th\u1ed1ng s\u1ee7ng v\u1eadt ch\u01b0a m\u1edf ra", 120, 160, 17);
        }

        GameState.drawTopBar(g);
    }

    /**
     * GameState.itemCursor selects the focus. 0 is the slot row, 1 is the three action buttons, and 2 is
     * the six-column grid.
     */
    public static void handleInput(){
        switch(GameState.itemCursor){
            case 0:
                // The single | evaluates both consumeKey calls, unlike the || used in later cases,
                // so both keys are checked even when the first one matches.
                if (SmsPayCanvas.consumeKey(16388) | SmsPayCanvas.consumeKey(262144)) {
                    GameState.setScreenState(0);
                } else if (SmsPayCanvas.consumeKey(4112)) {
                    // slotIndex and GameState.focusIndex move together. This keeps focusIndex equal to
                    // slotIndex + 2.
                    if (slotIndex > 0) {
                        --slotIndex;
                        --GameState.focusIndex;
                    }
                } else if (SmsPayCanvas.consumeKey(8256)) {
                    if (slotIndex < GameData.backCount - 1) {
                        ++slotIndex;
                        ++GameState.focusIndex;
                    }
                } else if (SmsPayCanvas.consumeKey(33024)) {
                    // Focus drops to the button row with subCursor set to 0, so the first button
                    // is always selected on entry.
                    ++GameState.itemCursor;
                    GameState.subCursor = 0;
                }
                return;
            case 1:
                if (SmsPayCanvas.consumeKey(131072) || SmsPayCanvas.consumeKey(65568)) {
                    // The subCursor value becomes the button index, and handleAction decides the
                    // action from it.
                    handleAction(GameState.subCursor);
                } else if (SmsPayCanvas.consumeKey(4112)) {
                    // subCursor cycles through 0, 1 and 2 in both directions. 0 is equip/unequip, 1
                    // opens the submenu and 2 is upgrade (see handleAction).
                    if (GameState.subCursor > 0) {
                        --GameState.subCursor;
                    } else if (GameState.subCursor == 0) {
                        GameState.subCursor = 2;
                    }
                } else if (SmsPayCanvas.consumeKey(8256)) {
                    if (GameState.subCursor < 2) {
                        ++GameState.subCursor;
                    } else if (GameState.subCursor == 2) {
                        GameState.subCursor = 0;
                    }
                } else if (SmsPayCanvas.consumeKey(16388)) {
                    // Moving focus up or down zeroes cursorIndex, so the grid always opens on
                    // column 0.
                    GameState.subCursor = 0;
                    GameState.cursorIndex = 0;
                    --GameState.itemCursor;
                } else if (SmsPayCanvas.consumeKey(33024)) {
                    GameState.subCursor = 0;
                    GameState.cursorIndex = 0;
                    ++GameState.itemCursor;
                } else if (SmsPayCanvas.consumeKey(262144)) {
                    --GameState.itemCursor;
                    GameState.subCursor = 0;
                    GameState.cursorIndex = 0;
                }
                return;
            case 2:
                if (SmsPayCanvas.consumeKey(131072) || SmsPayCanvas.consumeKey(65568)) {
                    // The grid cell is found through the slot's entry in backSlots, then its
                    // column cursorIndex. A value of -1 marks an empty cell, and it opens list 31
                    // instead of 32.
                    if (GameData.slotItemIds[GameData.backSlots[slotIndex]][GameState.cursorIndex] != -1) {
                        GameState.openSelectList(new int[]{32}, GameState.cursorIndex);
                    } else {
                        GameState.openSelectList(new int[]{31}, GameState.cursorIndex);
                    }
                } else if (SmsPayCanvas.consumeKey(8256)) {
                    // Grid columns run from 0 to 5 and stop at both edges, whereas the button row
                    // wraps around.
                    if (GameState.cursorIndex < 5) {
                        ++GameState.cursorIndex;
                    }
                } else if (SmsPayCanvas.consumeKey(4112)) {
                    if (GameState.cursorIndex > 0) {
                        --GameState.cursorIndex;
                    }
                } else if (SmsPayCanvas.consumeKey(16388)) {
                    --GameState.itemCursor;
                    GameState.cursorIndex = 0;
                    GameState.subCursor = 0;
                } else if (SmsPayCanvas.consumeKey(262144)) {
                    // This key leaves cursorIndex unchanged, while the key handled just above
                    // resets it to 0.
                    --GameState.itemCursor;
                    GameState.subCursor = 0;
                }
        }
    }

    private static void drawPanel(final Graphics g, final int petSlot) {
        drawSlots(g, 40, 40);
        // The frame region is drawn twice at the same size. The second copy uses a transform
        // argument and sits 43 pixels lower, exactly one region height.
        UiPainter.drawImageRegion(g, GameState.slotFrame, 0, 74, 89, 43, 0, 15, 68);
        UiPainter.drawImageRegion(g, GameState.slotFrame, 0, 74, 89, 43, 16384, 15, 111);
        // The source x is petSlot * 89, so slot 2 reads its sprite starting at pixel 178 of
        // itemSheet.
        UiPainter.drawImageRegion(g, GameState.itemSheet, petSlot * 89, 0, 89, 86, 0, 14, 65);

        // The five pieces are laid end to end to form one strip: 14 + 29 = 43, then 54, 65 and 76,
        // with the last 29-pixel piece ending at 105.
        UiPainter.drawImageRegion(g, GameState.slotFrame, 47, 24, 29, 22, 8192, 14, 160);
        UiPainter.drawImageRegion(g, GameState.slotFrame, 47, 24, 11, 22, 8192, 43, 160);
        UiPainter.drawImageRegion(g, GameState.slotFrame, 47, 24, 11, 22, 8192, 54, 160);
        UiPainter.drawImageRegion(g, GameState.slotFrame, 47, 24, 11, 22, 8192, 65, 160);
        UiPainter.drawImageRegion(g, GameState.slotFrame, 47, 24, 29, 22, 0, 76, 160);
        UiPainter.drawText(g, IconSheets.glyphTexts[3 + petSlot], 60, 170, 12758616, -1, 3);
    }

    /**
     * Five frames are always drawn. Only unlocked slots, those below GameData.backCount, get an equipped or
     * unequipped marker.
     */
    private static void drawSlots(final Graphics g, int x, int y) {
        for (int i = 0; i < 5; ++i) {
            // Each slot advances 20 pixels plus slotSpacing. For example, with slotSpacing 4, slot 2 sits
            // at x + 48.
            UiPainter.drawImageRegion(g, GameState.slotFrame, 89, 2, 21, 19, 0, x + i * 20 + GameState.slotSpacing * i, y + 7);
            if (i < GameData.backCount) {
                // Passes i + 2 because isEquipped expects the same offset-by-2 index as
                // GameState.focusIndex.
                if (isEquipped(i + 2)) {
                    // The marker is inset 4 pixels right and 3 pixels down from its frame.
                    UiPainter.drawImageRegion(g, GameState.slotFrame, 126, 86, 13, 13, 0, x + 4 + i * 20 + GameState.slotSpacing * i, y + 10);
                } else {
                    UiPainter.drawImageRegion(g, GameState.slotFrame, 126, 73, 13, 13, 0, x + 4 + i * 20 + GameState.slotSpacing * i, y + 10);
                }
            }
        }

    }

    /**
     * itemCursor picks the lower half of the panel. Value 2 shows the upgrade detail, 0 shows the
     * skill list, and any other value shows attack, defense and the stats from index 5 onward.
     */
    private static void drawDetails(final Graphics g, final int petIndex) {
        GameState.drawLevelLine(g, 120, 82, petIndex);
        UiPainter.drawStatPair(g, 120, 90, petIndex, 100);
        UiPainter.drawExpBar(g, 120, 130, petIndex);
        GameState.drawSlotRow(g, 8, 176, petIndex);
        UiPainter.fillFrameRect(g, 9, 222, 222, 60, 13, 3381759, 0, 0);
        int stat;
        if (GameState.itemCursor == 2) {
            UpgradeScreen.drawDetail(g, petIndex);
        } else {
            if (GameState.itemCursor == 0) {
                GameState.drawSkillList(g, petIndex);
            } else {
                GameState.drawAttackLine(g, 25, 225, petIndex);
                GameState.drawDefenseLine(g, 125, 225, petIndex);
                // Stats are laid out two per row, 100 pixels apart and 14 pixels down per row.
                // Stat 5 sits at (25, 240), stat 6 at (125, 240) and stat 7 at (25, 254), with
                // each value drawn 36 pixels right of its label.
                for (stat = 5; stat < GameData.finalStats[petIndex].length; ++stat) {
                    UiPainter.drawText(g, IconSheets.glyphTexts[GameState.fieldIndexes[stat - 5]], 25 + (stat - 5) % 2 * 100, 240 + (stat - 5) / 2 * 14, 12758616, -1, 20);
                    // Stat 5 is drawn as a plain number. The others go through drawIconText,
                    // which is placed 2 pixels higher.
                    if (stat == 5) {
                        UiPainter.drawNumber(g, GameData.finalStats[petIndex][5], 61, 240, 2, 20);
                    } else {
                        GameState.drawIconText(g, GameData.finalStats[petIndex][stat], 25 + (stat - 5) % 2 * 100 + 36, 238 + (stat - 5) / 2 * 14, 2);
                    }
                }
            }

        }
    }

    /**
     * The three buttons sit at x 114, 152 and 190, 38 pixels apart, each with its label inset by
     * 6. Only the first button changes its label, and when the focused slot is equipped it also
     * gets an extra image at (40, 95).
     */
    private static void drawButtons(final Graphics g) {

        UiPainter.setFullClip(g);

        if (isEquipped(GameState.focusIndex)) {
            UiPainter.fillFrameRect(g, 114, 155, 40, 20, 14, 0, 0, 0);
            UiPainter.drawText(g, IconSheets.glyphTexts[124], 120, 160, 12758616, -1, 20);
            UiPainter.drawImageRegion(g, GameState.chuzhanImage, 0, 0, GameState.chuzhanImage.getWidth(), GameState.chuzhanImage.getHeight(), 0, 40, 95);
        } else {
            UiPainter.fillFrameRect(g, 114, 155, 40, 20, 14, 0, 0, 0);
            UiPainter.drawText(g, IconSheets.glyphTexts[123], 120, 160, 12758616, -1, 20);
        }


        UiPainter.fillFrameRect(g, 152, 155, 40, 20, 14, 0, 0, 0);
        UiPainter.drawText(g, IconSheets.glyphTexts[120], 158, 160, 12758616, -1, 20);


        UiPainter.fillFrameRect(g, 190, 155, 40, 20, 14, 0, 0, 0);
        UiPainter.drawText(g, IconSheets.glyphTexts[30], 196, 160, 12758616, -1, 20);
    }

    /**
     * Index 0 toggles between equip and unequip, index 1 opens submenu screen 4, and any other
     * index attempts an upgrade.
     */
    private static void handleAction(final int buttonIndex) {
        if (buttonIndex == 0) {
            if (isEquipped(GameState.focusIndex)) {
                unequip();
            } else {
                equip();
            }
        } else if (buttonIndex == 1) {
            enterSubmenu(4);
        } else {
            tryUpgrade();
        }

    }

    private static void tryUpgrade() {
        // The promotion level is looked up through reserveSlots, not by focusIndex directly. Only
        // levels below 27 open the popup; otherwise a message is shown instead.
        if (GameData.heroPromotion[GameData.reserveSlots[GameState.focusIndex]] < 27) {
            pendingUpgrade = true;
            // Focus is forced back to the first button of the button row while the popup is open.
            GameState.itemCursor = 1;
            GameState.subCursor = 0;
            GameState.actionOpen = true;
            GameState.setPopupRows(121, 0, 8);
        } else {
            UiPainter.showMessage("S\u1ee7ng v\u1eadt vi ch\u00ed t\u00f4n, kh\u00f4ng th\u1ec3 th\u0103ng c\u1ea5p", 16711680);
        }

    }

    private static void equip() {
        int slot;
        // A queuedCount of 2 means both usable slots, 1 and 2, are full.
        if (GameData.queuedCount == 2) {
            UiPainter.showMessage("T\u1ed1i \u0111a ch\u1ec9 1linh s\u1ee7ng xu\u1ea5t chi\u1ebfn", 12758616);
        } else {
            // If canJoinFront rejects the entry, the method returns with no message and no change.
            if (!GameData.canJoinFront((byte) GameState.focusIndex)) {
                return;
            }

            // The search starts at 1, so slot 0 is never written here. If slots 1 and 2 are both
            // taken, the loop ends without a change.
            slot = 1;

            while (true) {
                if (slot >= 3) {
                    return;
                }

                if (GameData.frontSlots[slot] == -1) {
                    GameData.frontSlots[slot] = (byte) GameState.focusIndex;
                    ++GameData.queuedCount;
                    // Sorting runs right after the insert and the count increase, so frontSlots
                    // stays ordered for the next lookup.
                    GameData.sortFront();
                    break;
                }

                ++slot;
            }
        }

    }

    private static void unequip() {
        // The scan runs downward from index queuedCount inclusive. Every matching entry is
        // cleared and the later slots move up, so the equipped entries stay at 0..queuedCount.
        for (byte i = GameData.queuedCount; i >= 0; --i) {
            // Entries are compared with focusIndex itself.
            if (GameData.frontSlots[i] == GameState.focusIndex) {
                GameData.frontSlots[i] = -1;
                GameData.shiftFrontLeft(i);
                --GameData.queuedCount;
            }
        }

    }

    private static boolean isEquipped(final int item) {
        // The bound is inclusive of queuedCount, matching the slot 1..2 layout when slot 0 is
        // counted as index 0.
        for (int i = 0; i < GameData.queuedCount + 1; ++i) {
            // The comparison is against reserveSlots[item], so callers pass an offset-by-2 index
            // such as GameState.focusIndex. Example: with queuedCount 1, indices 0 and 1 are
            // checked.
            if (GameData.frontSlots[i] == GameData.reserveSlots[item]) {
                return true;
            }
        }

        return false;
    }

    /**
     * subStep 0 is item picking. Any other value is a two-choice confirm where subCursor 0
     * applies the item.
     */
    public static void handleSelection(){
        if (GameState.subStep == 0) {
            // At subStep 0 this cancel key closes the panel and then falls through to the final
            // line, which clears subCursor.
            if (SmsPayCanvas.consumeKey(262144)) {
                GameState.statusOpen = false;
                GameState.subStep = 0;
            } else {
                if (SmsPayCanvas.consumeKey(4112)) {
                    // The selection wraps within 2..turnCounter, so it never lands on index 0 or 1.
                    --GameState.focusIndex;
                    if (GameState.focusIndex < 2) {
                        GameState.focusIndex = GameData.turnCounter;
                    }
                } else if (SmsPayCanvas.consumeKey(8256)) {
                    ++GameState.focusIndex;
                    if (GameState.focusIndex > GameData.turnCounter) {
                        GameState.focusIndex = 2;
                    }
                } else if (SmsPayCanvas.consumeKey(33024)) {
                    // subStep is only ever raised from 0 to 1 here, which moves the flow to the
                    // confirm step.
                    if (GameState.subStep < 1) {
                        ++GameState.subStep;
                    }
                } else if (SmsPayCanvas.consumeKey(16388) && GameState.subStep > 0) {
                    --GameState.subStep;
                }
                return;
            }
        } else {
            if (SmsPayCanvas.consumeKey(65568) || SmsPayCanvas.consumeKey(131072)) {
                if (GameState.subCursor == 0) {
                    // The item is applied first, then one unit is removed from the bag at the
                    // flattened index. Example: itemCursor 3 and cursorIndex 2 give (3 - 1) * 5 +
                    // 2 = 12. The list is then rebuilt to reflect the removal.
                    GameState.applyItemStat(GameState.focusIndex, GameState.selectedItemId, GameState.popupCount);
                    GameData.removeOneFromBag((GameState.itemCursor - 1) * 5 + GameState.cursorIndex);
                    GameState.rebuildList(GameState.listIndex, (byte) 1);
                    UiPainter.showMessage("S\u1eed d\u1ee5ng th\u00e0nh c\u00f4ng", 12758616);
                    GameState.statusOpen = false;
                    GameState.subCursor = 0;
                    GameState.subStep = 0;
                    return;
                }

                // Confirming with subCursor 1 closes the menu without using the item.
                GameState.statusOpen = false;
                GameState.subCursor = 0;
                GameState.subStep = 0;
                return;
            }

            if (SmsPayCanvas.consumeKey(262144)) {
                GameState.statusOpen = false;
                GameState.subCursor = 0;
                GameState.subStep = 0;
                return;
            } else if (SmsPayCanvas.consumeKey(4112)) {
                // The confirm choice is clamped to 0..1 and does not wrap.
                if (GameState.subCursor > 0) {
                    --GameState.subCursor;
                }
                return;
            } else if (SmsPayCanvas.consumeKey(8256)) {
                if (GameState.subCursor < 1) {
                    ++GameState.subCursor;
                }
                return;
            } else if (SmsPayCanvas.consumeKey(16388)) {
                // After stepping back to item picking, control falls through to the final line, so
                // subCursor is cleared.
                if (GameState.subStep > 0) {
                    --GameState.subStep;
                }
            } else {
                return;
            }
        }

        // Reached only in two cases: the cancel key at subStep 0, and the step-back key at a
        // nonzero subStep.
        GameState.subCursor = 0;
    }

    /**
     * The current cursorIndex and itemCursor are saved for exitSubmenu to restore. itemCursor
     * restarts at 1 because the submenu treats itemCursor - 1 as its row number.
     */
    private static void enterSubmenu(final int screen) {
        GameState.screenState = (byte) screen;
        GameState.setList(new int[]{50}, new byte[]{1});
        GameState.scrollOffset = 0;
        GameState.tabCursor = 3;
        GameState.listIndex = 0;
        GameState.savedCursor = GameState.cursorIndex;
        GameState.savedItemCursor = GameState.itemCursor;
        GameState.itemCursor = 1;
        GameState.cursorIndex = 0;
        GameState.subCursor = 0;
        submenuOpen = true;
        // This runs after listIndex is zeroed, so it always sets option 0.
        GameState.rebuildList(GameState.listIndex, (byte) 1);
    }

    /**
     * Restores the cursors saved by enterSubmenu. subCursor 1 returns focus to the button that
     * opened the submenu, and tabCursor goes back to 2 from the 3 that enterSubmenu set.
     */
    public static void exitSubmenu(final int backScreen) {
        GameState.screenState = (byte) backScreen;
        GameState.tabCursor = 2;
        GameState.listIndex = 0;
        GameState.cursorIndex = GameState.savedCursor;
        GameState.itemCursor = GameState.savedItemCursor;
        GameState.subCursor = 1;
    }

    public static void handleSubmenu() {
        // While a message is showing, key presses are neither read nor consumed.
        if (UiPainter.messageVisible) {
            return;
        }
        if (SmsPayCanvas.consumeKey(8256)) {
            // The submenu grid has five columns, 0 to 4, with no wrap.
            if (GameState.cursorIndex < 4) {
                ++GameState.cursorIndex;
            }
        } else if (SmsPayCanvas.consumeKey(4112)) {
            if (GameState.cursorIndex > 0) {
                --GameState.cursorIndex;
            }
        } else if (SmsPayCanvas.consumeKey(16388)) {
            if (GameState.itemCursor > 1) {
                --GameState.itemCursor;
            }

            if (GameState.itemCursor > 0) {
                // Scrolls up one row when the selected row, itemCursor - 1, moves above the first
                // visible row.
                if (GameState.itemCursor - 1 < GameState.scrollOffset) {
                    --GameState.scrollOffset;
                }
            }
        } else if (SmsPayCanvas.consumeKey(33024)) {
            // Row numbers are capped at 19, so itemCursor never exceeds 20.
            if (GameState.itemCursor - 1 < 19) {
                ++GameState.itemCursor;
            }

            // Three rows are visible. Example: with scrollOffset 0, moving to itemCursor 4 makes
            // row 3 reach 0 + 3, so scrollOffset becomes 1.
            if (GameState.scrollOffset + 3 <= GameState.itemCursor - 1) {
                ++GameState.scrollOffset;
            }
        } else if (SmsPayCanvas.consumeKey(262144)) {
            submenuOpen = false;
            exitSubmenu(3);
        } else if (SmsPayCanvas.consumeKey(196640)) {
            // Cells past the end of the list are ignored. Example: with visibleCount 7, row 1 and
            // column 3 give index 8, which is greater than 6, so nothing happens.
            if (GameState.visibleCount - 1 < (GameState.itemCursor - 1) * 5 + GameState.cursorIndex) {
                return;
            }

            // The item id is read from column 0 of the visibleItems entry at the flattened index.
            // It is kept in selectedItemId for the popup and for the later applyItemStat call.
            GameState.selectedItemId = GameState.visibleItems[(GameState.itemCursor - 1) * 5 + GameState.cursorIndex][0];
            GameState.actionOpen = true;
            GameState.setPopupRows(GameState.selectedItemId, 0, 6);
        }

    }
}
