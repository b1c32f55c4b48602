/*
 * Runs a J2ME game on a Nokia full-screen canvas, with one thread in run() stepping a state
 * machine about every 50 ms. Each loop paints first and then updates, and currentState picks both
 * the draw branch and the update branch. setState resets frameCount, which many states use as a
 * step clock for loading work spread over frames. Almost all data is static and shared with the
 * other game classes. Keys arrive as a bitmask that consumeKey clears entirely, so one press
 * drives one action. A shop sells items by text message, either through sendSms or by handing off
 * to a PayCanvas whose outcome is applied in updateSmsPay, and purchases, save slots and game
 * state live in four record stores whose byte layouts the load and save methods must keep in step.
 */
import com.PayCanvas;
import com.SmsPay;
import com.nokia.mid.ui.FullCanvas;

import gocvn.microedition.io.Connector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Runnable so run() can drive the frame loop on its own thread; the SmsPay side is the
 * updateSmsPay method near the end, which applies a purchase result code to the item under the
 * shop cursor.
 */
public final class SmsPayCanvas extends FullCanvas implements Runnable, SmsPay {
    /**
     * Three ints written and read back with the game state by buildStateBytes and parseState.
     */
    public static int statA = 0;
    public static int statB = 0;
    public static int statC = 0;
    /**
     * State to return to after the pause screen: hideNotify stores it and the -5 branch of
     * updateState restores it when a confirm key is pressed. It stays -1 until the first pause.
     */
    private int savedState = -1;
    /**
     * Selects both the update branch in updateState and the paint branch in drawState. It starts
     * at 1, and the constructor enters 1 again through setState so that state's asset loading
     * runs.
     */
    public static int currentState = 1;
    public static int previousState = -1;
    public static boolean musicEnabled = true;
    public static boolean vibrateEnabled = false;
    /**
     * Loop guard for run(); stopGame clears it, and the loop then exits and destroys the MIDlet.
     */
    private static boolean running = true;
    /**
     * Set by hideNotify and cleared by showNotify; while true, run() only yields and neither
     * paints nor updates.
     */
    private static boolean paused = false;
    /**
     * Counts loop iterations since the last setState; the logo, loading, end and wait states use
     * exact values of it to schedule one-off work.
     */
    public static int frameCount = 0;
    public static Image backgroundImage = null;
    /**
     * Pixel offsets for the scrolling intro scene: slideOffset moves the background down by up to
     * 40 and textOffset scrolls captions upward.
     */
    public static int slideOffset = 0;
    public static int textOffset = 0;
    public static int captionIndex = 0;
    public static boolean transitionDone = false;
    public static byte textIndex;
    public static boolean introActive;
    /**
     * These screen-fade fields are saved and restored with the game state; updateLoading compares
     * screenFadeMode with 2 and 3 to decide whether to reset the screen effect.
     */
    public static byte screenFadeMode = 2;
    public static int screenFadeLevel;
    public static int screenFadeStep;
    public static int screenFadeType;
    public static int screenFadeColor;
    /**
     * One bit per key, filled by keyPressed through keyToFlag: digits 0 to 9 are bits 0 to 9, '#'
     * is 1024, '*' is 2048, the arrows are 4096 to 32768, and select and the two soft keys are
     * 65536 to 262144. Masks such as 196640 combine several keys, here left soft, select and '5'.
     */
    public static int keyFlags = 0;
    /**
     * Inserted into the SMS payload text that setupPrices builds for two of its three number
     * patterns.
     */
    public static String subscriberId;
    private static byte recordFlag = 0;
    private static int purchaseState;
    /**
     * Purchase counters saved in record store gqjl_l3. Indices 0 to 10 count messages sent toward
     * each shop item, -100 marks a permanent unlock (isBlocked treats any value below -99 as
     * owned), and index 17 is the running total, raised by segmentSize per message while below
     * 124.
     */
    public static byte[] getItemCount = new byte[18];
    /**
     * Divides a base price into a message count in getPrice and is the amount added to the running
     * total per message; setupPrices sets it to 1 or 2.
     */
    private static int segmentSize = 2;
    /**
     * Base price for each shop item 0 to 10. getPrice divides it by segmentSize, so a base of 4
     * needs 2 messages at segment size 2 and 4 messages at size 1.
     */
    public static byte[] basePrices = {4, 2, 2, 2, 2, 4, 2, 2, 2, 2, 2};
    /**
     * Single-element text built by buildPriceMessage and wrapped by showMenuMessage after the item
     * description.
     */
    private static String[] messageLines;
    private static String serviceName = "";
    private static String providerName = "";
    private static String supportPhone = "";
    private static String extraText = "";
    /**
     * Line buffer for the purchase detail page, filled from index wrappedCount by wrapLine and
     * wrapLines; it has room for 50 lines.
     */
    private static char[][] wrappedText = new char[50][];
    private static byte wrappedCount;
    /**
     * How many wrapped lines fit on a page; initWrap derives it from the line height.
     */
    private static byte linesPerPage;
    private static short wrapWidth;
    /**
     * First wrapped line shown; handleInput moves it and drawTextList draws from it.
     */
    private static byte scrollTop = 0;
    /**
     * setupPrices does nothing beyond resetting purchaseState unless this is true and loaded is
     * false.
     */
    private static boolean smsReady = false;
    /**
     * Service-centre address read from the wireless.messaging.sms.smsc system property at the
     * start of run(); setupPrices matches number fragments against it.
     */
    public static String smscAddress;
    /**
     * Set to 2 when item 9 is unlocked, both on purchase and when loadRecords finds it owned.
     */
    public static byte priceDivisor = 1;
    private static String smsDestination;
    private static String smsPayload;
    /**
     * Shop item names, indexed by item id like basePrices and getItemCount; menuItems holds ids
     * into this table.
     */
    private static final String[] itemNames = {"Ch\u00e1nh b\u1ea3n k\u00edch ho\u1ea1t", "Ng\u1ef1 ki\u1ebfm phi h\u00e0nh",
            "C\u1ea5p B\u1eadc t\u0103ng l\u00ean hai m\u01b0\u01a1i", "Linh th\u1ea1ch l\u1ec5 bao",
            "Chung c\u1ef1c b\u1ea3o th\u1ea1ch l\u1ec5 bao", "Linh kh\u00ed l\u1ec5 bao",
            "Ph\u1ee5c sinh t\u1ea1i ch\u1ed7", "C\u1eeda h\u00e0ng t\u00f9y th\u00e2n",
            "Linh th\u1ea1ch Kinh Nghi\u1ec7m g\u1ea5p b\u1ed9i",
            "Linh kh\u00ed ti\u00eau hao gi\u1ea3m ph\u00e2n n\u1eeda",
            "S\u1ee7ng v\u1eadt c\u1ea5p \u0111\u00e2\u0300y"};
    /**
     * True while the shop shows its item list or code menu, false while the detail and payment
     * page for menuItems[cursor] is shown.
     */
    public static boolean shopListOpen = false;
    /**
     * Scene id passed to enterScene; back and confirm in handleInput branch on it to decide where
     * to return.
     */
    private static int menuId;
    public static int cursor = 0;
    /**
     * Item ids listed by the current shop screen; cursor indexes this array and itemCount mirrors
     * its length.
     */
    private static byte[] menuItems = {0};
    private static int itemCount;
    private static String[] descriptionLines;
    /**
     * State the shop returns to; enterScene records it unless the shop itself is current.
     */
    public static int returnState;
    /**
     * Spending cap; while it is 0 or below, isMaxReached is false and drawPriceBanner draws
     * nothing.
     */
    private static byte monthlyLimit = -1;
    /**
     * Horizontal marquee offset for drawPriceBanner; openPurchase restarts it at 20.
     */
    private static int scrollOffset = 0;
    public boolean payResult = false;
    /**
     * Index of the first wrapped line after the item description; wrapLines sets it to the line
     * count through the description.
     */
    public static short visibleLines = 0;
    /**
     * Glyph text ids shown as the three code-menu buttons: 26 closes the menu, and 100 or 101 open
     * a GameState menu.
     */
    public static short[] shopMenuIds = {101, 100, 26};
    public static int shopMenuCursor = 0;
    public boolean payConfirmed = false;
    private static String altCodeA = "";
    private static String altCodeB = "";
    public static boolean smsEnabled = true;
    public static boolean showSoundPrompt = true;
    private static boolean loaded = false;
    public static int backColor;
    public static String deviceCode;
    private static int introPhase;
    private static Image progressBar;
    /**
     * Title-menu page ids in display order; pageSelect indexes it and updatePress dispatches on
     * the chosen id.
     */
    public static byte[] pageOrder;
    private static byte pageTotal;
    private static byte pageSelect;
    private short labelWidth = 0;
    /**
     * Title artwork: slot 0 is the logo-screen image and slot 2 the title backdrop; releaseImages
     * and resetIntro clear them.
     */
    private static Image[] menuImages;
    /**
     * Counters for the timer screen (state 6); see updateTimer.
     */
    private static int exitTimer;
    private static boolean exitArmed;
    /**
     * Save slot 0 or 1 picked on the save screen; saveGame and updateLoading map it to store
     * gqjl_l1 or gqjl_l2.
     */
    public static int activeSlot;
    /**
     * Sub-screen of the save menu: 0 picks a slot, 1 confirms a new game, 2 chooses continue or
     * delete, 3 confirms deletion.
     */
    public static int saveSub;
    public static int saveSelect;
    public static String[] listTexts;
    private static int listScroll;
    private static int listCount;
    private static int listPerPage;
    public static int listTotal;
    /**
     * Scene index used for sceneNames in the header and for stage music; saved and restored with
     * the game state.
     */
    public static byte currentScene;
    public static boolean startGame;
    public static boolean continueGame;
    private static boolean fadingOut;
    public static boolean scriptBattle;
    public static boolean mapBattle;
    /**
     * Chooses the updateLoading path: 0 loads the state-6 branch, and other values take the battle
     * or new/continue path.
     */
    public static byte gameMode;
    public static boolean fadeActive;
    public static String tipText;
    public static char[] tipChars;
    private static int fadeTarget;
    /**
     * Five fade parameters set by setFade: cell size, row count, direction (+1 reveal, -1 cover),
     * pattern 0 to 7, and step.
     */
    public static int[] fadeParams;
    public static ScriptVars scene;
    public static int sceneState;
    public static boolean luckFailed;
    private static Image effectImage;
    private static int effectX;
    private static int effectW;
    private static int effectH;
    private static int effectDestX;
    private static int effectDestY;
    private static int effectCount;
    private static int effectStep;
    public static boolean resumeAfterDialog;
    /**
     * Up to 64 story flags; unlockFlag and clearFlag set and clear single bits.
     */
    public static long flagBits;
    public static byte slotCount;
    public static byte[] slotValues;
    /**
     * Each of these four arrays holds 40 longs, or 2560 bits, addressed as word id / 64 and bit id
     * % 64.
     */
    public static long[] triggerFlags;
    public static long[] chestFlags;
    public static long[] doneFlags;
    public static long[] seenFlags;
    public static long extraFlags;
    public static int listPos;
    private static boolean listShown;
    private static int listLen;
    private static int listVisible;
    private static int listOffset;
    private static String[] listItems;
    private static int listHeight;
    private static int listAnim;
    /**
     * Ten rising number effects: [0] is an active flag, [1] the rise in pixels, [2] the amount
     * shown; showFloat fills them in a ring and drawPlayer animates them.
     */
    private int[][] floatEffects = new int[10][5];
    private int floatIndex = 0;
    private static boolean bannerShown;
    private static int bannerType;
    public static byte bannerArg;
    /**
     * Glyph codes drawn as the banner's first line; cleared when the banner closes.
     */
    private static short[] bannerGlyphs;
    private static byte bannerGroup;
    private static byte bannerIndex;
    private static int bannerValue;
    private static int bannerTick;
    private static int pendingAction;
    private static int targetActor;
    public static int selectedItem;
    /**
     * Height of banners, name tags and the header box, fixed at class initialization as the font
     * height plus 6.
     */
    private static final int bannerHeight;
    /**
     * The scene-name header is drawn while this is below 40, and each draw adds 1, so it shows for
     * 40 painted frames after a reset to 0.
     */
    public static byte headerTimer;
    public static boolean inFlight;
    public static boolean soundAsked;
    public static boolean codeMenuOpen;
    /**
     * Frames of input to swallow after script-driven activity stops; see updateGameplay.
     */
    private int idleTimer = -1;
    private static int savedItem;
    private static int savedTargetActor;
    /**
     * Dialog kind passed to showDialog; it picks the title text, title colour and whether a speech
     * bubble is shown.
     */
    private static byte messageType;
    public static boolean messageShown;
    private static boolean messageSkip;
    private static char[] messageChars;
    private static int messageEnd;
    private static int messageStart;
    private static String messageTitle;
    private static int messageWidth;
    private static int messageDelay;
    private static int fontColor;
    public static boolean needSave;
    public static int exitCount;
    private static boolean pressAnyKey;
    /**
     * These bytes and ints form the tail of the save index record in gqjl_l0; here only
     * unlockCount, saveFlags and, in saveAll, saveE are changed.
     */
    private static byte saveA;
    private static byte saveB;
    private static byte unlockCount;
    private static byte saveD;
    private static byte saveE;
    private static int saveF;
    private static int saveFlags;
    /**
     * Party summary per save slot, 26 bytes each: [0..2] front slots, [3] front count (-1 marks an
     * empty slot), [4..10] levels of members 0 to 6, [11] queued count, [12..18] reserve slots,
     * [19] turn counter, [20] back count, [21..25] back slots.
     */
    public static byte[][] saveSlots;
    /**
     * Slot marked as last saved; drawSaveSlots draws a marker on it and resetSaves sets it back to
     * -1.
     */
    public static byte selectedSave;
    /**
     * Single handle reused by every load and save method; each one opens its own store into it
     * before use.
     */
    private static RecordStore recordStore;
    /**
     * Slot whose summary parseState copies into the party and buildSaveBytes refreshes;
     * loadRecordStore and saveRecordStore set it from the store name before either runs.
     */
    private static byte saveIndex;
    /**
     * Created on the first new or continued game in updateLoading; openPurchase hands unpaid items
     * to it and switches the display to it.
     */
    public static PayCanvas payCanvas;

    static {
        // Orange fill (0xFFA300) used behind the splash logo.
        backColor = 16753408;
        deviceCode = "";
        introPhase = 0;
        pageTotal = 0;
        pageSelect = 0;
        menuImages = new Image[3];
        exitTimer = 0;
        exitArmed = false;
        activeSlot = 0;
        saveSub = 0;
        saveSelect = 0;
        listScroll = 0;
        listCount = 0;
        listPerPage = 0;
        listTotal = 0;
        currentScene = 7;
        startGame = false;
        continueGame = false;
        fadingOut = false;
        scriptBattle = false;
        mapBattle = false;
        gameMode = -1;
        fadeActive = false;
        tipText = null;
        tipChars = null;
        fadeParams = new int[5];
        effectImage = null;
        effectX = 202;
        effectW = 25;
        effectH = 19;
        resumeAfterDialog = false;
        flagBits = 0L;
        slotCount = 100;
        // Sized from slotCount, so it holds 100 entries; buildStateBytes writes this length first
        // and parseState reads that many bytes back.
        slotValues = new byte[slotCount];
        triggerFlags = new long[40];
        chestFlags = new long[40];
        doneFlags = new long[40];
        seenFlags = new long[40];
        extraFlags = 0L;
        listPos = 0;
        listShown = false;
        listLen = 0;
        listVisible = 0;
        listOffset = 0;
        listItems = null;
        listHeight = 0;
        listAnim = 0;
        bannerShown = false;
        bannerType = -100;
        bannerArg = -99;
        bannerGroup = -1;
        bannerIndex = -1;
        bannerValue = -1;
        bannerTick = 0;
        pendingAction = -1;
        targetActor = -100;
        selectedItem = -1;
        // Evaluated once when the class is initialized, so later font changes do not resize
        // banners.
        bannerHeight = GameText.fontHeight + 6;
        headerTimer = 0;
        inFlight = false;
        soundAsked = false;
        codeMenuOpen = false;
        savedItem = -1;
        savedTargetActor = -1;
        messageType = 0;
        messageShown = false;
        messageSkip = false;
        messageEnd = 0;
        messageStart = 0;
        messageTitle = "";
        messageWidth = 0;
        messageDelay = 0;
        needSave = false;
        exitCount = 0;
        pressAnyKey = false;
        saveA = 0;
        saveB = 0;
        unlockCount = 0;
        saveD = 0;
        saveE = 0;
        saveF = 0;
        saveFlags = 0;
        // Byte 3 of each slot is -1, which the save screen reads as an empty slot.
        saveSlots = new byte[][]{{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1},
                {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1}};
        selectedSave = -1;
        saveIndex = 0;
    }

    /**
     * If probeSmsSupport's send attempt returns without an exception, the game loop is stopped
     * before it starts; either way the logo state is entered, loading its images.
     */
    public SmsPayCanvas() {
        if (probeSmsSupport()) {
            stopGame();
        }
        enterMenu();
    }

    /**
     * Canvas callback when the screen is hidden: it silences sound and switches to the pause
     * screen (-5), keeping the interrupted state in savedState. Nothing happens once the loop has
     * stopped or while in state -2 or -4.
     */
    public final void hideNotify() {
        if (!running) {
            return;
        }
        if (currentState == -2) {
            return;
        }
        if (currentState == -4) {
            return;
        }
        IconSheets.stopSound();
        // Skipping the pause state itself keeps a second hide from overwriting savedState with -5,
        // which would leave nowhere to resume to.
        if (currentState != -5) {
            savedState = currentState;
        }
        setState(-5);
        paused = true;
    }

    /**
     * Lets run() resume and drops keys held across the interruption; sendSms also calls it after
     * each send attempt. The game stays on the pause screen until a confirm key.
     */
    public final void showNotify() {
        paused = false;
        clearKeys();
    }

    /**
     * Switches state, resets frameCount so staged loaders start at step 0, and runs the init for
     * the states that have one, for example 7 to pick a loading tip or 16 to reset the save-menu
     * cursor.
     */
    public static void setState(final int newState) {
        if (previousState != currentState) {
            previousState = currentState;
        }
        currentState = newState;
        frameCount = 0;
        switch (currentState) {
            case -1:
                initIntro();
                break;
            case 1:
                loadAssets();
                break;
            case 5:
                initList();
                break;
            case 7:
                initLoading();
                break;
            case 10:
                resumeMusic();
                break;
            case 11:
                initAllItems();
                break;
            case 13:
                resetGameState();
                break;
            case 14:
                initBattleReturn();
                break;
            case 15:
                clearPress();
                break;
            case 16:
                resetSave();
                break;
            default:
                break;
        }
        // Clearing keys here keeps the key that caused the switch from being seen again by the new
        // state's first update.
        clearKeys();
    }

    private static void stopGame() {
        IconSheets.stopSound();
        running = false;
    }

    /**
     * Frame loop for the whole game. It paints before it updates, so work a state does at a given
     * frameCount shows up in the next painted frame, which lets the loaders repaint progress
     * between heavy steps.
     */
    public final void run() {
        // Read only when SMS purchases are enabled; setupPrices inspects it later.
        if (smsEnabled) {
            smscAddress = System.getProperty("wireless.messaging.sms.smsc");
        }
        while (running) {
            if (paused) {
                Thread.yield();
                continue;
            }
            // During a square fade only painting happens, every 20 ms; frameCount and updates are
            // frozen until drawFade ends the fade after 21 painted frames.
            if (fadeActive) {
                sleepMillis(20);
                repaint();
                serviceRepaints();
                continue;
            }
            frameCount++;
            // Targets 50 ms per frame, about 20 frames per second; the sleep at the end waits out
            // whatever is left.
            final long frameEnd = System.currentTimeMillis() + 50L;
            // Script states 8, 9, 10 and 18 execute and replay the running script before painting.
            switch (currentState) {
                case 8:
                case 9:
                case 10:
                case 18:
                    ScriptRunner.executeScript();
                    ScriptRunner.replayRecorded();
                    break;
                default:
                    break;
            }
            repaint();
            serviceRepaints();
            updateState();
            // An injected key during a cutscene is handed to the menu updater once and then
            // released, so keyPressed accepts real keys again.
            if (ScriptRunner.inCutscene && ScriptRunner.keyInjected) {
                GameState.updateMenu();
                ScriptRunner.keyInjected = false;
            }
            // When a frame overruns its 50 ms no sleep happens and the next frame starts at once.
            if (frameEnd > System.currentTimeMillis()) {
                sleepMillis(frameEnd - System.currentTimeMillis());
            }
        }
        Midlet.instance.destroyApp(true);
        Midlet.instance = null;
    }

    /**
     * Overlay drawn last in every frame while a script effect has a background image. With
     * imageAnchor -1 the image slides down 2 px per frame to 40 px, then a back prompt appears,
     * and right soft ends it by setting two effect frames and marking the transition done.
     * Captions scroll up 1 px per frame until textOffset passes 100.
     */
    private static void drawIntroScene(final Graphics g) {
        if (ScriptRunner.effectActive && backgroundImage != null) {
            UiPainter.fillScreen(g, 0);
            if (ScriptRunner.imageAnchor == -1) {
                if (!transitionDone) {
                    if (slideOffset >= 40) {
                        UiPainter.drawText(g, "Quay l\u1ea1i", 240 - GameText.fontWidth * 2, 320 - GameText.lineHeight, 0, 12758616);
                        if (consumeKey(262144)) {
                            ScriptRunner.effectFrames = 2;
                            transitionDone = true;
                        }
                    } else {
                        slideOffset += 2;
                    }
                }
                if (textOffset <= 100) {
                    textOffset++;
                }
            }
            // Shift binds looser than minus, so x is (240 - width) >> 1, centring the image; a 200
            // px image lands at x 20.
            UiPainter.drawImageFlipped(g, backgroundImage, 0, 240 - backgroundImage.getWidth() >> 1, slideOffset, 0);
            // Each caption line is centred by its character count times fontWidth, and line i sits
            // at 300 + i * lineHeight - textOffset, so all lines rise together.
            for (int i = 0; i < GameText.dialogLines[captionIndex].length; i++) {
                UiPainter.drawText(g, GameText.dialogLines[captionIndex][i],
                        240 - GameText.dialogLines[captionIndex][i].length() * GameText.fontWidth >> 1,
                        300 - -i * GameText.lineHeight - textOffset, 0, 12758616);
            }
            if (WeatherEffect.state == 1) {
                WeatherEffect.paint(g);
            }
        }
    }

    /**
     * Scrolls the wrapped intro text upward 2 px per frame until textOffset exceeds the block
     * height, lineCount * lineHeight; only then does the back prompt appear, and right soft closes
     * it.
     */
    private static void drawIntroText(final Graphics g) {
        if (introActive && ScriptRunner.effectActive) {
            UiPainter.fillScreen(g, 0);
            if (!transitionDone) {
                if (textOffset <= GameText.lineCount * GameText.lineHeight) {
                    textOffset += 2;
                } else {
                    UiPainter.drawText(g, "Quay l\u1ea1i", 240 - GameText.fontWidth * 2, 320 - GameText.lineHeight, 0, 12758616);
                    if (consumeKey(262144)) {
                        ScriptRunner.effectFrames = 2;
                        transitionDone = true;
                        introActive = false;
                    }
                }
            }
            GameText.setLineWidth((short) (240 - GameText.fontWidth * 2));
            // Re-wrapped on every call, so textIndex may change between frames; lines are drawn
            // with Graphics anchor TOP|LEFT (20) at x 14.
            GameText.wrapText(GameText.introText[textIndex].toCharArray());
            g.setColor(16777215);
            g.setFont(GameText.font);
            for (int i = 0; i < GameText.lineCount; i++) {
                g.drawChars(GameText.wrappedLines[GameText.firstLine + i], 0, GameText.wrappedLines[GameText.firstLine + i].length, 14,
                        220 + i * GameText.lineHeight - textOffset, 20);
            }
        }
    }

    public static void sleepMillis(final long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Runs the update for the current state unless a UiPainter message or notice is up, in which
     * case the whole game waits a frame.
     */
    private void updateState() {
        if (UiPainter.messageVisible) {
            return;
        }
        if (UiPainter.noticeVisible) {
            return;
        }
        switch (currentState) {
            case -5:
                // Confirm on the pause screen resumes savedState, restarting music except for
                // states -2 and -4, which hideNotify never pauses anyway.
                if (consumeKey(196640)) {
                    if (savedState != -2 && savedState != -4) {
                        IconSheets.playSound(IconSheets.musicId);
                    }
                    setState(savedState);
                }
                break;
            case -2:
                handleInput();
                break;
            case -1:
                updateSplash();
                break;
            case 1:
                updateIntro();
                break;
            case 3:
                updateSound();
                break;
            case 4:
                updatePress();
                break;
            case 5:
                updateList();
                break;
            case 6:
                updateTimer();
                break;
            case 7:
                updateLoading();
                break;
            case 8:
                updateBattle();
                break;
            case 9:
            case 18:
                if (!ScriptRunner.updateEffectTimer()) {
                    updateWorld();
                }
                break;
            case 10:
                if (!ScriptRunner.updateEffectTimer()) {
                    updateGameplay();
                }
                break;
            case 11:
                updateGameMenu();
                break;
            case 12:
                updateConfirm();
                break;
            case 13:
                startIntroLoad();
                break;
            case 14:
                updateEnd();
                break;
            case 15:
                updateWait();
                break;
            case 16:
                updateSaveSlotsScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Delegates all drawing to drawState.
     */
    public final void paint(final Graphics g) {
        drawState(g);
    }

    /**
     * Draws the current state, then the shared overlays: UiPainter message and notice, the square
     * fade, and the intro scene, in that order so the intro covers everything else.
     */
    private void drawState(final Graphics g) {
        switch (currentState) {
            case -5:
                UiPainter.fillScreen(g, 0);
                UiPainter.drawText(g, "Tr\u00f2 ch\u01a1i t\u1ea1m d\u1eebng", 120, 160, 33, 16777215);
                UiPainter.drawText(g, "Nh\u1ea5n ok ti\u1ebfp t\u1ee5c", 120, 318, 33, 16777215);
                break;
            case -2:
                drawMenu(g);
                break;
            case -1:
                drawSplash(g);
                break;
            case 1:
                drawLogo(g);
                break;
            case 3:
                drawSound(g);
                break;
            case 4:
                drawPressKey(g);
                break;
            case 5:
                drawList(g);
                break;
            case 7:
                drawLoading(g);
                break;
            case 8:
                drawBattle(g);
                break;
            case 9:
                drawWorld(g);
                UiPainter.updateEffects(g);
                break;
            case 10:
                drawMain(g);
                UiPainter.updateEffects(g);
                break;
            case 11:
                drawGameMenu(g);
                break;
            case 12:
                drawExitConfirm(g);
                break;
            case 13:
                drawTitleReturn(g);
                break;
            case 14:
                drawBattleReturn(g);
                break;
            case 15:
                drawPress(g);
                break;
            case 16:
                drawSaveMenu(g);
                break;
            // State 18 paints the world and then blacks it out unless a fade is running, leaving
            // only the banner, dialog, list or panel visible on black.
            case 18:
                drawWorld(g);
                if (!fadeActive) {
                    UiPainter.fillScreen(g, 0);
                }
                if (bannerShown) {
                    drawBannerBox(g);
                    break;
                }
                if (messageShown) {
                    drawDialog(g);
                    break;
                }
                if (listShown) {
                    drawListBox(g);
                    break;
                }
                if (GameData.menuOpen) {
                    GameData.paintPanel(g);
                }
                break;
            default:
                break;
        }
        UiPainter.drawMessage(g);
        UiPainter.drawNotice(g);
        drawFade(g);
        drawIntroScene(g);
    }

    /**
     * Adds the key's bit to keyFlags unless the script has injected a key this frame.
     */
    public final void keyPressed(final int keyCode) {
        if (!ScriptRunner.keyInjected) {
            keyFlags |= keyToFlag(keyCode);
        }
    }

    /**
     * Clears only the released key's bit, so other held keys stay set.
     */
    public final void keyReleased(final int keyCode) {
        keyFlags &= ~keyToFlag(keyCode);
    }

    /**
     * Non-consuming check used for held movement and scrolling, which repeats every frame while
     * the key is down.
     */
    public static boolean isKeyHeld(final int flag) {
        return (keyFlags & flag) != 0x0;
    }

    /**
     * On a hit it clears every key bit, not just the matched one, so at most one consumeKey per
     * frame succeeds; checks chained with || or else-if therefore never act twice.
     */
    public static boolean consumeKey(final int flag) {
        final boolean hit = (keyFlags & flag) != 0x0;
        if (hit) {
            clearKeys();
        }
        return hit;
    }

    /**
     * True if any key bit is set, clearing them all; used by "press any key" screens.
     */
    public static boolean anyKeyPressed() {
        final boolean hit = keyFlags != 0;
        if (hit) {
            clearKeys();
        }
        return hit;
    }

    public static void clearKeys() {
        keyFlags = 0;
    }

    /**
     * Translates key codes to keyFlags bits; unknown codes map to 0 and so never set a bit.
     */
    private static int keyToFlag(final int keyCode) {
        switch (keyCode) {
            // These negative codes are the ones Nokia devices report for the soft, select and
            // arrow keys: -6 and -7 soft keys, -5 select, -1 to -4 up, down, left and right.
            case -7: {
                return 262144;
            }
            case -6: {
                return 131072;
            }
            case -5: {
                return 65536;
            }
            case -4: {
                return 8192;
            }
            case -3: {
                return 4096;
            }
            case -2: {
                return 32768;
            }
            case -1: {
                return 16384;
            }
            // 35, 42 and 48 to 57 are the ASCII codes of '#', '*' and '0' to '9'; each digit d
            // maps to bit 1 << d.
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            default: {
                return 0;
            }
        }
    }

    private static void enterMenu() {
        setState(1);
    }

    /**
     * Integer division: base 2 at segment size 2 gives 1 message, base 4 at size 1 gives 4, and
     * base 2 at size 4 would give 0.
     */
    private static int getPrice(final int index) {
        return basePrices[index] / segmentSize;
    }

    private static int getBasePrice(final int index) {
        return basePrices[index];
    }

    /**
     * Builds the purchase prompt for the item under the cursor into messageLines, then wraps it
     * with the description. Owned items produce nothing.
     */
    private static void buildPriceMessage() {
        if (isBlocked(menuItems[cursor])) {
            return;
        }
        // Only reachable when a positive monthlyLimit has been reached by the spent total at index
        // 17.
        if (isMaxReached()) {
            messageLines = new String[] { "\u0110\u1ea1t ti\u00eau ph\u00ed h\u1ea1n m\u1ee9c cao nh\u1ea5t?" };
        }
        else if (isPaidOff()) {
            // Items needing more than one message also say which message comes next; at this point
            // remainingSegments() is 0, so it always reads 1.
            if (getPrice(menuItems[cursor]) > 1) {
                messageLines = new String[] { new StringBuffer().append("T\u01b0 ph\u00ed").append(getBasePrice(menuItems[cursor]))
                        .append("C\u1ea7n g\u1eedi \u0111i").append(getPrice(menuItems[cursor]))
                        .append("Kh\u1ea5u tr\u1eeb ph\u00ed tin nh\u1eafn. Th\u1ec9nh \u0111i\u00ea\u0309m ki\u0301ch [\u1ea5n v\u00e0o] tr\u1ec9a h\u1ea1t \u0111\u1ec7")
                        .append(remainingSegments() + 1).append("\u0110em l\u1ef1a ch\u1ecdn s\u1eed d\u1ee5ng").append(serviceName)
                        .append("Cung c\u1ea5p").append(providerName).append(", tin t\u1ee9c ph\u00ed").append(segmentSize)
                        .append("Nguy\u00ean/\u0111\u1ea7u ( kh\u00f4ng thu ph\u00ed ). Ph\u1ee5c v\u1ee5 kh\u00e1ch h\u00e0ng \u0111i\u1ec7n tho\u1ea1i: 113 :D")
                        .append(supportPhone).toString() };
            }
            else {
                messageLines = new String[] { new StringBuffer().append("T\u01b0 ph\u00ed").append(getBasePrice(menuItems[cursor]))
                        .append("C\u1ea7n g\u1eedi \u0111i").append(getPrice(menuItems[cursor]))
                        .append("Kh\u1ea5u tr\u1eeb ph\u00ed tin nh\u1eafn.l\u1ef1a ch\u1ecdn s\u1eed d\u1ee5ng")
                        .append(serviceName).append("Cung c\u1ea5p").append(providerName).append(", tin t\u1ee9c ph\u00ed").append(segmentSize)
                        .append("Nguy\u00ean/\u0111\u1ea7u ( kh\u00f4ng thu ph\u00ed ). Ph\u1ee5c v\u1ee5 kh\u00e1ch h\u00e0ng \u0111i\u1ec7n tho\u1ea1i: 113 :D")
                        .append(supportPhone).toString() };
            }
        }
        else {
            // Mid-purchase text: messages already sent and messages still needed. With price 4 and
            // one message sent, remainingSegments() is 1 % 4 = 1 and 3 remain.
            messageLines = new String[] { new StringBuffer().append("Th\u00e0nh c\u00f4ng g\u1eedi \u0111i").append(remainingSegments())
                    .append("C\u1ea7n g\u1eedi \u0111i").append(getPrice(menuItems[cursor]) - remainingSegments())
                    .append("\u0110em l\u1ef1a ch\u1ecdn s\u1eed d\u1ee5ng").append(serviceName).append("Cung c\u1ea5p")
                    .append(providerName).append(", tin t\u1ee9c ph\u00ed").append(segmentSize)
                    .append("Nguy\u00ean/\u0111\u1ea7u ( kh\u00f4ng thu ph\u00ed ). Ph\u1ee5c v\u1ee5 kh\u00e1ch h\u00e0ng \u0111i\u1ec7n tho\u1ea1i: 113 :D")
                    .append(supportPhone).toString() };
        }
        showMenuMessage();
    }

    private static void initWrap(final short width) {
        wrappedCount = 0;
        linesPerPage = (byte)(270 / (GameText.lineHeight + 5));
        wrapWidth = width;
    }

    /**
     * Width-based wrap appended at wrappedText[wrappedCount]. Each line reserves two font widths
     * of margin; when adding character i reaches wrapWidth, the line ends before i, and i starts
     * the next line's width count. The last character closes the line including itself if it still
     * fits.
     */
    private static void wrapLine(final char[] text) {
        int lineStart = 0;
        int widthSum = GameText.fontWidth << 1;
        for (int i = 0; i < text.length; ++i) {
            widthSum += GameText.font.charWidth(text[i]);
            if (widthSum >= wrapWidth || i == text.length - 1) {
                // If the last character overflowed, end is i and that character is left to the
                // single-character line appended after the loop.
                final int end = (widthSum < wrapWidth) ? (i + 1) : i;
                wrappedText[wrappedCount] = new char[end - lineStart];
                for (int j = 0; j < wrappedText[wrappedCount].length; ++j) {
                    wrappedText[wrappedCount][j] = text[lineStart + j];
                }
                // Starts the next line's width with the margin plus character i, since i begins
                // that line.
                widthSum = (GameText.fontWidth << 1) + GameText.font.charWidth(text[i]);
                lineStart = end;
                ++wrappedCount;
            }
        }
        // Catches a final character that did not fit on the previous line; it becomes a
        // one-character line.
        if (lineStart < text.length) {
            wrappedText[wrappedCount] = new char[] { text[lineStart] };
            ++wrappedCount;
        }
    }

    /**
     * Loads the purchase record from gqjl_l3, not a save slot.
     */
    private static void loadSlot() {
        loadRecords();
    }

    private static void loadEffectSprite() {
        IconSheets.hudSprite = IconSheets.loadSprite("303");
        IconSheets.hudSprite.setVisible(true);
    }

    /**
     * Chooses the SMS destination, payload text, segment size and the service texts. It always
     * resets purchaseState to 99 first and leaves the other fields unchanged when smsReady is
     * false or loaded is true.
     */
    private static void setupPrices() {
        purchaseState = 99;
        if (!smsReady || loaded) {
            return;
        }
        // The service-centre address is matched by substring against two fixed lists of number
        // fragments; the first list that matches sets the fields and returns.
        if (!"".equals(smscAddress) && smscAddress != null) {
            if (smscAddress.indexOf("1380093") >= 0 || smscAddress.indexOf("1380094") >= 0 || smscAddress.indexOf("1380073") >= 0 || smscAddress.indexOf("1380074") >= 0 || smscAddress.indexOf("1380043") >= 0 || smscAddress.indexOf("1380079") >= 0 || smscAddress.indexOf("1380070") >= 0 || smscAddress.indexOf("1380029") >= 0 || smscAddress.indexOf("1380091") >= 0 || smscAddress.indexOf("1380087") >= 0 || smscAddress.indexOf("1380088") >= 0 || smscAddress.indexOf("1380069") >= 0 || smscAddress.indexOf("1380023") >= 0) {
                segmentSize = 2;
                smsDestination = "10086";
                smsPayload = new StringBuffer().append("DN").append(deviceCode).toString();
                serviceName = "C\u00f4ng ty";
                providerName = "T\u00e1c ph\u1ea9m tr\u00f2 ch\u01a1i";
                supportPhone = "0731-55500000 ";
                extraText = "\u300aThi\u00ean ki\u1ebfp bi\u1ebfn \u2013 Qu\u1ef7 ki\u1ebfm linh \u300b:";
                return;
            }
            if (smscAddress.indexOf("1380055") >= 0 || smscAddress.indexOf("1380056") >= 0 || smscAddress.indexOf("1380077") >= 0 || smscAddress.indexOf("1380085") >= 0 || smscAddress.indexOf("1380025") >= 0 || smscAddress.indexOf("1380051") >= 0 || smscAddress.indexOf("1380052") >= 0 || smscAddress.indexOf("1380097") >= 0 || smscAddress.indexOf("1380045") >= 0 || smscAddress.indexOf("1380047") >= 0 || smscAddress.indexOf("1380048") >= 0 || smscAddress.indexOf("1380099") >= 0 || smscAddress.indexOf("1380090") >= 0 || smscAddress.indexOf("1380057") >= 0 || smscAddress.indexOf("1380058") >= 0 || smscAddress.indexOf("13800755") >= 0) {
                segmentSize = 1;
                smsDestination = "10660000000";
                smsPayload = new StringBuffer().append("8888 ").append(subscriberId).append(" 38").toString();
                serviceName = "Vi\u1ec7t nam mu\u00f4n n\u0103m";
                providerName = "Tr\u00f2 ch\u01a1i Phong V\u00e2n b\u1ea3ng";
                supportPhone = "4000000000 ";
                extraText = "";
                return;
            }
        }
        // No address, or no match in either list, falls through to this default set, which uses
        // segment size 2.
        segmentSize = 2;
        smsDestination = "10086";
        smsPayload = new StringBuffer().append("A63 ").append(subscriberId).append(" 01 38").toString();
        serviceName = "Wapsite gamesite.example";
        providerName = "Tr\u00ean l\u00f2ng b\u00e0n tay gi\u1ea3i tr\u00ed nghi\u1ec7p v\u1ee5";
        supportPhone = "010-55500000 ";
        extraText = "";
    }

    /**
     * Attempts a send and reports true only if it returns normally; any exception thrown by the
     * attempt gives false.
     */
    private static boolean probeSmsSupport() {
        try {
            ((MessageConnection) null).send(null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tells whether an item is already owned. Item 2 becomes owned as soon as member 0 is above
     * level 98, and a negative count on it is otherwise reset to 0; item 1 also counts as owned
     * once soundAsked is set.
     */
    private static boolean isBlocked(final int index) {
        if (index == 2) {
            if (GameData.getLevel(0) > 98) {
                getItemCount[index] = -100;
            }
            else if (getItemCount[index] < 0) {
                getItemCount[index] = 0;
            }
        }
        if (index == 1 && soundAsked) {
            return true;
        }
        return getItemCount[index] < -99;
    }

    /**
     * Gate used before a feature: for index 1, with SMS enabled and item 0 not owned, it opens the
     * purchase of item 0 (scene -5) and returns false. Every other case returns true.
     */
    public static boolean checkSoundPrompt(final int index) {
        if (smsEnabled) {
            if (index == 1) {
                if (isBlocked(0)) {
                    return true;
                }
                enterScene(-5, true);
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Opens the shop or a single-item purchase. Negative scene ids buy one fixed item straight
     * away: -12 item 5, -9 item 7, -6 item 3, -5 item 0, -2 item 6, -1 item 1. Scene 1 lists nine
     * items. Other ids keep the previous menuItems.
     */
    public static void enterScene(final int sceneId, final boolean pushMenu) {
        IconSheets.stopSound();
        menuId = sceneId;
        // Entering from inside the shop keeps the original return state, so back still leaves to
        // the screen that opened it.
        if (currentState != -2) {
            returnState = currentState;
        }
        // cursor must be reset before openPurchase, which reads menuItems[cursor].
        cursor = 0;
        switch (menuId) {
            case -12: {
                menuItems = new byte[] { 5 };
                shopListOpen = false;
                openPurchase();
                break;
            }
            case -9: {
                menuItems = new byte[] { 7 };
                shopListOpen = false;
                openPurchase();
                break;
            }
            case -6: {
                menuItems = new byte[] { 3 };
                shopListOpen = false;
                openPurchase();
                break;
            }
            case -5: {
                menuItems = new byte[] { 0 };
                shopListOpen = false;
                openPurchase();
                break;
            }
            case -2: {
                menuItems = new byte[] { 6 };
                shopListOpen = false;
                openPurchase();
                break;
            }
            case -1: {
                menuItems = new byte[] { 1 };
                shopListOpen = false;
                openPurchase();
                break;
            }
            case 1: {
                menuItems = new byte[] { 7, 4, 8, 9, 10, 2, 1, 3, 5 };
                shopListOpen = true;
                break;
            }
            default:
                break;
        }
        itemCount = menuItems.length;
        // setState(-2) has no init branch, so the purchase state prepared by openPurchase survives
        // the switch.
        if (pushMenu) {
            setState(-2);
        }
    }

    /**
     * Paints the shop. In list mode it first repaints the caller's screen (battle scene for 8, map
     * for 10) under a framed panel, then the code menu or the item rows; in purchase mode it
     * paints the page for purchaseState on black.
     */
    private void drawMenu(final Graphics g) {
        if (shopListOpen) {
            switch (returnState) {
                case 8: {
                    scene.paint(g);
                    break;
                }
                case 10: {
                    TileMap.paint(g, TileMap.getCameraX(), TileMap.getCameraY());
                    UiPainter.renderScene(g);
                    break;
                }
                default:
                    break;
            }
            if (menuItems.length <= 3) {
                UiPainter.fillFrameRect(g, 32, 58, 176, 213, 9, 6681077, 2427161, 2867654);
            }
            else {
                UiPainter.fillFrameRect(g, 32, 58, 176, 208, 9, 6681077, 3407941, 2867654);
            }
            // The code menu replaces the list: three buttons, the one at shopMenuCursor
            // highlighted.
            if (codeMenuOpen) {
                for (int i = 0; i < shopMenuIds.length; ++i) {
                    UiPainter.fillFrameRect(g, 90, 127 + 30 * i, 60, 20, 8, 6681077, (shopMenuCursor == i) ? 7740214 : 2427161, 2867654);
                    UiPainter.drawText(g, IconSheets.glyphTexts[shopMenuIds[i]], 120, 130 + 30 * i + 8, 12758616, -1, 3);
                }
                return;
            }
            // Up to three items are drawn as tall rows with no windowing.
            if (menuItems.length <= 3) {
                for (int i = 0; i < menuItems.length; ++i) {
                    UiPainter.drawBorderStyle(g, 42, 120 + i * 28, 140, 26, (i == cursor) ? 14 : 15);
                    UiPainter.drawText(g, itemNames[menuItems[i]], 112, 120 + i * 28 + 13, 3, (i == cursor) ? 9549003 : 16381930);
                }
            }
            else if (cursor >= menuItems.length - 3) {
                int offset = menuItems.length - 6;
                for (int i = offset; i < menuItems.length; ++i) {
                    UiPainter.drawBorderStyle(g, 63, 77 + (i - offset) * 30, 113, 22, (i == cursor) ? 15 : 16);
                    // Any entry whose name equals this string is drawn red; other rows use the
                    // highlight colour under the cursor.
                    final int textColor = itemNames[menuItems[i]].equals("Khi\u00eau chi\u1ebfn") ? 16711680 : ((i == cursor) ? 9549003 : 16381930);
                    UiPainter.drawText(g, itemNames[menuItems[i]], 120, 78 + (i - offset) * 30 + 11, 3, textColor);
                }
            }
            else {
                int offset = (cursor <= 3) ? 0 : (cursor - 3);
                for (int i = offset; i < offset + 6; ++i) {
                    UiPainter.drawBorderStyle(g, 63, 77 + (i - offset) * 30, 113, 22, (i == cursor) ? 15 : 16);
                    final int textColor = itemNames[menuItems[i]].equals("Khi\u00eau chi\u1ebfn") ? 16711680 : ((i == cursor) ? 9549003 : 16381930);
                    UiPainter.drawText(g, itemNames[menuItems[i]], 120, 78 + (i - offset) * 30 + 11, 3, textColor);
                }
            }
            // A single-item list gets no scroll bar.
            if (menuItems.length > 3) {
                UiPainter.drawScrollBar(g, 178, 76, 158, menuItems.length, cursor);
            }
            else if (menuItems.length != 1) {
                UiPainter.drawScrollBar(g, 190, 125, 168, menuItems.length, cursor);
            }
        }
        else {
            UiPainter.fillScreen(g, 0);
            drawPriceBanner(g);
            // purchaseState: -3 failure, -2 success, -1 sending, 0 detail page, 99 a holding
            // screen that handleInput leaves on its next update.
            switch (purchaseState) {
                case -3: {
                    drawMessagePair(g, "Mua th\u1ea5t b\u1ea1i!", "");
                    UiPainter.drawSoftKeyLabels(g, "", "Quay l\u1ea1i", 65280);
                    break;
                }
                case -2: {
                    drawMessagePair(g, "Mua th\u00e0nh c\u00f4ng!", "Xin r\u00f3t \u00dd T\u1ed3n ba\u0300n");
                    UiPainter.drawSoftKeyLabels(g, "X\u00e1c \u0111\u1ecbnh", "", 12758616);
                    break;
                }
                case -1: {
                    if (isMaxReached()) {
                        drawMessagePair(g, "Xin ch\u1edd m\u1ed9t ch\u00fat", "");
                        break;
                    }
                    drawMessagePair(g, "G\u1eedi \u0111i,ch\u1edd m\u1ed9t ch\u00fat", "");
                    break;
                }
                case 0: {
                    drawBuy(g);
                    break;
                }
                case 99: {
                    drawMessagePair(g, "Tr\u00f2 ch\u01a1i m\u1edbi", "Xin sau \u0111\u00f3");
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void drawMessagePair(final Graphics g, final String line1, final String line2) {
        UiPainter.drawText(g, line1, 120, 108, 17, 12758616);
        UiPainter.drawText(g, line2, 120, 133, 17, 16711680);
    }

    /**
     * Marquee at the top of the purchase page: text starts at x = 240 - scrollOffset and moves
     * left 2 px per frame, restarting at the right edge after the offset passes 640. Nothing shows
     * while monthlyLimit is 0 or below.
     */
    private static void drawPriceBanner(final Graphics g) {
        if (monthlyLimit <= 0) {
            return;
        }
        if (isMaxReached()) {
            UiPainter.drawText(g, "\u0110\u1ea1t t\u1edbi cao nh\u1ea5t ti\u00eau ph\u00ed kim ng\u1ea1ch", 240 - scrollOffset, 2, 20, 65280);
        }
        else {
            UiPainter.drawText(g, new StringBuffer().append("Ti\u00eau ph\u00ed h\u1ea1n m\u1ee9c cao nh\u1ea5t:").append(monthlyLimit)
                    .append("\u0110\u00e3 ti\u00eau:").append(getItemCount[17])
                    .append("\u0110\u1ea1t t\u1edbi ti\u00eau ph\u00ed h\u1ea1n m\u1ee9c cao nh\u1ea5t").toString(), 240 - scrollOffset, 2, 20, 16711680);
        }
        scrollOffset += 2;
        if (scrollOffset > 640) {
            scrollOffset = 0;
        }
    }

    /**
     * True only with a positive cap that the spent total at index 17 has reached.
     */
    private static boolean isMaxReached() {
        return monthlyLimit > 0 && getItemCount[17] >= monthlyLimit;
    }

    /**
     * Draws a slice of a char array with the game font; used for wrapped purchase text with
     * Graphics anchor TOP|HCENTER (17).
     */
    private static void drawCharSpan(final Graphics g, final char[] data, final int offset, final int length, final int x, final int y, final int anchor, final int color) {
        g.setFont(GameText.font);
        g.setColor(color);
        g.drawChars(data, offset, length, x, y, anchor);
    }

    /**
     * Draws up to linesPerPage wrapped lines from scrollTop, spaced lineHeight + 5 apart from y
     * 15.
     */
    private void drawTextList(final Graphics g) {
        for (int i = scrollTop; i < ((wrappedCount > linesPerPage) ? linesPerPage : wrappedCount) + scrollTop; ++i) {
            if (i < visibleLines) {
                drawCharSpan(g, wrappedText[i], 0, wrappedText[i].length, 120, 15 + (i - scrollTop) * (GameText.lineHeight + 5), 17, 9554873);
            }
            else {
                drawCharSpan(g, wrappedText[i], 0, wrappedText[i].length, 120, 15 + (i - scrollTop) * (GameText.lineHeight + 5), 17, 9554873);
            }
        }
        // When the text is longer than a page, up and down triangles blink (frames 9 to 15 of
        // every 16) to show that scrolling is possible in each direction.
        if (linesPerPage < wrappedCount && frameCount % 16 > 8) {
            g.setColor(9554873);
            if (scrollTop > 0) {
                g.fillTriangle(120, 2, 130, 7, 110, 7);
            }
            if (scrollTop + linesPerPage < wrappedCount) {
                g.fillTriangle(120, 310, 130, 305, 110, 305);
            }
        }
    }

    /**
     * A purchase in progress, or an item not yet owned, shows the wrapped price text with buy and
     * back labels; an owned item shows an "already unlocked" notice instead.
     */
    private void drawBuy(final Graphics g) {
        if (!isPaidOff()) {
            drawTextList(g);
            UiPainter.drawSoftKeyLabels(g, "Tr\u1ec9a h\u1ea1t", "Quay l\u1ea1i", 16777215);
            return;
        }
        if (!isBlocked(menuItems[cursor])) {
            drawTextList(g);
            UiPainter.drawSoftKeyLabels(g, "Tr\u1ec9a h\u1ea1t", "Quay l\u1ea1i", 16777215);
            return;
        }
        UiPainter.drawText(g, "C\u00f4ng n\u0103ng \u0111\u00e3 m\u1edf kh\u1ea3i", 120, 138, 17, 7606918);
        UiPainter.drawText(g, "Mua Kh\u00f4ng c\u1ea7n l\u1eb7p l\u1ea1i", 120, 162, 17, 7606918);
        UiPainter.drawSoftKeyLabels(g, "X\u00e1c \u0111\u1ecbnh", "Quay l\u1ea1i", 16777215);
    }

    /**
     * Messages already sent toward the current purchase of the selected item, as its count modulo
     * the message price. It is 0 at the cap, for owned items (negative counts) and for items
     * priced at 0 messages.
     */
    private static int remainingSegments() {
        if (isMaxReached() || getItemCount[menuItems[cursor]] < 0 || getPrice(menuItems[cursor]) <= 0) {
            return 0;
        }
        return getItemCount[menuItems[cursor]] % getPrice(menuItems[cursor]);
    }

    /**
     * True when no purchase of the selected item is part-way done.
     */
    private static boolean isPaidOff() {
        return remainingSegments() == 0;
    }

    /**
     * Input for the shop (state -2): the code menu when open on item 7, otherwise the purchase
     * page when shopListOpen is false, otherwise the item list.
     */
    private void handleInput() {
        // Up and down wrap around the three code buttons; confirm on 100 or 101 opens GameState
        // menu 1 with context 15; confirm on 26 or right soft closes the menu.
        if (codeMenuOpen && menuItems[cursor] == 7) {
            if (consumeKey(16388)) {
                if (shopMenuCursor > 0) {
                    --shopMenuCursor;
                    return;
                }
                shopMenuCursor = shopMenuIds.length - 1;
                return;
            }
            if (consumeKey(33024)) {
                if (shopMenuCursor < shopMenuIds.length - 1) {
                    ++shopMenuCursor;
                    return;
                }
                shopMenuCursor = 0;
                return;
            }
            if (consumeKey(196640)) {
                switch (shopMenuIds[shopMenuCursor]) {
                    case 26: {
                        codeMenuOpen = false;
                        break;
                    }
                    case 100:
                    case 101: {
                        GameState.openMenu(1);
                        ScriptVars.menuContext = 15;
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
            if (consumeKey(262144)) {
                codeMenuOpen = false;
            }
            return;
        }
        // Purchase page. Success waits for confirm; -1 sends the next message every frame through
        // runPayment; 0 only scrolls, then falls through to the soft keys below; 99 moves to 0 and
        // rewinds the text.
        if (!shopListOpen) {
            switch (purchaseState) {
                case -3: {
                    break;
                }
                // After success, confirm leaves the shop by menuId: -5 and -11 skip the next
                // script step and return, -6 reopens the list flag and returns, 1 goes back to the
                // list, and anything else returns.
                case -2: {
                    if (consumeKey(196640)) {
                        switch (menuId) {
                            case -11:
                            case -5: {
                                ScriptRunner.skipNext();
                                setState(returnState);
                                IconSheets.playSound(IconSheets.musicId);
                                return;
                            }
                            case -6: {
                                shopListOpen = true;
                                setState(returnState);
                                IconSheets.playSound(IconSheets.musicId);
                                return;
                            }
                            case 1: {
                                shopListOpen = true;
                                return;
                            }
                            default: {
                                setState(returnState);
                                IconSheets.playSound(IconSheets.musicId);
                                return;
                            }
                        }
                    }
                    return;
                }
                case -1: {
                    runPayment();
                    return;
                }
                case 0: {
                    if (!isPaidOff()) {
                        // No scrolling when all wrapped lines fit on one page; otherwise scrollTop
                        // ranges from 0 to wrappedCount - linesPerPage.
                        if (linesPerPage - 1 >= wrappedCount) {
                            break;
                        }
                        if (scrollTop > 0 && consumeKey(16388)) {
                            --scrollTop;
                        }
                        if (scrollTop < Math.abs(wrappedCount - linesPerPage) && consumeKey(33024)) {
                            ++scrollTop;
                        }
                        break;
                    }
                    if (linesPerPage - 1 >= wrappedCount) {
                        break;
                    }
                    if (scrollTop > 0 && consumeKey(16388)) {
                        --scrollTop;
                    }
                    if (scrollTop < Math.abs(wrappedCount - linesPerPage) && consumeKey(33024)) {
                        ++scrollTop;
                    }
                    break;
                }
                case 99: {
                    purchaseState = 0;
                    scrollTop = 0;
                    return;
                }
                default: {
                    return;
                }
            }
            // Left soft only acts for an owned item: -5 and -11 advance the script, -2 fades out
            // to state 13, 1 goes back to the list, and other ids return to the caller.
            if (consumeKey(131072)) {
                if (isBlocked(menuItems[cursor])) {
                    switch (menuId) {
                        case -11:
                        case -5: {
                            ScriptRunner.advance();
                            break;
                        }
                        case -2: {
                            startFadeOut(13);
                            IconSheets.playSound(IconSheets.musicId);
                            return;
                        }
                        case 1: {
                            shopListOpen = true;
                            return;
                        }
                        default:
                            break;
                    }
                    setState(returnState);
                    IconSheets.playSound(IconSheets.musicId);
                    return;
                }
                return;
            }
            // Right soft backs out. For -5 and -11 it also advances the script and turns
            // smsEnabled off, so declining here disables the SMS shop and its prompts.
            if (consumeKey(262144)) {
                switch (menuId) {
                    case -11:
                    case -5: {
                        ScriptRunner.advance();
                        smsEnabled = false;
                        break;
                    }
                    case -6: {
                        setState(returnState);
                        IconSheets.playSound(IconSheets.musicId);
                        return;
                    }
                    case -2: {
                        startFadeOut(13);
                        IconSheets.playSound(IconSheets.musicId);
                        return;
                    }
                    case 1: {
                        shopListOpen = true;
                        return;
                    }
                    default:
                        break;
                }
                setState(returnState);
                IconSheets.playSound(IconSheets.musicId);
            }
            return;
        }
        // List navigation wraps: up from 0 goes to the last item and down from the last goes to 0;
        // confirm opens the purchase page for the selected item.
        if (consumeKey(16388)) {
            --cursor;
            if (cursor < 0) {
                cursor = itemCount - 1;
            }
            return;
        }
        if (consumeKey(33024)) {
            ++cursor;
            if (cursor > itemCount - 1) {
                cursor = 0;
            }
            return;
        }
        if (consumeKey(196640)) {
            shopListOpen = false;
            openPurchase();
            return;
        }
        if (!consumeKey(262144)) {
            return;
        }
        setState(returnState);
        IconSheets.playSound(IconSheets.musicId);
    }

    /**
     * Raises all seven members by up to gain levels, capping gain at 99 minus each member's level
     * before adding, and refreshes the battle scene's view of each member when a scene exists.
     */
    private static void addStats(int gain) {
        for (int i = 0; i < 7; ++i) {
            if (99 - GameData.getLevel(i) < gain) {
                gain = 99 - GameData.getLevel(i);
            }
            GameData.addLevels(i, gain);
            if (scene != null) {
                scene.updateMember(i, true);
            }
        }
    }

    private static void addGold(final int amount) {
        GameState.gold += amount;
    }

    /**
     * Sends one payment message and records it. A send that returns without the confirmation flag
     * counts as a failure. Otherwise the spent total and the item's counter go up, and either the
     * prompt is rebuilt for the next message or, once the item is paid off, its reward is granted.
     * Both records are saved after any successful send.
     */
    private void runPayment() {
        payConfirmed = false;
        payResult = sendSms(smsDestination, smsPayload);
        if (payResult) {
            if (!payConfirmed) {
                purchaseState = -3;
                return;
            }
            // The spent total only grows while below 124, which keeps the byte from overflowing
            // past 127 after adding segmentSize.
            if (getItemCount[17] < 124) {
                getItemCount[17] += segmentSize;
            }
            getItemCount[menuItems[cursor]]++;
            // Example: item 0 with base 4 at segment size 2 costs 2 messages. After the first, the
            // count is 1 and 1 % 2 is not 0, so the prompt is rebuilt; after the second, the count
            // is 2, 2 % 2 = 0, and the reward is granted.
            if (!isPaidOff()) {
                setupPrices();
                buildPriceMessage();
            }
            else {
                // Consumables (2 to 6) reset their counter to 0 so they can be bought again, while
                // items 8, 9 and 10 are set to -100 and become permanent.
                if (menuItems[cursor] != 0 && menuItems[cursor] != 1) {
                    if (menuItems[cursor] == 2) {
                        getItemCount[menuItems[cursor]] = 0;
                        addStats(20);
                    }
                    else if (menuItems[cursor] == 3) {
                        getItemCount[menuItems[cursor]] = 0;
                        GameData.addCoins(30000);
                        GameData.addCoins(2000);
                    }
                    else if (menuItems[cursor] == 4) {
                        getItemCount[menuItems[cursor]] = 0;
                        // One id from 88 to 91 is drawn at random and skipped; each other id in
                        // that range gets 10 units added to the bag.
                        final int skipped = MathUtil.randomBetween(88, 91);
                        for (int i = 88; i < 92; ++i) {
                            if (skipped != i) {
                                GameData.addToBag(i, 10, GameData.bagItems, 100);
                            }
                        }
                        GameData.addCoins(2000);
                        GameData.compactBag();
                    }
                    else if (menuItems[cursor] == 6) {
                        getItemCount[menuItems[cursor]] = 0;
                        scene.revive();
                        GameData.addCoins(2000);
                    }
                    else if (menuItems[cursor] == 5) {
                        getItemCount[menuItems[cursor]] = 0;
                        addGold(55000);
                    }
                    else if (menuItems[cursor] == 8) {
                        getItemCount[menuItems[cursor]] = -100;
                        ScriptVars.expMultiplier = 2;
                        GameData.addCoins(2000);
                    }
                    else if (menuItems[cursor] == 9) {
                        getItemCount[menuItems[cursor]] = -100;
                        priceDivisor = 2;
                        GameData.addCoins(2000);
                    }
                    else if (menuItems[cursor] == 10) {
                        getItemCount[menuItems[cursor]] = -100;
                        for (int i = 2; i < 7; ++i) {
                            GameData.heroPromotion[i] = 27;
                            GameData.refreshMember(i);
                            GameData.skillEffects[GameData.heroSkills[i][0]][12] = 3;
                        }
                        GameData.addCoins(2000);
                    }
                }
                else {
                    // Items 0 and 1 are one-time unlocks: the counter becomes -100, so isBlocked
                    // reports them owned from then on.
                    getItemCount[menuItems[cursor]] = -100;
                    if (menuItems[cursor] == 0) {
                        musicEnabled = true;
                        smsEnabled = true;
                        GameData.addCoins(5000);
                    }
                    else if (menuItems[cursor] == 1) {
                        GameData.addCoins(2000);
                    }
                }
                purchaseState = -2;
            }
            saveRecords();
            saveGame();
            return;
        }
        purchaseState = -3;
    }

    /**
     * Prepares the page for the selected item: it sets the description text, then either shows the
     * "already owned" page for owned items or passes the item, price and pay code to payCanvas and
     * makes it the current display.
     */
    private static void openPurchase() {
        scrollOffset = 20;
        switch (menuItems[cursor]) {
            case 0: {
                descriptionLines = new String[] {
                        "M\u1ed9t l\u1ea7n n\u1eefa c\u1ea7m l\u1ea5y ki\u1ebfm trong tay,t\u00ecm \u0111\u01b0\u1ee3c ch\u00e2n t\u01b0\u1edbng ng\u01b0\u1eddi hi sinh V\u0169 \u0110\u1ed3ng c\u00f9ng Tuy\u1ebft Y\u00ean, ti\u00eau di\u1ec7t v\u1ebft r\u00e1ch ph\u00eda ch\u00e2n tr\u1eddi, ho\u00e0n th\u00e0nh s\u1ed1 m\u1ec7nh. M\u1edf ra to\u00e0n b\u1ed9 n\u1ed9i dung c\u1ed1t truy\u1ec7n,t\u1eb7ng 10000 linh th\u1ea1ch."
                };
                break;
            }
            case 1: {
                descriptionLines = new String[] {
                        "Bay l\u01b0\u1ee3n, xuy\u00ean qua ch\u01b0\u1edbng ng\u1ea1i, kh\u00f4ng g\u1eb7p \u0111\u1ecbch!T\u1eb7ng 2000 linh th\u1ea1ch"
                };
                break;
            }
            case 2: {
                descriptionLines = new String[] {
                        "C\u00f4ng k\u00edch nhi\u1ec1u \u0111\u1ecbch nh\u00e2n - th\u00e0nh vi\u00ean t\u0103ng l\u00ean C\u1ea5p 20. Bao h\u00e0m r\u1eddi kh\u1ecfi \u0111\u01a1n v\u1ecb th\u00e0nh vi\u00ean!"
                };
                break;
            }
            case 3: {
                descriptionLines = new String[] {
                        "L\u1eadp t\u1ee9c Nh\u1eadn \u0111\u01b0\u1ee3c 30000 linh th\u1ea1ch.T\u1eb7ng 2000 linh th\u1ea1ch"
                };
                break;
            }
            case 4: {
                descriptionLines = new String[] {
                        "L\u1eadp t\u1ee9c Nh\u1eadn \u0111\u01b0\u1ee3c 30 c\u1ea5p chung ph\u1ee5 tr\u1ee3 , luy\u1ec7n  chuy\u00ean ch\u00fac Ph\u00e1p B\u1ea3o, s\u1ee9c chi\u1ebfn \u0111\u1ea5u l\u1eadp t\u1ee9c t\u0103ng l\u00ean, 100% kh\u1ea3m n\u1ea1m th\u00e0nh c\u00f4ng, t\u1eb7ng 2000 linh th\u1ea1ch"
                };
                break;
            }
            case 5: {
                descriptionLines = new String[] {
                        "L\u1eadp t\u1ee9c Nh\u1eadn \u0111\u01b0\u1ee3c 50000 linh kh\u00ed.T\u1eb7ng 5000 linh kh\u00ed"
                };
                break;
            }
            case 6: {
                descriptionLines = new String[] {
                        "Ph\u1ee5c sinh t\u1ea1i ch\u1ed7 \u0111\u1ea7y m\u00e1u,t\u1eb7ng 2000 linh th\u1ea1ch"
                };
                break;
            }
            case 7: {
                // Item 7 is not sold here; it opens the code menu over the list instead.
                codeMenuOpen = true;
                shopListOpen = true;
                IconSheets.playSound(IconSheets.musicId);
                return;
            }
            case 8: {
                descriptionLines = new String[] {
                        "\u0110\u00e1nh Qu\u00e1i th\u00fa Nh\u1eadn \u0111\u01b0\u1ee3c linh th\u1ea1ch c\u00f9ng Kinh Nghi\u1ec7m to\u00e0n b\u1ed9 g\u1ea5p b\u1ed9i.T\u1eb7ng 2000 linh th\u1ea1ch"
                };
                break;
            }
            case 9: {
                descriptionLines = new String[] {
                        "S\u1edf h\u1eefu t\u00e2\u0301t ca\u0309 linh kh\u00ed ti\u00eau hao \u0111\u1ec1u gi\u1ea3m ph\u00e2n n\u1eeda.T\u1eb7ng 2000 linh th\u1ea1ch"
                };
                break;
            }
            case 10: {
                descriptionLines = new String[] {
                        "S\u1edf h\u1eefu t\u00e2\u0301t ca\u0309 s\u1ee7ng v\u1eadt th\u0103ng c\u1ea5p \u0111\u1ebfn ch\u00ed t\u00f4n.T\u1eb7ng 2000 linh th\u1ea1ch"
                };
                break;
            }
            // Unknown ids leave an empty description and stop without showing a purchase page.
            default: {
                descriptionLines = new String[] { "" };
                return;
            }
        }
        // Only owned items reach setupPrices here, and buildPriceMessage returns at once for them,
        // so the page shows the "already unlocked" notice from drawBuy.
        if (isBlocked(menuItems[cursor])) {
            setupPrices();
            buildPriceMessage();
            return;
        }
        // purchaseState 99 is what the shop shows when the display comes back from payCanvas.
        purchaseState = 99;
        payCanvas.paySms(menuItems[cursor], itemNames[menuItems[cursor]], descriptionLines[0], basePrices[menuItems[cursor]], 9554873, 2634042, '#', getSmsCode(menuItems[cursor]), "");
        Display.getDisplay(Midlet.instance).setCurrent(payCanvas);
    }

    /**
     * Lays out the purchase page as optional extraText, then the description in ten-character
     * chunks, then the width-wrapped price message, all at a 210 px wrap width.
     */
    private static void showMenuMessage() {
        initWrap((short)210);
        if (!extraText.equals("")) {
            wrapLine(extraText.toCharArray());
        }
        wrapLines(descriptionLines[0].toCharArray());
        wrapLine(messageLines[0].toCharArray());
    }

    /**
     * Splits text into fixed chunks rather than by width. The counter hits 10 on the tenth
     * character, which is left for the next chunk, so the first chunk has 9 characters and later
     * ones 10. visibleLines ends at the line count through this text, and wrappedCount is set to
     * it.
     */
    private static void wrapLines(final char[] text) {
        int lineStart = 0;
        int used = 0;
        visibleLines = (short)wrappedCount;
        for (int i = 0; i < text.length; ++i) {
            ++used;
            if (used == 10 || i == text.length - 1) {
                final int end = (used < 10) ? (i + 1) : i;
                wrappedText[wrappedCount] = new char[end - lineStart];
                for (int j = 0; j < wrappedText[wrappedCount].length; ++j) {
                    wrappedText[wrappedCount][j] = text[lineStart + j];
                }
                used = 0;
                lineStart = end;
                ++wrappedCount;
                ++visibleLines;
            }
        }
        if (lineStart < text.length) {
            wrappedText[wrappedCount] = new char[] { text[lineStart] };
            ++wrappedCount;
            ++visibleLines;
        }
        wrappedCount = (byte)visibleLines;
    }

    /**
     * Sends text to destination as an SMS through a MessageConnection and returns whether the send
     * completed. When the spending cap is reached it sends nothing, reports success and marks it
     * confirmed. Any exception gives false.
     */
    private synchronized boolean sendSms(final String destination, final String text) {
        if (isMaxReached()) {
            payConfirmed = true;
            return true;
        }
        final String url = new StringBuffer().append("sms://").append(destination).toString();
        boolean sent;
        try {
            final MessageConnection conn = (MessageConnection)Connector.open(url);
            final TextMessage message = (TextMessage)conn.newMessage("text");
            message.setAddress(url);
            message.setPayloadText(text);
            conn.send(message);
            // Set only after send returns, so runPayment can tell a completed send from one that
            // ended early.
            payConfirmed = true;
            conn.close();
            sent = true;
        }
        catch (Exception e) {
            sent = false;
        }
        // Unpauses and clears keys after the send attempt.
        showNotify();
        return sent;
    }

    /**
     * Sets up the title menu. With SMS enabled it reloads purchase data, then chooses page ids: 0
     * is first, 6 and 1 appear only when the matching alternate code is non-empty, and 2 to 5
     * always follow. With both codes empty the order is 0, 2, 3, 4, 5.
     */
    private static void buildPageOrder() {
        showSoundPrompt = true;
        if (smsEnabled) {
            loadSlot();
        }
        if (!altCodeA.equals("") && !altCodeB.equals("")) {
            pageOrder = new byte[] { 0, 6, 1, 2, 3, 4, 5 };
        }
        else if (!altCodeA.equals("")) {
            pageOrder = new byte[] { 0, 1, 2, 3, 4, 5 };
        }
        else if (!altCodeB.equals("")) {
            pageOrder = new byte[] { 0, 6, 2, 3, 4, 5 };
        }
        else {
            pageOrder = new byte[] { 0, 2, 3, 4, 5 };
        }
        pageTotal = (byte)pageOrder.length;
    }

    /**
     * Loads the logo-screen images; drawLogo calls it again if the first image is missing.
     */
    private static void loadAssets() {
        introPhase = 0;
        IconSheets.logoImage = IconSheets.loadImageSimple("/l/l");
        progressBar = IconSheets.loadImage("/l/jindutiao");
        menuImages[0] = IconSheets.loadImage("/l/c");
    }

    /**
     * Phase 0 shows the logo images on white; phase 1 shows the progress bar on black with
     * frameCount * 5 percent, which reaches 100 at frame 20, when updateIntro leaves the state.
     */
    private void drawLogo(final Graphics g) {
        UiPainter.fillScreen(g, 16777215);
        switch (introPhase) {
            case 0: {
                if (menuImages[0] == null) {
                    loadAssets();
                }
                UiPainter.drawImageFlipped(g, menuImages[0], 0, 120, 318, 33);
                UiPainter.drawImageFlipped(g, IconSheets.logoImage, 0, 120, 160, 3);
                break;
            }
            case 1: {
                UiPainter.fillScreen(g, 0);
                drawProgressBar(g, 12758616, frameCount);
                UiPainter.drawText(g, frameCount * 5 + "%", 220, 295, 40, 12758616);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Phase 0 holds the logo for just over 40 frames, about two seconds. Phase 1 restarts
     * frameCount and performs one loading step on each even frame from 2 to 20, so the progress
     * bar repaints between steps.
     */
    private void updateIntro() {
        switch (introPhase) {
            case 0: {
                if (frameCount > 40) {
                    introPhase = 1;
                    frameCount = 0;
                    return;
                }
                break;
            }
            case 1: {
                switch (frameCount) {
                    case 2: {
                        IconSheets.logoImage = null;
                        menuImages[0] = null;
                        break;
                    }
                    case 4: {
                        buildPageOrder();
                        break;
                    }
                    case 8: {
                        IconSheets.loadGlyphData();
                        break;
                    }
                    case 10: {
                        ScriptVars.loadLevelCurves("fm");
                        break;
                    }
                    case 12: {
                        ScriptVars.loadLevelBonus("fb");
                        break;
                    }
                    // The save index from gqjl_l0 is read before the save screen and before any
                    // parseState, since both use saveSlots.
                    case 14: {
                        loadRecordStore("gqjl_l0");
                        loadSlot();
                        loadEffectSprite();
                        pageSelect = 0;
                        break;
                    }
                    case 16: {
                        loadSceneImages();
                        IconSheets.loadImages();
                        break;
                    }
                    case 18: {
                        GameData.loadEffectData("s");
                        break;
                    }
                    case 20: {
                        GameData.loadStockTables("t");
                        // The last step moves to the sound prompt (state 3).
                        setState(3);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Loads the splash logo for state -1.
     */
    private static void initIntro() {
        IconSheets.logoImage = IconSheets.loadImageSimple("/l/l1");
        introPhase = 0;
    }

    private static void drawSplash(final Graphics g) {
        UiPainter.fillScreen(g, backColor);
        UiPainter.drawImageFlipped(g, IconSheets.logoImage, 0, 120, 160, 3);
    }

    /**
     * After about 40 frames the splash gives way to the logo state.
     */
    private static void updateSplash() {
        if (frameCount > 40) {
            setState(1);
        }
    }

    /**
     * First visit shows a yes/no sound prompt on black; later visits, with showSoundPrompt false,
     * show the volume panel over the title menu.
     */
    private void drawSound(final Graphics g) {
        if (showSoundPrompt) {
            UiPainter.fillScreen(g, 0);
            UiPainter.drawText(g, "M\u1edf \u00e2m thanh?", 120, 160, 33, 12758616);
            UiPainter.drawSoftKeyLabels(g, "C\u00f3", "Kh\u00f4ng", 12758616);
            return;
        }
        drawMenuScene(g);
        UiPainter.drawButtons(g, true, true);
        GameState.drawVolumePanel(g);
    }

    /**
     * Prompt: confirm starts music at volume 4 and right soft at volume 0, and both go to the
     * title (state 4). Panel: right or '6' raises volume up to 8, left or '4' lowers it to 0,
     * replaying music each time, and select, '5' or a soft key returns to the title.
     */
    private static void updateSound() {
        if (showSoundPrompt) {
            if (consumeKey(196640)) {
                IconSheets.volumeLevel = 4;
                IconSheets.playSound((byte)2);
                setState(4);
                return;
            }
            if (consumeKey(262144)) {
                IconSheets.volumeLevel = 0;
                IconSheets.playSound((byte)2);
                setState(4);
            }
        }
        else {
            if (consumeKey(458784)) {
                setState(4);
                return;
            }
            if (consumeKey(8256)) {
                if (IconSheets.volumeLevel < 8) {
                    ++IconSheets.volumeLevel;
                    IconSheets.playSound(IconSheets.musicId);
                }
            }
            else if (consumeKey(4112) && IconSheets.volumeLevel > 0) {
                --IconSheets.volumeLevel;
                IconSheets.playSound(IconSheets.musicId);
            }
        }
    }

    /**
     * Loads the title and dialog images; labelWidth comes from the menu text strip, whose rows are
     * 19 px high page labels.
     */
    private void loadSceneImages() {
        menuImages[2] = IconSheets.loadImage("/l/2");
        GameState.menuTextImage = IconSheets.loadImage("/u/m1");
        GameState.menuFrameImage = IconSheets.loadImage("/u/m2");
        IconSheets.loadImage("/u/jt");
        UiPainter.uiImage = IconSheets.loadImage("/h/bg");
        labelWidth = (short)GameState.menuTextImage.getWidth();
    }

    private static void releaseImages() {
        GameState.menuTextImage = null;
        GameState.menuFrameImage = null;
        GameState.cursorImage = null;
        for (int i = 0; i < menuImages.length; ++i) {
            menuImages[i] = null;
        }
    }

    private static void drawTitleBackdrop(final Graphics g) {
        UiPainter.fillScreen(g, 16777215);
        UiPainter.drawImageFlipped(g, menuImages[2], 0, 120, 0, 17);
    }

    /**
     * Draws an up arrow and a flipped down arrow from the frame image, the second one 29 + gap
     * below the first.
     */
    private static void drawPageArrows(final Graphics g, final int x, final int y, final int gap) {
        UiPainter.drawImageRegion(g, GameState.menuFrameImage, 61, 0, 11, 9, 0, x, y);
        UiPainter.drawImageRegion(g, GameState.menuFrameImage, 61, 0, 11, 9, 16384, x, y + 29 + gap);
    }

    /**
     * With showSoundPrompt set it shows "press any key" blinking 8 frames on, 8 off; otherwise the
     * title menu with arrows that bob every 6 frames and the label of the current page.
     */
    private void drawPressKey(final Graphics g) {
        UiPainter.fillScreen(g, 0);
        if (showSoundPrompt) {
            drawTitleBackdrop(g);
            if (frameCount % 16 < 8) {
                UiPainter.drawOutlinedText(g, "- Ph\u00edm b\u1ea5t k\u00ec \u0111\u1ec3 ti\u1ebfp t\u1ee5c -", 120, 312, 65, 0, 16777215);
            }
            return;
        }
        drawTitleBackdrop(g);
        if (frameCount % 12 < 6) {
            drawPageArrows(g, 112, 266, 2);
        }
        else {
            drawPageArrows(g, 112, 264, 6);
        }
        UiPainter.drawImageRegion(g, GameState.menuFrameImage, 0, 0, 61, 28, 0, 59, 269);
        UiPainter.drawImageRegion(g, GameState.menuFrameImage, 0, 0, 61, 28, 8192, 120, 269);
        // The label for page id p is row p of the menu text image, at source y p * 19, centred by
        // half of labelWidth.
        UiPainter.drawImageRegion(g, GameState.menuTextImage, 0, pageOrder[pageSelect] * 19, labelWidth, 19, 0, 120 - (labelWidth >> 1), 277);
    }

    /**
     * Shared title background for the sound panel, text list, save menu and exit confirm; the page
     * label at the bottom is only added in state 4.
     */
    private void drawMenuScene(final Graphics g) {
        UiPainter.fillScreen(g, 0);
        drawTitleBackdrop(g);
        UiPainter.drawDialogBackground(g);
        drawPageTitle(g, pageOrder[pageSelect]);
        if (currentState == 4) {
            UiPainter.drawImageRegion(g, GameState.menuTextImage, 0, pageOrder[pageSelect] * 19, labelWidth, 19, 0, 120 - (labelWidth >> 1), 286);
        }
    }

    private void drawPageTitle(final Graphics g, final byte pageId) {
        UiPainter.drawBorderStyle(g, 70, 67, 100, 25, 14);
        UiPainter.drawImageRegion(g, GameState.menuTextImage, 0, pageId * 19, labelWidth, 19, 0, 120 - (labelWidth >> 1), 70);
    }

    /**
     * Title input: the first screen waits for any key; then left or up and right or down cycle
     * pages with wrap, confirm opens the page's screen, and right soft returns to the "press any
     * key" screen.
     */
    private void updatePress() {
        if (showSoundPrompt) {
            if (anyKeyPressed()) {
                showSoundPrompt = false;
                pageSelect = 0;
            }
            return;
        }
        if (consumeKey(4112) || consumeKey(16388)) {
            --pageSelect;
            if (pageSelect < 0) {
                pageSelect = (byte)(pageTotal - 1);
            }
        }
        else if (consumeKey(8256) || consumeKey(33024)) {
            ++pageSelect;
            if (pageSelect > pageTotal - 1) {
                pageSelect = 0;
            }
        }
        else if (consumeKey(196640)) {
            // Page ids: 0 save slots (16), 1 and 6 open an alternate code as a platform request, 2
            // sound (3), 3 and 4 the text list (5), 5 exit confirm (12), 8 state -3.
            switch (pageOrder[pageSelect]) {
                case 0: {
                    setState(16);
                    break;
                }
                case 1: {
                    openUrl(altCodeA);
                    break;
                }
                case 2: {
                    setState(3);
                    break;
                }
                case 3:
                case 4: {
                    setState(5);
                    break;
                }
                case 5: {
                    setState(12);
                    break;
                }
                case 6: {
                    openUrl(altCodeB);
                    break;
                }
                case 8: {
                    setState(-3);
                    break;
                }
                default:
                    break;
            }
        }
        else if (consumeKey(262144)) {
            showSoundPrompt = true;
        }
    }

    /**
     * Drops title images and the first two sprites before gameplay assets load; called on the
     * loading path when gameMode is -1.
     */
    private static void resetIntro() {
        gameMode = -100;
        menuImages[0] = null;
        menuImages[1] = null;
        menuImages[2] = null;
        IconSheets.sprites[0] = null;
        IconSheets.sprites[1] = null;
        IconSheets.spriteCount = 0;
        exitTimer = 0;
        exitArmed = false;
    }

    /**
     * Timer screen (state 6). Right soft fades to loading while exitTimer is at most 4. When
     * frameCount reaches 4, the screen is armed if exitTimer is 0 or 4. An armed confirm either
     * fades out (exitTimer above 4) or disarms and sets frameCount to -5. Four frames later
     * frameCount passes -1, which adds one to exitTimer. From entry: armed with exitTimer 0, one
     * confirm makes it 1, and it is not re-armed.
     */
    private static void updateTimer() {
        if (consumeKey(262144) && exitTimer <= 4) {
            startFadeOut(7);
        }
        if (frameCount == -1) {
            ++exitTimer;
        }
        else if (frameCount == 4) {
            switch (exitTimer) {
                case 0:
                case 4: {
                    exitArmed = true;
                    break;
                }
                default:
                    break;
            }
        }
        else if (frameCount > 4 && consumeKey(196640) && exitArmed) {
            if (exitTimer > 4) {
                startFadeOut(7);
            }
            else {
                exitArmed = false;
                frameCount = -5;
            }
        }
    }

    private static void resetSave() {
        activeSlot = 0;
        saveSub = 0;
        saveSelect = 0;
    }

    /**
     * Draws both slot cards and then the dialog for the current sub-screen; sub 2 highlights
     * continue or delete by saveSelect.
     */
    private void drawSaveMenu(final Graphics g) {
        drawMenuScene(g);
        drawSaveSlots(g, activeSlot);
        UiPainter.drawButtons(g, true, true);
        switch (saveSub) {
            case 1: {
                UiPainter.drawFramedBox(g, 40, 140, 160, 40, 0, 1);
                UiPainter.setFullClip(g);
                UiPainter.drawText(g, "Ti\u1ebfn v\u00e0o tr\u00f2 ch\u01a1i", 120, 160 - GameText.halfFontHeight, 17, 16381930);
                return;
            }
            case 2: {
                UiPainter.drawFramedBox(g, 42, 120, 156, 80, 0, 1);
                UiPainter.drawFramedBox(g, 60, 130, 120, 28, 0, 1);
                UiPainter.drawFramedBox(g, 60, 162, 120, 28, 0, 1);
                UiPainter.setFullClip(g);
                UiPainter.drawText(g, "Ti\u1ebfn v\u00e0o tr\u00f2 ch\u01a1i", 120, 160 - GameText.halfFontHeight - 16, 17, (saveSelect == 0) ? 9549003 : 16381930);
                UiPainter.drawText(g, "X\u00f3a b\u1ecf Kho L\u01b0u", 120, 160 - GameText.halfFontHeight + 16, 17, (saveSelect == 1) ? 9549003 : 16381930);
                return;
            }
            case 3: {
                UiPainter.drawFramedBox(g, 40, 140, 160, 40, 0, 1);
                UiPainter.setFullClip(g);
                UiPainter.drawText(g, "X\u00e1c nh\u1eadn x\u00f3a b\u1ecf?", 120, 160 - GameText.halfFontHeight, 17, 15986167);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws two slot cards, the one matching selectedMode highlighted. A used slot shows the name
     * of the member in its front slot 0 and that member's level from byte saveSlots[i][0] + 4; for
     * member 2 that is byte 6. An empty slot (byte 3 is -1) shows an empty label.
     */
    public static void drawSaveSlots(final Graphics g, final int selectedMode) {
        for (int i = 0; i < 2; ++i) {
            UiPainter.fillFrameRect(g, 38 + i * 84, 95, 80, 140, 7, 6681077, (selectedMode == i) ? 9897815 : 3407941, 0);
            if (selectedSave == i) {
                UiPainter.drawText(g, IconSheets.glyphTexts[102], 43 + i * 84, 128, (selectedMode == i) ? 16711680 : 16776960, -1, 0);
            }
            if (saveSlots[i][3] != -1) {
                for (int j = 0; j <= 0; ++j) {
                    UiPainter.drawText(g, IconSheets.glyphTexts[GameData.unitIndexes[saveSlots[i][j]]], 38 + i * 84 + 8 + 10, 128 + j * 28, (selectedMode == i) ? 15986167 : 12758616, -1, 0);
                    UiPainter.drawText(g, IconSheets.glyphTexts[8], 38 + i * 84 + 18, 142 + j * 28, (selectedMode == i) ? 15986167 : 12758616, -1, 0);
                    UiPainter.drawNumber(g, saveSlots[i][saveSlots[i][j] + 4], 38 + i * 84 + 54, 143 + j * 28, 2, 0);
                }
            }
            else {
                UiPainter.drawText(g, IconSheets.glyphTexts[81], 38 + i * 84 + 40, 168, 15986167, -1, 17);
            }
            UiPainter.drawText(g, IconSheets.glyphTexts[67], 61 + i * 84, 108, 15986167, -1, 0);
            UiPainter.drawNumber(g, i + 1, 88 + i * 84, 110, 2, 0);
        }
    }

    /**
     * Save-screen input by sub-screen. Left or right toggles the slot. Confirm on an empty slot
     * asks to start a new game, and on a used slot offers continue or delete. Right soft steps
     * back one level.
     */
    private static void updateSaveSlotsScreen() {
        switch (saveSub) {
            case 0: {
                if (consumeKey(12368)) {
                    activeSlot = (byte)((activeSlot + 1) % 2);
                }
                else if (consumeKey(196640)) {
                    if (saveSlots[activeSlot][3] == -1) {
                        saveSub = 1;
                    }
                    else {
                        saveSub = 2;
                    }
                }
                else if (consumeKey(262144)) {
                    setState(4);
                }
                return;
            }
            case 1: {
                if (consumeKey(196640)) {
                    // A new game sets startGame and gameMode 1, which updateLoading's frame-10
                    // step acts on after the fade out to state 7.
                    startGame = true;
                    gameMode = 1;
                    continueGame = false;
                    startFadeOut(7);
                }
                else if (consumeKey(262144)) {
                    saveSub = 0;
                }
                return;
            }
            case 2: {
                if (consumeKey(49412)) {
                    saveSelect = (byte)((saveSelect + 1) % 2);
                }
                else if (consumeKey(196640)) {
                    if (saveSelect == 0) {
                        // Continuing sets continueGame, which updateLoading's frame-12 step uses
                        // to load the slot's record store.
                        startGame = false;
                        continueGame = true;
                        gameMode = -100;
                        startFadeOut(7);
                    }
                    else {
                        saveSub = 3;
                    }
                }
                else if (consumeKey(262144)) {
                    saveSub = 0;
                    saveSelect = 0;
                }
                return;
            }
            case 3: {
                if (consumeKey(196640)) {
                    // Deleting clears the slot summary and rewrites the save index; the slot's own
                    // state store is left as it is.
                    resetSaves(activeSlot);
                    saveSub = 0;
                    saveSelect = 0;
                }
                else if (consumeKey(262144)) {
                    saveSub = 2;
                    saveSelect = 0;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Pauses the game through hideNotify before asking the platform to open the URL; any exception
     * is ignored.
     */
    private void openUrl(final String url) {
        try {
            IconSheets.stopSound();
            hideNotify();
            Midlet.instance.platformRequest(url);
        }
        catch (Exception ex) {}
    }

    /**
     * Picks the list text for page 3 or 4 and computes scroll positions. listTotal = length - 5:
     * ten lines give five positions showing six lines each, while five lines or fewer give a
     * single position showing every line.
     */
    private static void initList() {
        listScroll = 0;
        switch (pageOrder[pageSelect]) {
            case 3: {
                listTexts = GameText.menuTexts;
                break;
            }
            case 4: {
                listTexts = GameText.infoTexts;
                break;
            }
            default:
                break;
        }
        listTotal = listTexts.length - 6 + 1;
        if (listTotal > 0) {
            listCount = listTotal;
            listPerPage = 6;
        }
        else {
            listCount = 1;
            listPerPage = listTexts.length;
        }
    }

    /**
     * Draws listPerPage lines starting at listScroll, 24 px apart, with a scroll bar sized by
     * listCount.
     */
    private void drawList(final Graphics g) {
        drawMenuScene(g);
        UiPainter.drawButtons(g, true, true);
        UiPainter.drawScrollBar(g, 183, 83, 144, listCount, listScroll);
        UiPainter.setFullClip(g);
        for (int i = 0; i < listPerPage; ++i) {
            UiPainter.drawText(g, listTexts[i + listScroll], 113, 93 + i * 24, 17, 15986167);
        }
    }

    /**
     * Held up or down scrolls one line per frame within 0 to listCount - 1; select, '5' or a soft
     * key returns to the title and drops the text reference.
     */
    private static void updateList() {
        if (isKeyHeld(16388)) {
            if (listScroll > 0) {
                --listScroll;
            }
        }
        else if (isKeyHeld(33024)) {
            if (listScroll < listCount - 1) {
                ++listScroll;
            }
        }
        else if (consumeKey(458784)) {
            setState(4);
            listTexts = null;
        }
    }

    /**
     * Reloads the progress bar if freed, copies a random tip (0 to 6) into tipChars for
     * drawLoadingText, and sets fadingOut.
     */
    private static void initLoading() {
        if (progressBar == null) {
            progressBar = IconSheets.loadImage("/l/jindutiao");
        }
        tipText = GameText.getTip(MathUtil.randomBetween(0, 6));
        tipChars = new char[tipText.length()];
        System.arraycopy(tipText.toCharArray(), 0, tipChars, 0, tipChars.length);
        fadingOut = true;
    }

    private void drawLoading(final Graphics g) {
        drawLoadingText(g);
        UiPainter.setFullClip(g);
        drawProgressBar(g, 12758616, frameCount);
        UiPainter.drawText(g, frameCount * 5 + "%", 220, 295, 40, 12758616);
    }

    /**
     * Loading states spread work over frames 2 to 20. gameMode 0 stops sound, clears screen
     * effects, frees title images and fades into state 6. Battle loads reset caches, build a new
     * ScriptVars scene and fade into state 8. The default path sets up a new or continued party
     * and then loads the level step by step.
     */
    private void updateLoading() {
        if (gameMode == 0) {
            switch (frameCount) {
                case 2: {
                    IconSheets.stopSound();
                    if (screenFadeMode == 2 && UiPainter.fade2Active) {
                        ScriptRunner.configureScreen(0, "0", 0, 0, 0);
                    }
                    if (WeatherEffect.state == 2 && UiPainter.weather2Active) {
                        WeatherEffect.setMode(0, 0, 0);
                    }
                    UiPainter.weather2Active = true;
                    return;
                }
                case 8: {
                    releaseImages();
                    return;
                }
                case 20: {
                    startFadeIn(6);
                    if (progressBar != null) {
                        progressBar = null;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        if (scriptBattle || mapBattle) {
            switch (frameCount) {
                case 2: {
                    IconSheets.stopSound();
                    return;
                }
                case 4: {
                    IconSheets.clearCaches();
                    return;
                }
                case 8: {
                    return;
                }
                case 12: {
                    scene = new ScriptVars();
                    scene.init();
                    return;
                }
                case 16: {
                    if (scriptBattle) {
                        IconSheets.playSound((byte)0);
                        return;
                    }
                    IconSheets.playSound((byte)0);
                    return;
                }
                case 20: {
                    startFadeIn(8);
                    if (progressBar != null) {
                        progressBar = null;
                    }
                    break;
                }
                default:
                    break;
            }
            return;
        }
        switch (frameCount) {
            case 2: {
                IconSheets.stopSound();
                return;
            }
            case 8: {
                if (gameMode == -1) {
                    resetIntro();
                }
                ScriptRunner.resetFlags();
                return;
            }
            case 10: {
                // New game: the party is rebuilt at entry point 0,0 in scene 1 with all story
                // flags cleared; payCanvas is created once and reused afterwards.
                if (startGame) {
                    releaseImages();
                    GameData.entryX = 0;
                    GameData.entryY = 0;
                    GameData.entryFacing = 1;
                    scriptBattle = false;
                    mapBattle = false;
                    currentScene = 1;
                    flagBits = 0L;
                    selectedItem = -1;
                    inFlight = false;
                    GameData.resetParty();
                    GameData.initParty();
                    if (payCanvas == null) {
                        payCanvas = new PayCanvas(Midlet.instance, this, "gqjl_l4", 240, 320);
                    }
                    startGame = false;
                    return;
                }
                break;
            }
            case 12: {
                // Continue: the slot store is chosen by activeSlot; loadRecordStore sets saveIndex
                // and parses it, and the purchase record is reloaded before stats are recalculated
                // for all seven members.
                if (continueGame) {
                    releaseImages();
                    scriptBattle = false;
                    mapBattle = false;
                    GameData.resetParty();
                    GameData.initParty();
                    switch (activeSlot) {
                        case 0: {
                            loadRecordStore("gqjl_l1");
                            break;
                        }
                        case 1: {
                            loadRecordStore("gqjl_l2");
                            break;
                        }
                        default:
                            break;
                    }
                    loadSlot();
                    for (int i = 0; i < 7; ++i) {
                        GameData.recalcStats(i);
                    }
                    if (payCanvas == null) {
                        payCanvas = new PayCanvas(Midlet.instance, this, "gqjl_l4", 240, 320);
                    }
                    continueGame = false;
                    return;
                }
                break;
            }
            case 14: {
                if (screenFadeMode == 2 && UiPainter.fade2Active) {
                    ScriptRunner.configureScreen(0, "0", 0, 0, 0);
                }
                if (WeatherEffect.state == 2 && UiPainter.weather2Active) {
                    WeatherEffect.setMode(0, 0, 0);
                    return;
                }
                break;
            }
            // Frames 15 to 19 each run one level-loading step, so the screen repaints between
            // them.
            case 15: {
                IconSheets.unloadLevel();
                return;
            }
            case 16: {
                IconSheets.loadActorData();
                return;
            }
            case 17: {
                IconSheets.initLevel();
                return;
            }
            case 18: {
                IconSheets.loadTileMap();
                return;
            }
            case 19: {
                IconSheets.loadSceneScript();
                return;
            }
            // Final step: starts the next script section, resets floating, weather and fade
            // effects that were left active, starts the scene's music and frees the progress bar
            // before collecting garbage.
            case 20: {
                ScriptRunner.startNextSection(true);
                IconSheets.stopSound();
                if (UiPainter.floatingMode == 2 && UiPainter.floatingReady) {
                    UiPainter.floatingMode = 0;
                    UiPainter.floatingReady = false;
                }
                ScriptRunner.applyOptions();
                UiPainter.initFloating();
                GameState.reset();
                if (WeatherEffect.state == 3 && UiPainter.weather3Active) {
                    WeatherEffect.setMode(0, 0, 0);
                }
                if (screenFadeMode == 3 && UiPainter.fade3Active) {
                    ScriptRunner.configureScreen(0, "0", 0, 0, 0);
                }
                UiPainter.weather3Active = true;
                UiPainter.fade3Active = true;
                IconSheets.playSound(IconSheets.stageMusic(currentScene));
                pendingAction = -1;
                if (progressBar != null) {
                    progressBar = null;
                }
                System.gc();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts a covering fade: squares grow until the screen is black, then finishFadeOut switches
     * to target. Setting headerTimer to 40 hides the scene-name header meanwhile.
     */
    public static void startFadeOut(final int target) {
        setFade(-1);
        fadeActive = true;
        headerTimer = 40;
        fadingOut = true;
        fadeTarget = target;
    }

    /**
     * Switches to target immediately, running its init, and then uncovers the screen with
     * shrinking squares. Resetting headerTimer to 0 shows the scene name for the next 40 frames.
     */
    public static void startFadeIn(final int target) {
        setFade(1);
        fadeActive = true;
        headerTimer = 0;
        fadingOut = false;
        setState(target);
    }

    /**
     * While a fade runs it draws one step of black squares per frame, clipped to 240 by 340. After
     * step 40 a covering fade fills the screen and enters the target state, and a revealing fade
     * just ends.
     */
    private void drawFade(final Graphics g) {
        if (!fadeActive) {
            return;
        }
        g.setClip(0, 0, 240, 340);
        g.setColor(0);
        if (fadingOut) {
            if (fadeParams[4] > 40) {
                g.fillRect(0, 0, 240, 340);
                finishFadeOut();
                return;
            }
            drawFadeSquares(g, 0);
            return;
        }
        if (fadeParams[4] > 40) {
            endFade();
            return;
        }
        drawFadeSquares(g, 0);
    }

    // Grows or shrinks a grid of black squares; fadeParams: cell size, rows, direction, pattern, step.
    private static void drawFadeSquares(final Graphics g, int size) {
        if (UiPainter.messageVisible) {
            return;
        }
        // Eight columns of 30 px cover the 240 px width.
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < fadeParams[1]; ++j) {
                // Each cell starts from 0 when covering and from the full cell size when
                // revealing, regardless of the argument.
                switch (fadeParams[2]) {
                    case -1: {
                        size = 0;
                        break;
                    }
                    case 1: {
                        size = fadeParams[0];
                        break;
                    }
                    default:
                        break;
                }
                int next;
                // Patterns order the cells by row, reversed row, column, reversed column, or the
                // four diagonals. A cell's size moves by direction times (its order value minus
                // step) and is clamped to 0 to 30.
                switch (fadeParams[3]) {
                    case 0: {
                        // Covering with pattern 0 at step 10: row j gets 0 - (j - 10) = 10 - j, so
                        // row 0 has 10 px squares and rows 10 and below none. At step 40 row 10
                        // reaches 30, fully black.
                        next = size + (j - fadeParams[4]) * fadeParams[2];
                        size = next < 0 ? 0 : next > fadeParams[0] ? fadeParams[0] : next;
                        break;
                    }
                    case 1: {
                        next = size + (fadeParams[1] - j - fadeParams[4]) * fadeParams[2];
                        size = next < 0 ? 0 : next > fadeParams[0] ? fadeParams[0] : next;
                        break;
                    }
                    case 2: {
                        next = size + (i - fadeParams[4]) * fadeParams[2];
                        size = next < 0 ? 0 : next > fadeParams[0] ? fadeParams[0] : next;
                        break;
                    }
                    case 3: {
                        next = size + (8 - i - fadeParams[4]) * fadeParams[2];
                        size = next < 0 ? 0 : next > fadeParams[0] ? fadeParams[0] : next;
                        break;
                    }
                    case 4: {
                        next = size + ((i + j >> 1) - fadeParams[4]) * fadeParams[2];
                        size = next < 0 ? 0 : next > fadeParams[0] ? fadeParams[0] : next;
                        break;
                    }
                    case 5: {
                        next = size + ((8 - i + j >> 1) - fadeParams[4]) * fadeParams[2];
                        size = next < 0 ? 0 : next > fadeParams[0] ? fadeParams[0] : next;
                        break;
                    }
                    case 6: {
                        next = size + ((i + fadeParams[1] - j >> 1) - fadeParams[4]) * fadeParams[2];
                        size = next < 0 ? 0 : next > fadeParams[0] ? fadeParams[0] : next;
                        break;
                    }
                    case 7: {
                        next = size + ((8 - i + fadeParams[1] - j >> 1) - fadeParams[4]) * fadeParams[2];
                        size = next < 0 ? 0 : next > fadeParams[0] ? fadeParams[0] : next;
                        break;
                    }
                    default:
                        break;
                }
                // Squares are centred in their cell: a 10 px square in column 1 starts at x 30 +
                // 10 = 40.
                g.fillRect(fadeParams[0] * i + (fadeParams[0] - size >> 1), fadeParams[0] * j + (fadeParams[0] - size >> 1), size, size);
            }
        }
        // Steps of 2 mean a fade lasts 21 painted frames, steps 0 to 40.
        fadeParams[4] += 2;
    }

    /**
     * Cell size 30 gives 319 / 30 + 1 = 11 rows of 30 px, covering the 320 px height; the pattern
     * is random on each fade.
     */
    private static void setFade(final int dir) {
        fadeParams[0] = 30;
        fadeParams[1] = 319 / fadeParams[0] + 1;
        fadeParams[2] = dir;
        fadeParams[3] = MathUtil.randomBetween(0, 7);
        fadeParams[4] = 0;
    }

    /**
     * Ends a revealing fade and drops keys pressed during it.
     */
    private static void endFade() {
        headerTimer = 0;
        fadingOut = false;
        fadeActive = false;
        clearKeys();
    }

    /**
     * Loading screen text: the game title, and the tip at up to 230 px per line in 10 lines from
     * near the top.
     */
    private void drawLoadingText(final Graphics g) {
        UiPainter.fillScreen(g, 0);
        UiPainter.drawText(g, "Thi\u00ean ki\u1ebfp bi\u1ebfn \u2013 Qu\u1ef7  Ki\u1ebfm Linh", 120, 10, 17, 12758616);
        drawDialogChars(g, 5, GameText.fontHeight + GameText.fontHeight, tipChars, 0, 10, 230, 16777215, 20);
    }

    /**
     * Ends a covering fade by entering its target state and dropping keys pressed during the fade.
     */
    private static void finishFadeOut() {
        setState(fadeTarget);
        headerTimer = 0;
        fadingOut = false;
        fadeActive = false;
        clearKeys();
    }

    /**
     * Draws the left part of the bar image, progress fifteenths of its width, so it is full at
     * progress 15 and stays full after that.
     */
    private static void drawProgressBar(final Graphics g, final int color, final int progress) {
        UiPainter.drawImageRegion(g, progressBar, 0, 0, progress * progressBar.getWidth() / 15, progressBar.getHeight(), 0, 120 - progressBar.getWidth() / 2, 160 - progressBar.getHeight() / 2);
        UiPainter.setFullClip(g);
        UiPainter.drawText(g, "Upload by gamesite.example", 160, 295, 40, color);
    }

    /**
     * The battle scene paints itself, then the banner, dialog or list overlay, in that priority.
     */
    private void drawBattle(final Graphics g) {
        scene.paint(g);
        if (bannerShown) {
            drawBannerBox(g);
            return;
        }
        if (messageShown) {
            drawDialog(g);
            return;
        }
        if (listShown) {
            drawListBox(g);
        }
    }

    /**
     * While a banner, dialog or list is up, only it takes input. A banner is dismissed only when
     * the scene is not busy. Otherwise the scene updates, and any exception it throws is printed
     * and the game goes on.
     */
    private void updateBattle() {
        if (bannerShown && !scene.busy) {
            if (consumeKey(196640)) {
                hideBanner();
            }
            return;
        }
        if (messageShown) {
            if (consumeKey(196640)) {
                closeDialog();
            }
            return;
        }
        if (listShown) {
            updateListBox();
            return;
        }
        try {
            scene.update();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While effectImage is set, it darkens the screen and reveals the image one cell every third
     * frame, in columns of seven 25 by 19 px cells read from x 177 leftward. Cell 8 is column 1,
     * row 1, from source x 152 and y 19. After 90 cells the image is dropped and the script
     * advances.
     */
    private static void drawEffect(final Graphics g) {
        if (effectImage == null) {
            return;
        }
        effectStep = 40;
        if (effectStep >= 40) {
            UiPainter.drawFullScreenFill(g, 0, effectStep * 5);
            for (int i = 0; i < effectCount; ++i) {
                UiPainter.drawImageRegion(g, effectImage, effectX - effectW - i / 7 * effectW, i % 7 * effectH, effectW, effectH, 0, effectDestX - i / 7 * effectW, effectDestY + i % 7 * effectH);
            }
            if (frameCount % 3 == 0) {
                ++effectCount;
            }
            if (effectCount >= 90) {
                effectImage = null;
                ScriptRunner.advance();
            }
            return;
        }
        if (effectStep > 10) {
            UiPainter.drawFullScreenFill(g, 0, effectStep * 5);
        }
        else {
            UiPainter.drawFullScreenFill(g, 0, 0);
        }
        if (frameCount % 2 == 0) {
            ++effectStep;
        }
    }

    /**
     * Normal world frames draw map, overlay and player. During a script timer each frame takes a
     * colour from flashColors: 1 shows the map without the player, and any other value fills the
     * screen with that colour and draws the saved sprites on it.
     */
    private void drawWorld(final Graphics g) {
        if (!ScriptRunner.timerActive) {
            TileMap.paint(g, TileMap.getCameraX(), TileMap.getCameraY());
            UiPainter.renderOverlay(g);
            drawPlayer(g);
        }
        else if (ScriptRunner.flashColors[ScriptRunner.frameCounter % ScriptRunner.flashColors.length] == 1) {
            TileMap.paint(g, TileMap.getCameraX(), TileMap.getCameraY());
            UiPainter.renderOverlay(g);
        }
        else {
            UiPainter.fillScreen(g, ScriptRunner.flashColors[ScriptRunner.frameCounter % ScriptRunner.flashColors.length]);
            if (ScriptRunner.hasPendingSprites) {
                for (int i = 0; i < ScriptRunner.savedSlots.length; ++i) {
                    if (ScriptRunner.savedSlots[i] != 0) {
                        IconSheets.sprites[ScriptRunner.savedSlots[i]].draw(g);
                    }
                }
            }
        }
        drawHeader(g);
        if (ScriptRunner.inCutscene) {
            GameState.paintMenu(g);
        }
        // Only one of banner, dialog or list is drawn, in that priority; the effect and intro text
        // are drawn above them.
        if (bannerShown) {
            drawBannerBox(g);
        }
        else if (messageShown) {
            drawDialog(g);
        }
        else if (listShown) {
            drawListBox(g);
        }
        drawEffect(g);
        drawIntroText(g);
    }

    /**
     * Runs every script updater each frame, re-sorts sprites by y for draw order, and lets confirm
     * dismiss the banner or dialog or drive the list.
     */
    private void updateWorld() {
        IconSheets.spriteIndex = MathUtil.sortVisibleByPosY(IconSheets.spriteIndex);
        ScriptRunner.updateDialog();
        ScriptRunner.updateMove();
        ScriptRunner.updateCamera();
        ScriptRunner.updateGroupMove();
        ScriptRunner.updateShake();
        ScriptRunner.updateEffect();
        ScriptRunner.updateSpriteWait();
        ScriptRunner.updateTimer();
        if (bannerShown) {
            if (consumeKey(196640)) {
                hideBanner();
            }
        }
        else if (messageShown) {
            if (consumeKey(196640)) {
                closeDialog();
            }
        }
        else if (listShown) {
            updateListBox();
        }
    }

    /**
     * Sets a story bit. The first time bit 1, 2, 3, 4 or 16 is set, it is also recorded in
     * saveFlags and unlockCount goes up, and the save index is rewritten at once.
     */
    public static void unlockFlag(final byte bit) {
        if (bit > -1) {
            flagBits |= 1L << bit;
        }
        if ((bit == 1 || bit == 2 || bit == 3 || bit == 4 || bit == 16) && (saveFlags & 1 << bit) == 0x0) {
            saveFlags |= 1 << bit;
            ++unlockCount;
            saveAll(false);
        }
    }

    public static void clearFlag(final byte bit) {
        if (bit > -1) {
            flagBits &= ~(1L << bit);
        }
    }

    /**
     * Returns the first slot with a positive value. Failing that, it returns the first slot
     * holding -1 that is followed by a slot that is not -1. If neither exists it returns -2, which
     * showHint ignores.
     */
    public static int findSlot() {
        for (int i = 0; i < slotValues.length; ++i) {
            if (slotValues[i] > 0) {
                return i;
            }
        }
        for (int i = 0; i < slotValues.length - 1; ++i) {
            if (slotValues[i] == -1 && slotValues[i + 1] != -1) {
                return i;
            }
        }
        return -2;
    }

    /**
     * Counts non-zero slots but never returns less than 1.
     */
    public static int countSlots() {
        int count = 0;
        for (int i = 0; i < slotValues.length; ++i) {
            if (slotValues[i] != 0) {
                ++count;
            }
        }
        return (count == 0) ? 1 : count;
    }

    public static void setSlot(final byte index, final byte value) {
        slotValues[index] = value;
    }

    /**
     * Bit ids map to word id / 64 and bit id % 64: id 70 is bit 6 of word 1. A byte id reaches at
     * most 127, so only the first two words are used by the byte-based methods.
     */
    public static void setDoneBit(final byte bit) {
        if (bit > -1) {
            doneFlags[bit / 64] |= 1L << bit % 64;
        }
    }

    public static void clearDoneBit(final byte bit) {
        if (bit > -1) {
            doneFlags[bit / 64] &= ~(1L << bit % 64);
        }
    }

    /**
     * Unlike the setters, the queries do not skip negative ids, so callers pass 0 or more.
     */
    public static boolean isNotDone(final byte bit) {
        return (doneFlags[bit / 64] & 1L << bit % 64) == 0x0L;
    }

    public static void setSeenBit(final byte bit) {
        if (bit > -1) {
            seenFlags[bit / 64] |= 1L << bit % 64;
        }
    }

    public static void clearSeenBit(final byte bit) {
        if (bit > -1) {
            seenFlags[bit / 64] &= ~(1L << bit % 64);
        }
    }

    public static boolean isNotSeen(final byte bit) {
        return (seenFlags[bit / 64] & 1L << bit % 64) == 0x0L;
    }

    public static void setExtraBit(final byte bit) {
        if (bit > -1) {
            extraFlags |= 1L << bit;
        }
    }

    public static void clearExtraBit(final byte bit) {
        if (bit > -1) {
            extraFlags &= ~(1L << bit);
        }
    }

    public static boolean isNotExtra(final byte bit) {
        return (extraFlags & 1L << bit) == 0x0L;
    }

    /**
     * Chest and trigger ids are shorts, so they can use all 40 words, ids 0 to 2559.
     */
    public static boolean isDone(final short id) {
        return (chestFlags[id / 64] & 1L << id % 64) != 0x0L;
    }

    private static void markDone(final short id) {
        chestFlags[id / 64] |= 1L << id % 64;
    }

    public static boolean isTriggerDone(final short id) {
        return (triggerFlags[id / 64] & 1L << id % 64) != 0x0L;
    }

    public static void setTriggerDone(final short id) {
        triggerFlags[id / 64] |= 1L << id % 64;
    }

    /**
     * Opens a choice list at entry 0, showing up to six entries; the box is visible * 28 + 15 px
     * tall, so three entries give 99 px.
     */
    public static void showList(final String[] items) {
        listShown = true;
        listPos = 0;
        listOffset = 0;
        listItems = items;
        listLen = listItems.length;
        if (listLen > 6) {
            listVisible = 6;
        }
        else {
            listVisible = listLen;
        }
        listHeight = listVisible * 28 + 15;
        listAnim = 0;
    }

    /**
     * The first four calls draw a box widening by 40 px per frame around x 120; afterwards it
     * draws the rows, the one at listPos highlighted.
     */
    private static void drawListBox(final Graphics g) {
        if (listAnim < 4) {
            ++listAnim;
            UiPainter.drawBorderStyle(g, 120 - listAnim * 20, 160 - (listHeight >> 1), listAnim * 40, listHeight, 6);
            return;
        }
        UiPainter.drawFramedBox(g, 34, 160 - (listHeight >> 1), 172, listHeight, 0, 1);
        for (int i = 0; i < listVisible; ++i) {
            UiPainter.drawFramedBox(g, 42, 160 - (listHeight >> 1) + 8 + i * 28, 146, 27, 0, (listPos == i + listOffset) ? 1 : 5);
            UiPainter.drawText(g, listItems[i + listOffset], 115, 160 - (listHeight >> 1) + 8 + 14 - GameText.halfFontHeight + i * 28, 17, (listPos == i + listOffset) ? 65280 : 16711680);
        }
    }

    /**
     * Ignores keys until the opening animation ends. Up and down move listPos with wrap, sliding
     * the window so the selection stays visible. Confirm hides the list and advances the script,
     * leaving the choice in the public listPos.
     */
    private static void updateListBox() {
        if (listAnim < 4) {
            return;
        }
        if (consumeKey(16388)) {
            if (listVisible > 1) {
                --listPos;
                if (listOffset > 0 && listPos - listOffset < 0) {
                    --listOffset;
                }
                // Wrapping up from entry 0 with 8 entries and 6 visible lands on entry 7 with the
                // window offset at 2.
                if (listPos < 0) {
                    listPos = listLen - 1;
                    listOffset = listLen - listVisible;
                    if (listOffset < 0) {
                        listOffset = 0;
                    }
                }
            }
        }
        else if (consumeKey(33024)) {
            if (listVisible > 1) {
                ++listPos;
                if (listOffset + listVisible < listLen && listPos - listOffset > listVisible - 1) {
                    ++listOffset;
                }
                if (listPos > listLen - 1) {
                    listPos = 0;
                    listOffset = 0;
                }
            }
        }
        else if (consumeKey(196640)) {
            ScriptRunner.advance();
            listShown = false;
        }
    }

    private static void resumeMusic() {
        IconSheets.playSound(IconSheets.musicId);
    }

    /**
     * Gameplay frame: map, sprites, header, player and HUD, then at most one overlay in priority
     * order (banner, dialog, list, panel, code menu), else the name tag of whatever the player
     * faces.
     */
    private void drawMain(final Graphics g) {
        TileMap.paint(g, TileMap.getCameraX(), TileMap.getCameraY());
        UiPainter.renderScene(g);
        drawHeader(g);
        drawPlayer(g);
        GameState.drawSceneFrame(g);
        GameData.paintAscend(g);
        UiPainter.setFullClip(g);
        if (bannerShown) {
            drawBannerBox(g);
            return;
        }
        if (messageShown) {
            drawDialog(g);
            return;
        }
        if (listShown) {
            drawListBox(g);
            return;
        }
        if (GameData.menuOpen) {
            GameData.paintPanel(g);
            return;
        }
        if (codeMenuOpen) {
            UiPainter.drawFramedBox(g, 60, 110, 120, 115, 0, 1);
            for (int i = 0; i < shopMenuIds.length; ++i) {
                UiPainter.fillFrameRect(g, 90, 127 + 30 * i, 60, 20, 6, 6681077, (shopMenuCursor == i) ? 8461825 : 7740214, 2867654);
                UiPainter.drawText(g, IconSheets.glyphTexts[shopMenuIds[i]], 120, 130 + 30 * i + 8, 12758616, -1, 3);
            }
            return;
        }
        drawSelection(g);
    }

    /**
     * Restarts the HUD sprite's base animation after frame set 1 has played. It draws each active
     * float number rising 1 px per frame above the lead member and retires it after 15 px, and
     * keeps the float sprite above the lead member until it has passed a frame.
     */
    private void drawPlayer(final Graphics g) {
        if (IconSheets.hudSprite.frameSet == 1 && IconSheets.hudSprite.hasPassedFrames(1)) {
            IconSheets.hudSprite.resetAnimation((byte)0);
        }
        for (int i = 0; i < 10; ++i) {
            if (floatEffects[i][0] != 0) {
                GameState.drawIconText(g, floatEffects[i][2], IconSheets.sprites[GameData.frontSlots[0]].posX - TileMap.getCameraX() - 20, IconSheets.sprites[GameData.frontSlots[0]].posY - floatEffects[i][1] - TileMap.getCameraY() - 50, 4);
                ++floatEffects[i][1];
                if (floatEffects[i][1] > 15) {
                    floatEffects[i][0] = 0;
                }
            }
        }
        if (IconSheets.floatSprite.isShown()) {
            IconSheets.floatSprite.setPosX(IconSheets.sprites[GameData.frontSlots[0]].posX + 5);
            IconSheets.floatSprite.setPosY(IconSheets.sprites[GameData.frontSlots[0]].posY - 20);
        }
        IconSheets.floatSprite.draw(g);
        if (IconSheets.floatSprite.isShown() && IconSheets.floatSprite.hasPassedFrames(1)) {
            IconSheets.floatSprite.setVisible(false);
        }
    }

    /**
     * Queues a rising number in the ten-entry ring (the eleventh overwrites the first) and adds
     * amount to gold.
     */
    public final void showFloat(final int amount) {
        IconSheets.floatSprite.setVisible(true);
        floatEffects[floatIndex][0] = 1;
        floatEffects[floatIndex][1] = 1;
        floatEffects[floatIndex][2] = amount;
        floatIndex = (++floatIndex >= 10) ? 0 : floatIndex;
        GameState.gold += amount;
    }

    /**
     * Banner for a stage entry: kind -1, 0 or any other value picks one of three headings, and
     * kind is also stored in slotValues[arg].
     */
    public static void showBannerItem(final byte arg, final byte kind) {
        bannerShown = true;
        bannerType = -1;
        bannerArg = arg;
        switch (kind) {
            case -1: {
                bannerGlyphs = IconSheets.glyphTexts[98];
                break;
            }
            case 0: {
                bannerGlyphs = IconSheets.glyphTexts[99];
                break;
            }
            default: {
                bannerGlyphs = IconSheets.glyphTexts[83];
                break;
            }
        }
        setSlot(arg, kind);
        bannerTick = 0;
    }

    /**
     * Adds value of item group * 100 + index to the bag, compacts it, and shows a banner whose
     * type picks the detail line drawn by drawBannerBox.
     */
    public static void applyEffect(final byte group, final byte index, final int value, final byte type) {
        bannerShown = true;
        bannerType = type;
        bannerIndex = index;
        bannerGroup = group;
        bannerValue = value;
        GameData.addToBag(group * 100 + index, value, GameData.bagItems, 100);
        GameData.compactBag();
        bannerGlyphs = IconSheets.glyphTexts[80];
        bannerTick = 0;
    }

    /**
     * Same as applyEffect but stores the item in ItemPanel with an extra byte.
     */
    public static void showBannerPair(final byte group, final byte extra, final byte index, final int value, final byte type) {
        bannerShown = true;
        bannerType = type;
        bannerIndex = index;
        bannerGroup = group;
        bannerValue = value;
        ItemPanel.addItem(group * 100 + index, extra, value);
        ItemPanel.compactItems();
        bannerGlyphs = IconSheets.glyphTexts[80];
        bannerTick = 0;
    }

    /**
     * Adds spirit coins; a negative amount picks the loss heading.
     */
    public static void gainSpirit(final int amount) {
        bannerShown = true;
        bannerType = -5;
        bannerValue = amount;
        GameData.addCoins(amount);
        if (amount >= 0) {
            bannerGlyphs = IconSheets.glyphTexts[85];
        }
        else {
            bannerGlyphs = IconSheets.glyphTexts[126];
        }
        bannerTick = 0;
    }

    public static void gainGold(final int amount) {
        bannerShown = true;
        bannerType = -8;
        bannerValue = amount;
        GameState.gold += amount;
        if (amount >= 0) {
            bannerGlyphs = IconSheets.glyphTexts[125];
        }
        else {
            bannerGlyphs = IconSheets.glyphTexts[133];
        }
        bannerTick = 0;
    }

    private static void showBannerCost(final byte group, final byte index, final int value) {
        bannerShown = true;
        bannerType = -4;
        bannerGroup = group;
        bannerIndex = index;
        bannerValue = value;
        GameData.addToBag(group * 100 + index, value, GameData.bagItems, 100);
        GameData.compactBag();
        bannerGlyphs = IconSheets.glyphTexts[80];
        bannerTick = 0;
    }

    /**
     * Splits arg into group arg / 100 and index arg % 100. Group 3 shows a cost banner, group 0 an
     * item effect of type -9, and any other group is treated as group 3: 305 gives group 3 index
     * 5, 12 gives group 0 index 12, 150 gives group 3 index 50.
     */
    public static void showBannerAt(final int arg, final int amount) {
        if (arg / 100 == 3) {
            showBannerCost((byte)(arg / 100), (byte)(arg % 100), amount);
            return;
        }
        if (arg / 100 == 0) {
            applyEffect((byte)(arg / 100), (byte)(arg % 100), amount, (byte)(-9));
            return;
        }
        showBannerCost((byte)3, (byte)(arg % 100), amount);
    }

    /**
     * Heading is the unit's name glyphs followed by text 84; the skill's entry 13 is raised from
     * -1 to 0 when still -1.
     */
    public static void showBannerSkill(final int arg, final byte type) {
        bannerShown = true;
        bannerType = -3;
        bannerIndex = type;
        final int nameLen = IconSheets.glyphTexts[GameData.unitIndexes[arg]].length;
        final int txtLen = IconSheets.glyphTexts[84].length;
        bannerGlyphs = new short[nameLen + txtLen];
        System.arraycopy(IconSheets.glyphTexts[GameData.unitIndexes[arg]], 0, bannerGlyphs, 0, nameLen);
        System.arraycopy(IconSheets.glyphTexts[84], 0, bannerGlyphs, nameLen, txtLen);
        bannerTick = 0;
        if (GameData.skillEffects[type][13] == -1) {
            GameData.skillEffects[type][13] = 0;
        }
    }

    /**
     * Adds experience to the member and shows its name followed by text 103 with the amount below.
     */
    public static void showBannerItemIdx(final int index, final int value) {
        bannerShown = true;
        bannerType = -2;
        bannerValue = value;
        GameData.addExp(index, value);
        final int nameLen = IconSheets.glyphTexts[GameData.unitIndexes[index]].length;
        final int txtLen = IconSheets.glyphTexts[103].length;
        bannerGlyphs = new short[nameLen + txtLen];
        System.arraycopy(IconSheets.glyphTexts[GameData.unitIndexes[index]], 0, bannerGlyphs, 0, nameLen);
        System.arraycopy(IconSheets.glyphTexts[103], 0, bannerGlyphs, nameLen, txtLen);
        bannerTick = 0;
    }

    public static void showBannerBase(final int index, final int amount) {
        bannerShown = true;
        bannerType = -6;
        bannerValue = amount;
        bannerGlyphs = IconSheets.glyphTexts[GameData.unitIndexes[index]];
        bannerTick = 0;
    }

    /**
     * Opens over several frames: the box grows 4 px per frame from the centre line until
     * bannerTick reaches bannerHeight, then draws the heading and a detail line chosen by
     * bannerType. With a 14 px font, bannerHeight is 20, so opening takes 5 frames.
     */
    private static void drawBannerBox(final Graphics g) {
        if (bannerTick < bannerHeight) {
            bannerTick += 4;
            UiPainter.drawBorderBox(g, 3, 160 - bannerTick, 234, bannerTick << 1, 0);
            return;
        }
        UiPainter.drawBorderBox(g, 3, 160 - (bannerHeight + 5), 234, (bannerHeight << 1) + 10, 0);
        if (bannerGlyphs != null) {
            UiPainter.drawText(g, bannerGlyphs, 120, 150, 12758616, -1, 33);
        }
        switch (bannerType) {
            case -13: {
                UiPainter.drawText(g, GameData.enemyPatterns[bannerIndex], 80, 170, 9350625, -1, 20);
                break;
            }
            case -12: {
                UiPainter.drawText(g, GameData.enemyPatterns[bannerIndex], 80, 170, 9350625, -1, 20);
                UiPainter.drawText(g, "x" + bannerValue, 170, 168, 24, 9350625);
                return;
            }
            case -11: {
                UiPainter.drawText(g, IconSheets.glyphTexts[49], 120, 155, 9350625, -1, 17);
                UiPainter.drawText(g, GameData.itemNameGlyphs[bannerGroup][bannerIndex], 112, 161 + (bannerHeight >> 1), 9350625, -1, 3);
                UiPainter.drawText(g, "x" + bannerValue, 112 + (GameData.itemNameGlyphs[bannerGroup][bannerIndex].length * 12 >> 1), 161 + (bannerHeight >> 1), 6, 9350625);
                return;
            }
            case -10: {
                UiPainter.drawText(g, IconSheets.glyphTexts[50], 120, 155, 9350625, -1, 17);
                UiPainter.drawText(g, GameData.itemNameGlyphs[bannerGroup][bannerIndex], 80, 170, 9350625, -1, 20);
                UiPainter.drawText(g, "x" + bannerValue, 170, 168, 24, 9350625);
                return;
            }
            case -9: {
                // Type -9 looks up the item's name and its stat through columns 2 and 3 of
                // itemTable.
                UiPainter.drawText(g, GameData.itemNameGlyphs[bannerGroup][GameData.itemTable[bannerGroup][bannerIndex][2]], 70, 160, 9350625, -1, 20);
                UiPainter.drawText(g, "x" + bannerValue, 92 + (IconSheets.glyphTexts[49 + GameData.itemTable[bannerGroup][bannerIndex][2]].length * 12 >> 1) + 40, 155, 20, 9350625);
                UiPainter.drawText(g, IconSheets.glyphTexts[8], 80, 175, 9350625, -1, 20);
                UiPainter.drawText(g, IconSheets.glyphTexts[36 + GameData.itemTable[bannerGroup][bannerIndex][3]], 160, 175, 9350625, -1, 24);
                return;
            }
            case -8:
            case -5:
            case -2: {
                UiPainter.drawText(g, "" + bannerValue, 120, 161, 17, 9350625);
                return;
            }
            case -6: {
                UiPainter.drawText(g, "C\u1ea5p B\u1eadc t\u0103ng l\u00ean" + bannerValue + "C\u1ea5p", 120, 161, 17, 65280);
                return;
            }
            case -4: {
                UiPainter.drawText(g, IconSheets.glyphTexts[51], 120, 155, 9350625, -1, 17);
                UiPainter.drawText(g, GameData.itemNameGlyphs[bannerGroup][bannerIndex], 112, 161 + (bannerHeight >> 1), 9350625, -1, 3);
                UiPainter.drawText(g, "x" + bannerValue, 112 + (GameData.itemNameGlyphs[bannerGroup][bannerIndex].length * 12 >> 1), 161 + (bannerHeight >> 1), 6, 9350625);
                return;
            }
            case -3: {
                return;
            }
            case -1: {
                UiPainter.drawText(g, GameData.stageData[bannerArg], 120, 161, 9350625, -1, 17);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Ignored while the banner is still opening; closing advances the script if the banner was
     * opened with resumeAfterDialog set.
     */
    private static void hideBanner() {
        if (bannerTick < bannerHeight) {
            return;
        }
        if (resumeAfterDialog) {
            ScriptRunner.advance();
            resumeAfterDialog = false;
        }
        bannerShown = false;
        bannerGlyphs = null;
    }

    public static void drawBannerIfShown(final Graphics g) {
        if (bannerShown) {
            drawBannerBox(g);
        }
    }

    /**
     * Lets callers close a banner without input: true if none is shown or it has finished opening
     * (closing it), false while it is still opening.
     */
    public static boolean isBannerDone() {
        if (!bannerShown) {
            return true;
        }
        if (bannerTick < bannerHeight) {
            return false;
        }
        bannerShown = false;
        bannerGlyphs = null;
        return true;
    }

    /**
     * Records what the player faces. Action 8 is a character, whose cue id is kept; in scene mode
     * 1 on foot it counts a failed challenge instead. Action 32 is a chest, whose id is kept.
     * Action 64 fires the zone trigger at once and clears the action.
     */
    public static void handleAction(final int actorIndex, final int action) {
        pendingAction = action;
        if (pendingAction == 8 && ScriptRunner.sceneMode == 1 && !inFlight) {
            // From the third failure on, the player is put back at the saved position, special
            // sprites are hidden and fixed-path sprites shown, and scene mode and tries drop to
            // -1.
            if (ScriptRunner.challengeTries >= 3) {
                IconSheets.sprites[0].setPosition(ScriptRunner.playerX, ScriptRunner.playerY, ScriptRunner.playerFacing);
                TileMap.setCamera(ScriptRunner.playerX - 120, ScriptRunner.playerY - 160);
                for (int i = 0; i < IconSheets.sprites.length; ++i) {
                    if (IconSheets.sprites[i].isSpecial) {
                        IconSheets.sprites[i].setVisible(false);
                    }
                    else if (IconSheets.sprites[i].fixedPath) {
                        IconSheets.sprites[i].setVisible(true);
                    }
                }
                ScriptRunner.sceneMode = -1;
                ScriptRunner.challengeTries = -1;
                UiPainter.showMessage("Nhi\u1ec7m v\u1ee5 th\u1ea5t b\u1ea1i", 16711680);
            }
            else {
                // With challengeTries at 1 the message offers 2 more chances, and the counter
                // becomes 2.
                UiPainter.showMessage("Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i," + (3 - ScriptRunner.challengeTries)
                        + "C\u01a1 h\u1ed9i!", 16711680);
                ++ScriptRunner.challengeTries;
                IconSheets.sprites[0].setPosition(ScriptRunner.playerX, ScriptRunner.playerY, ScriptRunner.playerFacing);
                TileMap.setCamera(ScriptRunner.playerX - 120, ScriptRunner.playerY - 160);
            }
            targetActor = actorIndex;
            selectedItem = IconSheets.sprites[actorIndex].getCueId();
            return;
        }
        if (pendingAction == 8) {
            targetActor = actorIndex;
            selectedItem = IconSheets.sprites[actorIndex].getCueId();
            ScriptRunner.showBubble(IconSheets.sprites[actorIndex], (byte)6, false);
            return;
        }
        if (pendingAction == 32) {
            targetActor = actorIndex;
            selectedItem = IconSheets.sprites[actorIndex].getChestId();
            return;
        }
        if (pendingAction == 64) {
            ScriptRunner.handleTrigger(IconSheets.sprites[actorIndex].zoneTriggerId);
            pendingAction = -1;
        }
    }

    /**
     * Draws the name tag for a facing character or chest, then drops the selection and cancels any
     * dialog once Collision.distance reports -1 between the lead member and the target.
     */
    private static void drawSelection(final Graphics g) {
        if (pendingAction == -1) {
            return;
        }
        if (pendingAction == 8) {
            if (selectedItem >= 0) {
                UiPainter.drawBorderBox(g, 0, 0, 120, bannerHeight, 0);
                UiPainter.drawText(g, ScriptRunner.npcNames[selectedItem], 60, bannerHeight >> 1, 3, 12758616);
            }
        }
        else if (pendingAction == 32) {
            UiPainter.drawBorderBox(g, 0, 0, 120, bannerHeight, 0);
            UiPainter.drawText(g, "B\u1ea3o r\u01b0\u01a1ng", 60, bannerHeight >> 1, 3, 9350625);
        }
        final int result;
        if ((result = Collision.distance(IconSheets.sprites[GameData.frontSlots[0]], IconSheets.sprites[targetActor])) == -1) {
            ScriptRunner.cancelDialog();
            selectedItem = -1;
            targetActor = -100;
            pendingAction = result;
        }
    }

    /**
     * Draws the scene-name box near the top while headerTimer is below 40; each call adds 1, so it
     * shows for 40 frames.
     */
    private static void drawHeader(final Graphics g) {
        if (headerTimer < 40) {
            UiPainter.drawBorderBox(g, 35, 30 - (bannerHeight >> 1), 170, bannerHeight, 0);
            UiPainter.setFullClip(g);
            UiPainter.drawText(g, ScriptRunner.sceneNames[currentScene], 120, 30, 3, 9350625);
            ++headerTimer;
        }
    }

    /**
     * Gameplay input in priority order: ascend panel, code menu, script activity, a short idle
     * delay, banner, dialog, list and game menu, then movement and action keys, flying or on foot.
     */
    private void updateGameplay() {
        if (GameData.showPanel) {
            GameData.updateAscend();
            return;
        }
        if (codeMenuOpen) {
            if (consumeKey(16388)) {
                if (shopMenuCursor > 0) {
                    --shopMenuCursor;
                }
            }
            else if (consumeKey(33024)) {
                if (shopMenuCursor < shopMenuIds.length - 1) {
                    ++shopMenuCursor;
                }
            }
            else if (consumeKey(196640)) {
                switch (shopMenuIds[shopMenuCursor]) {
                    case 26: {
                        codeMenuOpen = false;
                        break;
                    }
                    case 100:
                    case 101: {
                        GameState.openMenu(5);
                        ScriptVars.menuContext = 15;
                        return;
                    }
                    default:
                        break;
                }
            }
            else if (consumeKey(262144)) {
                ScriptRunner.advance();
                codeMenuOpen = false;
            }
            return;
        }
        IconSheets.spriteIndex = MathUtil.sortVisibleByPosY(IconSheets.spriteIndex);
        // If any script updater is still busy, input waits; idleTimer 3 then swallows the next
        // four frames (3, 2, 1, 0) so key presses made during a cutscene do not act when it ends.
        if (ScriptRunner.updateDialog() || ScriptRunner.updateMove() || ScriptRunner.updateGroupMove() || ScriptRunner.updateCamera() || ScriptRunner.updateShake() || ScriptRunner.updateSpriteWait() || ScriptRunner.updateEffect() || ScriptRunner.updateTimer()) {
            idleTimer = 3;
            return;
        }
        if (idleTimer > -1) {
            --idleTimer;
            return;
        }
        if (bannerShown) {
            if (consumeKey(196640)) {
                hideBanner();
            }
            return;
        }
        if (messageShown) {
            if (consumeKey(196640)) {
                closeDialog();
            }
            return;
        }
        if (listShown) {
            updateListBox();
            return;
        }
        if (GameData.menuOpen) {
            GameData.updateMenu();
            return;
        }
        // Flying moves 16 px per frame using frame sets 10, 11, 8 and 9 for left, right, up and
        // down. Keys: select or '5' talks or opens a chest, '9' lands unless locked, '0' shows a
        // hint, '7' offers training up to 30 rebirths, '3' saves in scene mode 0, left soft opens
        // the menu, right soft the shop.
        if (inFlight) {
            Collision.update(IconSheets.sprites[GameData.frontSlots[0]]);
            ScriptRunner.updatePatrols();
            if (isKeyHeld(4112)) {
                IconSheets.sprites[GameData.frontSlots[0]].facingDir = 2;
                // The first frame of a press only turns the sprite and starts the matching
                // animation; movement starts on the next frame, once the frame set matches.
                if (IconSheets.sprites[GameData.frontSlots[0]].isFrameSet((byte)10)) {
                    if (!Collision.blocked(IconSheets.sprites[GameData.frontSlots[0]], 16)) {
                        IconSheets.sprites[GameData.frontSlots[0]].moveX(-16);
                    }
                    TileMap.followTarget(IconSheets.sprites[GameData.frontSlots[0]]);
                }
                else {
                    IconSheets.sprites[GameData.frontSlots[0]].facingDir = 2;
                    IconSheets.sprites[GameData.frontSlots[0]].resetAnimation((byte)10);
                }
                return;
            }
            if (isKeyHeld(8256)) {
                IconSheets.sprites[GameData.frontSlots[0]].facingDir = 3;
                if (IconSheets.sprites[GameData.frontSlots[0]].isFrameSet((byte)11)) {
                    if (!Collision.blocked(IconSheets.sprites[GameData.frontSlots[0]], 16)) {
                        IconSheets.sprites[GameData.frontSlots[0]].moveX(16);
                    }
                    TileMap.followTarget(IconSheets.sprites[GameData.frontSlots[0]]);
                }
                else {
                    IconSheets.sprites[GameData.frontSlots[0]].facingDir = 3;
                    IconSheets.sprites[GameData.frontSlots[0]].resetAnimation((byte)11);
                }
                return;
            }
            if (isKeyHeld(16388)) {
                IconSheets.sprites[GameData.frontSlots[0]].facingDir = 0;
                if (IconSheets.sprites[GameData.frontSlots[0]].isFrameSet((byte)8)) {
                    if (!Collision.blocked(IconSheets.sprites[GameData.frontSlots[0]], 16)) {
                        IconSheets.sprites[GameData.frontSlots[0]].moveY(-16);
                    }
                    TileMap.followTarget(IconSheets.sprites[GameData.frontSlots[0]]);
                }
                else {
                    IconSheets.sprites[GameData.frontSlots[0]].facingDir = 0;
                    IconSheets.sprites[GameData.frontSlots[0]].resetAnimation((byte)8);
                }
                return;
            }
            if (isKeyHeld(33024)) {
                IconSheets.sprites[GameData.frontSlots[0]].facingDir = 1;
                if (IconSheets.sprites[GameData.frontSlots[0]].isFrameSet((byte)9)) {
                    if (!Collision.blocked(IconSheets.sprites[GameData.frontSlots[0]], 16)) {
                        IconSheets.sprites[GameData.frontSlots[0]].moveY(16);
                    }
                    TileMap.followTarget(IconSheets.sprites[GameData.frontSlots[0]]);
                }
                else {
                    IconSheets.sprites[GameData.frontSlots[0]].facingDir = 1;
                    IconSheets.sprites[GameData.frontSlots[0]].resetAnimation((byte)9);
                }
                return;
            }
            if (consumeKey(65568)) {
                if (pendingAction == 8) {
                    closeDialog();
                }
                else if (pendingAction == 32) {
                    openChest();
                }
            }
            else if (consumeKey(512)) {
                if (!ScriptRunner.landingLocked) {
                    GameData.tryLanding();
                }
            }
            else if (consumeKey(1)) {
                showHint(findSlot());
            }
            else if (consumeKey(128)) {
                if (GameData.rebirthCount <= 30) {
                    GameData.showOptions(new String[] { "Linh kh\u00ed luy\u1ec7n th\u1ec3", "N\u00f3i sau" });
                }
                else {
                    UiPainter.showMessage("\u0110\u00e3 l\u00ean \u0111\u1ebfn max level", 16711680);
                }
            }
            else if (consumeKey(8)) {
                if (ScriptRunner.sceneMode == 0) {
                    saveGame();
                    UiPainter.showMessage("L\u01b0u th\u00e0nh c\u00f4ng", 9350625);
                }
                else {
                    UiPainter.showMessage("Tr\u00f2 ch\u01a1i nh\u1ecf trong kh\u00f4ng th\u1ec3 Kho L\u01b0u", 16711680);
                }
            }
            else if (consumeKey(2)) {}
            else if (consumeKey(131072)) {
                GameState.tabCursor = 0;
                GameState.openMenu(0);
            }
            else if (consumeKey(262144) && smsEnabled) {
                enterScene(1, true);
            }
        }
        else {
            // On foot nothing else runs on a frame where Collision.update returns true.
            if (Collision.update(IconSheets.sprites[GameData.frontSlots[0]])) {
                return;
            }
            ScriptRunner.updatePatrols();
            // With no key down, every front member is switched to the idle animation for its
            // facing (frame sets 2, 3, 0, 1 for left, right, up, down).
            if (keyFlags == 0) {
                for (int i = 0; i < GameData.frontCount + 1; ++i) {
                    if (IconSheets.sprites[GameData.frontSlots[i]].isFacing((byte)2)) {
                        if (IconSheets.sprites[GameData.frontSlots[i]].frameSet != 2) {
                            IconSheets.sprites[GameData.frontSlots[i]].resetAnimation((byte)2);
                        }
                    }
                    else if (IconSheets.sprites[GameData.frontSlots[i]].isFacing((byte)3)) {
                        if (IconSheets.sprites[GameData.frontSlots[i]].frameSet != 3) {
                            IconSheets.sprites[GameData.frontSlots[i]].resetAnimation((byte)3);
                        }
                    }
                    else if (IconSheets.sprites[GameData.frontSlots[i]].isFacing((byte)0)) {
                        if (IconSheets.sprites[GameData.frontSlots[i]].frameSet != 0) {
                            IconSheets.sprites[GameData.frontSlots[i]].resetAnimation((byte)0);
                        }
                    }
                    else if (IconSheets.sprites[GameData.frontSlots[i]].isFacing((byte)1) && IconSheets.sprites[GameData.frontSlots[i]].frameSet != 1) {
                        IconSheets.sprites[GameData.frontSlots[i]].resetAnimation((byte)1);
                    }
                }
            }
            // Walking moves 7 px per frame with frame sets 6, 7, 4 and 5, and each step is
            // reported to GameData.onStep; as in flight, the first frame of a press only turns the
            // sprite.
            if (isKeyHeld(4112)) {
                if (IconSheets.sprites[GameData.frontSlots[0]].isFacing((byte)2) && IconSheets.sprites[GameData.frontSlots[0]].frameSet == 6) {
                    GameData.onStep();
                    if (!Collision.blocked(IconSheets.sprites[GameData.frontSlots[0]], 7)) {
                        IconSheets.sprites[GameData.frontSlots[0]].moveX(-7);
                    }
                    TileMap.followTarget(IconSheets.sprites[GameData.frontSlots[0]]);
                }
                else {
                    IconSheets.sprites[GameData.frontSlots[0]].resetAnimation((byte)6);
                    IconSheets.sprites[GameData.frontSlots[0]].facingDir = 2;
                }
            }
            else if (isKeyHeld(8256)) {
                if (IconSheets.sprites[GameData.frontSlots[0]].isFacing((byte)3) && IconSheets.sprites[GameData.frontSlots[0]].frameSet == 7) {
                    GameData.onStep();
                    if (!Collision.blocked(IconSheets.sprites[GameData.frontSlots[0]], 7)) {
                        IconSheets.sprites[GameData.frontSlots[0]].moveX(7);
                    }
                    TileMap.followTarget(IconSheets.sprites[GameData.frontSlots[0]]);
                }
                else {
                    IconSheets.sprites[GameData.frontSlots[0]].resetAnimation((byte)7);
                    IconSheets.sprites[GameData.frontSlots[0]].facingDir = 3;
                }
            }
            else if (isKeyHeld(16388)) {
                if (IconSheets.sprites[GameData.frontSlots[0]].isFacing((byte)0) && IconSheets.sprites[GameData.frontSlots[0]].frameSet == 4) {
                    GameData.onStep();
                    if (!Collision.blocked(IconSheets.sprites[GameData.frontSlots[0]], 7)) {
                        IconSheets.sprites[GameData.frontSlots[0]].moveY(-7);
                    }
                    TileMap.followTarget(IconSheets.sprites[GameData.frontSlots[0]]);
                }
                else {
                    IconSheets.sprites[GameData.frontSlots[0]].resetAnimation((byte)4);
                    IconSheets.sprites[GameData.frontSlots[0]].facingDir = 0;
                }
            }
            else if (isKeyHeld(33024)) {
                if (IconSheets.sprites[GameData.frontSlots[0]].isFacing((byte)1) && IconSheets.sprites[GameData.frontSlots[0]].frameSet == 5) {
                    GameData.onStep();
                    if (!Collision.blocked(IconSheets.sprites[GameData.frontSlots[0]], 7)) {
                        IconSheets.sprites[GameData.frontSlots[0]].moveY(7);
                    }
                    TileMap.followTarget(IconSheets.sprites[GameData.frontSlots[0]]);
                }
                else {
                    IconSheets.sprites[GameData.frontSlots[0]].resetAnimation((byte)5);
                    IconSheets.sprites[GameData.frontSlots[0]].facingDir = 1;
                }
            }
            else if (consumeKey(1)) {
                GameData.resetActor(IconSheets.sprites[GameData.frontSlots[0]]);
                showHint(findSlot());
            }
            else if (consumeKey(512)) {
                // '9' takes off only when item 1 is owned or soundAsked is set; with SMS enabled
                // and neither, it shows a prompt naming item 1 to unlock.
                if (smsEnabled) {
                    if (!isBlocked(1) && !soundAsked) {
                        UiPainter.showMessagePair("Xin b\u1ea5m ph\u00edm", 16711680, new StringBuffer().append("M\u1edf ra [").append(itemNames[1]).append("]").toString(), 65280);
                    }
                    else {
                        GameData.takeOff();
                    }
                }
                else if (soundAsked) {
                    GameData.takeOff();
                }
            }
            else if (consumeKey(65568)) {
                if (pendingAction == 8) {
                    GameData.resetActor(IconSheets.sprites[GameData.frontSlots[0]]);
                    closeDialog();
                }
                else if (pendingAction == 32) {
                    openChest();
                }
            }
            else if (consumeKey(128)) {
                if (GameData.rebirthCount <= 30) {
                    GameData.showOptions(new String[] { "Linh kh\u00ed luy\u1ec7n th\u1ec3", "N\u00f3i sau" });
                }
                else {
                    UiPainter.showMessage("\u0110\u00e3 l\u00ean \u0111\u1ebfn max level", 16711680);
                }
            }
            else if (consumeKey(8)) {
                if (ScriptRunner.sceneMode == 0) {
                    saveGame();
                    UiPainter.showMessage("L\u01b0u th\u00e0nh c\u00f4ng", 9350625);
                }
                else {
                    UiPainter.showMessage("Tr\u00f2 ch\u01a1i nh\u1ecf trong kh\u00f4ng th\u1ec3 Kho L\u01b0u", 16711680);
                }
            }
            else if (consumeKey(2)) {}
            else if (consumeKey(131072)) {
                GameState.tabCursor = 0;
                GameState.openMenu(0);
            }
            else if (consumeKey(262144) && smsEnabled) {
                GameData.resetActor(IconSheets.sprites[GameData.frontSlots[0]]);
                enterScene(1, true);
            }
        }
    }

    /**
     * Shows hint text for a slot as a reminder dialog, parking the current selection in savedItem
     * and savedTargetActor and marking both with -6 so closeDialog restores them.
     */
    public static void showHint(final int slotIndex) {
        if (slotIndex < 0) {
            return;
        }
        savedItem = selectedItem;
        savedTargetActor = targetActor;
        selectedItem = -6;
        targetActor = -6;
        showDialog("Nh\u1eafc nh\u1edf:" + ScriptRunner.hintTexts[slotIndex], (byte)selectedItem, (byte)0);
        resumeAfterDialog = false;
    }

    /**
     * Opens a chest once: its content group picks the reward and banner type, groups 4 and 5
     * giving 100 times the stored value (3 becomes 300). The chest is marked done and hidden and
     * the action cleared.
     */
    private void openChest() {
        if (!isDone(IconSheets.sprites[targetActor].getChestId())) {
            switch (IconSheets.sprites[targetActor].contentGroup) {
                case 0: {
                    applyEffect(IconSheets.sprites[targetActor].contentGroup, IconSheets.sprites[targetActor].contentIndex, IconSheets.sprites[targetActor].contentValue, (byte)(-9));
                    break;
                }
                case 1: {
                    applyEffect((byte)1, IconSheets.sprites[targetActor].contentIndex, IconSheets.sprites[targetActor].contentValue, (byte)(-10));
                    break;
                }
                case 2: {
                    applyEffect(IconSheets.sprites[targetActor].contentGroup, IconSheets.sprites[targetActor].contentIndex, IconSheets.sprites[targetActor].contentValue, (byte)(-11));
                    break;
                }
                case 3: {
                    applyEffect(IconSheets.sprites[targetActor].contentGroup, IconSheets.sprites[targetActor].contentIndex, IconSheets.sprites[targetActor].contentValue, (byte)(-4));
                    break;
                }
                case 4: {
                    gainSpirit(IconSheets.sprites[targetActor].contentValue * 100);
                    break;
                }
                case 5: {
                    gainGold(IconSheets.sprites[targetActor].contentValue * 100);
                    break;
                }
                case 6: {
                    showBannerPair(IconSheets.sprites[targetActor].contentGroup, IconSheets.sprites[targetActor].contentExtra, IconSheets.sprites[targetActor].contentIndex, IconSheets.sprites[targetActor].contentValue, (byte)(-12));
                    break;
                }
                default:
                    break;
            }
            markDone(IconSheets.sprites[targetActor].getChestId());
            IconSheets.sprites[targetActor].setVisible(false);
            pendingAction = -1;
        }
    }

    /**
     * Opens a dialog with a title for the given type. For types above -5 outside script battles,
     * it also shows a bubble over the first visible sprite whose cue id equals type. Type -7
     * switches to the one-line compact style.
     */
    public static void showDialog(final String text, final byte type, final byte extra) {
        messageChars = new char[text.length()];
        System.arraycopy(text.toCharArray(), 0, messageChars, 0, messageChars.length);
        messageTitle = dialogTitle(type);
        if (messageTitle != null) {
            messageWidth = messageTitle.length() * GameText.fontWidth + 10;
        }
        messageShown = true;
        messageType = type;
        messageDelay = 0;
        if (messageType > -5 && !scriptBattle) {
            for (int i = 0; i < IconSheets.spriteCount; ++i) {
                if (IconSheets.sprites[i].isShown() && IconSheets.sprites[i].getCueId() == type) {
                    ScriptRunner.showBubble(IconSheets.sprites[i], (extra == 0) ? 6 : extra, false);
                    return;
                }
            }
            return;
        }
        if (messageType == -7) {
            messageSkip = true;
        }
    }

    /**
     * Title for a dialog type, loading a portrait only if none is loaded yet. Types -2 and -3 use
     * speakerNames 0 and 1 through -(type + 2); types -7 and below get an empty title, so no title
     * box is drawn.
     */
    private static String dialogTitle(final byte type) {
        if (type <= -7) {
            return "";
        }
        switch (type) {
            case -6: {
                return "Nh\u1eafc nh\u1edf nhi\u1ec7m v\u1ee5";
            }
            case -5: {
                return "Nh\u1eafc nh\u1edf";
            }
            case -3: {
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = IconSheets.loadImage("/h/h2");
                }
                return GameData.speakerNames[-(type + 2)];
            }
            case -2: {
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = IconSheets.loadImage("/h/h1");
                }
                return GameData.speakerNames[-(type + 2)];
            }
            case 1:
            case 4:
            case 5:
            case 60: {
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = IconSheets.loadImage("/h/" + type);
                }
                return ScriptRunner.npcNames[type];
            }
            case 20: {
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = IconSheets.loadImage("/h/h1");
                }
                return ScriptRunner.npcNames[type];
            }
            case 24: {
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = IconSheets.loadImage("/h/1");
                }
                return ScriptRunner.npcNames[type];
            }
            case 62: {
                if (GameState.portraitImage == null) {
                    GameState.portraitImage = IconSheets.loadImage("/h/5");
                }
                return ScriptRunner.npcNames[type];
            }
            default: {
                return ScriptRunner.npcNames[type];
            }
        }
    }

    /**
     * Nothing is drawn for the first two frames after opening, and closeDialog ignores confirm
     * during them. Compact dialogs show one centred line; normal ones show a title box (on the
     * right when a portrait is shown) and two lines of text at up to 220 px.
     */
    private void drawDialog(final Graphics g) {
        if (!messageShown) {
            return;
        }
        if (messageSkip) {
            if (messageDelay < 2) {
                ++messageDelay;
                return;
            }
            UiPainter.drawBorderBox(g, 0, 160 - (bannerHeight >> 1) - 4, 240, bannerHeight + 8, 0);
            messageEnd = drawWrappedChars(g, 120, 160 - GameText.halfFontHeight, messageChars, messageStart, 1, 204, 9350625, 17);
            return;
        }
        if (messageDelay < 2) {
            ++messageDelay;
            return;
        }
        int titleColor = 9350625;
        if (messageType == -5) {
            titleColor = 16776960;
        }
        else if (messageType == -6) {
            titleColor = 9350625;
        }
        if (messageWidth > 10 && messageTitle != null) {
            if (GameState.portraitImage != null) {
                UiPainter.drawBorderStyle(g, 240 - messageWidth - 10, 248 - bannerHeight + 1, messageWidth + 10, bannerHeight, 0);
                UiPainter.drawText(g, messageTitle, 240 - (messageWidth >> 1) - 5, 248 - (bannerHeight >> 1) + 1, 3, titleColor);
                UiPainter.drawImageFlipped(g, GameState.portraitImage, 0, 0, 248, 36);
            }
            else {
                UiPainter.drawBorderStyle(g, 0, 248 - bannerHeight + 1, messageWidth + 10, bannerHeight, 0);
                UiPainter.drawText(g, messageTitle, (messageWidth >> 1) + 5, 248 - (bannerHeight >> 1) + 1, 3, titleColor);
            }
        }
        UiPainter.setFullClip(g);
        UiPainter.drawImageFlipped(g, UiPainter.uiImage, 24576, 120, 248, 20);
        UiPainter.drawImageFlipped(g, UiPainter.uiImage, 0, 0, 248, 20);
        // messageEnd is where the next page starts; closeDialog moves messageStart there while
        // text remains.
        messageEnd = drawDialogChars(g, 10, 284, messageChars, messageStart, 2, 220, titleColor, 36);
    }

    /**
     * Confirm on a dialog: with none shown the script is told to wait for an event. Otherwise it
     * shows the next page if text remains, or closes it, restoring a parked selection and
     * advancing the script when resumeAfterDialog is set.
     */
    private static void closeDialog() {
        if (!messageShown) {
            ScriptRunner.waitForEvent();
            return;
        }
        if (messageDelay < 2) {
            return;
        }
        if (messageEnd < messageChars.length) {
            messageStart = messageEnd;
            return;
        }
        messageChars = null;
        messageEnd = 0;
        messageStart = 0;
        messageShown = false;
        messageSkip = false;
        ScriptRunner.cancelDialog();
        if (targetActor == -6) {
            selectedItem = savedItem;
            targetActor = savedTargetActor;
        }
        if (resumeAfterDialog) {
            if (GameState.portraitImage != null) {
                GameState.portraitImage = null;
            }
            resumeAfterDialog = false;
            ScriptRunner.advance();
        }
    }

    // Draws text from start; '#n' switches colour, '$' resets it, '^' breaks the line. Returns the next unread index.
    private static int drawDialogChars(final Graphics g, final int x, final int y, final char[] chars, int start, final int maxLines, final int maxWidth, final int color, final int anchor) {
        g.setColor(color);
        g.setFont(GameText.font);
        final int length = chars.length;
        int line = 0;
        nextLine:
        while (true) {
            // Every line after maxLines is left unread, and its index is returned for the next
            // page.
            if (line >= maxLines) {
                return start;
            }
            int cx = 0;
            while (start <= length - 1) {
                // The character after '#' must be a digit: 1 to 7 pick white, red, green, blue,
                // yellow, magenta and cyan, and other digits keep the previous colour. For
                // "#2Hi$!", "Hi" is red and "!" is back to gold.
                if (chars[start] == '#') {
                    switch (Integer.parseInt(String.valueOf(chars[start + 1]))) {
                        case 1: {
                            fontColor = 16777215;
                            break;
                        }
                        case 2: {
                            fontColor = 16711680;
                            break;
                        }
                        case 3: {
                            fontColor = 65280;
                            break;
                        }
                        case 4: {
                            fontColor = 255;
                            break;
                        }
                        case 5: {
                            fontColor = 16776960;
                            break;
                        }
                        case 6: {
                            fontColor = 16711935;
                            break;
                        }
                        case 7: {
                            fontColor = 65535;
                            break;
                        }
                        default:
                            break;
                    }
                    g.setColor(fontColor);
                    start += 2;
                    continue;
                }
                if (chars[start] == '$') {
                    g.setColor(12758616);
                    ++start;
                    fontColor = 12758616;
                    continue;
                }
                // '^' breaks the line without drawing anything.
                if (chars[start] == '^') {
                    ++start;
                    if (start > length - 1) {
                        return start;
                    }
                }
                else {
                    g.drawChar(chars[start], x + cx, y + line * GameText.fontHeight, anchor);
                    cx += GameText.font.charWidth(chars[start]);
                    ++start;
                    if (start > length - 1) {
                        return start;
                    }
                    // After each drawn character the line ends if the next character would not fit
                    // below maxWidth.
                    if (cx < maxWidth - GameText.font.charWidth(chars[start])) {
                        continue;
                    }
                }
                ++line;
                continue nextLine;
            }
            return start;
        }
    }

    /**
     * Draws chars from start in lines that fit maxWidth, growing a run until it reaches the width
     * and then drawing all but its last character. Returns the first undrawn index.
     */
    private static int drawWrappedChars(final Graphics g, final int x, final int y, final char[] chars, int start, final int maxLines, final int maxWidth, final int color, final int anchor) {
        g.setColor(color);
        g.setFont(GameText.font);
        final int length = chars.length;
        int line = 0;
        nextLine:
        while (true) {
            if (line >= maxLines) {
                return start;
            }
            int count = 1;
            while (start < length) {
                if (GameText.font.charsWidth(chars, start, count) >= maxWidth) {
                    g.drawChars(chars, start, count - 1, x, y + line * GameText.fontHeight, anchor);
                    start += count - 1;
                    ++line;
                    continue nextLine;
                }
                // A run reaching the end of the text is drawn whole and ends the call.
                if (start + count >= length) {
                    g.drawChars(chars, start, count, x, y + line * GameText.fontHeight, anchor);
                    return start + count;
                }
                ++count;
            }
            return start;
        }
    }

    /**
     * Returning to the title reuses the loading screen with battle flags cleared.
     */
    private static void resetGameState() {
        initLoading();
        scriptBattle = false;
        mapBattle = false;
    }

    private void drawTitleReturn(final Graphics g) {
        drawLoading(g);
    }

    /**
     * State 13 work: unload everything, reload the title images, start the title music and fade
     * into the title (state 4).
     */
    private void startIntroLoad() {
        IconSheets.stopSound();
        IconSheets.unloadAll();
        loadSceneImages();
        IconSheets.playSound((byte)2);
        startFadeIn(4);
    }

    private static void initBattleReturn() {
        initLoading();
    }

    private void drawBattleReturn(final Graphics g) {
        drawLoading(g);
    }

    /**
     * After a battle it stops sound, disposes the scene, resets overlay sprites and restarts stage
     * music on frames 2 to 14. At frame 20 it fades back into state 9 for a script battle
     * (advancing the script) or 10 for a map battle, and places the party if needSave is set.
     */
    private static void updateEnd() {
        switch (frameCount) {
            case 2: {
                IconSheets.stopSound();
                return;
            }
            case 6: {
                if (scene != null) {
                    scene.dispose();
                    scene = null;
                    return;
                }
                break;
            }
            case 10: {
                IconSheets.resetOverlaySprites();
                return;
            }
            case 14: {
                IconSheets.playSound(IconSheets.stageMusic(currentScene));
                return;
            }
            case 20: {
                if (scriptBattle) {
                    startFadeIn(9);
                    ScriptRunner.advance();
                }
                else if (mapBattle) {
                    startFadeIn(10);
                }
                if (needSave) {
                    GameData.placeParty(false);
                }
                if (progressBar != null) {
                    progressBar = null;
                }
                scriptBattle = false;
                mapBattle = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Recomputes skill stats for all seven members, and compacts the item panel when
     * GameState.focusIndex is 0 or 1.
     */
    public static void initAllItems() {
        for (int i = 0; i < 7; ++i) {
            ScriptVars.setSkillStats(i);
        }
        if (GameState.focusIndex == 1 | GameState.focusIndex == 0) {
            ItemPanel.compactItems();
        }
    }

    /**
     * Draws the battle scene behind the game menu when it was opened from battle, else the map,
     * then the menu and any dialog.
     */
    private void drawGameMenu(final Graphics g) {
        switch (GameState.returnScreen) {
            case 8: {
                scene.paint(g);
                break;
            }
            default: {
                TileMap.paint(g, TileMap.getCameraX(), TileMap.getCameraY());
                UiPainter.renderScene(g);
                break;
            }
        }
        GameState.paintMenu(g);
        drawDialog(g);
    }

    /**
     * A dialog over the game menu takes confirm first; otherwise the menu handles input.
     */
    private void updateGameMenu() {
        if (messageShown) {
            if (consumeKey(196640)) {
                closeDialog();
            }
            return;
        }
        GameState.updateMenu();
    }

    private static void clearPress() {
        pressAnyKey = false;
    }

    private static void drawPress(final Graphics g) {
        TileMap.paint(g, TileMap.getCameraX(), TileMap.getCameraY());
        UiPainter.renderScene(g);
        UiPainter.drawPanel(g, 32, 58, 176, 204);
        if (pressAnyKey) {
            UiPainter.drawTextPlain(g, "- Ph\u00edm b\u1ea5t k\u00ec \u0111\u1ec3 ti\u1ebfp t\u1ee5c -", 120, 140, 17, 12758616);
        }
    }

    /**
     * Waits until frameCount / 2 exceeds exitCount * 25 + 102, which is frame 206 when exitCount
     * is 0, then shows "press any key". Holding down adds 4 more per frame, and a key then resumes
     * script state 9.
     */
    private static void updateWait() {
        if (pressAnyKey) {
            if (anyKeyPressed()) {
                setState(9);
                ScriptRunner.advance();
            }
        }
        else if (frameCount >> 1 > exitCount * 25 + 102) {
            pressAnyKey = true;
        }
        if (isKeyHeld(33024)) {
            frameCount += 4;
        }
    }

    private void drawExitConfirm(final Graphics g) {
        drawMenuScene(g);
        UiPainter.drawButtons(g, true, true);
        UiPainter.fillFrameRect(g, 40, 130, 160, 60, 6, 6681077, 7740214, 2867654);
        UiPainter.drawText(g, IconSheets.glyphTexts[72], 120, 160, 12758616, -1, 3);
    }

    /**
     * Confirm ends the loop in run(), which destroys the MIDlet; right soft goes back to the
     * title.
     */
    private static void updateConfirm() {
        if (consumeKey(196640)) {
            stopGame();
            return;
        }
        if (consumeKey(262144)) {
            setState(4);
        }
    }

    /**
     * Slot 0 saves to gqjl_l1 and slot 1 to gqjl_l2; saveRecordStore then refreshes the save index
     * in gqjl_l0 as well.
     */
    public static void saveGame() {
        switch (activeSlot) {
            case 0: {
                saveRecordStore("gqjl_l1");
                return;
            }
            case 1: {
                saveRecordStore("gqjl_l2");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the 19-byte purchase record 1 from gqjl_l3: 18 counters and a trailing flag byte when
     * present. Owned items 8, 9 and 0 then reapply their effects. An empty record zeroes the
     * counters; a missing record or an exception returns false and changes nothing.
     */
    private static boolean loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("gqjl_l3", true);
            if (recordStore.getNumRecords() < 1) {
                return false;
            }
            final int recordSize = recordStore.getRecordSize(1);
            if (recordSize != 0) {
                final byte[] record = recordStore.getRecord(1);
                for (int i = 0; i < 18; ++i) {
                    getItemCount[i] = record[i];
                }
                if (recordSize > 18) {
                    recordFlag = record[recordSize - 1];
                }
                if (isBlocked(8)) {
                    ScriptVars.expMultiplier = 2;
                }
                if (isBlocked(9)) {
                    priceDivisor = 2;
                }
                if (isBlocked(0)) {
                    musicEnabled = true;
                    smsEnabled = true;
                }
                recordStore.closeRecordStore();
                System.gc();
                return true;
            }
            for (int i = 0; i < 18; ++i) {
                getItemCount[i] = 0;
            }
            recordFlag = 0;
            return false;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes the 18 counters plus the flag byte as record 1 of gqjl_l3, adding it on the first
     * save.
     */
    public static boolean saveRecords() {
        try {
            recordStore = RecordStore.openRecordStore("gqjl_l3", true);
            boolean first = false;
            if (recordStore.getNumRecords() < 1) {
                first = true;
            }
            final byte[] record = new byte[19];
            for (int i = 0; i < 18; ++i) {
                record[i] = getItemCount[i];
            }
            record[18] = recordFlag;
            if (first) {
                recordStore.addRecord(record, 0, 19);
            }
            else {
                recordStore.setRecord(1, record, 0, 19);
            }
            recordStore.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Clears slot target to all -1 and rewrites the save index, but only if gqjl_l0 already has a
     * record; returns false otherwise or on any exception.
     */
    private static boolean resetSaves(final int target) {
        selectedSave = -1;
        saveSlots[target] = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
        try {
            recordStore = RecordStore.openRecordStore("gqjl_l0", true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            final byte[] record = buildSaveSnapshot();
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
            System.gc();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the named store and parses record 1: gqjl_l1 and gqjl_l2 are game states (setting
     * saveIndex to 0 or 1 first, since parseState reads that slot's summary) and gqjl_l0 is the
     * save index. Other names are read but not parsed. A missing or empty record, or an exception,
     * returns false.
     */
    private static boolean loadRecordStore(final String storeName) {
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            if (recordStore.getNumRecords() < 1) {
                recordStore.closeRecordStore();
                return false;
            }
            final int recordSize = recordStore.getRecordSize(1);
            if (recordSize == 0) {
                recordStore.closeRecordStore();
                return false;
            }
            final byte[] data = recordStore.getRecord(1);
            if (storeName.equals("gqjl_l1")) {
                saveIndex = 0;
                parseState(data);
            }
            else if (storeName.equals("gqjl_l2")) {
                saveIndex = 1;
                parseState(data);
            }
            else if (storeName.equals("gqjl_l0")) {
                parseSaves(data);
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes record 1 of the named store, adding it when the store is empty. After a game-state
     * store it writes gqjl_l0 too, through one nested call, so the slot summary matches the state
     * just saved; the result is false if either write fails.
     */
    public static boolean saveRecordStore(final String storeName) {
        System.out.println("rms==" + storeName);
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
            boolean first = false;
            if (recordStore.getNumRecords() < 1) {
                first = true;
            }
            byte[] data;
            if (storeName.equals("gqjl_l1")) {
                saveIndex = 0;
                data = buildStateBytes();
            }
            else if (storeName.equals("gqjl_l2")) {
                saveIndex = 1;
                data = buildStateBytes();
            }
            else {
                // For gqjl_l0 the summary of slot saveIndex is refreshed from the live party
                // before writing.
                data = buildSaveBytes(saveIndex, true);
            }
            if (first) {
                recordStore.addRecord(data, 0, data.length);
            }
            else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            System.gc();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        if (!storeName.equals("gqjl_l0") && !saveRecordStore("gqjl_l0")) {
            return false;
        }
        return true;
    }

    /**
     * Reads a game state in exactly the order buildStateBytes writes it; an IOException stops
     * reading, leaving the fields read so far. The party layout comes from saveSlots[saveIndex],
     * not from this record.
     */
    private static void parseState(final byte[] data) {
        try {
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            final DataInputStream dataIn = new DataInputStream(inputStream);
            GameData.entryX = dataIn.readShort();
            GameData.entryY = dataIn.readShort();
            // Facing is not stored and always restarts as 1.
            GameData.entryFacing = 1;
            currentScene = dataIn.readByte();
            // The stored length decides how many slot bytes are read into the 100-entry array.
            final int slotLength = dataIn.readInt();
            for (int i = 0; i < slotLength; ++i) {
                slotValues[i] = dataIn.readByte();
            }
            selectedItem = -1;
            for (int i = 0; i < 40; ++i) {
                chestFlags[i] = dataIn.readLong();
                doneFlags[i] = dataIn.readLong();
                seenFlags[i] = dataIn.readLong();
            }
            for (int i = 0; i < 40; ++i) {
                triggerFlags[i] = dataIn.readLong();
            }
            musicEnabled = dataIn.readBoolean();
            smsEnabled = dataIn.readBoolean();
            vibrateEnabled = dataIn.readBoolean();
            extraFlags = dataIn.readLong();
            inFlight = dataIn.readBoolean();
            soundAsked = dataIn.readBoolean();
            GameData.setSpirit(dataIn.readInt());
            ScriptRunner.levelCap = dataIn.readByte();
            statA = dataIn.readInt();
            statB = dataIn.readInt();
            statC = dataIn.readInt();
            ScriptVars.expMultiplier = dataIn.readShort();
            GameState.gold = dataIn.readInt();
            for (byte i = 0; i < 7; ++i) {
                GameState.potionHealthBonus[i] = dataIn.readShort();
                GameState.potionManaBonus[i] = dataIn.readShort();
                GameState.attackBonus[i] = dataIn.readShort();
                GameState.defenseBonus[i] = dataIn.readShort();
                GameState.healthBonus[i] = dataIn.readShort();
                GameState.manaBonus[i] = dataIn.readShort();
            }
            for (int i = 0; i < 7; ++i) {
                GameData.heroExp[i] = dataIn.readInt();
                GameData.currentStats[i][2] = dataIn.readShort();
                GameData.currentStats[i][3] = dataIn.readShort();
            }
            GameData.slotItemIds = new short[7][6];
            for (int i = 0; i < 7; ++i) {
                for (int j = 0; j < 6; ++j) {
                    GameData.slotItemIds[i][j] = dataIn.readShort();
                }
            }
            // Skill tables are rebuilt from byte-sized counts, so each dimension must stay within
            // 127 when written.
            GameData.skillEffects = new short[dataIn.readByte()][];
            for (int i = 0; i < GameData.skillEffects.length; ++i) {
                GameData.skillEffects[i] = new short[dataIn.readByte()];
                for (int j = 0; j < GameData.skillEffects[i].length; ++j) {
                    GameData.skillEffects[i][j] = dataIn.readShort();
                }
            }
            for (int i = 0; i < 100; ++i) {
                for (int j = 0; j < 19; ++j) {
                    GameData.bagItems[i][j] = dataIn.readShort();
                }
            }
            for (int i = 0; i < GameData.heroEffects.length; ++i) {
                for (int j = 0; j < GameData.heroEffects[i].length; ++j) {
                    for (int k = 0; k < GameData.heroEffects[i][j].length; ++k) {
                        GameData.heroEffects[i][j][k] = dataIn.readShort();
                    }
                }
            }
            for (int i = 0; i < GameData.activeEffects.length; ++i) {
                for (int j = 0; j < GameData.activeEffects[i].length; ++j) {
                    for (int k = 0; k < GameData.activeEffects[i][j].length; ++k) {
                        GameData.activeEffects[i][j][k] = dataIn.readShort();
                    }
                }
            }
            UpgradeScreen.level = dataIn.readByte();
            for (int i = 0; i < UpgradeScreen.unlocked.length; ++i) {
                UpgradeScreen.unlocked[i] = dataIn.readBoolean();
            }
            GameData.rebirthCount = dataIn.readByte();
            for (int i = 1; i < 7; ++i) {
                GameData.heroPromotion[i] = dataIn.readByte();
            }
            WeatherEffect.state = dataIn.readByte();
            screenFadeMode = dataIn.readByte();
            screenFadeStep = dataIn.readByte();
            screenFadeLevel = dataIn.readByte();
            screenFadeType = dataIn.readByte();
            UiPainter.fade3Active = dataIn.readBoolean();
            UiPainter.fade2Active = dataIn.readBoolean();
            UiPainter.weather2Active = dataIn.readBoolean();
            UiPainter.weather3Active = dataIn.readBoolean();
            WeatherEffect.wind = dataIn.readByte();
            ScriptRunner.sceneMode = dataIn.readByte();
            UiPainter.floatingMode = dataIn.readByte();
            for (int i = 0; i < 3; ++i) {
                GameData.frontSlots[i] = saveSlots[saveIndex][0 + i];
            }
            for (int i = 0; i < 7; ++i) {
                GameData.reserveSlots[i] = saveSlots[saveIndex][12 + i];
                GameData.heroLevels[i] = saveSlots[saveIndex][4 + i];
            }
            GameData.frontCount = saveSlots[saveIndex][3];
            GameData.queuedCount = saveSlots[saveIndex][11];
            GameData.turnCounter = saveSlots[saveIndex][19];
            GameData.backCount = saveSlots[saveIndex][20];
            for (int i = 0; i < 5; ++i) {
                GameData.backSlots[i] = saveSlots[saveIndex][21 + i];
            }
            dataIn.close();
            inputStream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Serializes the game state: player position, scene, slots, the four flag arrays, options,
     * party stats, equipment, skills, the 100 by 19 bag, effects and screen state. Any change here
     * needs the same change, in the same place, in parseState.
     */
    private static byte[] buildStateBytes() {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(outputStream);
            dataOut.writeShort(IconSheets.sprites[0].posX);
            dataOut.writeShort(IconSheets.sprites[0].posY);
            dataOut.writeByte(currentScene);
            dataOut.writeInt(slotValues.length);
            for (int i = 0; i < slotValues.length; ++i) {
                dataOut.writeByte(slotValues[i]);
            }
            for (int i = 0; i < 40; ++i) {
                dataOut.writeLong(chestFlags[i]);
                dataOut.writeLong(doneFlags[i]);
                dataOut.writeLong(seenFlags[i]);
            }
            for (int i = 0; i < 40; ++i) {
                dataOut.writeLong(triggerFlags[i]);
            }
            dataOut.writeBoolean(musicEnabled);
            dataOut.writeBoolean(smsEnabled);
            dataOut.writeBoolean(vibrateEnabled);
            dataOut.writeLong(extraFlags);
            dataOut.writeBoolean(inFlight);
            dataOut.writeBoolean(soundAsked);
            dataOut.writeInt(GameData.getSpirit());
            dataOut.writeByte(ScriptRunner.levelCap);
            dataOut.writeInt(statA);
            dataOut.writeInt(statB);
            dataOut.writeInt(statC);
            dataOut.writeShort(ScriptVars.expMultiplier);
            dataOut.writeInt(GameState.gold);
            for (byte i = 0; i < 7; ++i) {
                dataOut.writeShort(GameState.potionHealthBonus[i]);
                dataOut.writeShort(GameState.potionManaBonus[i]);
                dataOut.writeShort(GameState.attackBonus[i]);
                dataOut.writeShort(GameState.defenseBonus[i]);
                dataOut.writeShort(GameState.healthBonus[i]);
                dataOut.writeShort(GameState.manaBonus[i]);
            }
            for (int i = 0; i < 7; ++i) {
                dataOut.writeInt(GameData.heroExp[i]);
                dataOut.writeShort(GameData.currentStats[i][2]);
                dataOut.writeShort(GameData.currentStats[i][3]);
            }
            for (int i = 0; i < 7; ++i) {
                for (int j = 0; j < 6; ++j) {
                    dataOut.writeShort(GameData.slotItemIds[i][j]);
                }
            }
            dataOut.writeByte(GameData.skillEffects.length);
            for (int i = 0; i < GameData.skillEffects.length; ++i) {
                dataOut.writeByte(GameData.skillEffects[i].length);
                for (int j = 0; j < GameData.skillEffects[i].length; ++j) {
                    dataOut.writeShort(GameData.skillEffects[i][j]);
                }
            }
            for (int i = 0; i < 100; ++i) {
                for (int j = 0; j < 19; ++j) {
                    dataOut.writeShort(GameData.bagItems[i][j]);
                }
            }
            for (int i = 0; i < GameData.heroEffects.length; ++i) {
                for (int j = 0; j < GameData.heroEffects[i].length; ++j) {
                    for (int k = 0; k < GameData.heroEffects[i][j].length; ++k) {
                        dataOut.writeShort(GameData.heroEffects[i][j][k]);
                    }
                }
            }
            for (int i = 0; i < GameData.activeEffects.length; ++i) {
                for (int j = 0; j < GameData.activeEffects[i].length; ++j) {
                    for (int k = 0; k < GameData.activeEffects[i][j].length; ++k) {
                        dataOut.writeShort(GameData.activeEffects[i][j][k]);
                    }
                }
            }
            dataOut.writeByte(UpgradeScreen.level);
            for (int i = 0; i < UpgradeScreen.unlocked.length; ++i) {
                dataOut.writeBoolean(UpgradeScreen.unlocked[i]);
            }
            dataOut.writeByte(GameData.rebirthCount);
            for (int i = 1; i < 7; ++i) {
                dataOut.writeByte(GameData.heroPromotion[i]);
            }
            dataOut.writeByte(WeatherEffect.state);
            dataOut.writeByte(screenFadeMode);
            dataOut.writeByte(screenFadeStep);
            dataOut.writeByte(screenFadeLevel);
            dataOut.writeByte(screenFadeType);
            dataOut.writeBoolean(UiPainter.fade3Active);
            dataOut.writeBoolean(UiPainter.fade2Active);
            dataOut.writeBoolean(UiPainter.weather2Active);
            dataOut.writeBoolean(UiPainter.weather3Active);
            dataOut.writeByte(WeatherEffect.wind);
            dataOut.writeByte(ScriptRunner.sceneMode);
            dataOut.writeByte(UiPainter.floatingMode);
        }
        catch (IOException ex) {}
        return outputStream.toByteArray();
    }

    /**
     * Reads the save index: selectedSave, both 26-byte slot summaries, five bytes and two ints, 66
     * bytes in all. An IOException leaves the rest unchanged.
     */
    private static void parseSaves(final byte[] data) {
        try {
            final ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            final DataInputStream dataIn = new DataInputStream(inputStream);
            selectedSave = dataIn.readByte();
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < saveSlots[i].length; ++j) {
                    saveSlots[i][j] = dataIn.readByte();
                }
            }
            saveA = dataIn.readByte();
            saveB = dataIn.readByte();
            unlockCount = dataIn.readByte();
            saveD = dataIn.readByte();
            saveE = dataIn.readByte();
            saveF = dataIn.readInt();
            saveFlags = dataIn.readInt();
            dataIn.close();
            inputStream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Writes the save index without refreshing any slot from the party; with syncFlag set, saveE
     * first takes the value of saveD.
     */
    private static boolean saveAll(final boolean syncFlag) {
        if (syncFlag) {
            saveE = saveD;
        }
        try {
            recordStore = RecordStore.openRecordStore("gqjl_l0", true);
            boolean first = false;
            if (recordStore.getNumRecords() < 1) {
                first = true;
            }
            final byte[] data = buildSaveBytes(saveIndex, false);
            if (first) {
                recordStore.addRecord(data, 0, data.length);
            }
            else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            System.gc();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the 66-byte save index. With updateFromGame set it first marks slot as last saved and
     * copies the live party into that slot's 26-byte summary.
     */
    private static byte[] buildSaveBytes(final byte slot, final boolean updateFromGame) {
        if (updateFromGame) {
            selectedSave = slot;
            for (int i = 0; i < 3; ++i) {
                saveSlots[slot][0 + i] = GameData.frontSlots[i];
            }
            for (int i = 0; i < 7; ++i) {
                saveSlots[slot][4 + i] = GameData.getLevel(i);
                saveSlots[slot][12 + i] = GameData.reserveSlots[i];
            }
            saveSlots[slot][3] = GameData.frontCount;
            saveSlots[slot][11] = GameData.queuedCount;
            saveSlots[slot][19] = GameData.turnCounter;
            saveSlots[slot][20] = GameData.backCount;
            for (int i = 0; i < 5; ++i) {
                saveSlots[slot][21 + i] = GameData.backSlots[i];
            }
        }
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(outputStream);
            dataOut.writeByte(selectedSave);
            for (int i = 0; i < 2; ++i) {
                for (int k = 0; k < saveSlots[i].length; ++k) {
                    dataOut.writeByte(saveSlots[i][k]);
                }
            }
            dataOut.writeByte(saveA);
            dataOut.writeByte(saveB);
            dataOut.writeByte(unlockCount);
            dataOut.writeByte(saveD);
            dataOut.writeByte(saveE);
            dataOut.writeInt(saveF);
            dataOut.writeInt(saveFlags);
        }
        catch (IOException ex) {}
        return outputStream.toByteArray();
    }

    /**
     * Same layout as buildSaveBytes, written from the current fields without touching any slot.
     */
    private static byte[] buildSaveSnapshot() {
        ByteArrayOutputStream outputStream = null;
        try {
            outputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOut = new DataOutputStream(outputStream);
            dataOut.writeByte(selectedSave);
            for (int i = 0; i < 2; ++i) {
                for (int j = 0; j < saveSlots[i].length; ++j) {
                    dataOut.writeByte(saveSlots[i][j]);
                }
            }
            dataOut.writeByte(saveA);
            dataOut.writeByte(saveB);
            dataOut.writeByte(unlockCount);
            dataOut.writeByte(saveD);
            dataOut.writeByte(saveE);
            dataOut.writeInt(saveF);
            dataOut.writeInt(saveFlags);
        }
        catch (IOException ex) {}
        return outputStream.toByteArray();
    }

    /**
     * Pay code passed to paySms for each item; item 7 and unknown ids get an empty string.
     */
    private static String getSmsCode(final int itemIndex) {
        String code = "";
        switch (itemIndex) {
            case 0: {
                code = "PAYCODE_PLACEHOLDER_0";
                break;
            }
            case 1: {
                code = "PAYCODE_PLACEHOLDER_1";
                break;
            }
            case 2: {
                code = "PAYCODE_PLACEHOLDER_2";
                break;
            }
            case 3: {
                code = "PAYCODE_PLACEHOLDER_3";
                break;
            }
            case 4: {
                code = "PAYCODE_PLACEHOLDER_4";
                break;
            }
            case 5: {
                code = "PAYCODE_PLACEHOLDER_5";
                break;
            }
            case 6: {
                code = "PAYCODE_PLACEHOLDER_6";
                break;
            }
            case 8: {
                code = "PAYCODE_PLACEHOLDER_8";
                break;
            }
            case 9: {
                code = "PAYCODE_PLACEHOLDER_9";
                break;
            }
            case 10: {
                code = "PAYCODE_PLACEHOLDER_10";
                break;
            }
            default:
                break;
        }
        return code;
    }

    public final void drawOther(final Graphics g) {
    }

    public final void keyPointerOther() {
    }

    /**
     * Applies a payment outcome to the item under the shop cursor. Result 1 grants the reward,
     * resetting consumables 2 to 6 to 0 and setting one-time items 0, 1, 8, 9 and 10 to -100. It
     * then marks success and saves the purchase record and game. Result 0 marks failure; any other
     * value changes nothing.
     */
    public final void updateSmsPay(final int result) {
        if (result == 1) {
            if (menuItems[cursor] != 0 && menuItems[cursor] != 1 && menuItems[cursor] != 8 && menuItems[cursor] != 9 && menuItems[cursor] != 10) {
                if (menuItems[cursor] == 2) {
                    getItemCount[menuItems[cursor]] = 0;
                    addStats(20);
                }
                else if (menuItems[cursor] == 3) {
                    getItemCount[menuItems[cursor]] = 0;
                    GameData.addCoins(30000);
                    GameData.addCoins(2000);
                }
                else if (menuItems[cursor] == 4) {
                    getItemCount[menuItems[cursor]] = 0;
                    final int skipped = MathUtil.randomBetween(88, 91);
                    for (int j = 88; j < 92; ++j) {
                        if (skipped != j) {
                            GameData.addToBag(j, 10, GameData.bagItems, 100);
                        }
                    }
                    GameData.addCoins(2000);
                    GameData.compactBag();
                }
                else if (menuItems[cursor] == 6) {
                    getItemCount[menuItems[cursor]] = 0;
                    scene.revive();
                    GameData.addCoins(2000);
                }
                else if (menuItems[cursor] == 5) {
                    getItemCount[menuItems[cursor]] = 0;
                    addGold(55000);
                }
            }
            else {
                getItemCount[menuItems[cursor]] = -100;
                if (menuItems[cursor] == 0) {
                    musicEnabled = true;
                    smsEnabled = true;
                    GameData.addCoins(10000);
                }
                else if (menuItems[cursor] == 1) {
                    GameData.addCoins(2000);
                }
                else if (menuItems[cursor] == 8) {
                    getItemCount[menuItems[cursor]] = -100;
                    ScriptVars.expMultiplier = 2;
                    GameData.addCoins(2000);
                }
                else if (menuItems[cursor] == 9) {
                    getItemCount[menuItems[cursor]] = -100;
                    priceDivisor = 2;
                    GameData.addCoins(2000);
                }
                else if (menuItems[cursor] == 10) {
                    getItemCount[menuItems[cursor]] = -100;
                    for (int i = 2; i < 7; ++i) {
                        GameData.heroPromotion[i] = 27;
                        GameData.refreshMember(i);
                        GameData.skillEffects[GameData.heroSkills[i][0]][12] = 3;
                    }
                    GameData.addCoins(2000);
                }
            }
            purchaseState = -2;
            saveRecords();
            saveGame();
            return;
        }
        if (result == 0) {
            purchaseState = -3;
        }
    }
}
