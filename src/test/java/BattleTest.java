/*
 * Plays one scripted battle through emulator keys and checks the battle's private state, read by
 * reflection from SmsPayCanvas.scene. The tests run in name order and share one running game. boot
 * leaves the hero on the command menu, and b to d each spend one turn. e wins the battle and goes
 * back to free play; f starts a second battle and loses it, and g loses again from where f left
 * off. The expected numbers follow the battle's own rules: a blow does power minus defence, at
 * least 1, and each living foe strikes after the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * NPC 1 on scene 1 starts the scripted battle (two foes, enemyData rows 0 and 1, against hero 0):
 * attack, skill and item turns, winning back into the script, then losing in a second battle.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Runs once before all tests. The held keys walk the leader from the new game's start toward
     * NPC 1, and nothing checks where the leader ends up.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.newGame();
        GameDriver.hold(GameDriver.RIGHT, 700);
        GameDriver.hold(GameDriver.DOWN, 700);
        talkIntoBattle();
    }

    /** Talks to NPC 1 and closes its line: the script's battle fades in to state 8. */
    private static void talkIntoBattle() throws Exception {
        // The first FIRE talks to the NPC and the second closes its line, after which the script
        // enters the battle.
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitTrue("SmsPayCanvas", "messageShown", 3000));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(8, 8000));
        waitCommand();
    }

    /**
     * Reads a private instance field of the running battle as a boxed value, so callers cast it to
     * Byte or Boolean, or pass arrays to at.
     */
    private static Object scene(String name) throws Exception {
        Object scene = GameDriver.get("SmsPayCanvas", "scene");
        Field f = scene.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(scene);
    }

    /**
     * Going through Number lets one helper read the byte, short and int arrays that the battle and
     * GameData use.
     */
    private static int at(Object array, int i) {
        return ((Number) Array.get(array, i)).intValue();
    }

    /**
     * Reads GameData.currentStats[hero][stat]. As ScriptVars uses them, 0 is attack, 1 defence, 2
     * life and 3 the points that skills cost.
     */
    private static int stat(int hero, int stat) throws Exception {
        return at(Array.get(GameData("currentStats"), hero), stat);
    }

    private static Object GameData(String name) throws Exception {
        return GameDriver.get("GameData", name);
    }

    /**
     * Scans the bag rows for one whose first entry is id and returns its second entry, the count,
     * or 0 when no row matches.
     */
    private static int buffCount(int id) throws Exception {
        Object buffs = GameData("bagItems");
        for (int i = 0; i < Array.getLength(buffs); i++) {
            if (at(Array.get(buffs, i), 0) == id) {
                return at(Array.get(buffs, i), 1);
            }
        }
        return 0;
    }

    /** Waits for the action to land (phase 4), then for the hero's command menu again. */
    private static void waitTurn() throws Exception {
        // Polling every 50 ms can still catch phase 4, because that phase comes back for each
        // foe's blow as well as for the hero's action.
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return (Byte) scene("phase") == 4;
            }
        }, 3000));
        waitCommand();
    }

    /** Waits until the hero has the command menu (phase 0, actor 0). */
    private static void waitCommand() throws Exception {
        // Phase 0 with actor 0 means every living foe has struck and next() has wrapped the turn
        // back to the hero.
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.state() == 8 && !(Boolean) GameDriver.get("SmsPayCanvas", "fadeActive")
                        && (Byte) scene("phase") == 0 && (Byte) scene("actor") == 0;
            }
        }, 8000));
    }

    /** What a foe's blow takes from hero 0 (attack 1260 against its defence, at least 1). */
    private static int foeBlow() throws Exception {
        // Mirrors act(): a foe's power is its attack entry less the member's defence. Both foes
        // are expected to hit this hard, so a turn costs the hero twice this while both foes
        // stand.
        return Math.max(1, 1260 - stat(0, 1));
    }

    @Test
    public void a_scriptStartsBattleWithPartyAndFoes() throws Exception {
        // A party of one is frontCount + 1 from init, and the sprites hold that member followed by
        // the two foes.
        assertTrue((Boolean) GameDriver.get("SmsPayCanvas", "scriptBattle"));
        assertEquals(1, Array.getLength(scene("party")));
        assertEquals(2, Array.getLength(scene("foeLife")));
        assertEquals(1000, at(scene("foeLife"), 0));
        assertEquals(1000, at(scene("foeLife"), 1));
        Object[] sprites = (Object[]) scene("sprites");
        assertEquals(3, sprites.length);
        for (int i = 0; i < sprites.length; i++) {
            assertFalse((Boolean) sprites[i].getClass().getField("hidden").get(sprites[i]));
        }
        // the script waits for the battle (opcode 39): the line after it has not come yet
        assertFalse((Boolean) GameDriver.get("SmsPayCanvas", "messageShown"));
    }

    @Test
    public void b_attackThenEachFoeStrikesBack() throws Exception {
        int life = stat(0, 2);
        // FIRE on command 0 (attack) aims at the first living foe, and the second FIRE lands the
        // blow.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.FIRE);
        waitTurn();
        // The expected value takes foe defence as 1000, so with attack 1500 the foe drops to 500;
        // both foes still stand and two blows reach the hero.
        assertEquals(1000 - Math.max(1, stat(0, 0) - 1000), at(scene("foeLife"), 0));
        assertEquals(life - 2 * foeBlow(), stat(0, 2));
    }

    @Test
    public void c_skillHitsForItsPowerAndCostsSpirit() throws Exception {
        // setSkillStats gives an attacking skill a percentage of the hero's attack, so attack 1500
        // at 120 percent gives a power of 1800.
        int power = stat(0, 0) * (Integer) GameDriver.call("GameData", "getSkillDamage", 0) / 100;
        assertEquals(power, at(GameDriver.get("ScriptVars", "skillPower"), 0));
        int foe = at(scene("foeLife"), 1);
        int mp = stat(0, 3);
        // DOWN selects the skill command and FIRE lists the battle skills. FIRE then picks the
        // first one, RIGHT moves the target from foe 0 to foe 1, and the last FIRE casts.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.RIGHT);
        GameDriver.key(GameDriver.FIRE);
        waitTurn();
        assertEquals(Math.max(0, foe - Math.max(1, power - 1000)), at(scene("foeLife"), 1));
        // act() takes the skill's cost from stat 3, and for this skill the cost is expected to be
        // 10.
        assertEquals(mp - 10, stat(0, 3));
    }

    @Test
    public void d_itemPickedInPickListHealsTheMember() throws Exception {
        int life = stat(0, 2);
        int max = at(Array.get(GameData("finalStats"), 0), 2);
        int potions = buffCount(300);
        // Command 2 opens GameState's pick list as state 11 with menuType 2. FIRE there takes the
        // first entry and hands back to the battle with itemResult 0.
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.DOWN);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(11, 3000));
        assertEquals(2, GameDriver.getInt("GameState", "menuType"));
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(8, 3000));
        assertEquals(0, GameDriver.getInt("ScriptVars", "itemResult"));
        // Phase 3 has already aimed at the party, so this FIRE uses the item on the hero.
        GameDriver.key(GameDriver.FIRE);
        waitTurn();
        // Foes are counted after the turn because a foe left at 0 life does not strike. The item
        // restores 50, capped at the hero's maximum life.
        int foes = (at(scene("foeLife"), 0) > 0 ? 1 : 0) + (at(scene("foeLife"), 1) > 0 ? 1 : 0);
        assertEquals(Math.min(max, life + 50) - foes * foeBlow(), stat(0, 2));
        assertEquals(potions - 1, buffCount(300));
    }

    @Test
    public void e_winningRewardsThenTheScriptGoesOn() throws Exception {
        GameDriver.set("ScriptVars", "expMultiplier", (short) 2);
        // The two foes give 8000 experience together, doubled here. gain must be positive so that
        // the level-up banner step runs.
        int gain = (Integer) GameDriver.call("GameData", "previewLevelGain", 0, 2 * 8000);
        assertTrue(gain > 0);
        int level = at(GameData("heroLevels"), 0);
        int spirit = GameDriver.getInt("GameData", "spiritEnergy");
        int potions = buffCount(300);
        // Each FIRE either moves on from attack to aim to blow or closes a reward banner. Up to 40
        // presses, 300 ms apart, are sent while the battle state lasts.
        for (int i = 0; i < 40 && GameDriver.state() == 8; i++) {
            GameDriver.key(GameDriver.FIRE);
            Thread.sleep(300);
        }
        assertTrue(GameDriver.waitFor(new GameDriver.Check() {
            public boolean ok() throws Exception {
                return GameDriver.state() == 9 && (Boolean) GameDriver.get("SmsPayCanvas", "messageShown");
            }
        }, 8000));
        assertEquals(level + gain, at(GameData("heroLevels"), 0));
        // The foes give 200 spirit stones together before doubling, and each of the two foes
        // leaves one of item 300.
        assertEquals(spirit + 2 * 200, GameDriver.getInt("GameData", "spiritEnergy"));
        assertEquals(potions + 2, buffCount(300));
        assertEquals("Ngươi mạnh lắm.", GameDriver.get("ScriptRunner", "currentText"));
        // Closing the script's line returns the game to free play, state 10.
        for (int i = 0; i < 10 && GameDriver.state() != 10; i++) {
            GameDriver.key(GameDriver.FIRE);
        }
        assertEquals(10, GameDriver.state());
        // expMultiplier is static and outlives this test in the same game, so it is set back to 1
        // here.
        GameDriver.set("ScriptVars", "expMultiplier", (short) 1);
    }

    /** Starts the battle again and leaves hero 0 one point of life, then attacks. */
    private static void fallInBattle() throws Exception {
        ((short[]) Array.get(GameData("currentStats"), 0))[2] = 1;
        // With life 1 the first foe's blow fells the hero, and with no member standing
        // finish(false) follows before state -2 is reached.
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(-2, 8000));
    }

    @Test
    public void f_losingOffersReviveAndPaidReviveRestoresTheParty() throws Exception {
        // Depends on e having left the leader in free play beside NPC 1.
        talkIntoBattle();
        fallInBattle();
        // paid by the test as the SDK would report it, then the game's display again
        Object canvas = GameDriver.get("Midlet", "canvas");
        // updateSmsPay(1) reports the payment as done. The display is then put back on the game
        // canvas so that key events reach it again.
        canvas.getClass().getMethod("updateSmsPay", int.class).invoke(canvas, 1);
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent((Displayable) canvas);
        GameDriver.key(GameDriver.FIRE);
        // Back in state 8, the hero's life must equal finalStats, the value revive() refills
        // through updateMember.
        assertTrue(GameDriver.waitState(8, 3000));
        assertEquals(at(Array.get(GameData("finalStats"), 0), 2), stat(0, 2));
        waitCommand();
    }

    @Test
    public void g_unpaidReviveGoesBackToTheTitle() throws Exception {
        // Starts from the battle f left on the command menu, so no talk is needed first.
        fallInBattle();
        GameDriver.key(GameDriver.FIRE);
        GameDriver.key(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitState(4, 10000));
        assertNull(GameDriver.get("SmsPayCanvas", "scene"));
    }
}
