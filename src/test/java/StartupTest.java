/*
 * Starts the game cold and follows it from the logo through the loading bar to the title,
 * declining music at the sound prompt. Each step polls static fields through GameDriver against a
 * timeout, since the game moves on apart from the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

    @Test
    public void logoLoadingThenSoundPromptDeclined() throws Exception {
        assertNotNull(GameDriver.start());
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.get("Midlet", "canvas") != null;
            }
        }, 10000));
        assertEquals(1, GameDriver.state());
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                // A frame count above 3 shows that the canvas is being driven, not just created.
                return GameDriver.getInt("SmsPayCanvas", "frameCount") > 3;
            }
        }, 10000));
        // the loading bar runs to its end and loads the font, the level tables and the sprite
        assertTrue(GameDriver.waitState(3, 10000));
        assertNotNull(GameDriver.get("IconSheets", "glyphTexts"));
        assertNotNull(GameDriver.get("ScriptVars", "levelBonus"));
        assertNotNull(GameDriver.get("IconSheets", "hudSprite"));
        // In state 3 the right soft key declines music, which leaves volume 0 on reaching the
        // title (state 4).
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(4, 5000));
        assertEquals(0, GameDriver.getInt("IconSheets", "volumeLevel"));
    }
}
