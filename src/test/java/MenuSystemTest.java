import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu's quest list and its system list: save, sound, help, load, back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuSystemTest {
    private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
            LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT, BACK = GameDriver.SOFT_RIGHT;

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.newGame();
    }

    /** Opens the system list's entry (67 save, 68 sound, 69 help, 70 title, 75 load). */
    private static void openSystem(int entry) throws Exception {
        MenuTest.openTab(5);
        assertEquals(6, MenuTest.gs("screenState"));
        for (int i = 0; i < entry; i++) {
            GameDriver.key(DOWN);
        }
        GameDriver.key(FIRE);
        assertEquals(1, MenuTest.gs("itemCursor"));
    }

    /** Discards one of the five 304 a new game brings (bag, list 51, second item, entry 54). */
    private static void discardOneOf304() throws Exception {
        MenuTest.openTab(3);
        MenuTest.keys(RIGHT, RIGHT, FIRE, RIGHT, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE);
        assertEquals(4, MenuTest.count(304));
        MenuTest.closeMenu();
    }

    @Test
    public void a_questListShowsTheStartedQuestAndItsHint() throws Exception {
        MenuTest.openTab(4);
        assertEquals(5, MenuTest.gs("screenState"));
        assertEquals(1, MenuTest.gs("rowCount"));
        assertEquals(1, ((byte[]) GameDriver.get("SmsPayCanvas", "slotValues"))[0]);
        GameDriver.key(DOWN);
        assertEquals(0, MenuTest.gs("itemCursor"));
        GameDriver.key(FIRE);
        assertTrue((Boolean) GameDriver.get("SmsPayCanvas", "messageShown"));
        GameDriver.key(FIRE);
        assertFalse((Boolean) GameDriver.get("SmsPayCanvas", "messageShown"));
        assertEquals(11, GameDriver.state());
        GameDriver.key(UP);
        assertEquals(0, MenuTest.gs("screenState"));
        MenuTest.closeMenu();
    }

    @Test
    public void b_saveFailsOnItsBlankStoreNameSoundAndHelp() throws Exception {
        openSystem(0);
        GameDriver.key(FIRE);
        GameDriver.key(FIRE);
        // the store name the first commit leaves blank: this emulator opens a store named ""
        // (a phone refuses it), so the message is "saved" (76), yet no game-state store is written
        assertEquals(76, MenuTest.gs("messageId"));
        List<String> stores = Arrays.asList((String[]) GameDriver.call("javax.microedition.rms.RecordStore", "listRecordStores"));
        assertTrue(stores.contains(""));
        assertFalse(stores.contains("gqjl_l1"));
        GameDriver.key(LEFT);
        assertEquals(0, MenuTest.gs("itemCursor"));
        GameDriver.key(DOWN);
        GameDriver.key(FIRE);
        GameDriver.key(RIGHT);
        GameDriver.key(RIGHT);
        assertEquals(2, GameDriver.getInt("IconSheets", "volumeLevel"));
        GameDriver.key(LEFT);
        assertEquals(1, GameDriver.getInt("IconSheets", "volumeLevel"));
        GameDriver.key(FIRE);
        GameDriver.key(DOWN);
        GameDriver.key(FIRE);
        GameDriver.hold(DOWN, 800);
        assertTrue(MenuTest.gs("scrollPos") > 0);
        GameDriver.key(FIRE);
        assertEquals(0, MenuTest.gs("itemCursor"));
        MenuTest.closeMenu();
    }

    @Test
    public void c_loadingAUsedSlotContinuesFromIt() throws Exception {
        // quick save (key 3) into slot 1, then discard an item, then load slot 1
        MenuTest.keys('3', LEFT);
        discardOneOf304();
        openSystem(4);
        GameDriver.key(FIRE);
        assertTrue(GameDriver.waitState(7, 5000));
        assertTrue(GameDriver.waitState(10, 15000));
        assertEquals(5, MenuTest.count(304));
        Thread.sleep(1000);
    }

    @Test
    public void d_loadingAnEmptySlotStartsANewGame() throws Exception {
        discardOneOf304();
        openSystem(4);
        GameDriver.key(RIGHT);
        GameDriver.key(FIRE);
        assertTrue(GameDriver.waitState(7, 5000));
        // a new game opens with its opening section (state 9) and a full bag
        assertTrue(GameDriver.waitState(9, 15000));
        assertEquals(5, MenuTest.count(304));
        for (int i = 0; i < 40 && GameDriver.state() != 10; i++) {
            GameDriver.key(FIRE);
        }
        assertTrue(GameDriver.waitState(10, 5000));
    }

    @Test
    public void e_backToTheTitleAsksFirst() throws Exception {
        openSystem(3);
        assertEquals(11, GameDriver.state());
        GameDriver.key(FIRE);
        assertTrue(GameDriver.waitState(4, 10000));
    }
}
