import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game, then the map: free play on scene 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.newGame();
    }

    @Test
    public void a_newGameReachesFreePlayOnSceneOne() throws Exception {
        assertEquals(10, GameDriver.state());
        assertEquals(1, GameDriver.getInt("SmsPayCanvas", "saveSlot"));
        assertEquals(300, GameDriver.getInt("GameState", "gold"));
    }
}
