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
    public static int[][] attackCurve;
    public static int[][] defenseCurve;
    public static int[][] healthCurve;
    public static int[][] manaCurve;
    public static int[][] expCurve;
    public static int quadCol = 0;
    public static int linearCol = 1;
    public static int constCol = 2;
    public static int divisorCol = 3;
    public static int[][] levelBonus;
    public static int menuContext;
    public static int selectedItem = -1;
    public static int itemResult;
    public static Object sceneData;
    public static byte foeCount;
    public static int[] foeTypes = new int[2];
    public static short expMultiplier = 1;
    /** True while an action is shown (phase 4): the battle runs on under a banner OK cannot close. */
    public boolean busy;
    /** skillPower[skill]: what the skill does at its level, set by setSkillStats. */
    public static int[] skillPower = new int[12];
    /** Glyph rows of the commands attack, skill, item. */
    private static final byte[] COMMANDS = new byte[]{112, 104, 47};
    private byte[] party;
    private short[][] foes;
    private short[] foeLife;
    /** Units: members 0..party.length-1, then foes. shown: what the last action did to each. */
    private short[] shown;
    private Sprite[] sprites;
    private byte[] skills;
    /** 0 command, 1 skill, 2 target, 3 item pick, 4 action shown, 5 rewards, 6 leaving. */
    private byte phase;
    private byte actor;
    private byte cursor;
    private byte target;
    /** -1 attack, -2 item, else the skill. */
    private byte action;
    private byte result = -1;
    private byte timer;
    private byte step;
    private int gained;
    private int exp;
    private int spirit;

    /** Reads the level curves: stat tables 0..3 [hero][a, b, c, d], then the experience row. */
    public static void loadLevelCurves(String name) {
        try {
            DataInputStream stream = open(name);
            attackCurve = readTable(stream);
            defenseCurve = readTable(stream);
            healthCurve = readTable(stream);
            manaCurve = readTable(stream);
            expCurve = readTable(stream);
            stream.close();
        } catch (IOException ex) {
        }
    }

    /** Reads the level bonuses: rows 0..3 per stat by (L-1)/10, row 4 experience by L/10. */
    public static void loadLevelBonus(String name) {
        try {
            DataInputStream stream = open(name);
            levelBonus = readTable(stream);
            stream.close();
        } catch (IOException ex) {
        }
    }

    private static DataInputStream open(String name) {
        return new DataInputStream(name.getClass().getResourceAsStream("/d/" + name + ".hy"));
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
        // The power of each of the hero's skills at its level: attacks take the percentage of
        // the hero's attack (stat 0), heals of its maximum life (stat 2).
        for (int i = 0; i < GameData.heroSkills[hero].length; ++i) {
            int skill = GameData.heroSkills[hero][i];
            skillPower[skill] = GameData.finalStats[hero][GameData.skillEffects[skill][0] > 0 ? 0 : 2] * GameData.getSkillDamage(skill) / 100;
        }
    }

    /**
     * The party is the front formation, the foes foeCount rows of GameData.enemyData taken
     * in turn from the two script values: [0] sprite, [1] life, [2] attack, [3] defence, [4] name
     * row of enemyPatterns, [6] experience, [7] spirit stones, [8] item won (-1 none).
     */
    public void init() {
        party = new byte[GameData.frontCount + 1];
        foes = new short[foeCount][];
        foeLife = new short[foes.length];
        shown = new short[party.length + foes.length];
        sprites = new Sprite[shown.length];
        for (int i = 0; i < party.length; ++i) {
            party[i] = GameData.frontSlots[i];
            setSkillStats(party[i]);
            sprites[i] = Sprite.copyOf(IconSheets.sprites[party[i]]);
            sprites[i].setPosition(TileMap.getCameraX() + 180, TileMap.getCameraY() + 100 + i * 70, (byte) 2);
        }
        for (int i = 0; i < foes.length; ++i) {
            foes[i] = GameData.enemyData[foeTypes[i % 2]];
            foeLife[i] = foes[i][1];
            sprites[party.length + i] = IconSheets.loadSprite(String.valueOf(foes[i][0]));
            sprites[party.length + i].setPosition(TileMap.getCameraX() + 60, TileMap.getCameraY() + 90 + i * 70, (byte) 0);
        }
        sceneData = foes;
        actor = -1;
        next();
        // The bars share the menu's life-bar sheet, which only an opened menu has loaded.
        if (GameState.lifeBar == null) {
            GameState.lifeBar = IconSheets.loadImageSimple("/u/ui_lifebar");
        }
    }

    public void paint(Graphics g) {
        UiPainter.setFullClip(g);
        g.drawImage(backgroundImage, 0, 0, 0);
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].setVisible(life(i) > 0);
            sprites[i].draw(g);
            if (phase == 4 && shown[i] != 0) {
                UiPainter.drawNumber(g, Math.abs(shown[i]), sprites[i].posX - TileMap.getCameraX(), sprites[i].posY - TileMap.getCameraY() - 40 - timer * 2, shown[i] > 0 ? 3 : 4, 17);
            }
        }
        for (int i = 0; i < foes.length; ++i) {
            if (foeLife[i] > 0) {
                UiPainter.drawText(g, GameData.enemyPatterns[foes[i][4]], 60, 94 + i * 70, 12758616, -1, 17);
                UiPainter.drawHpBar(g, 30, 108 + i * 70, 0, foeLife[i] * 60 / foes[i][1], 60);
            }
        }
        UiPainter.drawFramedBox(g, 0, 226, 240, 94, 0, 1);
        for (int i = 0; i < party.length; ++i) {
            UiPainter.drawText(g, IconSheets.glyphTexts[GameData.unitIndexes[party[i]]], 180, 64 + i * 70, i == actor ? 65280 : 12758616, -1, 17);
            UiPainter.drawStatPair(g, 110, 232 + i * 42, party[i], 100);
        }
        switch (phase) {
            case 0:
            case 1:
                // Commands (attack, skill, item), or the actor's skills with their tooltip.
                for (int i = 0; i < (phase == 0 ? COMMANDS.length : skills.length); ++i) {
                    UiPainter.drawFramedBox(g, 6, 234 + i * 26, 96, 24, 0, i == cursor ? 1 : 5);
                    UiPainter.drawText(g, phase == 0 ? IconSheets.glyphTexts[COMMANDS[i]] : GameData.skillNames[skills[i]], 54, 246 + i * 26, i == cursor ? 65280 : 16776960, -1, 3);
                }
                if (phase == 1) {
                    UiPainter.drawFramedBox(g, 10, 4, 220, 54, 0, 1);
                    for (int i = 0; i < 3; ++i) {
                        UiPainter.drawText(g, GameData.tooltipLines[i], 120, 8 + i * 16, 17, 16776960);
                    }
                }
                break;
            case 2:
                UiPainter.drawImageRegion(g, IconSheets.cursorImage, 14, 0, 11, 11, 0, sprites[target].posX - TileMap.getCameraX() - 5, sprites[target].posY - TileMap.getCameraY() - 56);
                break;
            default:
                break;
        }
    }

    /**
     * Members act in formation order, each through commands, skills and targets, then every
     * living foe strikes a living member; phase 4 shows what an action did.
     */
    public void update() {
        switch (phase) {
            case 0:
                if (actor >= party.length) {
                    action = -1;
                    do {
                        target = (byte) MathUtil.randomBetween(0, party.length - 1);
                    } while (life(target) <= 0);
                    act();
                } else if (SmsPayCanvas.consumeKey(16388)) {
                    cursor = (byte) ((cursor + COMMANDS.length - 1) % COMMANDS.length);
                } else if (SmsPayCanvas.consumeKey(33024)) {
                    cursor = (byte) ((cursor + 1) % COMMANDS.length);
                } else if (SmsPayCanvas.consumeKey(196640)) {
                    if (cursor == 0) {
                        action = -1;
                        aim(false);
                    } else if (cursor == 1) {
                        skills = new byte[0];
                        for (int i = 0; i < GameData.heroSkills[party[actor]].length; ++i) {
                            if (GameData.skillEffects[GameData.heroSkills[party[actor]][i]][13] == 1) {
                                byte[] more = new byte[skills.length + 1];
                                System.arraycopy(skills, 0, more, 0, skills.length);
                                more[skills.length] = GameData.heroSkills[party[actor]][i];
                                skills = more;
                            }
                        }
                        if (skills.length > 0) {
                            phase = 1;
                            cursor = 0;
                            GameData.buildSkillTooltip(skills[0], GameData.skillEffects[skills[0]][2]);
                        }
                    } else {
                        // GameState's pick list of group-3 items reports back through setResult.
                        result = -1;
                        selectedItem = -1;
                        menuContext = 4;
                        GameState.setList(new int[]{51}, new byte[]{3});
                        GameState.openMenu(2);
                        phase = 3;
                    }
                }
                break;
            case 1:
                if (SmsPayCanvas.consumeKey(49412)) {
                    cursor = (byte) ((cursor + 1) % skills.length);
                    GameData.buildSkillTooltip(skills[cursor], GameData.skillEffects[skills[cursor]][2]);
                } else if (SmsPayCanvas.consumeKey(262144)) {
                    phase = 0;
                    cursor = 1;
                } else if (SmsPayCanvas.consumeKey(196640) && GameData.currentStats[party[actor]][3] >= GameData.skillEffects[skills[cursor]][2]) {
                    action = skills[cursor];
                    // A heal (kind below 0) aims at the party; kind 2 or -2 takes its whole side.
                    if (Math.abs(GameData.skillEffects[action][0]) == 2) {
                        act();
                    } else {
                        aim(GameData.skillEffects[action][0] < 0);
                    }
                }
                break;
            case 2:
                if (SmsPayCanvas.consumeKey(12368 | 49412)) {
                    int first = target < party.length ? 0 : party.length;
                    int count = target < party.length ? party.length : foes.length;
                    do {
                        target = (byte) (first + (target - first + 1) % count);
                    } while (life(target) <= 0);
                } else if (SmsPayCanvas.consumeKey(262144)) {
                    phase = 0;
                } else if (SmsPayCanvas.consumeKey(196640)) {
                    act();
                }
                break;
            case 3:
                // Back from the pick list: GameState.close() set the result only for a chosen item.
                menuContext = 0;
                if (result == 2 && itemResult == 0) {
                    action = -2;
                    aim(true);
                } else {
                    phase = 0;
                }
                break;
            case 4:
                if (++timer < 12) {
                    return;
                }
                busy = false;
                int standing = 0;
                int foesStanding = 0;
                for (int i = 0; i < shown.length; ++i) {
                    if (life(i) > 0) {
                        if (i < party.length) {
                            ++standing;
                        } else {
                            ++foesStanding;
                        }
                    }
                }
                if (foesStanding == 0) {
                    finish(true);
                } else if (standing == 0) {
                    finish(false);
                } else {
                    next();
                }
                break;
            case 5:
                // One banner per step, each closed with OK before the next: every member's
                // experience and then its level-ups, the spirit stones, each foe's item.
                if (step < party.length * 2) {
                    if ((step & 1) == 0) {
                        gained = GameData.previewLevelGain(party[step >> 1], exp);
                        SmsPayCanvas.showBannerItemIdx(party[step >> 1], exp);
                    } else if (gained > 0) {
                        SmsPayCanvas.showBannerBase(party[step >> 1], gained);
                        setSkillStats(party[step >> 1]);
                    }
                } else if (step == party.length * 2) {
                    SmsPayCanvas.gainSpirit(spirit);
                } else if (step <= party.length * 2 + foes.length) {
                    if (foes[step - party.length * 2 - 1][8] >= 0) {
                        SmsPayCanvas.showBannerAt(foes[step - party.length * 2 - 1][8], 1);
                    }
                } else {
                    phase = 6;
                    SmsPayCanvas.startFadeOut(14);
                }
                ++step;
                break;
            default:
                break;
        }
    }

    /** The next living unit acts, members in formation order and then the foes. */
    private void next() {
        do {
            actor = (byte) ((actor + 1) % shown.length);
        } while (life(actor) <= 0);
        phase = 0;
        cursor = 0;
    }

    /** Targets the first living member (party) or foe. */
    private void aim(boolean party) {
        phase = 2;
        target = (byte) (party ? 0 : this.party.length);
        while (life(target) <= 0) {
            ++target;
        }
    }

    /** Life of unit u: members first (GameData.currentStats), then foes. */
    private int life(int u) {
        return u < party.length ? GameData.currentStats[party[u]][2] : foeLife[u - party.length];
    }

    /**
     * The actor's action lands: an attack or attacking skill takes the target's defence from its
     * power, at least 1; a heal adds its power up to the maximum life; an item does what
     * GameState.applyItemEffect does and is used up when that succeeds.
     */
    private void act() {
        boolean heal = action == -2 || action >= 0 && GameData.skillEffects[action][0] < 0;
        boolean all = action >= 0 && Math.abs(GameData.skillEffects[action][0]) == 2;
        if (action >= 0) {
            GameData.currentStats[party[actor]][3] -= GameData.skillEffects[action][2];
        }
        for (int u = 0; u < shown.length; ++u) {
            int before = life(u);
            shown[u] = 0;
            // Only members cast skills, so a whole-side heal takes the party and an attack the foes.
            if (before <= 0 || (all ? (u < party.length) != heal : u != target)) {
                continue;
            }
            if (action == -2) {
                if (GameState.applyItemEffect(party[u], selectedItem, 1) == 0) {
                    GameData.takeFromBag(selectedItem, 1, GameData.bagItems, 100);
                    GameData.compactBag();
                }
            } else if (heal) {
                GameData.currentStats[party[u]][2] = (short) Math.min(GameData.finalStats[party[u]][2], before + skillPower[action]);
            } else {
                int power = action >= 0 ? skillPower[action] : actor < party.length ? GameData.currentStats[party[actor]][0] : foes[actor - party.length][2];
                int hurt = Math.max(1, power - (u < party.length ? GameData.currentStats[party[u]][1] : foes[u - party.length][3]));
                if (u < party.length) {
                    GameData.currentStats[party[u]][2] = (short) Math.max(0, before - hurt);
                } else {
                    foeLife[u - party.length] = (short) Math.max(0, before - hurt);
                }
            }
            shown[u] = (short) (before - life(u));
        }
        selectedItem = -1;
        phase = 4;
        timer = 0;
        busy = true;
    }

    /** Paid item 6: every member back to full life, and the party's turn again. */
    public void revive() {
        for (int i = 0; i < party.length; ++i) {
            updateMember(party[i], true);
        }
        actor = -1;
        next();
    }

    /** Refreshes a member's skills after its stats changed; full also refills its life. */
    public void updateMember(int member, boolean full) {
        setSkillStats(member);
        if (full) {
            GameData.currentStats[member][2] = GameData.finalStats[member][2];
        }
    }

    public void dispose() {
        sprites = null;
        foes = null;
        sceneData = null;
    }

    public void setResult(int result) {
        this.result = (byte) result;
    }

    /**
     * Ends the battle: won, the rewards (experience and spirit stones times expMultiplier, the
     * foes' items) and then state 14; lost, the SMS shop's offer to revive on the spot.
     */
    public void finish(boolean victory) {
        if (victory) {
            exp = 0;
            spirit = 0;
            for (int i = 0; i < foes.length; ++i) {
                exp += foes[i][6] * expMultiplier;
                spirit += foes[i][7] * expMultiplier;
            }
            step = 0;
            phase = 5;
        } else {
            SmsPayCanvas.enterScene(-2, true);
        }
    }
}
