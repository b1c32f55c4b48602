import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle scene. The canvas holds the running battle in SmsPayCanvas.scene; the static tables
 * are the level curves and bonuses that GameData.calcAttribute and expForLevel read.
 */
public final class ScriptVars {
    public static Image backgroundImage;
    public static int[][] statTable;
    public static int[][] defenseTable;
    public static int[][] growthTable;
    public static int[][] stageTable;
    public static int[][] rateTable;
    public static int quadCol = 0;
    public static int linearCol = 1;
    public static int constCol = 2;
    public static int divisorCol = 3;
    public static int[][] levelBonus;
    public static int selectedSkill;
    public static int selectedItem = -1;
    public static int itemResult;
    public static Object sceneData;
    public static byte scriptVarKind;
    public static int[] scriptVarValues = new int[2];
    public static short expMultiplier = 1;
    public boolean busy;

    public static void loadMap(String name) {
    }

    public static void loadBackground(String name) {
    }

    public static void setSkillStats(int hero) {
    }

    public void init() {
    }

    public void paint(Graphics g) {
    }

    public void update() {
    }

    public void revive() {
    }

    public void updateMember(int member, boolean full) {
    }

    public void dispose() {
    }

    public void setResult(int result) {
    }

    public void finish(boolean done) {
    }
}
