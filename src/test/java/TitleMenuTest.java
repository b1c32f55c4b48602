/*
 * Drives the title menu after a start-up that accepts music, with one test per page in name order,
 * each beginning where the previous one left the game. boot answers the state-3 prompt with FIRE
 * and waits for the title (state 4). openPage then picks a page by pressing RIGHT until pageSelect
 * equals its index, and confirms it with FIRE. Each page is checked through the state it leads to:
 * 3 for sound, 5 for help and about, 12 for exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start-up with music on, then each page of the title menu; the exit page comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitState(3, 15000));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(4, 5000));
    }

    /** Selects the title page at index page (pages {start, sound, help, about, exit}) and opens it. */
    private static void openPage(int page) throws Exception {
        assertTrue(GameDriver.waitState(4, 5000));
        // A sound prompt that is still showing is accepted with '5' first, as in test a, before
        // the cursor moves.
        if ((Boolean) GameDriver.get("SmsPayCanvas", "showSoundPrompt")) {
            GameDriver.key('5');
        }
        while (GameDriver.getInt("SmsPayCanvas", "pageSelect") != page) {
            GameDriver.key(GameDriver.RIGHT);
        }
        GameDriver.key(GameDriver.FIRE);
    }

    @Test
    public void a_soundPromptAcceptedTurnsMusicOn() throws Exception {
        // FIRE in boot left volume 4 with the prompt still up.
        assertEquals(4, GameDriver.getInt("IconSheets", "volumeLevel"));
        assertTrue((Boolean) GameDriver.get("SmsPayCanvas", "showSoundPrompt"));
        GameDriver.key('5');
        assertFalse((Boolean) GameDriver.get("SmsPayCanvas", "showSoundPrompt"));
    }

    @Test
    public void b_soundPageSetsVolumeWithinItsRange() throws Exception {
        openPage(1);
        assertTrue(GameDriver.waitState(3, 3000));
        // Six RIGHT presses from 4 would give 10, but the level stops at 8, and one LEFT then
        // gives 7.
        for (int i = 0; i < 6; i++) {
            GameDriver.key(GameDriver.RIGHT);
        }
        assertEquals(8, GameDriver.getInt("IconSheets", "volumeLevel"));
        GameDriver.key(GameDriver.LEFT);
        assertEquals(7, GameDriver.getInt("IconSheets", "volumeLevel"));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(4, 3000));
    }

    @Test
    public void c_helpAndAboutScrollAndReturn() throws Exception {
        String[] help = (String[]) GameDriver.get("GameText", "menuTexts");
        openPage(2);
        assertTrue(GameDriver.waitState(5, 3000));
        // Identity, not equality: the help page shows the very array that GameText.menuTexts
        // holds.
        assertTrue(GameDriver.get("SmsPayCanvas", "listTexts") == help);
        // Holding DOWN for 1.5 s must scroll the list past its top.
        GameDriver.hold(GameDriver.DOWN, 1500);
        assertTrue(GameDriver.getInt("SmsPayCanvas", "listScroll") > 0);
        GameDriver.key(GameDriver.FIRE);
        openPage(3);
        assertTrue(GameDriver.waitState(5, 3000));
        assertTrue(GameDriver.get("SmsPayCanvas", "listTexts") == GameDriver.get("GameText", "infoTexts"));
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(4, 3000));
    }

    @Test
    public void d_pauseShowsPauseScreenAndOkResumes() throws Exception {
        Object canvas = GameDriver.get("Midlet", "canvas");
        // hideNotify alone moves the game to pause state -5 at once; after showNotify, FIRE
        // resumes to the title.
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(-5, GameDriver.state());
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(4, 3000));
    }

    @Test
    public void e_exitAsksThenBackOrOkDestroys() throws Exception {
        openPage(4);
        assertTrue(GameDriver.waitState(12, 3000));
        // The right soft key backs out of the exit question; FIRE on it instead ends the MIDlet,
        // clearing both instance and canvas.
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(4, 3000));
        openPage(4);
        assertTrue(GameDriver.waitState(12, 3000));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.get("Midlet", "instance") == null;
            }
        }, 5000));
        assertNull(GameDriver.get("Midlet", "canvas"));
    }
}
