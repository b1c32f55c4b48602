import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu's pets (tab 2) with two pets deployed beside the leader alone: units 2 and 3 join the
 * party as script opcode 17 adds them, so the front line is {0, 2, 3}.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuPetsTest {
    private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
            RIGHT = GameDriver.RIGHT;

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.newGame();
        for (byte unit = 2; unit <= 3; unit++) {
            GameDriver.call("GameData", "addToFront", unit);
            GameDriver.call("GameData", "refreshMember", unit);
        }
    }

    private static byte[] slots(String name) throws Exception {
        return (byte[]) GameDriver.get("GameData", name);
    }

    @Test
    public void a_eachDeployedPetIsRecalledThenDeployedOnce() throws Exception {
        assertArrayEquals(new byte[] {0, 2, 3}, slots("frontSlots"));
        MenuTest.openTab(2);
        // the first pet's first button: it leaves the line and the second moves up
        MenuTest.keys(DOWN, FIRE);
        assertArrayEquals(new byte[] {0, 3, -1}, slots("frontSlots"));
        // the second pet: recalled, then deployed again into the one free slot
        MenuTest.keys(UP, RIGHT, DOWN, FIRE);
        assertEquals(0, GameDriver.getInt("GameData", "queuedCount"));
        GameDriver.key(FIRE);
        assertArrayEquals(new byte[] {0, 3, -1}, slots("frontSlots"));
        assertEquals(1, GameDriver.getInt("GameData", "queuedCount"));
        MenuTest.closeMenu();
    }

    @Test
    public void b_theNinthPromotionRaisesTheRankToTwo() throws Exception {
        slots("heroPromotion")[2] = 8;
        GameDriver.set("GameState", "gold", 1000);
        MenuTest.openTab(2);
        MenuTest.keys(DOWN, RIGHT, RIGHT, FIRE, FIRE);
        assertEquals(9, slots("heroPromotion")[2]);
        assertEquals(500, MenuTest.gs("gold"));
        byte[][] members = (byte[][]) GameDriver.get("GameData", "heroSkills");
        assertEquals(2, ((short[][]) GameDriver.get("GameData", "skillEffects"))[members[2][0]][12]);
        MenuTest.closeMenu();
    }

    @Test
    public void c_aPetLeavingThePartyLeavesTheOtherFirstInTheBackLine() throws Exception {
        // as script opcode 18 takes unit 2 away
        GameDriver.call("GameData", "removeFromFront", (byte) 2, true);
        GameDriver.call("GameData", "removeFromBack", (byte) 2);
        assertArrayEquals(new byte[] {3, -1, -1, -1, -1}, slots("backSlots"));
        assertEquals(1, GameDriver.getInt("GameData", "backCount"));
        assertArrayEquals(new byte[] {0, -1, 2, 3, -1, -1, -1}, slots("reserveSlots"));
    }
}
