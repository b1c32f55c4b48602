import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The SMS shop (state -2) over the map and the billing stand-in com.PayCanvas, which answers
 * unpaid. Paid purchases are made by this test alone, calling updateSmsPay(1) as the SDK would.
 * The list holds items {7, 4, 8, 9, 10, 2, 1, 3, 5} by SmsPayCanvas.itemNames index.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SmsShopTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.newGame();
    }

    private static Object display() throws Exception {
        return GameDriver.get("Midlet", "display");
    }

    private static boolean billingShown() throws Exception {
        Object current = display().getClass().getMethod("getCurrent").invoke(display());
        return current != null && current.getClass().getName().equals("com.PayCanvas");
    }

    private static int purchaseState() throws Exception {
        return GameDriver.getInt("SmsPayCanvas", "purchaseState");
    }

    private static byte[] counters() throws Exception {
        return (byte[]) GameDriver.get("SmsPayCanvas", "getItemCount");
    }

    private static int spirit() throws Exception {
        return GameDriver.getInt("GameData", "spiritEnergy");
    }

    /**
     * Waits for the hand-over to the billing stand-in, and for the game behind it to settle: it
     * either shows its offer screen (purchaseState 0) or, hidden before it entered state -2, pauses.
     */
    private static void awaitOffer() throws Exception {
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return billingShown() && (purchaseState() == 0 || (Boolean) GameDriver.get("SmsPayCanvas", "paused"));
            }
        }, 3000));
    }

    /** Any key on the stand-in: it answers unpaid and gives the display back. */
    private static void answerUnpaid() throws Exception {
        awaitOffer();
        GameDriver.key(GameDriver.FIRE);
        assertFalse(billingShown());
        assertEquals(-3, purchaseState());
    }

    /** Test-only: the SDK reports the purchase paid and gives the display back to the game. */
    private static void answerPaid() throws Exception {
        awaitOffer();
        Object canvas = GameDriver.get("Midlet", "canvas");
        canvas.getClass().getMethod("updateSmsPay", int.class).invoke(canvas, 1);
        for (Method m : display().getClass().getMethods()) {
            if (m.getName().equals("setCurrent") && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0].isInstance(canvas)) {
                m.invoke(display(), canvas);
            }
        }
        assertEquals(-2, purchaseState());
    }

    private static void enter(int sceneId) throws Exception {
        GameDriver.call("SmsPayCanvas", "enterScene", sceneId, true);
    }

    @Test
    public void a_rightSoftOpensTheListAndAnUnpaidPurchaseUnlocksNothing() throws Exception {
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(-2, 3000));
        assertTrue((Boolean) GameDriver.get("SmsPayCanvas", "shopListOpen"));
        GameDriver.key(GameDriver.UP);
        assertEquals(8, GameDriver.getInt("SmsPayCanvas", "cursor"));
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.DOWN);
        assertEquals(1, GameDriver.getInt("SmsPayCanvas", "cursor"));
        GameDriver.key(GameDriver.FIRE);
        answerUnpaid();
        assertArrayEquals(new byte[18], counters());
        assertEquals(300, spirit());
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue((Boolean) GameDriver.get("SmsPayCanvas", "shopListOpen"));
        assertEquals(-2, GameDriver.state());
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(10, 3000));
    }

    @Test
    public void b_otherEntriesAnswerUnpaidAndRefusingTheFullGameTurnsTheShopOff() throws Exception {
        // flight (1), spirit-stone pack (3), spirit pack (5), as outside code opens them
        for (int id : new int[] {-1, -6, -12}) {
            enter(id);
            answerUnpaid();
            GameDriver.key(GameDriver.SOFT_RIGHT);
            assertTrue(GameDriver.waitState(10, 3000));
        }
        assertArrayEquals(new byte[18], counters());
        // the full game (0): the gatekeeper's script gate (opcode 99) offers it
        GameDriver.walkTo(336, 172);
        GameDriver.key(GameDriver.FIRE);
        answerUnpaid();
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(10, 3000));
        assertFalse((Boolean) GameDriver.get("SmsPayCanvas", "smsEnabled"));
        GameDriver.key(GameDriver.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(10, GameDriver.state());
        assertEquals(0, counters()[0]);
    }

    @Test
    public void c_paidRewardsLandAndAreSaved() throws Exception {
        GameDriver.key(GameDriver.FIRE);
        answerPaid();
        assertEquals(-100, counters()[0]);
        assertTrue((Boolean) GameDriver.get("SmsPayCanvas", "smsEnabled"));
        assertEquals(300 + 10000, spirit());
        // paid: the script goes on past the gate with a line, then back to free play
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitTrue("SmsPayCanvas", "messageShown", 3000));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(10, 3000));

        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(-2, 3000));
        int gold = GameDriver.getInt("GameState", "gold");
        int level = ((Number) GameDriver.call("GameData", "getLevel", 0)).intValue();
        int spirit = spirit();
        for (int i = 1; i <= 8; i++) {
            GameDriver.key(GameDriver.DOWN);
            GameDriver.key(GameDriver.FIRE);
            answerPaid();
            GameDriver.key(GameDriver.FIRE);
            assertTrue((Boolean) GameDriver.get("SmsPayCanvas", "shopListOpen"));
        }
        // gem pack 4 (3 of equipment 88..91), double exp 8, half spirit cost 9, pets max 10,
        // +20 levels 2, flight 1 give 2000 spirit each but +20 levels; spirit-stone pack 3 32000
        assertEquals(spirit + 5 * 2000 + 32000, spirit());
        assertEquals(gold + 55000, GameDriver.getInt("GameState", "gold"));
        assertEquals(level + 20, ((Number) GameDriver.call("GameData", "getLevel", 0)).intValue());
        assertEquals(2, GameDriver.getInt("ScriptVars", "expMultiplier"));
        assertEquals(2, GameDriver.getInt("SmsPayCanvas", "priceDivisor"));
        assertEquals(27, ((byte[]) GameDriver.get("GameData", "heroPromotion"))[2]);
        int gems = 0;
        for (short[] row : (short[][]) GameDriver.get("GameData", "bagItems")) {
            gems += row[0] >= 88 && row[0] <= 91 && row[1] == 10 ? 1 : 0;
        }
        assertEquals(3, gems);
        byte[] bought = counters().clone();
        assertArrayEquals(new byte[] {-100, -100, 0, 0, 0, 0, 0, 0, -100, -100, -100}, java.util.Arrays.copyOf(bought, 11));

        // a bought unlock is not sold again: flight (cursor 6) shows "already unlocked"
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.UP);
        GameDriver.key(GameDriver.FIRE);
        Thread.sleep(300);
        assertFalse(billingShown());
        assertTrue((Boolean) GameDriver.call("SmsPayCanvas", "isBlocked", 1));
        GameDriver.key(GameDriver.SOFT_LEFT);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(10, 3000));

        // saved: the purchase counters (RMS gqjl_l3) and the game (gqjl_l1) load back
        java.util.Arrays.fill(counters(), (byte) 0);
        assertTrue((Boolean) GameDriver.call("SmsPayCanvas", "loadRecords"));
        assertArrayEquals(bought, counters());
        int saved = spirit();
        GameDriver.set("GameData", "spiritEnergy", 0);
        assertTrue((Boolean) GameDriver.call("SmsPayCanvas", "loadRecordStore", "gqjl_l1"));
        assertEquals(saved, spirit());
    }

    @Test
    public void d_refusedReviveGoesBackToTheTitle() throws Exception {
        enter(-2);
        answerUnpaid();
        assertEquals(0, counters()[6]);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(4, 8000));
    }
}
