import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (left soft key on the map): its tab bar, then status and equipment,
 * cultivation, pets and the bag, after the mentor on scene 1 has given what they need.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
            LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, BACK = GameDriver.SOFT_RIGHT;

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.newGame();
    }

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            GameDriver.key(code);
        }
    }

    static int gs(String field) throws Exception {
        return GameDriver.getInt("GameState", field);
    }

    static short[][] stats(String table) throws Exception {
        return (short[][]) GameDriver.get("GameData", table);
    }

    /** Opens the menu from the map and enters the tab at index tab of {0, 27, 46, 47, 65, 66}. */
    static void openTab(int tab) throws Exception {
        GameDriver.key(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitState(11, 3000));
        for (int i = 0; i < tab; i++) {
            GameDriver.key(RIGHT);
        }
        GameDriver.key(DOWN);
    }

    /** Back to the tab bar, then to the map. */
    static void closeMenu() throws Exception {
        while (GameDriver.state() == 11 && gs("screenState") != 0) {
            GameDriver.key(BACK);
        }
        GameDriver.key(BACK);
        assertTrue(GameDriver.waitState(10, 3000));
    }

    /** The count of item id in the bag (GameData.bagItems), 0 if none. */
    static int count(int id) throws Exception {
        for (short[] row : stats("bagItems")) {
            if (row[0] == id) {
                return row[1];
            }
        }
        return 0;
    }

    static boolean shown() throws Exception {
        return (Boolean) GameDriver.get("SmsPayCanvas", "messageShown") || (Boolean) GameDriver.get("SmsPayCanvas", "bannerShown");
    }

    /** Walks from the start to the mentor (left of it) and talks until the section ends. */
    static void talkToMentor() throws Exception {
        GameDriver.hold(LEFT, 450);
        GameDriver.key(FIRE);
        for (int i = 0; i < 20 && shown(); i++) {
            GameDriver.key(FIRE);
            Thread.sleep(200);
        }
        assertEquals(10, GameDriver.state());
    }

    @Test
    public void a_tabBarMovesEntersAndCloses() throws Exception {
        GameDriver.key(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitState(11, 3000));
        assertEquals(0, gs("screenState"));
        GameDriver.key(LEFT);
        assertEquals(5, gs("tabCursor"));
        keys(RIGHT, RIGHT, RIGHT);
        assertEquals(2, gs("tabCursor"));
        // pets: no pet yet, the tab stays shut
        GameDriver.key(DOWN);
        assertEquals(0, gs("screenState"));
        keys(RIGHT, FIRE);
        assertEquals(4, gs("screenState"));
        assertArrayEquals(new int[] {49, 50, 51, 52}, (int[]) GameDriver.get("GameState", "listIds"));
        GameDriver.key(BACK);
        assertEquals(0, gs("screenState"));
        GameDriver.key(BACK);
        assertTrue(GameDriver.waitState(10, 3000));
    }

    @Test
    public void b_lockedCultivationAndShortGoldAreRefused() throws Exception {
        openTab(1);
        assertEquals(2, gs("screenState"));
        GameDriver.key(FIRE);
        assertEquals("Kh\u00f4ng m\u1edf ra", GameDriver.get("UiPainter", "messageText"));
        assertFalse((Boolean) GameDriver.get("GameState", "actionOpen"));
        GameDriver.key(LEFT);
        closeMenu();
        // body refining (key 7) costs 3000 gold; closing the refusal offers the SMS shop, unpaid
        GameDriver.key('7');
        assertTrue((Boolean) GameDriver.get("GameData", "menuOpen"));
        GameDriver.key(FIRE);
        assertEquals("Linh kh\u00ed ch\u01b0a \u0111\u1ee7", GameDriver.get("UiPainter", "messageText"));
        assertEquals(0, GameDriver.getInt("GameData", "rebirthCount"));
        GameDriver.key(LEFT);
        assertTrue(GameDriver.waitState(-2, 3000));
        keys(BACK, BACK);
        assertTrue(GameDriver.waitState(10, 3000));
        assertEquals(300, gs("gold"));
    }

    @Test
    public void c_statusShowsHeroesAndEquipsByLevel() throws Exception {
        talkToMentor();
        assertEquals(4300, gs("gold"));
        openTab(0);
        assertEquals(1, gs("screenState"));
        GameDriver.key(RIGHT);
        assertEquals(1, gs("focusIndex"));
        GameDriver.key(LEFT);
        assertEquals(0, gs("focusIndex"));
        short[] before = stats("finalStats")[0].clone();
        // slot 1, then the first piece in its bag: the level-1 armour
        keys(FIRE, RIGHT, FIRE, FIRE);
        assertEquals(9, gs("screenState"));
        GameDriver.key(FIRE);
        short[][][] worn = (short[][][]) GameDriver.get("GameData", "activeEffects");
        assertEquals(1, worn[0][1][5]);
        assertEquals(before[1] + 20, stats("finalStats")[0][1]);
        assertEquals(before[2] + 50, stats("finalStats")[0][2]);
        GameDriver.key(FIRE);
        // the level-99 piece is refused
        keys(FIRE, FIRE);
        assertEquals(9, gs("screenState"));
        GameDriver.key(FIRE);
        assertEquals("C\u1ea5p b\u1eadc ch\u01b0a \u0111\u1ee7", GameDriver.get("UiPainter", "messageText"));
        assertEquals(1, ((short[][][]) GameDriver.get("GameData", "activeEffects"))[0][1][5]);
        keys(LEFT, BACK);
        // taking it off
        keys(FIRE, DOWN, FIRE);
        assertEquals(-1, ((short[][][]) GameDriver.get("GameData", "activeEffects"))[0][1][0]);
        assertArrayEquals(before, stats("finalStats")[0]);
        closeMenu();
    }

    @Test
    public void d_bagListsCardsUseAndDiscard() throws Exception {
        openTab(3);
        assertEquals(4, gs("screenState"));
        assertArrayEquals(new int[] {49, 50, 51, 52}, (int[]) GameDriver.get("GameState", "listIds"));
        assertEquals(1, gs("visibleCount"));
        // list 51: potion 300 (life +50, GameState.applyItemEffect) is refused at full life
        keys(RIGHT, RIGHT);
        assertEquals(2, gs("visibleCount"));
        keys(FIRE, FIRE, DOWN, DOWN, FIRE);
        assertTrue((Boolean) GameDriver.get("GameState", "detailOpen"));
        GameDriver.key(FIRE);
        assertEquals("Kh\u00f4ng l\u00e3ng ph\u00ed!", GameDriver.get("UiPainter", "noticeBody"));
        assertEquals(5, count(300));
        keys(LEFT, BACK, BACK);
        // discarding two of item 304 with the count arrows
        keys(RIGHT, FIRE, DOWN, DOWN, DOWN, FIRE, RIGHT, FIRE);
        assertEquals(3, count(304));
        // list 49: the cultivation pill's card, then two pills for their price raise life's maximum
        keys(UP, LEFT, LEFT, FIRE, FIRE, DOWN, FIRE);
        assertTrue((Boolean) GameDriver.get("GameState", "itemCardOpen"));
        keys(FIRE, DOWN, FIRE);
        assertTrue((Boolean) GameDriver.get("GameState", "upgradeOpen"));
        keys(DOWN, RIGHT, RIGHT, RIGHT);
        assertEquals(1, gs("popupCount"));
        keys(LEFT, LEFT);
        assertEquals(2, gs("popupCount"));
        int gold = gs("gold");
        short maxLife = stats("finalStats")[0][2];
        short life = stats("currentStats")[0][2];
        keys(DOWN, FIRE, LEFT);
        assertEquals(gold - 2 * 50, gs("gold"));
        assertEquals(maxLife + 2 * 20, stats("finalStats")[0][2]);
        assertEquals(1, count(200));
        // now the potion heals
        keys(UP, RIGHT, RIGHT, FIRE, FIRE, DOWN, DOWN, FIRE, FIRE, LEFT);
        assertEquals(life + 40, stats("currentStats")[0][2]);
        assertEquals(4, count(300));
        closeMenu();
    }

    @Test
    public void e_cultivationLevelsUpWhileSpiritLasts() throws Exception {
        openTab(1);
        short[] before = stats("finalStats")[0].clone();
        keys(FIRE, FIRE);
        assertEquals(1, GameDriver.getInt("UpgradeScreen", "level"));
        assertEquals(300, GameDriver.getInt("GameData", "spiritEnergy"));
        short[][] cache = (short[][]) GameDriver.get("UpgradeScreen", "upgradeBonuses");
        assertEquals(before[0] + cache[0][2], stats("finalStats")[0][0]);
        assertEquals(before[2] + cache[0][0], stats("finalStats")[0][2]);
        assertTrue((Boolean) GameDriver.get("UpgradeScreen", "showPanel"));
        // the stat panel, then the unlock information, each a page per hero
        keys(FIRE, FIRE);
        assertTrue((Boolean) GameDriver.get("UpgradeScreen", "showInfo"));
        keys(FIRE, FIRE);
        assertFalse((Boolean) GameDriver.get("UpgradeScreen", "showInfo"));
        // level 1 is open but costs 1000 spirit
        keys(FIRE, FIRE);
        assertEquals("Linh th\u1ea1ch ch\u01b0a \u0111\u1ee7", GameDriver.get("UiPainter", "messageText"));
        assertEquals(1, GameDriver.getInt("UpgradeScreen", "level"));
        // closing the message offers the SMS shop's spirit pack: unpaid, then back
        GameDriver.key(LEFT);
        assertTrue(GameDriver.waitState(-2, 3000));
        keys(BACK, BACK);
        assertTrue(GameDriver.waitState(11, 3000));
        assertEquals(300, GameDriver.getInt("GameData", "spiritEnergy"));
        // a gem (item 0, stat 0 +10) socketed into the first slot, for its gold, for both heroes
        int gold = gs("gold");
        short attack = stats("finalStats")[1][0];
        keys(DOWN, FIRE, FIRE);
        assertTrue((Boolean) GameDriver.get("GameState", "equipPickOpen"));
        assertArrayEquals(new int[] {52}, (int[]) GameDriver.get("GameState", "listIds"));
        // chance bought (150 gold a step, here on a gem below certain success), then short of
        // the gem's price: the chance's gold comes back and the gem stays
        GameDriver.set("GameState", "gold", 200);
        GameDriver.key(FIRE);
        GameDriver.set("GameState", "successChance", 50);
        GameDriver.key(RIGHT);
        assertEquals(50, gs("gold"));
        keys(DOWN, FIRE, LEFT);
        assertEquals(200, gs("gold"));
        assertEquals(2, count(0));
        GameDriver.set("GameState", "gold", gold);
        keys(FIRE, DOWN, FIRE, LEFT);
        assertEquals(0, ((short[][]) GameDriver.get("GameData", "slotItemIds"))[0][0]);
        assertEquals(attack + 10, stats("finalStats")[1][0]);
        assertEquals(gold - 100, gs("gold"));
        assertEquals(1, count(0));
        closeMenu();
    }

    @Test
    public void f_petIsShownRecalledDeployedUpgradedAndSocketed() throws Exception {
        openTab(2);
        assertEquals(3, gs("screenState"));
        assertEquals(2, gs("focusIndex"));
        // its first button: the pet (unit 2) leaves the fighting line, then joins it again
        keys(DOWN, FIRE);
        assertEquals(1, GameDriver.getInt("GameData", "queuedCount"));
        GameDriver.key(FIRE);
        assertEquals(2, GameDriver.getInt("GameData", "queuedCount"));
        assertEquals(2, ((byte[]) GameDriver.get("GameData", "frontSlots"))[2]);
        // its third button: promotion for 500 gold
        int gold = gs("gold");
        keys(RIGHT, RIGHT, FIRE, FIRE);
        assertEquals(1, ((byte[]) GameDriver.get("GameData", "heroPromotion"))[2]);
        assertEquals(gold - 500, gs("gold"));
        // its slot grid: the other gem goes into the pet's first slot
        GameDriver.key(LEFT);
        short attack = stats("finalStats")[2][0];
        keys(DOWN, FIRE, FIRE, FIRE, DOWN, FIRE, LEFT);
        assertEquals(0, ((short[][]) GameDriver.get("GameData", "slotItemIds"))[2][0]);
        assertEquals(attack + 10, stats("finalStats")[2][0]);
        assertEquals(3, gs("screenState"));
        closeMenu();
    }

    @Test
    public void g_bodyRefiningTakesGoldRaisesStatsAndItsPanelClosesByKeys() throws Exception {
        int gold = gs("gold");
        short[] before = stats("finalStats")[0].clone();
        GameDriver.key('7');
        GameDriver.key(FIRE);
        assertEquals(gold - 3000, gs("gold"));
        assertEquals(1, GameDriver.getInt("GameData", "rebirthCount"));
        short[] after = stats("finalStats")[0];
        assertArrayEquals(new int[] {80, 50, 200, 100}, new int[] {after[0] - before[0], after[1] - before[1], after[2] - before[2], after[3] - before[3]});
        // one page per party member (GameData.turnCounter), then closed
        keys(FIRE, FIRE);
        assertTrue((Boolean) GameDriver.get("GameData", "showPanel"));
        GameDriver.key(FIRE);
        assertFalse((Boolean) GameDriver.get("GameData", "showPanel"));
        assertEquals(10, GameDriver.state());
    }
}
