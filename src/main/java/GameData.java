import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so all callers share one copy of this state and the order of calls
 * decides what each method sees.
 */
public final class GameData {
    public static final byte[] unitIndexes = new byte[]{1, 2, 3, 4, 5, 6, 7};

    /**
     * Seven entries, one per hero index 0..6, matching the seven-entry per-hero arrays below;
     * entries 2 and 6 hold the same string.
     */
    public static final String[] speakerNames = new String[]{"Tiêu Vân", "Tuyết Yên", "Lục Ngô", "Man man", "Chu ghét", "H\u1ed5 thu\u00f4\u0300ng lu\u00f4\u0300ng", "Lục Ngô"};
    /**
     * Filled by loadSkillTables with one variable-length row per record; its row count also sets the
     * size of skillEffects.
     */
    public static short[][] skillNames = null;
    /**
     * getSkillDamage reads column 12 of a row as a count and uses it to pick one of the columns
     * from 4 on.
     */
    public static short[][] skillEffects = null;
    /**
     * Six equipment slots per hero; -1 marks an empty slot, and a stored id indexes
     * itemTable[0], so equipItem keeps only item % 100.
     */
    public static short[][] slotItemIds = new short[7][6];
    /**
     * levelUpHero treats 99 as the ceiling and ScriptRunner.levelCap as an optional lower cap.
     */
    public static byte[] heroLevels = new byte[7];
    /**
     * Each point adds 200, 100, 80 and 50 to stats 2, 3, 0 and 1 in recalcStats; ascend raises it.
     */
    public static byte rebirthCount = 0;
    /**
     * Read only for heroes 2 and above, through computeGrowth, where every 9 promotions start a
     * new growth tier.
     */
    public static byte[] heroPromotion = new byte[7];
    /**
     * Experience toward the next level only: levelUpHero subtracts each level's cost as it levels,
     * so this holds the remainder.
     */
    public static int[] heroExp = new int[7];
    /**
     * addCoins rolls back any spend that would take this below zero.
     */
    public static int spiritEnergy = 0;
    /**
     * Stats 0..3 are rewritten by recomputeBaseStats from the level formula; stats 4..11 keep the
     * starting values and recalcStats copies them as-is.
     */
    public static short[][] baseStats;
    /**
     * Live values; stats 2 and 3 act as pools that can sit below their maximum, every other stat
     * is overwritten by each recalcStats.
     */
    public static short[][] currentStats;
    /**
     * Fully modified maximums rebuilt from scratch by every recalcStats call.
     */
    public static short[][] finalStats;
    /**
     * Row length of the stat tables, 12 after resetParty; recalcStats loops over this
     * many stats.
     */
    public static int statCount;
    public static byte scriptShopGroup = 0;
    /**
     * 100 rows of 19 columns: column 0 holds the item id (group * 100 + index) or -1 for a free
     * row, column 1 the stack count, columns from 2 on a copy of the itemTable row.
     */
    public static short[][] bagItems = new short[100][19];
    /**
     * Filled by loadStockTables; each row has its own length, read from the resource.
     */
    public static short[][] contextStock;
    public static short[][] shopStock;
    public static short[][] scriptShopStock;
    public static boolean scriptShopOpen = false;
    /**
     * placeParty places the formation here and offsets the camera by 120 and 160 so this point
     * lands at screen position (120, 160).
     */
    public static int entryX = -1;
    public static int entryY = -1;
    /**
     * Passed as the frame to setPosition; in flight placeParty adds 8 to it.
     */
    public static byte entryFacing = 1;
    /**
     * Sprite indexes of the visible formation, leader at index 0, -1 for empty; loops run to
     * frontCount inclusive, so frontCount is the last filled index, not a size.
     */
    public static byte[] frontSlots = new byte[3];
    public static byte frontCount = 0;
    /**
     * Raised for every unit addToFront places in a front slot; sortFront and removeFromFront use
     * it as the last index to scan.
     */
    public static byte queuedCount = 0;
    /**
     * Number of filled backSlots entries; addToFront stops adding at 5.
     */
    public static byte backCount = 0;
    /**
     * Only units 2 and above ever land here, because canJoinBack refuses units 0 and 1.
     */
    public static byte[] backSlots = new byte[5];
    /**
     * addToFront writes each unit at its own index, so entry i equals i once unit i has joined and
     * is -1 otherwise; unit values must stay within 0..6.
     */
    public static byte[] reserveSlots = new byte[7];
    /**
     * Raised by addToFront and lowered by removeFromFront; paintAscend and updateAscend measure
     * the panel countdown against it.
     */
    public static byte turnCounter = 0;
    /**
     * History indexed [age][follower]: row 0 is the newest sample and row 3 the oldest, one column
     * for each of the two followers.
     */
    private static short[][] savedPosX = new short[4][2];
    private static short[][] savedPosY = new short[4][2];
    private static byte[][] savedFrameSet = new byte[4][2];
    private static byte[][] savedFacing = new byte[4][2];
    /**
     * Percentages indexed [stat][tier boundary]; computeGrowth applies column 0, 1 or 2 as a hero
     * passes promotion 9, 18 or 27.
     */
    public static int[][] growthPercents = new int[][]{{10, 20, 40}, {10, 20, 30}, {10, 30, 50}, {10, 20, 30}};
    /**
     * Flat amounts indexed [tier][stat], added once per promotion inside that tier by
     * computeGrowth.
     */
    public static int[][] statGrowth = new int[][]{{8, 6, 10, 6}, {16, 12, 20, 12}, {24, 18, 30, 18}};
    /**
     * Indexed [group][entry][column]; for group 0 (equipment) column 3 is the sort priority, 6 the
     * stat affected, 7 and 8 the amount and mode used by recalcStats; loadItemTable clamps column
     * 10 to at least 0.
     */
    public static short[][][] itemTable = null;
    public static short[][] stageData = null;
    /**
     * Per group, the variable-length rows that precede the skill rows in the same resource.
     */
    public static short[][][] itemNameGlyphs = null;
    public static final byte[][] attackOrder;
    public static short[][] enemyData;
    /**
     * [hero 0..1][6 rows][11 columns]; recalcStats reads columns 7 and 9 as stat selectors and
     * columns 8 and 10 as the amounts, so a -1 selector adds nothing.
     */
    public static short[][][] activeEffects;
    public static short[][][] heroEffects;
    public static short[][][] pendingEffects;
    public static short[][] enemyPatterns;
    public static final byte[][] heroSkills;
    /**
     * Three lines rewritten by buildSkillTooltip; the array itself is created in the static block.
     */
    public static final String[] tooltipLines;
    public static byte scriptByteCount;
    public static byte[] scriptBytes;
    public static byte selectedIndex;
    public static boolean showPanel;
    /**
     * Countdown for the ascend result panel: ascend sets it to turnCounter and updateAscend lowers
     * it once per key press.
     */
    public static byte savedTurn;
    /**
     * Absolute index into menuItems, not relative to the visible window.
     */
    public static int menuSelection;
    public static boolean menuOpen;
    public static int menuItemTotal;
    /**
     * Rows drawn at once, at most 6; menuScrollOffset is the index of the first of them.
     */
    public static int menuVisibleCount;
    public static int menuScrollOffset;
    public static String[] menuItems;
    /**
     * Pixel height of the menu frame, set by showOptions as rows * 28 + 45.
     */
    public static int menuHeight;

    /**
     * Loads the skill table first: resetHeroes calls addToBag, and recalcStats reads
     * itemTable[0] for any equipped slot, both through this table. loadSkillTables must also
     * precede the stat rebuild, because it fills UpgradeScreen.upgradeBonuses, which recalcStats reads for
     * heroes 0 and 1.
     */
    public static void initParty() {
        loadItemTable("i");
        loadSkillTables("wk");
        loadEnemyData("e");
        ScriptVars.backgroundImage = IconSheets.loadImageSimple("/f/F_BG");
        GameState.backgroundImage = IconSheets.loadImageSimple("/u/ui_bg1");
        IconSheets.loadImageSimple("/u/ui_bg2");
        GameState.itemSheet = IconSheets.loadImageSimple("/u/ui_bg3");
        // A new game takes precedence: when both flags are set, only this branch runs.
        if (SmsPayCanvas.startGame) {
            ScriptRunner.levelCap = -1;
            UpgradeScreen.level = 0;
            // Starting gold for a new game; the six per-hero bonus arrays that calcAttribute adds
            // are zeroed next.
            GameState.gold = 300;

            for (byte heroIndex = 0; heroIndex < 7; ++heroIndex) {
                GameState.potionHealthBonus[heroIndex] = 0;
                GameState.potionManaBonus[heroIndex] = 0;
                GameState.healthBonus[heroIndex] = 0;
                GameState.manaBonus[heroIndex] = 0;
                GameState.attackBonus[heroIndex] = 0;
                GameState.defenseBonus[heroIndex] = 0;
            }

            SmsPayCanvas.flagBits = 0L;
            // Sized from SmsPayCanvas.slotCount, so that count must be set before a new game
            // starts.
            SmsPayCanvas.slotValues = new byte[SmsPayCanvas.slotCount];
            SmsPayCanvas.triggerFlags = new long[40];
            SmsPayCanvas.chestFlags = new long[40];
            SmsPayCanvas.doneFlags = new long[40];
            SmsPayCanvas.seenFlags = new long[40];
            // Bag rows must read -1 before resetFrontState, because its resetHeroes calls
            // addToBag, which claims the first row whose column 0 is -1. Slots must read -1 so
            // recalcStats treats every equipment slot as empty.
            clearBag();
            clearSlots();
            resetFrontState();
            // Starting spirit is set only after the hero reset, which does not touch spiritEnergy.
            setSpirit(300);
        } else if (SmsPayCanvas.continueGame) {
            // A full reset, as for a new game: the save read next (SmsPayCanvas state 12) restores
            // levels, promotions, experience and effects over it, and needSave places the party.
            resetHeroes(true);

            for (byte heroIndex = 0; heroIndex < 7; ++heroIndex) {
                recomputeBaseStats(heroIndex);
                // recalcStats rather than recalcHeroStats, so stat 2 and 3 pool values already
                // present survive unless they exceed the new maximums.
                recalcStats(heroIndex);
            }
        }

    }

    /**
     * Builds three separate but equal arrays, so later writes to one table never show in another;
     * hero 3, for example, starts each table at 44, 16, 64, 100, 100, 120.
     */
    public static void resetParty() {
        baseStats = new short[][]{{40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {36, 24, 56, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {44, 16, 64, 100, 100, 120, 0, 0, 0, 0, 0, 0}, {40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {36, 24, 56, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {44, 16, 64, 100, 100, 120, 0, 0, 0, 0, 0, 0}};
        currentStats = new short[][]{{40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {36, 24, 56, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {44, 16, 64, 100, 100, 120, 0, 0, 0, 0, 0, 0}, {40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {36, 24, 56, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {44, 16, 64, 100, 100, 120, 0, 0, 0, 0, 0, 0}};
        finalStats = new short[][]{{40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {36, 24, 56, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {44, 16, 64, 100, 100, 120, 0, 0, 0, 0, 0, 0}, {40, 20, 60, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {36, 24, 56, 100, 100, 100, 0, 0, 0, 0, 0, 0}, {44, 16, 64, 100, 100, 120, 0, 0, 0, 0, 0, 0}};
        // Every row is 12 long, so statCount becomes 12.
        statCount = currentStats[0].length;
    }

    /**
     * Leaves unit 0 as the only front and reserve member, clears the back line and all counters,
     * re-locks every UpgradeScreen entry, then runs a full hero reset.
     */
    private static void resetFrontState() {
        frontSlots[0] = 0;
        frontSlots[1] = -1;
        frontSlots[2] = -1;
        reserveSlots[0] = 0;
        reserveSlots[1] = -1;
        reserveSlots[2] = -1;
        reserveSlots[3] = -1;
        reserveSlots[4] = -1;
        reserveSlots[5] = -1;
        reserveSlots[6] = -1;
        backSlots[0] = -1;
        backSlots[1] = -1;
        backSlots[2] = -1;
        backSlots[3] = -1;
        backSlots[4] = -1;
        backCount = 0;
        frontCount = 0;
        turnCounter = 0;
        queuedCount = 0;

        for (int i = 0; i < UpgradeScreen.unlocked.length; ++i) {
            UpgradeScreen.unlocked[i] = false;
        }

        resetHeroes(true);
    }

    /**
     * A full reset restores fixed starting levels, zero promotion and rebirth, empties both effect
     * arrays and refills every hero's pools. Without it only SmsPayCanvas.needSave changes.
     */
    public static void resetHeroes(boolean fullReset) {
        if (fullReset) {
            heroLevels[0] = 30;
            heroLevels[1] = 30;
            heroLevels[2] = 15;
            heroLevels[3] = 20;
            heroLevels[4] = 30;
            heroLevels[5] = 40;
            heroLevels[6] = 45;
            heroPromotion[0] = 0;
            heroPromotion[1] = 0;
            heroPromotion[2] = 0;
            heroPromotion[3] = 0;
            heroPromotion[4] = 0;
            heroPromotion[5] = 0;
            heroPromotion[6] = 0;
            rebirthCount = 0;
            heroEffects = new short[6][40][12];

            int i;
            int j;
            int x;
            for (i = 0; i < heroEffects.length; ++i) {
                for (j = 0; j < heroEffects[i].length; ++j) {
                    for (x = 0; x < heroEffects[i][j].length; ++x) {
                        heroEffects[i][j][x] = -1;
                    }
                }
            }

            // activeEffects must exist before the stat loop below, because recalcStats reads
            // activeEffects[hero] for heroes 0 and 1.
            activeEffects = new short[2][6][11];

            for (i = 0; i < activeEffects.length; ++i) {
                for (j = 0; j < activeEffects[i].length; ++j) {
                    for (x = 0; x < activeEffects[i][j].length; ++x) {
                        activeEffects[i][j][x] = -1;
                    }
                }
            }

            for (byte heroIndex = 0; heroIndex < 7; ++heroIndex) {
                heroExp[heroIndex] = 0;
                // Base stats first, because recalcStats copies stats 4..11 from baseStats;
                // recalcHeroStats then refills pools 2 and 3 to their maximums.
                recomputeBaseStats(heroIndex);
                recalcHeroStats(heroIndex);
            }

            // Id 300 is group 3, index 0 and 304 is group 3, index 4, five of each; both need
            // itemTable loaded and free bag rows.
            addToBag(300, 5, bagItems, 100);
            addToBag(304, 5, bagItems, 100);
        }

        SmsPayCanvas.needSave = fullReset;
    }

    /**
     * In flight only sprite 0 is shown, using frame 8 + entryFacing. Otherwise every
     * front member is stacked on the cursor, each one pixel higher than the last. With draw false,
     * only visibility and facingDir are updated.
     */
    public static void placeParty(boolean draw) {
        if (SmsPayCanvas.inFlight) {
            if (draw) {
                IconSheets.sprites[0].setPosition(entryX, entryY, (byte) (8 + entryFacing));
                // Filling the whole history with the new spot keeps followers from later walking
                // back to where they stood before the jump.
                saveFormationPositions();
                TileMap.setCamera(entryX - 120, entryY - 160);
            }

            IconSheets.sprites[0].setVisible(true);
            IconSheets.sprites[0].facingDir = entryFacing;
        } else {
            for (byte i = 0; i <= frontCount; ++i) {
                if (draw) {
                    IconSheets.sprites[frontSlots[i]].setPosition(entryX, entryY - i * 1, entryFacing);
                }

                IconSheets.sprites[frontSlots[i]].setVisible(true);
            }

            if (draw) {
                saveFormationPositions();
                TileMap.setCamera(entryX - 120, entryY - 160);
            }

            // The leader's facingDir is reset to -1 each time in the multi-member case.
            IconSheets.sprites[frontSlots[0]].facingDir = -1;
        }

    }

    /**
     * Scans all five entries from the end, so every matching entry is cleared and backCount drops
     * once per match.
     */
    public static void removeFromBack(byte unit) {
        for (byte slot = 4; slot >= 0; --slot) {
            if (backSlots[slot] == unit) {
                backSlots[slot] = -1;
                shiftBackLeft(slot);
                --backCount;
            }
        }

    }

    /**
     * Scans downward from queuedCount, so shifting later entries left never moves an entry that
     * has not been checked yet. Each match lowers queuedCount, frontCount and turnCounter
     * together, and draw sets the removed sprite's visibility.
     */
    public static void removeFromFront(byte unit, boolean draw) {
        for (byte i = queuedCount; i >= 0; --i) {
            if (frontSlots[i] == unit) {
                frontSlots[i] = -1;
                IconSheets.sprites[unit].setVisible(draw);
                shiftFrontLeft(i);
                --queuedCount;
                --frontCount;
                --turnCounter;
            }
        }

    }

    /**
     * Pulls every entry after slot one place left and leaves -1 behind: with slot 0, [a, b, c]
     * becomes [b, c, -1].
     */
    public static void shiftFrontLeft(byte slot) {
        for (byte i = slot; i < 2; ++i) {
            frontSlots[i] = frontSlots[i + 1];
            frontSlots[i + 1] = -1;
        }

    }

    /**
     * Same shift over the five back slots: with slot 3, entry 4 moves to 3 and entry 4 becomes
     * -1.
     */
    private static void shiftBackLeft(byte slot) {
        for (byte i = slot; i < 4; ++i) {
            backSlots[i] = backSlots[i + 1];
            backSlots[i + 1] = -1;
        }

    }

    /**
     * A front slot is taken only while frontCount is not 2 and the unit is not already in
     * 0..frontCount. Only units 0 and 1 become visible and raise frontCount; any other unit still
     * fills the slot and raises queuedCount. Units 2 and above also go into the first free back
     * slot, up to five.
     */
    public static void addToFront(byte unit) {
        if (frontCount != 2 && canJoinFront(unit)) {
            for (byte i = 1; i < 3; ++i) {
                if (frontSlots[i] == -1) {
                    frontSlots[i] = unit;
                    if (unit < 2) {
                        IconSheets.sprites[unit].setVisible(true);
                        ++frontCount;
                    }

                    ++queuedCount;
                    sortFront();
                    break;
                }
            }
        }

        if (backCount != 5 && canJoinBack(unit)) {
            for (byte i = 0; i < 5; ++i) {
                if (backSlots[i] == -1) {
                    backSlots[i] = unit;
                    ++backCount;
                    break;
                }
            }
        }

        ++turnCounter;
        // Indexes reserveSlots by the unit value itself, so unit must be within 0..6.
        reserveSlots[unit] = unit;
    }

    /**
     * Exchange sort over indexes 0..queuedCount into ascending order: with queuedCount 1, [1, 0,
     * x] becomes [0, 1, x].
     */
    public static void sortFront() {
        for (int i = 0; i < queuedCount; ++i) {
            for (int j = i + 1; j <= queuedCount; ++j) {
                if (frontSlots[j] < frontSlots[i]) {
                    byte temp = frontSlots[j];
                    frontSlots[j] = frontSlots[i];
                    frontSlots[i] = temp;
                }
            }
        }

    }

    /**
     * Only indexes up to frontCount are checked, so an entry in a slot past frontCount does not
     * count as a duplicate.
     */
    public static boolean canJoinFront(byte unit) {
        for (byte i = 0; i <= frontCount; ++i) {
            if (frontSlots[i] == unit) {
                return false;
            }
        }

        return true;
    }

    /**
     * Units 0 and 1 are always refused. The scan reads index backCount, which stays within the
     * five entries because addToFront checks backCount != 5 before calling this.
     */
    private static boolean canJoinBack(byte unit) {
        if (unit >= 2) {
            for (byte i = 0; i <= backCount; ++i) {
                if (backSlots[i] == unit) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The cases fall through on purpose, so higher slots move first: each call records its
     * member's position before that member is itself moved by the next call. frontCount 0 moves
     * nothing.
     */
    public static void onStep() {
        switch (frontCount) {
            case 3:
                moveFrontMember(2);
            case 2:
                moveFrontMember(1);
            case 1:
                moveFrontMember(0);
            default:
        }
    }

    /**
     * Pushes the history one row older, records the member at slot as the newest row, then places
     * the member behind it at the oldest row. The follower therefore stands where the member ahead
     * stood three calls earlier; for example, positions recorded at steps 1, 2, 3 and 4 place the
     * follower at step 1's position on step 4.
     */
    private static void moveFrontMember(int slot) {
        IconSheets.sprites[frontSlots[slot]].setVisible(true);

        byte i;
        for (i = 3; i > 0; --i) {
            savedPosX[i][slot] = savedPosX[i - 1][slot];
            savedPosY[i][slot] = savedPosY[i - 1][slot];
            savedFrameSet[i][slot] = savedFrameSet[i - 1][slot];
            savedFacing[i][slot] = savedFacing[i - 1][slot];
        }

        savedPosX[0][slot] = IconSheets.sprites[frontSlots[slot]].posX;
        savedPosY[0][slot] = IconSheets.sprites[frontSlots[slot]].posY;
        savedFrameSet[0][slot] = IconSheets.sprites[frontSlots[slot]].frameSet;
        savedFacing[0][slot] = IconSheets.sprites[frontSlots[slot]].facingDir;
        IconSheets.sprites[frontSlots[slot + 1]].setPosX(savedPosX[3][slot]);
        IconSheets.sprites[frontSlots[slot + 1]].setPosY(savedPosY[3][slot]);
        // The animation restarts only when the frame set really changes, so a follower walking in
        // one direction keeps its animation running.
        if (IconSheets.sprites[frontSlots[slot + 1]].frameSet != savedFrameSet[3][slot]) {
            IconSheets.sprites[frontSlots[slot + 1]].resetAnimation(savedFrameSet[3][slot]);
        }

        IconSheets.sprites[frontSlots[slot + 1]].facingDir = savedFacing[3][slot];
    }

    /**
     * Writes the current position into all four history rows for every front member, so no stale
     * samples remain. It also copies each member's frameSet into its facingDir.
     */
    public static void saveFormationPositions() {
        for (byte i = 0; i < 4; ++i) {
            for (byte j = 0; j <= frontCount; ++j) {
                savedPosX[i][j] = IconSheets.sprites[frontSlots[j]].posX;
                savedPosY[i][j] = IconSheets.sprites[frontSlots[j]].posY;
                savedFrameSet[i][j] = IconSheets.sprites[frontSlots[j]].frameSet;
                IconSheets.sprites[frontSlots[j]].facingDir = IconSheets.sprites[frontSlots[j]].frameSet;
            }
        }

    }

    /**
     * Snaps sprite 0 to the centre of the 16-pixel tile under the leader, 4 pixels lower, using
     * frame 8 + facing: a leader at (37, 50) is in tile (2, 3), so sprite 0 goes to (40, 60). A
     * facing outside 0..3 uses frame 9 and is reset to 1.
     */
    public static void takeOff() {
        resetFrontFrames();
        SmsPayCanvas.inFlight = true;
        int x = IconSheets.sprites[frontSlots[0]].posX / 16;
        int y = IconSheets.sprites[frontSlots[0]].posY / 16;
        switch (IconSheets.sprites[frontSlots[0]].facingDir) {
            case 0:
                IconSheets.sprites[0].setPosition(x * 16 + 8, y * 16 + 8 + 4, (byte) 8);
                break;
            case 1:
                IconSheets.sprites[0].setPosition(x * 16 + 8, y * 16 + 8 + 4, (byte) 9);
                break;
            case 2:
                IconSheets.sprites[0].setPosition(x * 16 + 8, y * 16 + 8 + 4, (byte) 10);
                break;
            case 3:
                IconSheets.sprites[0].setPosition(x * 16 + 8, y * 16 + 8 + 4, (byte) 11);
                break;
            default:
                IconSheets.sprites[0].setPosition(x * 16 + 8, y * 16 + 8 + 4, (byte) 9);
                IconSheets.sprites[frontSlots[0]].facingDir = 1;
        }

        for (byte i = 0; i <= frontCount; ++i) {
            IconSheets.sprites[frontSlots[i]].animFrame = 0;
        }

        IconSheets.sprites[0].setVisible(true);
        // Sprite 1 is hidden, since flight draws the leader alone.
        IconSheets.sprites[1].setVisible(false);
    }

    /**
     * When Collision refuses the spot, inFlight stays on and a message is shown. Otherwise
     * sprites 0 and 1 snap to the top-left corner of their tile, posX 45 giving 32, using the
     * facing as the frame, with 1 as the fallback.
     */
    public static void tryLanding() {
        resetFrontFrames();
        if (Collision.isLandingBlocked(IconSheets.sprites[0])) {
            SmsPayCanvas.inFlight = true;
            UiPainter.showMessage("Tại đây không thể đáp xuống", 12758616);
        } else {
            int x = IconSheets.sprites[0].posX / 16;
            int y = IconSheets.sprites[0].posY / 16;
            SmsPayCanvas.inFlight = false;
            switch (IconSheets.sprites[frontSlots[0]].facingDir) {
                case 0:
                    IconSheets.sprites[0].setPosition(x * 16, y * 16, (byte) 0);
                    IconSheets.sprites[1].setPosition(x * 16, y * 16, (byte) 0);
                    break;
                case 1:
                    IconSheets.sprites[0].setPosition(x * 16, y * 16, (byte) 1);
                    IconSheets.sprites[1].setPosition(x * 16, y * 16, (byte) 1);
                    break;
                case 2:
                    IconSheets.sprites[0].setPosition(x * 16, y * 16, (byte) 2);
                    IconSheets.sprites[1].setPosition(x * 16, y * 16, (byte) 2);
                    break;
                case 3:
                    IconSheets.sprites[0].setPosition(x * 16, y * 16, (byte) 3);
                    IconSheets.sprites[1].setPosition(x * 16, y * 16, (byte) 3);
                    break;
                default:
                    IconSheets.sprites[0].setPosition(x * 16, y * 16, (byte) 1);
                    IconSheets.sprites[1].setPosition(x * 16, y * 16, (byte) 1);
                    IconSheets.sprites[frontSlots[0]].facingDir = 1;
                    IconSheets.sprites[frontSlots[1]].facingDir = 1;
            }

            for (byte i = 0; i <= frontCount; ++i) {
                if (frontSlots[i] != -1) {
                    IconSheets.sprites[frontSlots[i]].setVisible(true);
                }
            }

            // Resets the trail history so followers start from the landing spot.
            saveFormationPositions();
        }
    }

    /**
     * Leaves flight and stacks the sprites on the tile corner under sprite 0, each index
     * one pixel higher, all with frame 1, then resets the trail history.
     */
    public static void forceLanding() {
        SmsPayCanvas.inFlight = false;
        resetFrontFrames();
        int x = IconSheets.sprites[0].posX / 16;
        int y = IconSheets.sprites[0].posY / 16;

        for (byte i = 0; i <= frontCount; ++i) {
            if (frontSlots[i] != -1) {
                IconSheets.sprites[i].setPosition(x * 16, y * 16 - i, (byte) 1);
                IconSheets.sprites[frontSlots[i]].setVisible(true);
            }
        }

        saveFormationPositions();
    }

    /**
     * Sets animFrame to 0 for every front member, indexes 0..frontCount.
     */
    private static void resetFrontFrames() {
        for (byte i = 0; i <= frontCount; ++i) {
            IconSheets.sprites[frontSlots[i]].animFrame = 0;
        }

    }

    /**
     * Clears facingDir to -1 unless the sprite's isFacing check passes for kind -1.
     */
    public static void resetActor(Sprite sprite) {
        if (!sprite.isFacing((byte) -1)) {
            sprite.facingDir = -1;
        }

    }

    /**
     * Rebuilds finalStats from scratch on each call, so bonuses are never counted twice. Steps run
     * in a fixed order because later steps read values written by earlier ones.
     */
    public static void recalcStats(int hero) {
        int[] statSlots;
        int j;
        for (int i = 0; i < statCount; ++i) {
            // Stats 0..3 come from the level formula at the current level (all three branches make
            // the same call); the rest are copied from baseStats.
            if (i < 4) {
                if (i == 2) {
                    finalStats[hero][i] = calcAttribute(heroLevels[hero], hero, i);
                } else if (i == 3) {
                    finalStats[hero][i] = calcAttribute(heroLevels[hero], hero, i);
                } else {
                    finalStats[hero][i] = calcAttribute(heroLevels[hero], hero, i);
                }
            } else {
                finalStats[hero][i] = baseStats[hero][i];
            }
        }

        // Heroes 0 and 1 add one UpgradeScreen.upgradeBonuses row per upgrade level, taking columns 2, 3, 0
        // and 1 into stats 0, 1, 2 and 3.
        if (hero < 2 && UpgradeScreen.level >= 1) {
            for (int i = 0; i < UpgradeScreen.level; ++i) {
                finalStats[hero][0] = (short)(finalStats[hero][0] + UpgradeScreen.upgradeBonuses[i][2]);
                finalStats[hero][1] = (short)(finalStats[hero][1] + UpgradeScreen.upgradeBonuses[i][3]);
                finalStats[hero][2] = (short)(finalStats[hero][2] + UpgradeScreen.upgradeBonuses[i][0]);
                finalStats[hero][3] = (short)(finalStats[hero][3] + UpgradeScreen.upgradeBonuses[i][1]);
            }
        }

        // computeGrowth reads finalStats for the same stat, so it must run after the level step,
        // and its percentage parts scale the value at this point.
        if (hero >= 2) {
            for (j = 0; j < 4; ++j) {
                finalStats[hero][j] = (short)(finalStats[hero][j] + computeGrowth(heroPromotion[hero], hero, j));
            }
        }

        for (j = 0; j < statCount; ++j) {
            // Items apply in the order findStatSlots returns. When column 8 is 0, column 7 is
            // added as a flat amount; otherwise the running value is scaled by (100 + column 7)%
            // and column 8 is added. For example 200 with 10 and 5 gives 200 * 110 / 100 + 5 =
            // 225, so order changes the result.
            if ((statSlots = findStatSlots(j, hero)) != null) {
                for (int i = 0; i < statSlots.length; ++i) {
                    if (itemTable[0][slotItemIds[hero][statSlots[i]]][8] == 0) {
                        finalStats[hero][j] = (short) (finalStats[hero][j] + itemTable[0][slotItemIds[hero][statSlots[i]]][7]);
                    } else {
                        finalStats[hero][j] = (short) (finalStats[hero][j] * (100 + itemTable[0][slotItemIds[hero][statSlots[i]]][7]) / 100 + itemTable[0][slotItemIds[hero][statSlots[i]]][8]);
                    }
                }
            }
        }

        // Rebirth bonuses go on after items, so item percentages never scale them.
        finalStats[hero][2] = (short)(finalStats[hero][2] + rebirthCount * 200);
        finalStats[hero][3] = (short)(finalStats[hero][3] + rebirthCount * 100);
        finalStats[hero][0] = (short)(finalStats[hero][0] + rebirthCount * 80);
        finalStats[hero][1] = (short)(finalStats[hero][1] + rebirthCount * 50);
        // Only heroes 0 and 1 have effect rows. Each row has two selector/amount pairs; selector
        // 4, -1 or any value outside 0..11 matches no stat and adds nothing.
        if (hero < 2) {
            for (j = 0; j < activeEffects[hero].length; ++j) {
                switch (activeEffects[hero][j][7]) {
                    case 0:
                        finalStats[hero][0] = (short)(finalStats[hero][0] + activeEffects[hero][j][8]);
                        break;
                    case 1:
                        finalStats[hero][1] = (short)(finalStats[hero][1] + activeEffects[hero][j][8]);
                        break;
                    case 2:
                        finalStats[hero][2] = (short)(finalStats[hero][2] + activeEffects[hero][j][8]);
                        break;
                    case 3:
                        finalStats[hero][3] = (short)(finalStats[hero][3] + activeEffects[hero][j][8]);
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        finalStats[hero][5] = (short)(finalStats[hero][5] + activeEffects[hero][j][8]);
                        break;
                    case 6:
                        finalStats[hero][6] = (short)(finalStats[hero][6] + activeEffects[hero][j][8]);
                        break;
                    case 7:
                        finalStats[hero][7] = (short)(finalStats[hero][7] + activeEffects[hero][j][8]);
                        break;
                    case 8:
                        finalStats[hero][8] = (short)(finalStats[hero][8] + activeEffects[hero][j][8]);
                        break;
                    case 9:
                        finalStats[hero][9] = (short)(finalStats[hero][9] + activeEffects[hero][j][8]);
                        break;
                    case 10:
                        finalStats[hero][10] = (short)(finalStats[hero][10] + activeEffects[hero][j][8]);
                        break;
                    case 11:
                        finalStats[hero][11] = (short)(finalStats[hero][11] + activeEffects[hero][j][8]);
                }

                switch (activeEffects[hero][j][9]) {
                    case 0:
                        finalStats[hero][0] = (short)(finalStats[hero][0] + activeEffects[hero][j][10]);
                        break;
                    case 1:
                        finalStats[hero][1] = (short)(finalStats[hero][1] + activeEffects[hero][j][10]);
                        break;
                    case 2:
                        finalStats[hero][2] = (short)(finalStats[hero][2] + activeEffects[hero][j][10]);
                        break;
                    case 3:
                        finalStats[hero][3] = (short)(finalStats[hero][3] + activeEffects[hero][j][10]);
                        break;
                    case 4:
                    default:
                        break;
                    case 5:
                        finalStats[hero][5] = (short)(finalStats[hero][5] + activeEffects[hero][j][10]);
                        break;
                    case 6:
                        finalStats[hero][6] = (short)(finalStats[hero][6] + activeEffects[hero][j][10]);
                        break;
                    case 7:
                        finalStats[hero][7] = (short)(finalStats[hero][7] + activeEffects[hero][j][10]);
                        break;
                    case 8:
                        finalStats[hero][8] = (short)(finalStats[hero][8] + activeEffects[hero][j][10]);
                        break;
                    case 9:
                        finalStats[hero][9] = (short)(finalStats[hero][9] + activeEffects[hero][j][10]);
                        break;
                    case 10:
                        finalStats[hero][10] = (short)(finalStats[hero][10] + activeEffects[hero][j][10]);
                        break;
                    case 11:
                        finalStats[hero][11] = (short)(finalStats[hero][11] + activeEffects[hero][j][10]);
                }
            }
        }

        // Stats other than 2 and 3 always take the new maximum. Pools 2 and 3 are only lowered
        // when they exceed it: current 150 with max 120 becomes 120, while current 80 stays 80.
        for (j = 0; j < statCount; ++j) {
            if (j != 2 && j != 3 || currentStats[hero][j] > finalStats[hero][j]) {
                currentStats[hero][j] = finalStats[hero][j];
            }
        }

    }

    /**
     * Runs the full recalculation, then refills pools 2 and 3 to their new maximums.
     */
    public static void recalcHeroStats(int hero) {
        recalcStats(hero);
        currentStats[hero][2] = finalStats[hero][2];
        currentStats[hero][3] = finalStats[hero][3];
    }

    /**
     * Performs the same steps as recalcHeroStats.
     */
    public static void refreshMember(int hero) {
        recalcStats(hero);
        currentStats[hero][2] = finalStats[hero][2];
        currentStats[hero][3] = finalStats[hero][3];
    }

    /**
     * A level of 0 leaves baseStats unchanged, and only stats 0..3 are written.
     */
    public static void recomputeBaseStats(int hero) {
        if (heroLevels[hero] != 0) {
            for (int i = 0; i < 4; ++i) {
                baseStats[hero][i] = calcAttribute(heroLevels[hero], hero, i);
            }

        }
    }

    // Promotion bonus: every 9 promotions moves to the next growth tier, each tier adding a percentage of the previous total
    private static int computeGrowth(int promotion, int hero, int stat) {
        int growth = 0;
        int tierOneTotal = 0;
        int tierTwoTotal = 0;
        // The tier is promotion / 9, and each finished tier counts 8 steps. With stat growth 8 and
        // ratio 10: promotion 5 gives 8 * 5 = 40; promotion 9 with finalStats 100 gives 64 + (100
        // + 64) * 10 / 100 = 80; promotion 12 adds 16 * 3 = 128 in total.
        switch (promotion / 9) {
            case 0:
                growth = statGrowth[0][stat] * (promotion % 9);
                break;
            case 1:
                if (promotion % 9 == 0) {
                    growth = statGrowth[0][stat] * 8 + ((finalStats[hero][stat] + statGrowth[0][stat] * 8) * growthPercents[stat][0]) / 100;
                } else {
                    growth = statGrowth[0][stat] * 8 + ((finalStats[hero][stat] + statGrowth[0][stat] * 8) * growthPercents[stat][0]) / 100 + statGrowth[1][stat] * (promotion % 9);
                }
                break;
            // tierOneTotal is the full tier-1 total; tier 2 adds its percentage of tierOneTotal and then its own
            // per-step amount.
            case 2:
                tierOneTotal = statGrowth[0][stat] * 8 + ((finalStats[hero][stat] + statGrowth[0][stat] * 8) * growthPercents[stat][0]) / 100 + statGrowth[1][stat] * 8;
                if (promotion % 9 == 0) {
                    growth = tierOneTotal + (tierOneTotal * growthPercents[stat][1]) / 100;
                } else {
                    growth = tierOneTotal + (tierOneTotal * growthPercents[stat][1]) / 100 + statGrowth[2][stat] * (promotion % 9);
                }
                break;
            // Tier 3 has no per-step term: tierTwoTotal is the finished tier-2 total plus eight tier-2
            // steps, raised by the third percentage.
            case 3:
                tierOneTotal = statGrowth[0][stat] * 8 + ((finalStats[hero][stat] + statGrowth[0][stat] * 8) * growthPercents[stat][0]) / 100 + statGrowth[1][stat] * 8;
                tierTwoTotal = tierOneTotal + (tierOneTotal * growthPercents[stat][1]) / 100 + statGrowth[2][stat] * 8;
                growth = tierTwoTotal + (tierTwoTotal * growthPercents[stat][2]) / 100;
        }

        return growth;
    }

    /**
     * Evaluates (a * (L-1)^2 + b * (L-1) + c) / d from the hero's row of a per-stat table, then
     * adds that stat's GameState bonuses and a levelBonus entry chosen by (L-1) / 10. The division
     * happens before the bonuses are added. With a=1, b=2, c=3, d=1 and level 11, this gives 123
     * plus bonuses, using bonus column 1. Stats 4 and above return 0.
     */
    public static short calcAttribute(int level, int hero, int stat) {
        short value = 0;
        int bonus = ScriptVars.levelBonus[stat][(level - 1) / 10];
        if (stat == 0) {
            value = (short) ((ScriptVars.attackCurve[hero][ScriptVars.quadCol] * (level - 1) * (level - 1) + ScriptVars.attackCurve[hero][ScriptVars.linearCol] * (level - 1) + ScriptVars.attackCurve[hero][ScriptVars.constCol]) / ScriptVars.attackCurve[hero][ScriptVars.divisorCol] + GameState.attackBonus[hero] + bonus);
        } else if (stat == 1) {
            value = (short) ((ScriptVars.defenseCurve[hero][ScriptVars.quadCol] * (level - 1) * (level - 1) + ScriptVars.defenseCurve[hero][ScriptVars.linearCol] * (level - 1) + ScriptVars.defenseCurve[hero][ScriptVars.constCol]) / ScriptVars.defenseCurve[hero][ScriptVars.divisorCol] + GameState.defenseBonus[hero] + bonus);
        } else if (stat == 2) {
            value = (short) ((ScriptVars.healthCurve[hero][ScriptVars.quadCol] * (level - 1) * (level - 1) + ScriptVars.healthCurve[hero][ScriptVars.linearCol] * (level - 1) + ScriptVars.healthCurve[hero][ScriptVars.constCol]) / ScriptVars.healthCurve[hero][ScriptVars.divisorCol] + GameState.potionHealthBonus[hero] + GameState.healthBonus[hero] + bonus);
        } else if (stat == 3) {
            value = (short) ((ScriptVars.manaCurve[hero][ScriptVars.quadCol] * (level - 1) * (level - 1) + ScriptVars.manaCurve[hero][ScriptVars.linearCol] * (level - 1) + ScriptVars.manaCurve[hero][ScriptVars.constCol]) / ScriptVars.manaCurve[hero][ScriptVars.divisorCol] + GameState.potionManaBonus[hero] + GameState.manaBonus[hero] + bonus);
        }

        return value;
    }

    /**
     * At level 99 or above the level is pinned to 99 and the experience set to the cost of that
     * level. Otherwise each level's cost is spent in turn: with 250 experience and costs 100, 120
     * and 140, two levels are gained and 30 remains. Returns the number of levels gained, or 0.
     */
    private static int levelUpHero(int hero) {
        if (heroLevels[hero] >= 99) {
            heroLevels[hero] = 99;
            heroExp[hero] = expForLevel(heroLevels[hero]);
        } else {
            byte oldLevel = heroLevels[hero];

            while (getExp(hero) >= expForLevel(heroLevels[hero])) {
                heroExp[hero] -= expForLevel(heroLevels[hero]);
                ++heroLevels[hero];
            }

            // A levelCap of -1 means no cap; otherwise the level is cut back to it after the
            // loop.
            if (ScriptRunner.levelCap != -1 && heroLevels[hero] >= ScriptRunner.levelCap) {
                heroLevels[hero] = (byte) ScriptRunner.levelCap;
            }

            if (oldLevel < heroLevels[hero]) {
                recomputeBaseStats(hero);
                recalcHeroStats(hero);
                return heroLevels[hero] - oldLevel;
            }
        }
        return 0;
    }

    /**
     * Adds the amount and levels up at once; the number of levels gained is discarded.
     */
    public static void addExp(int hero, int amount) {
        heroExp[hero] += amount;
        levelUpHero(hero);
    }

    /**
     * Repeats levelUpHero's loop on local copies, so nothing changes; it returns how many levels
     * the amount would give after the levelCap, or 0.
     */
    public static int previewLevelGain(int hero, int amount) {
        if (heroLevels[hero] >= 99) {
            return 0;
        } else {
            byte level = heroLevels[hero];

            for (int exp = heroExp[hero] + amount; exp >= expForLevel(level); level = (byte) (level + 1)) {
                exp -= expForLevel(level);
            }

            if (ScriptRunner.levelCap != -1 && level >= ScriptRunner.levelCap) {
                level = (byte) ScriptRunner.levelCap;
            }

            return level > heroLevels[hero] ? level - heroLevels[hero] : 0;
        }
    }

    /**
     * Same quadratic form, using row 0 of expCurve, plus a levelBonus row 4 entry chosen by level
     * / 10; level 10 already uses column 1 here, while calcAttribute switches at level 11.
     */
    public static int expForLevel(int level) {
        return (ScriptVars.expCurve[0][ScriptVars.quadCol] * (level - 1) * (level - 1) + ScriptVars.expCurve[0][ScriptVars.linearCol] * (level - 1) + ScriptVars.expCurve[0][ScriptVars.constCol]) / ScriptVars.expCurve[0][ScriptVars.divisorCol] + ScriptVars.levelBonus[4][level / 10];
    }

    public static int getExp(int hero) {
        return heroExp[hero];
    }

    public static byte getLevel(int hero) {
        return heroLevels[hero];
    }

    /**
     * Uses recalcStats, so pools 2 and 3 keep their values unless above the new maximum; addLevels
     * below refills them instead.
     */
    public static void setLevel(int level, int hero) {
        heroLevels[hero] = (byte) level;
        recomputeBaseStats(hero);
        recalcStats(hero);
    }

    public static void addLevels(int hero, int amount) {
        heroLevels[hero] += amount;
        recomputeBaseStats(hero);
        recalcHeroStats(hero);
    }

    /**
     * Marks every row free; addToBag and compactBag find rows by -1 in column 0.
     */
    private static void clearBag() {
        for (int i = 0; i < 100; ++i) {
            for (int j = 0; j < 19; ++j) {
                bagItems[i][j] = -1;
            }
        }

    }

    /**
     * Empties all six slots for all seven heroes.
     */
    private static void clearSlots() {
        for (int i = 0; i < 7; ++i) {
            for (int j = 0; j < 6; ++j) {
                slotItemIds[i][j] = -1;
            }
        }

    }

    /**
     * Splits the id as group = id / 100 and index = id % 100, so 304 is group 3, index 4. Rejects
     * a negative part or an amount below 1. Scans up to count rows: a row with the same id gets
     * the amount added to its stack, and otherwise the first free row is claimed. Returns the row
     * index, or -1 when nothing fits or the group is above 3.
     */
    public static int addToBag(int itemCode, int amount, short[][] bagRows, int count) {
        byte group = (byte) (itemCode / 100);
        byte index = (byte) (itemCode % 100);
        if (index >= 0 && group >= 0 && amount > 0) {
            for (int i = 0; i < count; ++i) {
                // The scan stops at the first free row, so a matching row further down is found
                // only while used rows stay packed at the top, which compactBag maintains.
                if (group == 0) {
                    if (bagRows[i][0] == itemCode) {
                        bagRows[i][1] += amount;
                        return i;
                    }

                    if (bagRows[i][0] == -1) {
                        bagRows[i][0] = (short) itemCode;
                        bagRows[i][1] = (short) amount;
                        // Group 0 copies exactly nine columns, 0..8, into columns 2..10.
                        bagRows[i][2] = itemTable[group][index][0];
                        bagRows[i][3] = itemTable[group][index][1];
                        bagRows[i][4] = itemTable[group][index][2];
                        bagRows[i][5] = itemTable[group][index][3];
                        bagRows[i][6] = itemTable[group][index][4];
                        bagRows[i][7] = itemTable[group][index][5];
                        bagRows[i][8] = itemTable[group][index][6];
                        bagRows[i][9] = itemTable[group][index][7];
                        bagRows[i][10] = itemTable[group][index][8];
                        return i;
                    }
                } else if (group == 1 || group == 3 || group == 2) {
                    if (bagRows[i][0] == itemCode) {
                        bagRows[i][1] += amount;
                        return i;
                    }

                    if (bagRows[i][0] == -1) {
                        bagRows[i][0] = (short) itemCode;
                        bagRows[i][1] = (short) amount;

                        // Groups 1 to 3 copy the whole row starting at column 2, so their rows
                        // must be at most 17 long to fit in 19 columns.
                        for (int j = 0; j < itemTable[group][index].length; ++j) {
                            bagRows[i][j + 2] = itemTable[group][index][j];
                        }

                        return i;
                    }
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Sets every column of the row to -1, which frees it.
     */
    private static void clearBagRow(int row, short[][] bagRows) {
        for (int i = 0; i < bagRows[row].length; ++i) {
            bagRows[row][i] = -1;
        }

    }

    /**
     * Moves every used row to the top in its original order and leaves -1 rows below. The row
     * arrays move by reference, while the outer array is new, so code holding the old bagItems
     * reference no longer sees later changes.
     */
    public static void compactBag() {
        short[][] compacted = new short[100][19];
        int count = 0;

        int i;
        int j;
        for (i = 0; i < compacted.length; ++i) {
            for (j = 0; j < compacted[0].length; ++j) {
                compacted[i][j] = -1;
            }
        }

        for (i = 0; i < 100; ++i) {
            if (bagItems[i][0] > -1) {
                compacted[count] = bagItems[i];
                ++count;
            }
        }

        bagItems = compacted;
    }

    /**
     * The row is looked up through GameState.findItemIndex. A stack of 1 or less is cleared, a
     * larger one loses one, and compaction then closes any gap left behind.
     */
    public static void removeOneFromBag(int index) {
        if (bagItems[GameState.findItemIndex(index)][1] <= 1) {
            clearBagRow(GameState.findItemIndex(index), bagItems);
        } else {
            --bagItems[GameState.findItemIndex(index)][1];
        }

        compactBag();
    }

    /**
     * Every matching row among the first count rows loses the amount; a row that reaches 0 or less
     * is cleared. Rows are not compacted here, so gaps stay until compactBag runs.
     */
    public static void takeFromBag(int itemCode, int amount, short[][] bagRows, int count) {
        for (int i = 0; i < count; ++i) {
            if (bagRows[i][0] != -1 && itemCode == bagRows[i][0]) {
                bagRows[i][1] -= amount;
                if (bagRows[i][1] <= 0) {
                    bagRows[i][1] = 0;
                }

                if (bagRows[i][1] <= 0) {
                    clearBagRow(i, bagRows);
                }
            }
        }

    }

    /**
     * Gains are always kept. A spend that would go negative is undone: spirit 50 with amount -80
     * drops to -30, is restored to 50 and returns false.
     */
    public static boolean addCoins(int amount) {
        spiritEnergy += amount;
        if (amount < 0 && spiritEnergy < 0) {
            spiritEnergy -= amount;
            return false;
        } else {
            return true;
        }
    }

    public static int getSpirit() {
        return spiritEnergy;
    }

    public static void setSpirit(int value) {
        spiritEnergy = value;
    }

    /**
     * Caps the value at 6 and stores it as UpgradeScreen.level, which sets how many upgradeBonuses rows
     * recalcStats adds to heroes 0 and 1. Hero 0 is recalculated before applyLevelState runs, and
     * afterwards its pools are refilled.
     */
    public static void setUpgradeLevel(int size) {
        if (size >= 6) {
            size = 6;
        }

        UpgradeScreen.level = size;
        recalcStats(0);
        UpgradeScreen.applyLevelState(UpgradeScreen.level, true);
        currentStats[0][2] = finalStats[0][2];
        currentStats[0][3] = finalStats[0][3];
    }

    /**
     * Reads "/d/<name>.hy" from an absolute resource path. Each of four groups holds a byte count
     * of extra rows, each with a short length followed by shorts, then a byte count of skill rows,
     * each with an unsigned byte length followed by shorts. An IOException is swallowed, leaving
     * the groups read so far in place.
     */
    private static void loadItemTable(String fileName) {
        try {
            int row = 0;
            int column = 0;
            itemTable = new short[4][][];
            itemNameGlyphs = new short[4][][];
            DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream("/d/" + fileName + ".hy"));

            for (int group = 0; group < 4; ++group) {
                byte extraCount = stream.readByte();
                itemNameGlyphs[group] = new short[extraCount][];

                for (int i = 0; i < extraCount; ++i) {
                    short length = stream.readShort();
                    itemNameGlyphs[group][i] = new short[length];

                    for (int j = 0; j < length; ++j) {
                        itemNameGlyphs[group][i][j] = stream.readShort();
                    }
                }

                byte skillCount = stream.readByte();
                itemTable[group] = new short[skillCount][];

                for (int i = 0; i < skillCount; ++i) {
                    int length = stream.readUnsignedByte();
                    itemTable[group][i] = new short[length];

                    for (int j = 0; j < length; ++j) {
                        itemTable[group][i][j] = stream.readShort();
                        // Column 10 is clamped so that no negative value is stored there.
                        if (j == 10 && itemTable[group][i][j] < 0) {
                            itemTable[group][i][j] = 0;
                        }
                    }
                }
            }

            stream.close();
            // The stream is closed before the collection request, so the buffers can be reclaimed.
            System.gc();
        } catch (IOException ex) {
        }

    }

    /**
     * The enemy section uses short row lengths and the pattern section byte row lengths; both
     * counts are signed bytes.
     */
    private static void loadEnemyData(String fileName) {
        try {
            int row = 0;
            int column = 0;
            DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream("/d/" + fileName + ".hy"));
            enemyData = new short[stream.readByte()][];

            int i;
            short length;
            int j;
            for (i = 0; i < enemyData.length; ++i) {
                length = stream.readShort();
                enemyData[i] = new short[length];

                for (j = 0; j < length; ++j) {
                    enemyData[i][j] = stream.readShort();
                }
            }

            enemyPatterns = new short[stream.readByte()][];

            for (i = 0; i < enemyPatterns.length; ++i) {
                length = stream.readByte();
                enemyPatterns[i] = new short[length];

                for (j = 0; j < length; ++j) {
                    enemyPatterns[i][j] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException ex) {
        }

    }

    /**
     * Three sections in a fixed order: upgradeBonuses rows with unsigned byte lengths, item rows
     * with short lengths, then one effect row per item row. The effect row count is not stored in
     * the file, so the two must stay in step.
     */
    private static void loadSkillTables(String fileName) {
        try {
            int row = 0;
            int column = 0;
            DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream("/d/" + fileName + ".hy"));
            UpgradeScreen.upgradeBonuses = new short[stream.readByte()][];

            int i;
            int j;
            int x;
            for (i = 0; i < UpgradeScreen.upgradeBonuses.length; ++i) {
                j = stream.readUnsignedByte();
                UpgradeScreen.upgradeBonuses[i] = new short[j];

                for (x = 0; x < j; ++x) {
                    UpgradeScreen.upgradeBonuses[i][x] = stream.readShort();
                }
            }

            skillNames = new short[stream.readByte()][];

            for (i = 0; i < skillNames.length; ++i) {
                j = stream.readShort();
                skillNames[i] = new short[j];

                for (x = 0; x < j; ++x) {
                    skillNames[i][x] = stream.readShort();
                }
            }

            skillEffects = new short[skillNames.length][];

            for (i = 0; i < skillEffects.length; ++i) {
                j = stream.readUnsignedByte();
                skillEffects[i] = new short[j];

                for (x = 0; x < j; ++x) {
                    skillEffects[i][x] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException ex) {
        }

    }

    /**
     * The row count is an unsigned byte, allowing up to 255 rows, and each row has a short length.
     */
    public static void loadEffectData(String fileName) {
        try {
            DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream("/d/" + fileName + ".hy"));
            int row = 0;
            int column = 0;
            stageData = new short[stream.readUnsignedByte()][];

            for (int i = 0; i < stageData.length; ++i) {
                int j = stream.readShort();
                stageData[i] = new short[j];

                for (int x = 0; x < j; ++x) {
                    stageData[i][x] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException ex) {
        }

    }

    /**
     * After this, addToBag and recalcStats for a hero with equipped slots index a null table until
     * initParty loads it again.
     */
    public static void unloadItemTable() {
        itemTable = null;
        itemNameGlyphs = null;
    }

    /**
     * Column 12 holds a count n, and the value read is at column 3 + n: with n = 2, column 5.
     */
    public static int getSkillDamage(int skill) {
        return skillEffects[skill][4 + skillEffects[skill][12] - 1];
    }

    /**
     * A skill id selects one of the fixed three-line layouts, with value printed as the cost. Id
     * -1 blanks all three lines, id 11 ignores value, and ids outside the listed cases leave the
     * previous lines untouched.
     */
    public static void buildSkillTooltip(int skill, int value) {
        switch (skill) {
            case -1:
                tooltipLines[0] = "";
                tooltipLines[1] = "";
                tooltipLines[2] = "";
                break;
            case 0:
            case 2:
            case 5:
            case 6:
            case 7:
            case 9:
                tooltipLines[0] = "Công kích 1 địch nhân công kích";
                tooltipLines[1] = "Thương tổn" + getSkillDamage(skill) + "%";
                tooltipLines[2] = "Hao tổn linh:" + value;
                break;
            case 1:
            case 3:
            case 10:
                tooltipLines[0] = "Quần thể công kích";
                tooltipLines[1] = "Thương tổn:" + getSkillDamage(skill) + "%";
                tooltipLines[2] = "Hao tổn linh:" + value;
                break;
            case 4:
                tooltipLines[0] = "Công kích 1 địch nhân khôi phục";
                tooltipLines[1] = "Khôi phục:" + getSkillDamage(skill) + "%生命";
                tooltipLines[2] = "Hao tổn linh:" + value;
                break;
            case 8:
                tooltipLines[0] = "Quần thể khôi phục";
                tooltipLines[1] = "Khôi phục:" + getSkillDamage(skill) + "%生命";
                tooltipLines[2] = "Hao tổn linh:" + value;
                break;
            case 11:
                tooltipLines[0] = "Quần thể công kích";
                tooltipLines[1] = "One hit kill hết thảy địch nhân";
                tooltipLines[2] = "Tiêu hao linh khí: 10000";
        }

    }

    /**
     * Two stock tables, each with a short row count and short row lengths; scriptShopStock is not read here.
     */
    public static void loadStockTables(String fileName) {
        try {
            DataInputStream stream = new DataInputStream(fileName.getClass().getResourceAsStream("/d/" + fileName + ".hy"));
            contextStock = new short[stream.readShort()][];

            int i;
            short length;
            int y;
            for (i = 0; i < contextStock.length; ++i) {
                length = stream.readShort();
                contextStock[i] = new short[length];

                for (y = 0; y < length; ++y) {
                    contextStock[i][y] = stream.readShort();
                }
            }

            shopStock = new short[stream.readShort()][];

            for (i = 0; i < shopStock.length; ++i) {
                length = stream.readShort();
                shopStock[i] = new short[length];

                for (y = 0; y < length; ++y) {
                    shopStock[i][y] = stream.readShort();
                }
            }

            stream.close();
            System.gc();
        } catch (IOException ex) {
        }

    }

    // Returns the equipment slots whose item affects the given stat, ordered by the item's priority value
    private static int[] findStatSlots(int kind, int hero) {
        int count = 0;
        int[] values = new int[6];
        int[] slotIndexes = new int[6];

        // Collects the slots whose equipped item's column 6 equals the requested stat, together
        // with that item's column 3 priority.
        for (int slot = 0; slot < 6; ++slot) {
            if (slotItemIds[hero][slot] != -1 && itemTable[0][slotItemIds[hero][slot]][6] == kind) {
                values[count] = itemTable[0][slotItemIds[hero][slot]][3];
                slotIndexes[count] = slot;
                ++count;
            }
        }

        if (count == 0) {
            return null;
        } else {
            // All six entries are sorted, including the unused ones left at 0, so sortPrefix
            // decides where those zeros end up.
            MathUtil.sortPrefix(values, values.length);
            int[] orderedSlots = new int[count];
            int k = 0;

            for (int i = 0; i < values.length; ++i) {
                for (int j = 0; j < count; ++j) {
                    // Each sorted priority is matched back to a slot. Marking a matched slot -1
                    // lets two items with equal priority map to different slots, and zero values
                    // from the unused entries are skipped.
                    if (values[i] != 0 && slotIndexes[j] != -1 && values[i] == itemTable[0][slotItemIds[hero][slotIndexes[j]]][3]) {
                        orderedSlots[k] = slotIndexes[j];
                        slotIndexes[j] = -1;
                        ++k;
                    }
                }
            }

            return orderedSlots;
        }
    }

    /**
     * Only item % 100 is stored, so 305 and 5 equip the same entry. A negative item leaves the
     * slot unchanged but still triggers the recalculation and ScriptVars.setSkillStats.
     */
    public static void equipItem(byte hero, byte slot, short item) {
        if (item >= 0) {
            slotItemIds[hero][slot] = (short) (item % 100);
        }

        recalcStats(hero);
        ScriptVars.setSkillStats(hero);
    }

    /**
     * The slot is cleared only when it holds this item's id % 100.
     */
    public static void unequipItem(byte hero, byte slot, short item) {
        if (item >= 0 && slotItemIds[hero][slot] == (short) (item % 100)) {
            slotItemIds[hero][slot] = -1;
        }

        recalcStats(hero);
        ScriptVars.setSkillStats(hero);
    }

    /**
     * The cost is 3000 / SmsPayCanvas.priceDivisor gold, 1500 with a divisor of 2. While
     * rebirthCount is at most 30, the gold is taken and the count rises. All seven heroes are
     * recalculated without refilling pools, and the result panel opens with its countdown starting
     * at turnCounter.
     */
    private static void ascend() {
        if (GameState.gold >= 3000 / SmsPayCanvas.priceDivisor) {
            if (rebirthCount <= 30) {
                GameState.gold -= 3000 / SmsPayCanvas.priceDivisor;
                ++rebirthCount;
            }

            for (int i = 0; i < 7; ++i) {
                recalcStats(i);
            }

            savedTurn = turnCounter;
            showPanel = true;
        } else {
            UiPainter.showMessage("Linh khí chưa đủ", 16711680);
        }

    }

    /**
     * Draws the ascend panel only while showPanel is set. The numbers 200, 100, 80 and 50 match
     * the per-rebirth amounts that recalcStats adds, and the third label's table index moves as
     * savedTurn counts down.
     */
    public static void paintAscend(Graphics graphics) {
        if (showPanel) {
            UiPainter.drawFramedBox(graphics, 40, 90, 162, 105, 0, 1);
            UiPainter.drawText(graphics, IconSheets.glyphTexts[0], 150, 105, 12758616, -1, 24);
            UiPainter.drawText(graphics, IconSheets.glyphTexts[56], 150, 105, 12758616, -1, 20);
            UiPainter.drawText(graphics, IconSheets.glyphTexts[1 + turnCounter - savedTurn], 70, 105, 12758616, -1, 20);
            UiPainter.drawText(graphics, IconSheets.glyphTexts[90], 60, 130, 12758616, -1, 20);
            UiPainter.drawNumber(graphics, 200, 160, 132, 2, 24);
            UiPainter.drawText(graphics, IconSheets.glyphTexts[91], 60, 145, 12758616, -1, 20);
            UiPainter.drawNumber(graphics, 100, 160, 147, 2, 24);
            UiPainter.drawText(graphics, IconSheets.glyphTexts[93], 60, 160, 12758616, -1, 20);
            UiPainter.drawNumber(graphics, 80, 160, 162, 2, 24);
            UiPainter.drawText(graphics, IconSheets.glyphTexts[94], 60, 175, 12758616, -1, 20);
            UiPainter.drawNumber(graphics, 50, 160, 177, 2, 24);

            for (int i = 0; i < 4; ++i) {
                UiPainter.drawImageRegion(graphics, IconSheets.cursorImage, 14, 0, 11, 11, 0, 108, 130 + i * 15);
            }

        }
    }

    /**
     * Each press of one of the listed keys lowers savedTurn. Once it goes below zero, the panel
     * closes and savedTurn is reset, so with turnCounter at 2 the panel closes on the third press.
     */
    public static void updateAscend() {
        if (SmsPayCanvas.consumeKey(65568) || SmsPayCanvas.consumeKey(131072) || SmsPayCanvas.consumeKey(262144)) {
            --savedTurn;
            if (savedTurn < 0) {
                savedTurn = turnCounter;
                showPanel = false;
            }
        }

    }

    /**
     * Shows at most 6 rows at a time and always opens on the first item; 3 items give a height of
     * 3 * 28 + 45 = 129.
     */
    public static void showOptions(String[] items) {
        menuOpen = true;
        menuSelection = 0;
        menuScrollOffset = 0;
        menuItems = items;
        menuItemTotal = menuItems.length;
        if (menuItemTotal > 6) {
            menuVisibleCount = 6;
        } else {
            menuVisibleCount = menuItemTotal;
        }

        menuHeight = menuVisibleCount * 28 + 15 + 30;
    }

    /**
     * The frame is centred on y = 160 with rows 28 pixels apart. Anchor 17 is Graphics.HCENTER |
     * Graphics.TOP, so each label is centred at x = 115, and the selected row gets box style 1 and
     * a different colour.
     */
    public static void paintPanel(Graphics graphics) {
        UiPainter.drawFramedBox(graphics, 34, 160 - (menuHeight >> 1), 172, menuHeight, 0, 1);

        for (int i = 0; i < menuVisibleCount; ++i) {
            UiPainter.drawFramedBox(graphics, 42, 160 - (menuHeight >> 1) + 8 + i * 28, 146, 27, 0, menuSelection == i + menuScrollOffset ? 1 : 5);
            UiPainter.drawText(graphics, menuItems[i + menuScrollOffset], 115, 160 - (menuHeight >> 1) + 8 + 14 - GameText.halfFontHeight + i * 28, 17, menuSelection == i + menuScrollOffset ? 65280 : 16776960);
        }

        UiPainter.drawText(graphics, "Tiêu hao" + 3000 / SmsPayCanvas.priceDivisor, 120, 175, 17, 9350625);
        UiPainter.drawText(graphics, "Linh khí cô đọng thể chất", 120, 190, 17, 9350625);
    }

    /**
     * Up and down move the selection, scrolling the window when it leaves the visible rows, and
     * wrap around: above the first item jumps to the last one showing the final page, past the
     * last returns to the top. With a single visible row nothing moves.
     */
    public static void updateMenu() {
        if (SmsPayCanvas.consumeKey(16388)) {
            if (menuVisibleCount > 1) {
                --menuSelection;
                if (menuScrollOffset > 0 && menuSelection - menuScrollOffset < 0) {
                    --menuScrollOffset;
                }

                if (menuSelection < 0) {
                    menuSelection = menuItemTotal - 1;
                    menuScrollOffset = menuItemTotal - menuVisibleCount;
                    if (menuScrollOffset < 0) {
                        menuScrollOffset = 0;
                    }
                }
            }
        } else if (SmsPayCanvas.consumeKey(33024)) {
            if (menuVisibleCount > 1) {
                ++menuSelection;
                if (menuScrollOffset + menuVisibleCount < menuItemTotal && menuSelection - menuScrollOffset > menuVisibleCount - 1) {
                    ++menuScrollOffset;
                }

                if (menuSelection > menuItemTotal - 1) {
                    menuSelection = 0;
                    menuScrollOffset = 0;
                }
            }
        } else if (SmsPayCanvas.consumeKey(196640)) {
            // Confirming item 0 runs ascend; any other item just closes the menu.
            if (menuSelection == 0) {
                ascend();
                menuOpen = false;
            } else {
                menuOpen = false;
            }
        } else if (SmsPayCanvas.consumeKey(262144)) {
            menuOpen = false;
        }

    }

    static {
        int[] slotOrder = new int[]{12, 13, 9, 10, 16, 17, 14, 11};
        attackOrder = new byte[][]{{1, 8, 6, 2, 5, 3}, {5, 8, 6, 2, 1, 3}, {3, 8, 6, 2, 1, 5}};
        enemyData = null;
        activeEffects = null;
        heroEffects = null;
        pendingEffects = null;
        byte[] flags = new byte[]{1, 1, 1};
        byte[] defaults = new byte[]{50, 50, 100, 100, 100, -1, -1, 100};
        // Groups the ids 0..11: the first two groups hold three each and the rest one each.
        heroSkills = new byte[][]{{0, 1, 2}, {3, 4, 5}, {6}, {7}, {8}, {9}, {10}, {11}};
        // Created here so buildSkillTooltip always has three slots to write into.
        tooltipLines = new String[3];
        selectedIndex = 0;
        showPanel = false;
        menuSelection = 0;
        menuOpen = false;
        menuItemTotal = 0;
        menuVisibleCount = 0;
        menuScrollOffset = 0;
        menuItems = null;
        menuHeight = 0;
    }

}
