import java.io.DataInputStream;
import java.io.IOException;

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

    /** Reads the level curves: stat tables 0..3 [hero][a, b, c, d], then the experience row. */
    public static void loadMap(String name) {
        try {
            DataInputStream stream = open(name);
            statTable = readTable(stream);
            defenseTable = readTable(stream);
            growthTable = readTable(stream);
            stageTable = readTable(stream);
            rateTable = readTable(stream);
            stream.close();
        } catch (IOException ex) {
        }
    }

    /** Reads the level bonuses: rows 0..3 per stat by (L-1)/10, row 4 experience by L/10. */
    public static void loadBackground(String name) {
        try {
            DataInputStream stream = open(name);
            levelBonus = readTable(stream);
            stream.close();
        } catch (IOException ex) {
        }
    }

    private static DataInputStream open(String name) {
        return new DataInputStream(name.getClass().getResourceAsStream(new StringBuffer().append("/d/").append(name).append(".hy").toString()));
    }

    /** An unsigned byte row count; each row an unsigned byte length and that many ints. */
    private static int[][] readTable(DataInputStream stream) throws IOException {
        int[][] table = new int[stream.readUnsignedByte()][];
        for (int i = 0; i < table.length; ++i) {
            table[i] = new int[stream.readUnsignedByte()];
            for (int j = 0; j < table[i].length; ++j) {
                table[i][j] = stream.readInt();
            }
        }
        return table;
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
