/*
 * Plays one new game on the scene 1 map by simulated key presses and reads and writes game fields
 * by name through GameDriver, checking walking, walls, an NPC, a chest, quest hints, saving, a
 * portal, flight and loading. The tests run in name order and share that single session, so each
 * starts where the one before left the party, its gold and its save slot. walk holds a key while
 * polling the leader sprite's position, closeBoxes clears open messages and banners, and
 * toSaveSlots goes back to the title's slot page. savedX and savedY carry the position saved in f_
 * to the check after continuing in i_.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A new game, then the map of scene 1 (the party starts at 240,240; an NPC at 240,160; a chest of
 * 500 gold at 160,320; a wall on tile row 10, columns 5..11; a portal to scene 2 at 400,240).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    /**
     * Static because JUnit makes a new instance for each test method; f_ writes these before
     * saving and i_ compares the restored position with them.
     */
    private static int savedX;
    private static int savedY;

    @BeforeClass
    public static void boot() throws Exception {
        // Runs once for the class, so the map, gold and save slot persist from test to test.
        GameDriver.newGame();
    }

    private static Object leader() throws Exception {
        // The first front slot holds an index into IconSheets.sprites; that sprite is the leader
        // whose public posX and posY fields x() and y() read.
        int slot = Array.getInt(GameDriver.get("GameData", "frontSlots"), 0);
        return Array.get(GameDriver.get("IconSheets", "sprites"), slot);
    }

    private static int x() throws Exception {
        return ((Number) leader().getClass().getField("posX").get(leader())).intValue();
    }

    private static int y() throws Exception {
        return ((Number) leader().getClass().getField("posY").get(leader())).intValue();
    }

    /**
     * Holds a key until the leader's x (or y) is within 7 px of target or has passed it (a slow
     * poll can miss the one step within reach), or it stops moving.
     */
    private static void walk(int key, boolean alongX, int target) throws Exception {
        int now = alongX ? x() : y();
        // The sign records which side of the target the leader starts on, so the loop can stop
        // once it has crossed. From x 240 toward 150, side is 1; a reading of 149 gives -1 and
        // ends the walk.
        int side = Integer.signum(now - target);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // Starting from MIN_VALUE means the first reading never counts as standing still.
        int last = Integer.MIN_VALUE;
        // Three exits: ten readings in a row with no change (about half a second blocked, as by
        // the wall), a distance of 6 px or less, or having crossed to the target's other side.
        for (int still = 0; still < 10 && Math.abs(now - target) > 6 && Integer.signum(now - target) == side; ) {
            Thread.sleep(50);
            now = alongX ? x() : y();
            // Any change in position resets the still count to zero.
            still = now == last ? still + 1 : 0;
            last = now;
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // The pause after the release lets the last step finish before the caller reads the
        // position.
        Thread.sleep(200);
    }

    private static boolean flag(String name) throws Exception {
        return (Boolean) GameDriver.get("SmsPayCanvas", name);
    }

    private static void closeBoxes() throws Exception {
        // Capped at 20 presses so a box that never closes cannot hang the test.
        for (int i = 0; i < 20 && (flag("messageShown") || flag("bannerShown")); i++) {
            GameDriver.key(GameDriver.FIRE);
        }
    }

    /** Back to the title (as the menu's "back to title" does: fade to state 13), then its start page. */
    private static void toSaveSlots() throws Exception {
        // The fire press waits until the title is shown and its fade has ended.
        GameDriver.call("SmsPayCanvas", "startFadeOut", 13);
        assertTrue(GameDriver.waitState(4, 10000));
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return !flag("fadeActive");
            }
        }, 5000));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(16, 3000));
    }

    /** The mean y of the screen's pixels in the menu highlight colour (SmsPayCanvas 9549003). */
    private static int highlightedRows() throws Exception {
        // The display is painted into an offscreen image the size of the screen and read back as a
        // BufferedImage through the emulator's J2SE image class.
        Image shot = Image.createImage(240, 320);
        MIDletBridge.getMIDletAccess().getDisplayAccess().paint(shot.getGraphics());
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) shot).getImage();
        int sum = 0;
        int count = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                // The mask drops the alpha byte so only the RGB value is compared.
                if ((image.getRGB(x, y) & 0xffffff) == 9549003) {
                    sum += y;
                    count++;
                }
            }
        }
        // Fails when nothing is highlighted, which also keeps the division from dividing by zero.
        assertTrue(count > 0);
        // Integer mean of the matching rows: highlighted pixels only on rows 100 and 121 give 221
        // / 2 = 110.
        return sum / count;
    }

    @Test
    public void a_newGameReachesFreePlayWithTheScriptsWeather() throws Exception {
        assertEquals(10, GameDriver.state());
        assertEquals(1, GameDriver.getInt("SmsPayCanvas", "currentScene"));
        assertEquals(300, GameDriver.getInt("GameState", "gold"));
        assertEquals(240, x());
        assertEquals(240, y());
        // opcode 76 at load: rain of 3 drops
        assertEquals(0, GameDriver.getInt("WeatherEffect", "mode"));
        assertEquals(3, Array.getLength(GameDriver.get("WeatherEffect", "particles")));
    }

    @Test
    public void b_walkingMovesTheLeaderAndCameraAndTheWallStopsIt() throws Exception {
        // Read before walking so the camera's move to the left can be checked.
        int cameraX = ((Number) GameDriver.call("TileMap", "getCameraX")).intValue();
        walk('4', true, 150);
        // Holds only if the leader moved in whole 7 px steps from 240: at x 149, (240 - 149) / 7 =
        // 13 and 240 - 91 = 149.
        assertEquals(240 - 7 * ((240 - x()) / 7), x());
        assertTrue(x() < 160);
        assertTrue(((Number) GameDriver.call("TileMap", "getCameraX")).intValue() < cameraX);
        walk(GameDriver.UP, false, 100);
        // the wall's tiles start at y 160; the leader's feet stop below them
        assertTrue("y " + y(), y() >= 168 && y() < 200);
    }

    @Test
    public void c_talkingToAnNpcOpensItsDialogueAndWalkingAwayEndsIt() throws Exception {
        // Back to x 240, then up toward the NPC at 240,160; pendingAction 8 with selectedItem 0 is
        // what this spot offers, and key 5 acts on it.
        walk('6', true, 240);
        walk('2', false, 180);
        assertEquals(8, GameDriver.getInt("SmsPayCanvas", "pendingAction"));
        assertEquals(0, GameDriver.getInt("SmsPayCanvas", "selectedItem"));
        GameDriver.key('5');
        assertTrue(flag("messageShown"));
        closeBoxes();
        assertFalse(flag("messageShown"));
        assertEquals(10, GameDriver.state());
        // Moving away from the NPC clears the offered action to -1.
        walk(GameDriver.DOWN, false, 240);
        assertEquals(-1, GameDriver.getInt("SmsPayCanvas", "pendingAction"));
    }

    @Test
    public void d_aChestGivesItsRewardOnceAndStaysOpened() throws Exception {
        // Down to the chest at 160,320; its offer is pendingAction 32, and the gold goes from 300
        // to 800.
        walk(GameDriver.LEFT, true, 160);
        walk(GameDriver.DOWN, false, 310);
        assertEquals(32, GameDriver.getInt("SmsPayCanvas", "pendingAction"));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(flag("bannerShown"));
        assertEquals(800, GameDriver.getInt("GameState", "gold"));
        closeBoxes();
        assertTrue((Boolean) GameDriver.call("SmsPayCanvas", "isDone", (short) 1));
        // A second press on the opened chest leaves the gold at 800.
        GameDriver.key(GameDriver.FIRE);
        assertEquals(800, GameDriver.getInt("GameState", "gold"));
    }

    @Test
    public void e_key0ShowsTheActiveQuestsHint() throws Exception {
        GameDriver.key('0');
        assertTrue(flag("messageShown"));
        closeBoxes();
        assertEquals(10, GameDriver.state());
        // with no quest active there is no hint, and play goes on
        byte[] quests = (byte[]) GameDriver.get("SmsPayCanvas", "slotValues");
        // The game keeps its own reference to this array, so quests are cleared and restored in
        // place rather than by replacing the field.
        byte[] active = quests.clone();
        java.util.Arrays.fill(quests, (byte) 0);
        GameDriver.key('0');
        assertFalse(flag("messageShown"));
        System.arraycopy(active, 0, quests, 0, active.length);
        GameDriver.key('0');
        assertTrue(flag("messageShown"));
        closeBoxes();
    }

    @Test
    public void f_key3SavesToTheSlot() throws Exception {
        // The position is taken just before the quick save so i_ can compare against it.
        savedX = x();
        savedY = y();
        GameDriver.key('3');
        assertTrue((Boolean) GameDriver.get("UiPainter", "messageVisible"));
        // Key 5 answers the save message.
        GameDriver.key('5');
        // the slot's summary (party size at byte 3, -1 when empty) is written with it
        assertEquals(0, Array.getByte(Array.get(GameDriver.get("SmsPayCanvas", "saveSlots"), 0), 3));
    }

    @Test
    public void g_aPortalLoadsSceneTwo() throws Exception {
        // an exit of another trigger (5), gated above the leader's level, stands before the
        // portal's (opcode 8, trigger 1): it does not hold this one back
        byte[][] script = (byte[][]) GameDriver.get("ScriptRunner", "instructions");
        int count = GameDriver.getInt("ScriptRunner", "instructionCount");
        // One longer than the script: the portal's instruction is moved to the new last entry and
        // the gated exit is put before it in its old place.
        byte[][] gated = new byte[count + 1][];
        System.arraycopy(script, 0, gated, 0, count);
        gated[count] = gated[count - 1];
        assertArrayEquals(new byte[] {8, 1, 2, 0, 0, -96, 0, -96, 1}, gated[count]);
        gated[count - 1] = new byte[] {8, 5, 2, 0, 0, -96, 0, -96, 1, 127};
        GameDriver.set("ScriptRunner", "instructions", gated);
        // Both the array and the count are set so the runner reads the added entry.
        GameDriver.set("ScriptRunner", "instructionCount", count + 1);
        walk(GameDriver.RIGHT, true, 400);
        walk(GameDriver.UP, false, 240);
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.getInt("SmsPayCanvas", "currentScene") == 2 && GameDriver.state() == 10;
            }
        }, 10000));
        // Scene 2 places the party at 160,160.
        assertEquals(160, x());
        assertEquals(160, y());
    }

    @Test
    public void h_flightIsSoldInTheShopThenFliesAndLandsWhereAllowed() throws Exception {
        // Without a purchase, key 9 shows a notice instead of taking off, and key 5 closes it.
        GameDriver.key('9');
        assertTrue((Boolean) GameDriver.get("UiPainter", "noticeVisible"));
        assertFalse(flag("inFlight"));
        GameDriver.key('5');
        // paid, as the billing service would report it (tests only)
        Array.setByte(GameDriver.get("SmsPayCanvas", "getItemCount"), 1, (byte) -100);
        GameDriver.key('9');
        assertTrue(flag("inFlight"));
        int x0 = x();
        GameDriver.key(GameDriver.RIGHT);
        // In flight one press moves the leader by a whole number of 16 px tiles.
        assertEquals(0, (x() - x0) % 16);
        assertTrue(x() > x0);
        // up to the border row, whose tiles block landing
        walk(GameDriver.UP, false, 0);
        // Landing on the border row is refused: still in flight, with a message that key 5 closes.
        GameDriver.key('9');
        assertTrue(flag("inFlight"));
        assertTrue((Boolean) GameDriver.get("UiPainter", "messageVisible"));
        GameDriver.key('5');
        GameDriver.key(GameDriver.DOWN);
        // One tile down from the border row, key 9 lands.
        GameDriver.key('9');
        assertFalse(flag("inFlight"));
    }

    @Test
    public void i_continueRestoresTheSavedGame() throws Exception {
        toSaveSlots();
        GameDriver.key(GameDriver.FIRE);
        // the used slot's choice starts on its upper line, "continue", drawn highlighted
        assertEquals(0, GameDriver.getInt("SmsPayCanvas", "saveSelect"));
        // A mean highlight row above 160, half the screen's height, means the upper line is drawn
        // highlighted.
        assertTrue(highlightedRows() < 160);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(10, 15000));
        assertEquals(1, GameDriver.getInt("SmsPayCanvas", "currentScene"));
        // Position, gold and the opened chest all come back, so the save held what followed the
        // chest in d_.
        assertEquals(savedX, x());
        assertEquals(savedY, y());
        assertEquals(800, GameDriver.getInt("GameState", "gold"));
        assertTrue((Boolean) GameDriver.call("SmsPayCanvas", "isDone", (short) 1));
    }

    @Test
    public void j_aUsedSlotIsDeletedAfterItsConfirm() throws Exception {
        toSaveSlots();
        GameDriver.key(GameDriver.FIRE);
        // The lower line of the used slot's choice, then its confirm; byte 3 at -1 marks the slot
        // empty, and the slot page stays open.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.FIRE);
        assertEquals(-1, Array.getByte(Array.get(GameDriver.get("SmsPayCanvas", "saveSlots"), 0), 3));
        assertEquals(16, GameDriver.state());
    }

    @Test
    public void k_wrappingKeepsEveryCharacterOfTheText() throws Exception {
        // One single-character text and the first intro text are wrapped at the screen width less
        // two character widths.
        String[] texts = {"A", (String) Array.get(GameDriver.get("GameText", "introText"), 0)};
        for (String text : texts) {
            GameDriver.call("GameText", "setLineWidth", (short) (240 - 2 * GameDriver.getInt("GameText", "fontWidth")));
            GameDriver.call("GameText", "wrapText", (Object) text.toCharArray());
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < GameDriver.getInt("GameText", "lineCount"); i++) {
                lines.append((char[]) Array.get(GameDriver.get("GameText", "wrappedLines"), i));
            }
            // The wrapped lines joined back together must equal the input exactly, so no character
            // is dropped or added.
            assertEquals(text, lines.toString());
        }
    }
}
