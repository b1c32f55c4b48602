import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The item shop (GameState, state 11) as the code opens it: openMenu(1) from the SMS shop's
 * portable-shop entry, openMenu(5) from the map's code menu that script opcode 73 opens. It buys
 * with spirit (GameData.spiritEnergy) at the item's price (its /d/i.hy column 0: item 300 costs 20, 304 costs 50)
 * and buys back from the bag at half that price. A new game holds 5 of item 300 and 5 of 304.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ItemShopTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.newGame();
    }

    private static int spirit() throws Exception {
        return GameDriver.getInt("GameData", "spiritEnergy");
    }

    /** How many of the item the bag holds. */
    private static int held(int id) throws Exception {
        for (short[] row : (short[][]) GameDriver.get("GameData", "bagItems")) {
            if (row[0] == id) {
                return row[1];
            }
        }
        return 0;
    }

    private static short[] shown() throws Exception {
        int n = GameDriver.getInt("GameState", "visibleCount");
        short[][] rows = (short[][]) GameDriver.get("GameState", "visibleItems");
        short[] ids = new short[n];
        for (int i = 0; i < n; i++) {
            ids[i] = rows[i][0];
        }
        return ids;
    }

    private static boolean message() throws Exception {
        return (Boolean) GameDriver.get("UiPainter", "messageVisible");
    }

    /** Opens the count popup on the selected item, sets the count (1 then left/right), confirms. */
    private static void trade(int countKey, int presses) throws Exception {
        GameDriver.key(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get("GameState", "popupOpen"));
        for (int i = 0; i < presses; i++) {
            GameDriver.key(countKey);
        }
        GameDriver.key(GameDriver.FIRE);
        assertFalse((Boolean) GameDriver.get("GameState", "popupOpen"));
    }

    private static void closeMessage() throws Exception {
        GameDriver.key('1');
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return !message();
            }
        }, 2000));
    }

    /** From the SMS shop list: the portable-shop entry (7, first) and the code menu's choice. */
    private static void openPortableShop(int choice) throws Exception {
        assertEquals(0, GameDriver.getInt("SmsPayCanvas", "cursor"));
        GameDriver.key(GameDriver.FIRE);
        assertTrue((Boolean) GameDriver.get("SmsPayCanvas", "codeMenuOpen"));
        for (int i = 0; i < choice; i++) {
            GameDriver.key(GameDriver.DOWN);
        }
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(11, 3000));
        assertEquals(1, GameDriver.getInt("GameState", "menuType"));
    }

    @Test
    public void a_portableShopSellsItsStockForSpirit() throws Exception {
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(-2, 3000));
        openPortableShop(1); // 101 sell, 100 buy, 26 back
        // the stock of /d/t.hy's second table, first tab = item group 3
        assertArrayEquals(new short[] {300, 304}, shown());
        trade(GameDriver.RIGHT, 2);
        assertEquals(300 - 3 * 20, spirit());
        assertEquals(5 + 3, held(300));
        assertTrue(message());
        closeMessage();
    }

    @Test
    public void b_buyingBeyondTheSpiritIsRefused() throws Exception {
        trade(GameDriver.LEFT, 1); // the count wraps from 1 to its maximum, 9
        assertEquals(240 - 9 * 20, spirit());
        closeMessage();
        trade(GameDriver.LEFT, 1);
        assertEquals(60, spirit());
        assertEquals(8 + 9, held(300));
        assertTrue(message());
        closeMessage();
    }

    @Test
    public void c_sellingFromTheBagPaysHalfThePrice() throws Exception {
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        // closing the shop goes back to the SMS shop list
        assertTrue(GameDriver.waitState(-2, 3000));
        openPortableShop(0);
        assertEquals(0, shown().length); // first tab: item group 2, none in the bag
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.DOWN);
        assertArrayEquals(new short[] {300, 304}, shown());
        trade(GameDriver.RIGHT, 1);
        assertEquals(60 + 2 * 10, spirit());
        assertEquals(17 - 2, held(300));
        GameDriver.key(GameDriver.SOFT_RIGHT);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(-2, 3000));
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(10, 3000));
    }

    @Test
    public void d_shopkeeperOpensTheMapShopWithTheScriptsStock() throws Exception {
        GameDriver.walkTo(96, 288);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitTrue("SmsPayCanvas", "codeMenuOpen", 3000));
        assertEquals(10, GameDriver.state());
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(11, 3000));
        assertEquals(5, GameDriver.getInt("GameState", "menuType"));
        assertArrayEquals(new short[] {300, 304}, shown());
        GameDriver.key(GameDriver.RIGHT);
        trade(GameDriver.RIGHT, 0);
        assertEquals(80 - 50, spirit());
        assertEquals(5 + 1, held(304));
        closeMessage();
    }
}
