/*
 * Loads a scene's resources from bundled files and keeps them in static fields shared across the
 * game: menu images, glyph tables, the level's sprite records and the Sprite objects built from
 * them, the overlay sprites and a single looping MIDI Player. A level is set up by calling
 * loadActorData, which parses the scene's world file into spriteIds, spritePositions and
 * spriteData, and then initLevel, which turns those records into sprites in a slot array.
 * unloadLevel frees the level part, while slots 0 to 2 and the overlays persist until unloadAll.
 * playSound, stopSound and the private music helpers share player, musicId and volumeLevel.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class IconSheets
{
    public static Image titleImage;
    public static Image cursorImage;
    public static Image logoImage;
    /**
     * Six slots; loadImages fills indexes 1 to 5 and leaves index 0 null.
     */
    public static Image[] menuImages;
    /**
     * Flat byte block read by loadGlyphData, sized by the int at the start of the file.
     */
    public static byte[] glyphBitmaps;
    /**
     * Rows of shorts read by loadGlyphData; each row has its own length from the file.
     */
    public static short[][] glyphTexts;
    public static Sprite hudSprite;
    /**
     * Parallel with spritePositions and spriteData by record index. createSprite compares these
     * ids to find earlier records that can share a loaded sprite.
     */
    public static short[] spriteIds;
    /**
     * Each entry is {x, y} as read from the world file.
     */
    public static short[][] spritePositions;
    /**
     * Raw config bytes per record, with bytes 1 and 2 holding the flag bits. buildSprites nulls
     * each entry once its sprite has been configured.
     */
    public static byte[][] spriteData;
    /**
     * Slot array built by buildSprites: root records (flag 0x10) take slots from 0 upward and all
     * other records take slots from 2 upward.
     */
    public static Sprite[] sprites;
    /**
     * Maps a record index to its slot in sprites. buildSprites fills it, and initLevel then
     * replaces it with the array returned by MathUtil.sortByPosY.
     */
    public static int[] spriteIndex;
    /**
     * Record count of the last built level; clearExtraSprites uses it as its upper bound.
     */
    public static int spriteCount;
    public static Sprite bubbleSprite;
    /**
     * Slot 0 is loaded from sprite "301" and any further slots are copies of it.
     */
    public static Sprite[] scriptEffects;
    public static int scriptEffectIndex;
    public static Sprite floatSprite;
    public static Sprite[] effectSprites;
    /**
     * Last requested track; startMusic builds the file name "/u/<id>.mid" from it.
     */
    public static byte musicId;
    /**
     * 0 means sound off; any other value is multiplied by 12 to give the VolumeControl level, e.g.
     * 5 gives 60.
     */
    public static byte volumeLevel;
    /**
     * The only Player kept, null when no music is loaded; startMusic creates a new one only while
     * this is null.
     */
    public static Player player;

    static
    {
        IconSheets.menuImages = new Image[6];

        IconSheets.spriteCount = 0;

        IconSheets.scriptEffectIndex = 0;
        IconSheets.scriptEffects = new Sprite[1];

        IconSheets.effectSprites = new Sprite[30];

        IconSheets.musicId = 1;
        IconSheets.volumeLevel = 0;

        IconSheets.player = null;
    }

    /**
     * Each name gets ".png" appended by loadImage; a missing file leaves null in its slot, because
     * loadImage catches the error.
     */
    public static void loadImages()
    {
        IconSheets.menuImages[1] = loadImageSimple("/u/n1");
        IconSheets.menuImages[2] = loadImageSimple("/u/n2");
        IconSheets.menuImages[3] = loadImageSimple("/u/n3");
        IconSheets.menuImages[4] = loadImageSimple("/u/n4");
        IconSheets.menuImages[5] = loadImageSimple("/u/n5");
        IconSheets.cursorImage = loadImageSimple("/u/c");
    }

    /**
     * SmsPayCanvas.currentScene must already be set, since loadWorldData builds the file name from
     * it.
     */
    public static void loadActorData()
    {
        loadWorldData();
    }

    /**
     * Requires loadActorData first. buildSprites reads spriteIds, spritePositions and spriteData and
     * then drops spriteData, so each initLevel needs a fresh loadActorData.
     */
    public static void initLevel()
    {
        buildSprites();

        // Only the index array is replaced here; the sprites array itself stays in slot order.
        IconSheets.spriteIndex = MathUtil.sortByPosY(IconSheets.spriteIndex);
    }

    public static void loadTileMap()
    {
        TileMap.load();
    }

    public static void loadSceneScript()
    {
        ScriptRunner.loadEventScript();
    }

    /**
     * Frees the level, then the persistent slots and overlays, the tile map, the scene and the
     * item table.
     */
    public static void unloadAll()
    {
        unloadLevel();

        // clearMenuSprites indexes sprites without a null check, so a level must have been built
        // at least once before unloadAll.
        clearMenuSprites();

        TileMap.release();

        if (SmsPayCanvas.scene != null)
        {
            SmsPayCanvas.scene.dispose();
            SmsPayCanvas.scene = null;
        }

        GameData.unloadItemTable();
    }

    /**
     * Leaves slots 0 to 2 and the overlays in place, so root sprites carry into the next level,
     * where initSpriteAt reuses any slot still filled.
     */
    public static void unloadLevel()
    {
        clearLevelData();
        ScriptRunner.reset();
        TileMap.unload();
    }

    private static void clearExtraSprites()
    {
        if (IconSheets.sprites == null)
        {
            return;
        }

        // Starting at 3 keeps slots 0 to 2. The bound is the previous level's spriteCount; for
        // example, 10 records clear slots 3 to 9.
        for (int i = 3; i < IconSheets.spriteCount; i++)
        {
            IconSheets.sprites[i] = null;
        }
    }

    /**
     * Clears the three persistent slots together with the bubble, script effect and float
     * overlays.
     */
    private static void clearMenuSprites()
    {
        for (int i = 0; i < 3; i++)
        {
            IconSheets.sprites[i] = null;
        }

        IconSheets.bubbleSprite = null;

        for (int i = 0; i < IconSheets.scriptEffects.length; i++)
        {
            IconSheets.scriptEffects[i] = null;
        }

        IconSheets.floatSprite = null;
    }

    /**
     * Drops the non-persistent sprites and all three record arrays; a new loadActorData is needed
     * before the next initLevel.
     */
    private static void clearLevelData()
    {
        clearExtraSprites();
        IconSheets.spriteIds = null;
        IconSheets.spritePositions = null;
        IconSheets.spriteData = null;
        // Runs after every reference is dropped, so the freed level data can be reclaimed before
        // the next load.
        System.gc();
    }

    /**
     * Empties the menu slots but keeps the array, so resetOverlaySprites can refill it.
     */
    public static void clearCaches()
    {
        // Also drops UiPainter's shared UI image. Unlike clearMenuSprites, this leaves the sprites
        // array untouched.
        UiPainter.uiImage = null;

        if (IconSheets.floatSprite != null)
        {
            IconSheets.floatSprite = null;
        }

        if (IconSheets.bubbleSprite != null)
        {
            IconSheets.bubbleSprite = null;
        }

        if (IconSheets.scriptEffects != null)
        {
            for (int i = 0; i < IconSheets.scriptEffects.length; i++)
            {
                IconSheets.scriptEffects[i] = null;
            }
        }

        System.gc();
    }

    /**
     * Performs the same steps as loadOverlaySprites, for use after clearCaches. The bubble and
     * float sprites load only when null, but slot 0 of scriptEffects is reloaded on every call;
     * all of them end up hidden.
     */
    public static void resetOverlaySprites()
    {
        if (IconSheets.bubbleSprite == null)
        {
            IconSheets.bubbleSprite = loadSprite("300");
        }

        IconSheets.bubbleSprite.setVisible(false);

        for (int i = 0; i < IconSheets.scriptEffects.length; i++)
        {
            if (i == 0)
            {
                IconSheets.scriptEffects[i] = loadSprite("301");
            }
            else
            {
                // Copies share slot 0's image and tables, so they cost no file reads. With the
                // one-slot array from the static block, this branch is not reached.
                IconSheets.scriptEffects[i] = Sprite.copyOf(IconSheets.scriptEffects[0]);
            }

            IconSheets.scriptEffects[i].setVisible(false);
        }

        if (IconSheets.floatSprite == null)
        {
            IconSheets.floatSprite = loadSprite("105");
        }

        IconSheets.floatSprite.setVisible(false);
    }

    /**
     * Reads "/w/<scene>.hy": a map index byte, two name bytes, an unsigned record count, and then
     * for each record an id, x and y as shorts, a signed length byte and that many config bytes.
     * On IOException the trace is printed and the arrays keep whatever was read.
     */
    private static void loadWorldData()
    {
        try
        {
            final String worldStr = "/w/"
                    + SmsPayCanvas.currentScene
                    + ".hy";

            System.out.println("worldStr==" + worldStr);

            // The path is absolute; the String's class only supplies a Class on which to resolve
            // the resource.
            DataInputStream dis = new DataInputStream(worldStr.getClass().getResourceAsStream(worldStr));

            TileMap.mapIndex = dis.readByte();
            // Each name is the byte's decimal text plus a suffix; a byte of 3 gives "3m" and "3c".
            TileMap.baseName = dis.readByte() + "m";
            TileMap.overlayName = dis.readByte() + "c";

            // Read unsigned, so a level can hold up to 255 records.
            int spritesCount = dis.readUnsignedByte();
            IconSheets.spriteIds = new short[spritesCount];
            IconSheets.spritePositions = new short[spritesCount][2];
            IconSheets.spriteData = new byte[spritesCount][];

            for (int i = 0; i < spritesCount; i++)
            {
                IconSheets.spriteIds[i] = dis.readShort(); // sprite id
                IconSheets.spritePositions[i][0] = dis.readShort(); // spriteX
                IconSheets.spritePositions[i][1] = dis.readShort(); // spriteY

                // Read as a signed byte, so a record holds at most 127 config bytes.
                int dataSize = dis.readByte();
                IconSheets.spriteData[i] = new byte[dataSize];
                for (int j = 0; j < dataSize; j++)
                {
                    IconSheets.spriteData[i][j] = dis.readByte(); // current sprite data bytes
                }
            }

            dis.close();
            System.gc();
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    /**
     * Walks the records in file order, gives each a slot and configures it, then frees the config
     * bytes and loads the overlays. Any exception is printed and the remaining records are
     * skipped.
     */
    private static void buildSprites()
    {
        try
        {
            // Set before the loops so that a later clearExtraSprites clears exactly this level's
            // range.
            IconSheets.spriteCount = IconSheets.spriteIds.length;

            // For example, records [other, root, other] get spriteIndex [2, 0, 3].
            int nextRootSlot = 0;
            int nextOtherSlot = 2;

            IconSheets.sprites = new Sprite[IconSheets.spriteCount];
            IconSheets.spriteIndex = new int[IconSheets.spriteCount];

            for (int i = 0; i < IconSheets.spriteCount; i++)
            {
                int flags = MathUtil.combineBytes(IconSheets.spriteData[i][1], IconSheets.spriteData[i][2]);

                if ((flags & 0x10) != 0)
                {
                    // The slot is recorded before the sprite is created, so a later record with
                    // the same id can find it through spriteIndex in createSprite.
                    IconSheets.spriteIndex[i] = nextRootSlot;
                    initSpriteAt(nextRootSlot, i);
                    nextRootSlot++;
                }
                else
                {
                    IconSheets.spriteIndex[i] = nextOtherSlot;
                    placeSprite(nextOtherSlot, i);
                    nextOtherSlot++;
                }
            }

            // Config bytes are released only after every record has been passed to applyConfig;
            // ids and positions are kept until clearLevelData.
            for (int i = 0; i < IconSheets.spriteCount; i++)
            {
                IconSheets.spriteData[i] = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Reached even when the loop threw, so the overlays exist after a failed build.
        loadOverlaySprites();
    }

    /**
     * Root slots are created only while empty. Each is shown only once GameData.frontCount reaches
     * its slot number; for example, slot 1 stays hidden at progress 0.
     */
    private static void initSpriteAt(int outIndex, int recordIndex)
    {
        // A slot kept from an earlier level keeps its old position and config; for such a slot
        // only visibility is recomputed below.
        if (IconSheets.sprites[outIndex] == null)
        {
            createSprite(outIndex, recordIndex);
            IconSheets.sprites[outIndex].applyConfig(IconSheets.spritePositions[recordIndex], IconSheets.spriteData[recordIndex]);
        }

        if (GameData.frontCount >= outIndex)
        {
            IconSheets.sprites[outIndex].setVisible(true);
        }
        else
        {
            IconSheets.sprites[outIndex].setVisible(false);
        }
    }

    /**
     * Runs at the end of each build. The bubble and float sprites are reused when already loaded,
     * while scriptEffects is rebuilt every time.
     */
    private static void loadOverlaySprites()
    {
        if (IconSheets.bubbleSprite == null)
        {
            IconSheets.bubbleSprite = loadSprite("300");
        }

        IconSheets.bubbleSprite.setVisible(false);

        for (int i = 0; i < IconSheets.scriptEffects.length; i++)
        {
            if (i == 0)
            {
                IconSheets.scriptEffects[i] = loadSprite("301");
            }
            else
            {
                IconSheets.scriptEffects[i] = Sprite.copyOf(IconSheets.scriptEffects[0]);
            }

            IconSheets.scriptEffects[i].setVisible(false);
        }

        if (IconSheets.floatSprite == null)
        {
            IconSheets.floatSprite = loadSprite("105");
        }

        IconSheets.floatSprite.setVisible(false);
    }

    /**
     * Unlike initSpriteAt, this always creates the sprite, since slots from 3 upward are cleared
     * on every unload.
     */
    private static void placeSprite(int outIndex, int recordIndex)
    {
        createSprite(outIndex, recordIndex);

        IconSheets.sprites[outIndex].applyConfig(IconSheets.spritePositions[recordIndex], IconSheets.spriteData[recordIndex]);
    }

    /**
     * Scans earlier records from back to front for the same id and copies that record's sprite;
     * otherwise it reads the file named by the id in decimal. For ids [7, 9, 7], record 2 copies
     * record 0's sprite, which was read from "/n/7.hy". The copy gets none of the source's state;
     * the caller's applyConfig then sets it.
     */
    private static void createSprite(int outIndex, int recordIndex)
    {
        try
        {
            if (recordIndex > 0)
            {
                for (int i = recordIndex - 1; i >= 0; i--)
                {
                    if (IconSheets.spriteIds[recordIndex] == IconSheets.spriteIds[i])
                    {
                        IconSheets.sprites[outIndex] = Sprite.copyOf(IconSheets.sprites[IconSheets.spriteIndex[i]]);
                        return;
                    }
                }
            }

            // A failure is printed, and the slot keeps whatever loadSprite returned, possibly
            // null.
            IconSheets.sprites[outIndex] = loadSprite(IconSheets.spriteIds[recordIndex] + "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads "/n/<id>.hy" in this order: an unsigned part count with 6 bytes per part; a frame
     * count, each frame with its own row count and 6-byte rows; then an animation count, each
     * animation run-length coded. The image comes from "/n/<id>.png". Any exception, including a
     * missing file, makes it return null.
     */
    public static Sprite loadSprite(final String id)
    {
        try
        {
            String spriteStr = "/n/" + id + ".hy";

            DataInputStream dis = new DataInputStream(spriteStr.getClass().getResourceAsStream(spriteStr));

            int partsCount = dis.readUnsignedByte();
            byte[][] partRows = new byte[partsCount][6];
            for (int i = 0; i < partsCount; i++)
            {
                for (int j = 0; j < 6; j++)
                {
                    partRows[i][j] = dis.readByte();
                }
            }

            int framesCount = dis.readUnsignedByte();
            byte[][][] frameRows = new byte[framesCount][][];
            for (int i = 0; i < framesCount; i++)
            {
                int frameRowCount = dis.readUnsignedByte();
                frameRows[i] = new byte[frameRowCount][6];
                for (int j = 0; j < frameRowCount; j++)
                {
                    for (int k = 0; k < 6; k++)
                    {
                        frameRows[i][j][k] = dis.readByte();
                    }
                }
            }

            int aniCount = dis.readUnsignedByte();
            byte[][] animSequences = new byte[aniCount][];
            for (int i = 0; i < aniCount; i++)
            {
                // first half holds run lengths, second half the values to repeat
                int runDataLength = dis.readUnsignedByte();
                byte[] runData = new byte[runDataLength];

                // Only the first half of the bytes adds to the size. For example, runData [2, 1,
                // 5, 7] gives size 3 and expands to [5, 5, 7].
                int expandedSize = 0;
                for (int iv = 0; iv < runDataLength; iv++)
                {
                    runData[iv] = dis.readByte();
                    if (iv < runDataLength >> 1)
                    {
                        expandedSize = expandedSize + runData[iv];
                    }
                }

                animSequences[i] = new byte[expandedSize];
                int index = 0;
                for (int iv = 0; iv < runDataLength >> 1; iv++)
                {
                    for (int j = 0; j < runData[iv]; j++)
                    {
                        animSequences[i][index++] = runData[(runDataLength >> 1) + iv];
                    }
                }
            }

            // The stream is closed only on this path; if an exception is thrown earlier, it is
            // left open.
            Sprite result = new Sprite(loadImage("/n/" + id), partRows, frameRows, animSequences);
            dis.close();
            System.gc();

            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Reads "/d/zk.hy": an int byte count and that many bytes, then a short row count and, for
     * each row, a short length and that many shorts. Errors are swallowed silently, so the tables
     * may be partly filled or unset.
     */
    public static void loadGlyphData()
    {
        try
        {
            final String ZK = "/d/";
            DataInputStream dis = new DataInputStream(ZK.getClass().getResourceAsStream("/d/zk.hy"));

            int byteCount = dis.readInt();
            glyphBitmaps = new byte[byteCount];
            for (int i = 0; i < byteCount; i++)
            {
                glyphBitmaps[i] = dis.readByte();
            }

            int collisionCount = dis.readShort();
            glyphTexts = new short[collisionCount][];
            for (int i = 0; i < collisionCount; i++)
            {
                short rowLength = dis.readShort();
                glyphTexts[i] = new short[rowLength];
                for (int j = 0; j < rowLength; j++)
                {
                    glyphTexts[i][j] = dis.readShort();
                }
            }

            dis.close();
            System.gc();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Appends ".png" and turns any failure into null, so every caller must allow a null image.
     */
    public static Image loadImage(String id)
    {
        try
        {
            return Image.createImage(id + ".png");
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static Image loadImageSimple(String name)
    {
        return loadImage(name);
    }

    /**
     * Returns 1 for every key; each range check returns the same value as the final fallthrough.
     */
    public static byte stageMusic(int key)
    {
        if (key == 0)
        {
            return 1;
        }

        if (key >= 20 && key <= 36)
        {
            return 1;
        }

        if (key == 39)
        {
            return 1;
        }

        if (key >= 43 && key <= 59)
        {
            return 1;
        }

        return 1;
    }

    /**
     * An id of -1 leaves the music as it is. For a new player the volume is applied inside
     * startMusic; this call reapplies it to a player that was already running.
     */
    public static void playSound(byte id)
    {
        if (id != -1)
        {
            startMusic(id);
            switch (IconSheets.volumeLevel)
            {
                case 0:
                    return;
                default:
                    setVolume(IconSheets.volumeLevel * 12);
                    break;
            }
        }
    }

    /**
     * When volumeLevel is 0, startMusic has already released the player, so there is nothing to
     * stop.
     */
    public static void stopSound()
    {
        if (IconSheets.volumeLevel != 0)
        {
            releaseMusic();
        }
    }

    /**
     * Does not replace a player that already exists, so a different id takes effect only after
     * releaseMusic has nulled the player.
     */
    private static void startMusic(byte index)
    {
        IconSheets.musicId = index;
        // With sound off, any player is released, but musicId still records the requested track.
        if (IconSheets.volumeLevel == 0)
        {
            releaseMusic();
            return;
        }

        if (IconSheets.player == null)
        {
            try
            {
                final String midiStr = "/u/"
                        + IconSheets.musicId
                        + ".mid";
                InputStream inputStream = midiStr.getClass().getResourceAsStream(midiStr);
                // The player is realized and prefetched before start; a loop count of -1 repeats
                // the track indefinitely, and the volume is set before start so the first notes
                // play at the chosen level.
                IconSheets.player = Manager.createPlayer(inputStream, "audio/midi");
                IconSheets.player.realize();
                IconSheets.player.prefetch();
                IconSheets.player.setLoopCount(-1);
                setVolume(IconSheets.volumeLevel * 12);
                IconSheets.player.start();
                inputStream.close();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Looks up the control by its short MMAPI name, whose level scale runs from 0 to 100, and also
     * unmutes. A missing player or control, or any exception, is silently ignored.
     */
    private static void setVolume(int level)
    {
        try
        {
            if (IconSheets.player != null)
            {
                VolumeControl volumeControl = (VolumeControl)(IconSheets.player.getControl("VolumeControl"));
                if (volumeControl != null)
                {
                    volumeControl.setLevel(level);
                    volumeControl.setMute(false);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * 400 is Player.STARTED, so a playing track is muted before stop and close. Nulling the field
     * lets the next startMusic build a fresh Player.
     */
    private static void releaseMusic()
    {
        if (IconSheets.player == null)
        {
            return;
        }
        try
        {
            if (IconSheets.player.getState() == 400)
            {
                setVolume(0);
            }
            IconSheets.player.stop();
            IconSheets.player.close();
            IconSheets.player = null;
        }
        catch (MediaException ex)
        {
        }
    }
}
