/*
 * Runs the whole game as one MIDP canvas. A game thread calls updateGame once per frame; it turns
 * queued key events into a key mask, applies a deferred screen switch, advances the fade, and
 * passes input and the elapsed time to the current screen. paint draws that screen into an
 * offscreen image, adds the fade overlay and the selection corners, and copies the image to the
 * display. The constructor loads every static table from resource streams before it loads settings
 * and progress, because resetSettings and loadProgress size their arrays from those tables. The
 * class also holds the career and save state kept in two record stores, a pool of reusable texts
 * with layout and number formatting, menu state arrays, panel and list drawing, and M3G helpers
 * that build, clone, texture and pose car scene graphs.
 */
package unnamed;

import com.ea.nfsmw2.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameEngine extends Canvas implements PieceIds, LevelIds, SoundTable, ResourceTable, TrackIds,
        ImageIds, ModelIds, UpgradeTextIds, CarDataIds, CareerIds {
    public MonkeyApp app;
    private boolean running;
    private BaseScreen currentScreen;
    private boolean paused;
    /**
     * Built only when the pending switch creates screen 0, and set to null when screen 1 is built.
     * While inMoreGames is true, this menu takes raw key codes in keyPressed and paints the whole
     * frame in paint.
     */
    private MoreGamesMenu moreGamesMenu = null;
    private boolean inMoreGames = false;
    private Graphics3D graphics3D = Graphics3D.getInstance();
    private ResourceCache resources = null;
    private ClipTable clipTable = null;
    private boolean soundPaused = false;
    private boolean keyPressedSincePause = false;
    private SoundPlayer soundPlayer;
    private Random random;
    /**
     * Shared output buffer for SpriteData.findAnchor in drawSplashBar. Entries 0 and 1 are read
     * back as an anchor's x and y offsets from the sprite's draw point.
     */
    private static int[] scratchInts = new int[16];
    /**
     * Requests one runGc call at the end of the next updateGame. setGcPending(false) sets it;
     * setGcPending(true) collects at once instead.
     */
    private boolean gcPending;
    private static GameEngine instance = null;
    public SmsUnlockCanvas smsCanvas;
    public Image splashImage;
    /**
     * Set by hideNotify, and menuReturn is set by showNotify, but only while GameScreen.state is
     * 6. When that state holds and both flags are true, updateGame skips the sound update.
     */
    public static boolean pausedByHide;
    public static boolean menuReturn;
    private Thread gameThread = null;
    /**
     * Cleared at the end of each paint, including when paint fails with an exception.
     * markPaintBusy sets it and isPaintBusy reads it, both for package code outside this class.
     */
    private static boolean paintBusy = false;
    public static Graphics graphicsBuffer = null;
    /**
     * Offscreen image the size of the canvas, with frameGraphics drawing into it. paint rebuilds
     * both whenever the canvas width or height no longer match.
     */
    private static Image frameBuffer = null;
    private static Graphics frameGraphics = null;
    /**
     * Bit set of the keys held down, using one bit per key as mapKeyCode assigns them. updateGame
     * rebuilds it from keyQueue every frame, and screens clear bits with clearKeyBits once they
     * have acted on a key.
     */
    private static int keyMask;
    /**
     * Soft key state passed to screens together with keyMask. Pressing the key code -8 bit ORs in
     * 4, and pressing a soft key ORs in the current softRightCode or softLeftCode. Releasing any
     * of those three bits zeroes the whole value.
     */
    private static int keyFlags;
    /**
     * Key events queued by the UI thread between frames: a positive entry is a pressed key bit, a
     * negative entry a released one. It holds eight entries; events past that are dropped until
     * updateGame empties it.
     */
    private static int[] keyQueue;
    private static int keyQueueLen;
    public static int softRightCode;
    public static int softLeftCode;
    public static boolean hidden = false;
    private static Object[] fonts;
    private static byte[] resourceBuffer;
    /**
     * Target of getText for ordinary ids. Each such call overwrites the text returned by the
     * previous one, so a caller that keeps a text must copy it first.
     */
    private static final PackedString scratchText = new PackedString();
    /**
     * Fifteen texts of capacity 50, handed out by acquireText and returned by releaseTextObj.
     * getText also reaches them by the ids 4096 to 4110.
     */
    private static final PackedString[] textPool = new PackedString[15];
    private static final boolean[] textPoolUsed = new boolean[15];
    /**
     * Slot that acquireText hands out next, or -1 when all fifteen slots are in use.
     */
    private static int textPoolHead;
    private static PackedString numBuffer;
    /**
     * Line table that TextRenderer.splitLines fills for measuredText. Element 0 is the number of
     * lines; the lines themselves start at index 1, so drawing routines pass firstLine + 1.
     */
    private static short[] measureBuffer;
    private static PackedString measuredText;
    private static short[][] measureBuffers;
    private static PackedString[] measuredTexts;
    /**
     * Slot 1 of these two parallel arrays scrolls panel titles wider than the panel. Each slot
     * keeps the text id, measured width, time shown, scroll offset, a value and an optional text.
     * tickSlots advances the timers and scroll offsets.
     */
    private static int[] slotIds = new int[2];
    private static int[] slotWidths = new int[2];
    private static long[] slotTimers = new long[2];
    private static int[] slotScrolls = new int[2];
    private static int[] slotValues = new int[2];
    private static PackedString[] slotTexts = new PackedString[2];
    /**
     * Draws the full-screen colour overlay used by the fade in paint, and also by drawFade and
     * drawBackdrop.
     */
    private static SceneRenderer sceneRenderer = new SceneRenderer();
    private static boolean fadeActive;
    /**
     * Colour passed to sceneRenderer as the fade overlay. At 0xFFFFFF paint draws no overlay;
     * below that value the overlay is drawn every frame.
     */
    private static int fadeLevel;
    /**
     * +1 moves fadeLevel up toward 0xFFFFFF and -1 moves it down toward 0. It also decides, in
     * paint, which end of the range counts as done.
     */
    private static int fadeDirection;
    private static int fadeSpeed;
    private static boolean fadeDone;
    /**
     * Screen id stored by requestScreen and applied by the next updateGame that has no queued
     * task. It is reset to -1 once the switch is made, together with pendingPhase.
     */
    private static int pendingScreen;
    private static int pendingPhase;
    private UnlockScene unlockScene;
    // set when one of the cheat sequences has been entered
    private boolean[] cheatEntered;
    // element 0 of each sequence holds how many keys have been matched so far
    private static final int[][] cheatSequences = {{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35},
            {0, 42, 42, 54, 54, 54, 51, 57, 35, 35}, {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}};
    /**
     * Number of (id, flags) pairs in resourceList before the -1 end marker. With the table as
     * listed the loop stops after 27 pairs.
     */
    public final short resourceCount;
    /**
     * Flat list of resource id and flags pairs, ended by -1. preloadResources loads only the ids
     * whose flags value is odd; in this table those are 60, 61, 27, 62, 1, 68 and 39.
     */
    public static final long[] resourceList = {38L, 2L, 32L, 2L, 67L, 2L, 66L, 2L, 34L, 2L, 35L, 2L, 36L, 2L, 43L, 2L,
            60L, 1L, 61L, 1L, 33L, 2L, 64L, 2L, 65L, 2L, 27L, 1L, 62L, 1L, 23L, 64L, 1L, 1L, 68L, 1L, 39L, 1L, 46L, 2L,
            7L, 2L, 28L, 2L, 2L, 2L, 3L, 2L, 29L, 2L, 30L, 2L, 25L, 64L, -1L};
    private static boolean musicOn;
    private static boolean vibrateOn;
    private static boolean tutorialDone;
    private static boolean soundEnabled;
    public static final short[] rowLabelsMode0 = {93, 94};
    public static final short[] rowLabelsMode1 = {92, 93, 94};
    public static final short[] rowLabelsMode2 = {92, 93, 94};
    public static final short[] rowLabelsMode3 = {95, 94};
    public static final short[] rowLabelsMode4 = {96, 94};
    public static final short[] rowLabelsMode5 = {97, 94};
    public static final short[] rowLabelsMode6 = {97, 94};
    public static final short[] rowLabelsMode7 = {97, 94};
    private static final short[] modeLabels = {125, 126, 127, 128, 129, 130, 131, 132, 133};
    private static short[] upgradeNames;
    private static short[][] upgradeLevelNames;
    private static int[][] upgradePrices;
    private static int[][] upgradeScales;
    private static byte settingsByte;
    private static String[] modeNames = {"TOPSPEED", "ACCEL.", "HANDLING", "NITRO", "BODYKIT"};
    private static boolean careerStarted;
    private static byte careerStage;
    private static int cash;
    private static boolean[][] eventWon;
    /**
     * One entry per car type, holding the car index in that garage slot or -1 for an empty slot.
     * ownCar fills the first empty entry, and hasCar searches the whole array.
     */
    private static byte[] carSlots;
    private static byte carCount;
    /**
     * Filled with 0 to n-1 by resetSettings. removeValue deletes entries and shifts the rest
     * forward, leaving -1 padding at the end.
     */
    private static byte[] carOrder;
    /**
     * Six upgrade levels per car, where 0 means not upgraded. getScale and setCarUpgrade use level
     * - 1 as the table index, so a level must be 1 or more before it is looked up.
     */
    private static byte[][] carUpgrades;
    /**
     * Per-track records of best time, speed and score, each indexed by track number. A value of 0
     * means no record yet, which is how the setBest methods decide whether to replace it.
     */
    private static int[] bestTimes;
    private static int[] bestSpeeds;
    private static int[] bestScores;
    /**
     * One flag per chapter except the last, all set to true by resetSettings. markChapterDone
     * clears a flag, and getFirstPendingChapter returns the first one still set.
     */
    private boolean[] chapterPending;
    private static String[] carNames = {"Volkswagen R21", "Nissan 350Z", "Audi RS4", "BMW M3 E92", "Shelby GT500KR",
            "Mercedes Benz SL65 AMG", "Nissan GT-R (R35)", "Porsche 911 Turbo"};
    private byte selectedSlot;
    private int currentTrack;
    private byte trackTotal;
    private short[] trackModels;
    private short[] trackTextures;
    private int[] trackColors;
    private short[] trackLevels;
    private byte[] trackFlags;
    private int[] trackPrices;
    private short[] pieceCodes;
    private int[][] pieceCorners;
    private int[][][] pieceSegments;
    private int[] trackStartMin;
    private int[] trackStartMax;
    private byte[] trackTraffic;
    private int raceMode;
    private byte currentChapter;
    private byte currentEvent;
    private int topSpeed;
    private int accel;
    private int handling;
    private int nitro;
    private int bodyKit;
    private int grip;
    private int braking;
    private int[] accelTable;
    private int[] speedTable;
    private int[] scaledSpeeds;
    private int massScale;
    /**
     * When true, paint draws the animated selection brackets from cornerLeft, cornerTop,
     * cornerRight and cornerBottom.
     */
    private static boolean cornersShown;
    private static int cornerLeft;
    private static int cornerTop;
    private static int cornerRight;
    private static int cornerBottom;
    /**
     * Start and end rectangles of the corner animation. stepTransition interpolates between them
     * over transitionLength time units.
     */
    private static int fromCornerLeft;
    private static int fromCornerTop;
    private static int fromCornerRight;
    private static int fromCornerBottom;
    private static int toCornerLeft;
    private static int toCornerTop;
    private static int toCornerRight;
    private static int toCornerBottom;
    private static int transitionLength;
    private static int transitionElapsed;
    private int listTitle;
    private int listPage;
    private int listPages;
    private int rowsPerPage;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int listTextX;
    private int listTextY;
    private int listTextWidth;
    private int listTextHeight;
    private PackedString pageLabel = null;
    private PackedString pageCountLabel = null;
    private int pagedTitle;
    private int pagedPage;
    private int pagedPageCount;
    private int pagedRowsPerPage;
    private PackedString pagedPageLabel = null;
    private PackedString pagedPageCountLabel = null;
    /**
     * Panel sizes are kept shifted left by 16 bits, and every reader shifts them right by 16 to
     * get pixels.
     */
    private int panelShownWidth;
    private int panelShownHeight;
    private int panelRowGap;
    private int panelFont;
    private int panelWidth;
    private int panelHeight;
    private int[][] carStats;
    private int[][][] carParts;
    private short[] carIdsA;
    private short[] carNameIds;
    private short[] carKindsA;
    private short[] carBodyModels;
    private short[] carWheelModels;
    private short[] carKindsD;
    private short[] carKindsE;
    private short[] carTextures;
    private int[] carPrices;
    private int[] upgradePriceScales;
    private int[] carFlags;
    private int[][] carBounds;
    private int[] carWidths;
    private int[] carLengths;
    private int[] carBodyHeights;
    private int[] carFrontWheelX;
    private int[] carFrontWheelY;
    private int[] carFrontWheelZ;
    private int[] carRearWheelX;
    private int[] carRearWheelY;
    private int[] carRearWheelZ;
    private int[] carSecondPairX;
    private int[] carSecondPairY;
    private int[] carSecondPairZ;
    private int[] carFirstPairX;
    private int[] carFirstPairY;
    private int[] carFirstPairZ;
    private int[] carThirdPairX;
    private int[] carThirdPairY;
    private int[] carThirdPairZ;
    private int[] carTopSpeeds;
    private int[] carAccels;
    private int[] carHandlings;
    private int[] carNitros;
    private int[] carBodyKits;
    private int[] carGrips;
    private int[] carBrakings;
    private byte[] carTableSizes;
    private int[][] carAccelTables;
    private int[][] carSpeedTables;
    private int[][] carScaledSpeeds;
    private short[] piecePaintModels;
    private short[] pieceTypeB;
    private short[] pieceTypeC;
    private short[] pieceTypeD;
    private int[] pieceTypeFlags;
    /**
     * Car that setCurrentState, getCurrentCarTableSize and the upgrade getters read.
     * setCurrentCarIdx must be called before setCurrentState.
     */
    private int carIndex;
    private byte chapterCount;
    private short[] chapterNames;
    private int[] chapterFlags;
    private byte[] eventCounts;
    private byte[][] eventModes;
    private byte[][] eventTracks;
    private byte[][] eventWeights;
    private int[][] eventPrizes;
    private short[][] eventValues;
    private int[][] eventFirstValues;
    private int[][] eventSecondValues;
    private int[][] eventThirdValues;
    private byte[][] eventFirstBytes;
    private byte[][] eventSecondBytes;
    private int[][][] eventRacers;
    private short[][][][][] eventScripts;
    /**
     * Reusable M3G objects, so projection and transform helpers do not allocate every frame. They
     * are shared state, so these helpers must not run on two threads at once.
     */
    private static final Transform scratchTransform = new Transform();
    private static final Transform inverseTransform = new Transform();
    private static final float[] scratchVector = new float[4];
    private static final float[] matrixBuffer = new float[16];
    private int panelLeft = 0;
    private int panelTextTop = 0;
    private int panelTextBottom = 0;
    public SaveManager saveManager;
    public int gameCenterId;
    public String targetUrl;
    /**
     * Nothing in this class changes this value from -1. The constructor copies it into
     * gameCenterId when no game center is configured.
     */
    private int carSlotIndex = -1;

    public final MoreGamesMenu getMoreGamesMenu() {
        return moreGamesMenu;
    }

    public final void setInMoreGames(boolean inMoreGames) {
        this.inMoreGames = inMoreGames;
    }

    public final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    public final ResourceCache getResources() {
        return resources;
    }

    public final ClipTable getClipTable() {
        return clipTable;
    }

    public final SoundPlayer getSoundPlayer() {
        return soundPlayer;
    }

    public final int getHalfWidth() {
        return getWidth() >> 1;
    }

    public final int getHalfHeight() {
        return getHeight() >> 1;
    }

    /**
     * Must run once before getInstance. saveRecords and other static callers reach the engine only
     * through the instance stored here.
     */
    public static void init(MonkeyApp app) {
        instance = new GameEngine(app);
    }

    public static GameEngine getInstance() {
        return instance;
    }

    private GameEngine(MonkeyApp app) {
        AppUtil.setApp(app);
        this.app = app;
        running = false;
        smsCanvas = new SmsUnlockCanvas(this.app);
        cornersShown = false;
        // Eight slots of pending key events; keyPressed and keyReleased drop events once the queue
        // is full.
        keyQueue = new int[8];
        keyQueueLen = 0;
        gcPending = false;
        resources = new ResourceCache();
        soundPlayer = new SoundPlayer(resources);
        random = new Random();
        short count;
        // Counts the pairs by stepping two longs at a time until the -1 end marker.
        for (count = 0; resourceList[count << 1] != -1L; count++) {
        }
        resourceCount = count;
        SpriteData.loadRegionTable(resources);
        SpriteData.loadSequences(resources);
        SpriteData.loadPalette(resources);
        if (clipTable == null) {
            clipTable = new ClipTable();
            clipTable.load(resources);
        }
        // Order matters here. resetSettings sizes its arrays from carNameIds, trackTotal,
        // chapterCount and eventCounts, so every table loader must finish before it runs.
        loadTrackData();
        loadTuningData();
        loadCarData();
        loadPieceTypeData();
        loadUpgradeData();
        loadCareerData();
        loadRaceData();
        // Settings load before resetSettings because resetSettings reads the unlock state that
        // loadSettings restores into UnlockScene. The sound player then takes its enabled flag
        // from the musicOn value just read.
        loadSettings();
        soundPlayer.setEnabled(musicOn);
        // resetSettings allocates and clears the progress arrays, then loadProgress overwrites
        // them from the store. loadProgress would fail on null arrays if this order were reversed.
        resetSettings();
        loadProgress();
        // Text layout, fonts and the text pool must exist before the name and the fifteen texts
        // below go through acquireText and getText.
        initMeasure();
        loadFonts();
        initTextPool();
        resources.lockSlot(2);
        resources.lockSlot(1);
        resources.lockSlot(3);
        resources.lockSlot(4);
        resources.lockSlot(5);
        // A missing splash image leaves splashImage null, and drawSplash then falls back to the
        // loading bar.
        try {
            splashImage = Image.createImage("/qq.png");
        } catch (IOException e) {
        }
        preloadResources(1L);
        // A stored balance of 0, as after a reset or a new game, is raised to 2000.
        if (cash == 0) {
            cash = 2000;
        }
        String centerName = this.app.getAppProperty("GameCenterName");
        String centerUrl = this.app.getAppProperty("GameCenterUrl");
        if (centerName != null && !centerName.equals("") && centerUrl != null && !centerUrl.equals("")) {
            // gameCenterId becomes the pool id that the next acquireText hands out, and the name
            // is written into that pooled text. The text is not released, so getText(gameCenterId)
            // keeps returning the name.
            gameCenterId = textPoolHead + 4096;
            PackedString text = acquireText();
            appendString(text, centerName);
            targetUrl = centerUrl;
        } else {
            // carSlotIndex is still -1 here, so no name text is used and a fixed default address
            // becomes the target.
            gameCenterId = carSlotIndex;
            targetUrl = "http://portal.example/g/s?aid=g_cp_adver";
        }
        // Texts 312 to 326 are turned into Strings one by one, because getText returns a shared
        // buffer that the next call overwrites.
        String[] texts = new String[15];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = getText(i + 312).toString();
        }
        SmsUnlockCanvas.setTexts(texts);
        saveManager = new SaveManager(this, new Object[]{fonts[3], fonts[1], fonts[0]});
        SaveManager.loadAll();
        NetworkRequest.setScreen(new GameConnectScreen());
        GameLotteryScreen lotteryScreen = new GameLotteryScreen(this);
        SaveManager.getRecord(2).setScreen(lotteryScreen);
        // These defaults of 1, 0, 0 apply when the property is missing or empty. Otherwise the
        // part before the first dot becomes the first number, the part up to a second dot (or to
        // the end) the second, and anything after a second dot the third.
        byte major = 1;
        byte minor = 0;
        byte patch = 0;
        String version = this.app.getAppProperty("MIDlet-Version");
        if (version != null && !version.equals("")) {
            int dot = version.indexOf(".", 0);
            major = (byte) Integer.parseInt(version.substring(0, dot));
            int start = dot + 1;
            int secondDot = version.indexOf(".", start);
            // major.minor: no patch part
            minor = (byte) Integer.parseInt(secondDot == -1 ? version.substring(start) : version.substring(start, secondDot));
            if (secondDot != -1) {
                patch = (byte) Integer.parseInt(version.substring(secondDot + 1));
            }
        }
        Config.setVersion(major, minor, patch);
        Log.addEvent(1);
    }

    /**
     * Only queues screen 0 with phase -1; the switch happens in the next updateGame that has no
     * pending task.
     */
    public final synchronized void showMainMenu() {
        requestScreen(0, -1);
        paused = false;
    }

    public final void resizeMoreGamesMenu() {
        moreGamesMenu.setSize(getWidth(), getHeight());
    }

    /**
     * Writes the save manager's records, then settings and progress, before collecting memory and
     * shutting the sound down. It then sleeps one second before returning to the caller.
     */
    public final void exitGame() {
        Log.addEvent(2);
        SaveManager.storeAll();
        running = false;
        if (currentScreen != null) {
            currentScreen.close();
        }
        saveSettings();
        saveProgress();
        setGcPending(true);
        soundPlayer.shutdown();
        try {
            Thread.sleep(1000L);
        } catch (Exception e) {
        }
    }

    /**
     * Resumes only when a pause has set paused. The startGameThread call does nothing once a
     * thread has been created, because nothing in this class sets gameThread back to null.
     */
    public final void showNotify() {
        if (GameScreen.state == 6) {
            menuReturn = true;
        }
        if (paused) {
            resumeGame();
            startGameThread();
        }
    }

    /**
     * Does nothing while smsCanvas reports it is showing. Otherwise it marks the engine hidden and
     * pauses screen and sound through saveOnPause; keyPressed clears hidden again.
     */
    public final void hideNotify() {
        if (smsCanvas.getShowing()) {
            return;
        }
        if (GameScreen.state == 6) {
            pausedByHide = true;
        }
        try {
            hidden = true;
            saveOnPause();
        } catch (Exception e) {
        }
    }

    /**
     * Creates and starts the GameThread only while gameThread is null, and sets running first so
     * the new thread sees the engine as running.
     */
    public final void startGameThread() {
        try {
            if (gameThread == null) {
                running = true;
                gameThread = new GameThread(this);
                gameThread.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Run once per frame with the elapsed time. It applies queued key events, applies a pending
     * screen switch, steps the fade, calls handleInput and then tick on the current screen, clears
     * keys that were released this frame, runs a requested collection, and updates sound. Screen
     * ticks get the time capped at 200, while sound gets the uncapped value.
     */
    public final void updateGame(int elapsed) {
        int[] queue = keyQueue;
        // Releases are applied before presses, so a key released and pressed again inside one
        // frame ends the pass held down.
        for (int i = keyQueueLen - 1; i >= 0; i--) {
            if (queue[i] < 0) {
                keyMask &= ~-queue[i];
                // Releasing either soft key bit or the key code -8 bit clears every soft key flag
                // at once.
                if (-queue[i] == 131072 || -queue[i] == 262144 || -queue[i] == 524288) {
                    keyFlags = 0;
                }
            }
        }
        for (int i = keyQueueLen - 1; i >= 0; i--) {
            if (queue[i] > 0) {
                keyMask |= queue[i];
                if (queue[i] == 524288) {
                    keyFlags |= 4;
                } else if (queue[i] == 262144) {
                    keyFlags |= softRightCode;
                } else if (queue[i] == 131072) {
                    keyFlags |= softLeftCode;
                }
            }
        }
        // Gathers the bits released this frame so they can be cleared after the screen has ticked.
        // The entries are zeroed during the first pass of the outer loop, so later passes only
        // ever see zeros. A press that lands after a release therefore still reaches handleInput
        // for this one frame before its bit is removed.
        int released = 0;
        for (int bit = 1; bit <= 18; bit++) {
            for (int i = 0; i < keyQueueLen; i++) {
                if (queue[i] < 0) {
                    released |= -queue[i];
                } else if (released == 1 << bit && queue[i] > 0) {
                    released &= ~queue[i];
                }
                queue[i] = 0;
            }
        }
        keyQueueLen = 0;
        int step = elapsed;
        // Sound paused by saveOnPause resumes only after a key has been pressed since the pause,
        // and resumeGame leaves it paused until then.
        if (soundPaused && keyPressedSincePause) {
            if (soundPlayer != null) {
                soundPlayer.resume();
            }
            soundPaused = false;
            keyPressedSincePause = false;
        }
        // Caps the step at 200 so one long frame, such as after a pause, cannot move a screen too
        // far in a single tick.
        if (step > 200) {
            step = 200;
        }
        // A queued task takes the whole frame. No screen switch, fade step or screen tick happens
        // until TaskQueue has nothing pending.
        if (TaskQueue.hasPending()) {
            TaskQueue.tick();
        } else {
            if (pendingScreen != -1) {
                int screen = pendingScreen;
                int phase = pendingPhase;
                // The old screen is closed and memory collected before the new one is built, so
                // the two are never held at the same time.
                if (currentScreen != null) {
                    currentScreen.close();
                    currentScreen = null;
                    setGcPending(true);
                }
                // Every new screen starts with no overlay and the fade stopped. A screen starts
                // its own fade later through setFadeWhite, setFadeGray or setFadeBlack.
                fadeLevel = 16777215;
                fadeDirection = -1;
                fadeActive = false;
                // Only ids 0 and 1 build a screen. Screen 0 also builds a fresh more-games menu
                // with its fonts, five colours and the data from resource 37; screen 1 drops that
                // menu before the scene is created.
                switch (screen) {
                    case 0: {
                        currentScreen = new GameScreen(this);
                        MoreGamesMenu menu = new MoreGamesMenu(getWidth(), getHeight());
                        menu.createFonts();
                        int[] colors = new int[5];
                        colors[0] = 16291102;
                        colors[1] = 16777215;
                        colors[2] = 16777215;
                        colors[3] = 16291102;
                        colors[4] = 16777215;
                        menu.setColors(colors);
                        menu.parseData(resources.readResource(37));
                        moreGamesMenu = menu;
                        runGc();
                        break;
                    }
                    case 1:
                        moreGamesMenu = null;
                        runGc();
                        currentScreen = new GameScene(this);
                        break;
                    default:
                        break;
                }
                currentScreen.setPhase(phase);
                // Key state is cleared so that a key held during the switch does not act on the
                // new screen.
                keyMask = 0;
                resetKeyState();
                repaint();
                pendingScreen = -1;
                pendingPhase = -1;
            }
            if (currentScreen != null) {
                if (fadeActive) {
                    // The level moves by fadeSpeed for every 8 time units of step and stops,
                    // clamped, at either end. For example, a fadeSpeed of 1000 with a step of 32
                    // moves it by 4000 in one frame.
                    fadeLevel += fadeDirection * fadeSpeed * (step >> 3);
                    if (fadeDirection > 0 && fadeLevel >= 16777215) {
                        fadeLevel = 16777215;
                        fadeActive = false;
                    } else if (fadeDirection < 0 && fadeLevel <= 0) {
                        fadeLevel = 0;
                        fadeActive = false;
                    }
                }
                if (currentScreen != null) {
                    // Input is handled before tick, so the screen's tick already sees this frame's
                    // keys.
                    currentScreen.handleInput(keyMask, keyFlags);
                    currentScreen.tick(step);
                }
            }
        }
        // Released keys are removed only now, after the screen has ticked, so a key that was both
        // pressed and released within one frame is seen exactly once.
        clearKeyBits(released);
        if (gcPending) {
            runGc();
            gcPending = false;
        }
        // Sound is skipped in GameScreen state 6 once both menuReturn and pausedByHide are set.
        // While GameScene.openOverlay is 1, every channel is silenced instead of updated.
        if (soundPlayer != null && (GameScreen.state != 6 || !menuReturn || !pausedByHide)) {
            if (GameScene.openOverlay == 1) {
                soundPlayer.silence();
                return;
            }
            soundPlayer.update(elapsed > 0 ? elapsed : 0);
        }
    }

    /**
     * Returns true when the platform accepted the request, and only then stops the engine loop and
     * silences sound. Any exception leaves the engine running and returns false.
     */
    public final boolean openPlatformUrl(String url) {
        try {
            app.platformRequest(url);
            stopEngine();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void stopEngine() {
        soundPlayer.silence();
        running = false;
    }

    /**
     * Pauses the screen and the sound and marks the engine paused. keyPressedSincePause is cleared
     * so that updateGame resumes sound only after a key pressed after this point.
     */
    public final void saveOnPause() {
        resetKeyState();
        keyMask = 0;
        if (currentScreen != null) {
            currentScreen.pause();
        }
        if (soundPlayer != null) {
            soundPlayer.pause();
            soundPaused = true;
            keyPressedSincePause = false;
        }
        paused = true;
    }

    /**
     * Resumes the screen and empties the key queue, so keys pressed while hidden are not replayed.
     * Sound stays paused until updateGame sees the next key press.
     */
    public final void resumeGame() {
        if (currentScreen != null) {
            currentScreen.resume();
        }
        resetKeyState();
        keyMask = 0;
        keyQueueLen = 0;
        paused = false;
    }

    public final boolean isPaused() {
        return paused;
    }

    /**
     * Draws into frameBuffer and copies it to the screen in one drawImage call. The more-games
     * menu or a pending task replaces the whole frame; otherwise the current screen is drawn only
     * while running, followed by the fade overlay and the corners. Any exception skips the rest of
     * the frame but still clears paintBusy.
     */
    public final synchronized void paint(Graphics g) {
        try {
            if (frameBuffer == null || frameBuffer.getWidth() != getWidth() || frameBuffer.getHeight() != getHeight()) {
                frameBuffer = Image.createImage(getWidth(), getHeight());
                frameGraphics = frameBuffer.getGraphics();
            }
            Graphics buffer = frameGraphics;
            // TextRenderer gets the offscreen Graphics only when it is enabled, which loadFonts
            // sets once the font has been read.
            if (TextRenderer.enabled) {
                TextRenderer.graphics = buffer;
            }
            AppUtil.setGraphics(buffer);
            if (inMoreGames) {
                moreGamesMenu.paint(buffer);
                paintBusy = false;
                g.drawImage(frameBuffer, 0, 0, 0);
                return;
            }
            if (TaskQueue.hasPending()) {
                TaskQueue.paint(buffer);
                paintBusy = false;
                g.drawImage(frameBuffer, 0, 0, 0);
                return;
            }
            if (currentScreen != null && running) {
                currentScreen.render(buffer);
            }
            // The overlay is drawn only below 0xFFFFFF, so a screen at full level pays nothing for
            // the fade.
            if (fadeLevel < 16777215) {
                try {
                    sceneRenderer.setViewport(0, 0, getWidth(), getHeight());
                    sceneRenderer.setBlendMode(66);
                    sceneRenderer.setColor(fadeLevel);
                    sceneRenderer.render(buffer);
                } catch (Exception e) {
                }
            }
            // fadeDone is set on the first painted frame after the level reaches the end its
            // direction heads toward. isFadeDone reports it, and the setFade methods clear it
            // again.
            if (!fadeDone && (fadeDirection > 0 && fadeLevel >= 16777215 || fadeDirection < 0 && fadeLevel <= 0)) {
                fadeDone = true;
            }
            if (cornersShown) {
                drawSelectionCorners(buffer);
            }
            g.drawImage(frameBuffer, 0, 0, 0);
            paintBusy = false;
        } catch (Exception e) {
            paintBusy = false;
        }
    }

    /**
     * Maps a key code to one bit. Digit keys 48 to 57 give 1 to 512, '#' (35) gives 1024 and '*'
     * (42) gives 2048. The codes -6, -7 and -8 give 131072, 262144 and 524288. Other codes go
     * through getGameAction, where UP, DOWN, LEFT, RIGHT and FIRE give 8192, 16384, 32768, 65536
     * and 4096. Anything else returns 0, which both key handlers ignore.
     */
    private int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -8:
                return 524288;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                switch (getGameAction(keyCode)) {
                    case 1:
                        return 8192;
                    case 2:
                        return 32768;
                    case 5:
                        return 65536;
                    case 6:
                        return 16384;
                    case 8:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Runs on the UI thread and only queues events; updateGame applies them on the game thread.
     * The more-games menu takes raw codes, and a pending task takes the mapped bit directly
     * without queueing it.
     */
    public final void keyPressed(int keyCode) {
        // A press of code -8 is ignored here, but keyReleased still queues its release.
        if (keyCode == -8) {
            return;
        }
        keyPressedSincePause = true;
        if (hidden) {
            hidden = false;
        }
        if (inMoreGames) {
            moreGamesMenu.handleKey(keyCode);
            return;
        }
        int action = mapKeyCode(keyCode);
        // Presses that map to 0, or that arrive while the queue is full, are dropped; a dropped
        // press also does not advance any cheat sequence.
        if (action != 0 && keyQueueLen < keyQueue.length) {
            if (TaskQueue.hasPending()) {
                TaskQueue.dispatchKey(action);
                return;
            }
            keyQueue[keyQueueLen++] = action;
            // Matches the raw key code, not the mapped bit, against each sequence's next expected
            // entry. A wrong key resets progress to 0 and is not checked against the first entry,
            // so it never counts as a new start. On completion, progress resets and the entry
            // counts only on the matching screen type: sequences 0 and 1 need a GameScreen and 2
            // and 3 a GameScene. A counted entry sets its cheatEntered flag and vibrates for 250.
            for (byte seq = 0; seq < cheatSequences.length; seq++) {
                int[] sequence = cheatSequences[seq];
                int last = sequence.length - 1;
                int progress = sequence[0];
                if (sequence[progress + 1] == keyCode) {
                    if (++progress == last) {
                        boolean matched = false;
                        sequence[0] = 0;
                        switch (seq) {
                            case 0:
                            case 1:
                                if (currentScreen instanceof GameScreen) {
                                    if (seq == 0) {
                                        matched = true;
                                        break;
                                    }
                                    if (seq == 1) {
                                        matched = true;
                                    }
                                }
                                break;
                            case 2:
                            case 3:
                                if (currentScreen instanceof GameScene) {
                                    if (seq == 2) {
                                        matched = true;
                                        break;
                                    }
                                    if (seq == 3) {
                                        matched = true;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        if (matched) {
                            cheatEntered[seq] = true;
                            vibrate(250);
                        }
                    } else {
                        sequence[0] = progress;
                    }
                } else {
                    sequence[0] = 0;
                }
            }
        }
    }

    /**
     * Queues the release as the negative of the mapped bit, which updateGame reads to clear that
     * bit.
     */
    public final void keyReleased(int keyCode) {
        int action = mapKeyCode(keyCode);
        if (action != 0 && keyQueueLen < keyQueue.length) {
            keyQueue[keyQueueLen++] = -action;
        }
    }

    /**
     * Screens call this after acting on a key so the same held key does not trigger again on later
     * frames.
     */
    public static void clearKeyBits(int bits) {
        keyMask &= ~bits;
    }

    /**
     * Clears the soft key flags and the key code -8 bit, but leaves every other held key in
     * keyMask.
     */
    public static void resetKeyState() {
        keyFlags = 0;
        clearKeyBits(524288);
    }

    public static void setSoftKeyCodes(int right, int left) {
        if (right != softRightCode) {
            softRightCode = right;
        }
        if (left != softLeftCode) {
            softLeftCode = left;
        }
    }

    public static int getSoftRightCode() {
        return softRightCode;
    }

    public static int getSoftLeftCode() {
        return softLeftCode;
    }

    /**
     * True while the bit for key code -7 (262144) is held.
     */
    public final boolean isBackPressed() {
        return (keyMask & 262144) != 0;
    }

    /**
     * Chooses the frame of sprite 29 that labels a soft key, taking a key bit as produced by
     * mapKeyCode. 0 and any bit not listed return -1, which drawSideBars treats as no label.
     */
    public static int keyToSoftSlot(int code) {
        switch (code) {
            case 0:
                return -1;
            case 1:
                return 4;
            case 2:
                return 2;
            case 4:
                return 3;
            case 8:
                return 0;
            case 16:
                return 0;
            case 64:
                return 3;
            case 128:
                return 0;
            case 256:
                return 1;
            case 512:
                return 0;
            case 1024:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Reads the header through readResource and the glyph font from its resource, then installs
     * the font in TextRenderer. fonts holds seven Integer handles 0 to 6 that applyTheme receives.
     * The 5000-byte read buffer lives only for this call.
     */
    private void loadFonts() {
        resourceBuffer = new byte[5000];
        // readResource needs resourceBuffer, which is allocated just above and set to null again
        // at the end of this method.
        byte[] header = readResource("/hdr");
        AppUtil.setData(header);
        AppUtil.setMode(0);
        GlyphFont font = new GlyphFont();
        try {
            InputStream stream = ".".getClass().getResourceAsStream("/font.dat");
            try {
                DataInputStream in = new DataInputStream(stream);
                font.renderMode = in.readUnsignedByte();
                font.glyphCount = in.readShort();
                font.glyphChars = new char[font.glyphCount];
                for (int i = 0; i < font.glyphCount; i++) {
                    font.glyphChars[i] = in.readChar();
                }
                in.readShort();
                font.lineHeight = in.readShort();
                // Mode 0 stores three metric values per glyph. Each record starts with a short
                // that is written into slot i and then replaced by the next value read, so only
                // the three values after it are kept.
                if (font.renderMode == 0) {
                    byte sizeFlags = in.readByte();
                    font.glyphMetrics = new short[3 * font.glyphCount];
                    for (int i = 0; i < font.glyphMetrics.length; i += 3) {
                        font.glyphMetrics[i] = in.readShort();
                        // Bits 1, 2 and 4 of sizeFlags choose, field by field, whether a metric is
                        // stored as a short or as a byte.
                        if ((sizeFlags & 1) != 0) {
                            font.glyphMetrics[i] = in.readShort();
                        } else {
                            font.glyphMetrics[i] = in.readByte();
                        }
                        if ((sizeFlags & 2) != 0) {
                            font.glyphMetrics[i + 1] = in.readShort();
                        } else {
                            font.glyphMetrics[i + 1] = in.readByte();
                        }
                        if ((sizeFlags & 4) != 0) {
                            font.glyphMetrics[i + 2] = in.readShort();
                        } else {
                            font.glyphMetrics[i + 2] = in.readByte();
                        }
                    }
                } else if (font.renderMode == 1) {
                    font.color = in.readInt();
                    font.glyphMetrics = new short[font.glyphCount];
                    for (int i = 0; i < font.glyphCount; i++) {
                        font.glyphMetrics[i] = (short) in.readUnsignedByte();
                    }
                    font.glyphStrokes = new short[font.glyphCount][];
                    // The wide flag selects short stroke counts and short first coordinates; the
                    // second coordinate of each pair is always one unsigned byte.
                    boolean wide = in.readBoolean();
                    for (int i = 0; i < font.glyphCount; i++) {
                        int strokes = wide ? in.readShort() : in.readUnsignedByte();
                        font.glyphStrokes[i] = new short[strokes << 1];
                        for (int j = 0; j < strokes; j++) {
                            if (wide) {
                                font.glyphStrokes[i][j << 1] = in.readShort();
                            } else {
                                font.glyphStrokes[i][j << 1] = (short) (in.readUnsignedByte() & 0xff);
                            }
                            font.glyphStrokes[i][(j << 1) + 1] = (short) (in.readUnsignedByte() & 0xff);
                        }
                    }
                }
                font.loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            stream.close();
            // Whatever the file held, the line break character becomes '|' and the colour becomes
            // 0xFFFFFF. The splitLines calls below pass 124, the same '|' character.
            font.lineBreak = '|';
            font.color = 16777215;
            TextRenderer.enabled = true;
            TextRenderer.font = font;
        } catch (Exception e) {
            e.printStackTrace();
        }
        fonts = new Object[7];
        for (int i = 0; i < 7; i++) {
            fonts[i] = new Integer(i);
        }
        AppUtil.setSubMode(0);
        AppUtil.setState(1);
        AppUtil.setState(2);
        resourceBuffer = null;
        runGc();
    }

    /**
     * Returns at most 5000 bytes, because the loop stops once the read length reaches 0. A missing
     * resource returns null, and an IOException returns null or, after a close failure, nothing.
     */
    private byte[] readResource(String path) {
        byte[] data = null;
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            if (stream != null) {
                int read = stream.read(resourceBuffer);
                int total = 0;
                int remaining = 5000;
                // Each read continues at offset total with the space left, so the chunks land one
                // after another in resourceBuffer.
                for (; read > 0; read = stream.read(resourceBuffer, total, remaining)) {
                    total += read;
                    remaining -= read;
                }
                stream.close();
                data = new byte[total];
                System.arraycopy(resourceBuffer, 0, data, 0, total);
            }
        } catch (IOException e) {
        }
        return data;
    }

    /**
     * A negative id draws nothing. The text comes from getText, so for an ordinary id it is the
     * shared scratch text.
     */
    public final void drawTextId(int id, int font, int x, int y, int anchor) {
        if (id >= 0) {
            PackedString text = getText(id);
            TextRenderer.applyTheme(fonts[font]);
            drawPackedText(text, font, x, y, anchor);
        }
    }

    /**
     * MIDP Graphics rejects VCENTER (2) for text. The code emulates it by moving y up by half the
     * font height less the baseline offset, then drops the flag before drawing.
     */
    public static void drawPackedText(PackedString text, int font, int x, int y, int anchor) {
        if (text != null) {
            TextRenderer.applyTheme(fonts[font]);
            if ((anchor & 2) != 0) {
                y -= (TextRenderer.getFontHeight() >> 1) - TextRenderer.getBaselineOffset();
                anchor &= ~2;
            }
            TextRenderer.drawText(text, x, y, anchor);
        }
    }

    public static int lineHeight(int font) {
        TextRenderer.applyTheme(fonts[font]);
        return TextRenderer.getLineHeight();
    }

    public static int fontHeight(int font) {
        TextRenderer.applyTheme(fonts[font]);
        return TextRenderer.getFontHeight();
    }

    public static int fontOffset(int font) {
        TextRenderer.applyTheme(fonts[font]);
        return TextRenderer.getBaselineOffset();
    }

    /**
     * Ids 0 and 1 come from the current text bank and ids from 4096 come from the pool, unchecked
     * against its size. Every other id is loaded into scratchText, so callers that keep such a
     * result must copy it.
     */
    public static PackedString getText(int id) {
        if (id <= 1) {
            return AppUtil.loadBankText(AppUtil.getTextBank(), id, scratchText);
        }
        if (id >= 4096) {
            return textPool[id - 4096];
        }
        return AppUtil.loadText(id, scratchText);
    }

    public static int measureString(int id, int font) {
        TextRenderer.applyTheme(fonts[font]);
        return TextRenderer.measureText(getText(id));
    }

    /**
     * True when the text has at least one space.
     */
    public final boolean hasSpace(int id) {
        PackedString text = getText(id);
        for (int i = 0; i < text.getLength(); i++) {
            if (text.charAt(i) == ' ') {
                return true;
            }
        }
        return false;
    }

    public static int measureText(PackedString text) {
        TextRenderer.applyTheme(fonts[1]);
        return TextRenderer.measureText(text);
    }

    /**
     * Writes the decimal digits of value into out, with a leading '-' for negatives and "0" for
     * zero. When grouped is set, the separator text (id 260) follows the billions, millions and
     * thousands digits. For example, 1234567 grouped gives "1", the separator, "234", the
     * separator, then "567".
     */
    public final void formatNumber(int value, boolean grouped, PackedString out) {
        PackedString separator = getText(260);
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        int length = 0;
        if (value == 0) {
            out.setChar(0, '0');
            length = 1;
        } else {
            boolean started = false;
            // Walks the divisors from 10^9 down to 1. Leading zero digits are skipped until the
            // first nonzero digit sets started.
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit = value / divisor;
                if (digit != 0 || started) {
                    if (negative && !started) {
                        out.setChar(0, '-');
                        length = 1;
                    }
                    started = true;
                    out.setChar(length, (char) (digit + 48));
                    length++;
                    if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                        // The length is set before append so that the separator goes right after
                        // the digits written so far with setChar.
                        out.setLength(length);
                        out.append(separator);
                        length = out.getLength();
                    }
                }
                value -= digit * divisor;
            }
        }
        out.setLength(length);
    }

    /**
     * Produces mm:ss.t, with hours in front only when there are any. 83450 gives 1 minute, 23
     * seconds and 4 tenths, so "01:23.4". 3723000 gives "01:02:03.0". Each field except the tenths
     * is padded to two digits.
     */
    public final void formatTime(int millis, int unused, PackedString out) {
        boolean negative = false;
        if (millis < 0) {
            millis = -millis;
            negative = true;
        }
        int totalSeconds = millis / 1000;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int fraction = millis % 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        int tenths = fraction / 100;
        // Borrows one pool text for the digits of each field and releases it at the end, so it
        // needs a free pool slot.
        PackedString part = acquireText();
        out.setLength(0);
        if (negative) {
            out.setChar(0, '-');
            out.setLength(1);
        }
        if (hours > 0) {
            formatNumber(hours, false, part);
            if (part.getLength() == 1) {
                out.setChar(out.getLength(), '0');
                out.setLength(out.getLength() + 1);
            }
            out.append(part);
            out.setChar(out.getLength(), ':');
            out.setLength(out.getLength() + 1);
        }
        formatNumber(minutes, false, part);
        if (part.getLength() == 1) {
            out.setChar(out.getLength(), '0');
            out.setLength(out.getLength() + 1);
        }
        out.append(part);
        out.setChar(out.getLength(), ':');
        out.setLength(out.getLength() + 1);
        formatNumber(seconds, false, part);
        if (part.getLength() == 1) {
            out.setChar(out.getLength(), '0');
            out.setLength(out.getLength() + 1);
        }
        out.append(part);
        formatNumber(tenths, false, part);
        out.setChar(out.getLength(), '.');
        out.setLength(out.getLength() + 1);
        int digits = part.getLength();
        if (digits < 1) {
            int pad;
            for (pad = 0; pad + digits < 1; pad++) {
                out.setChar(out.getLength() + pad, '0');
            }
            out.setLength(out.getLength() + pad);
        }
        out.append(part);
        releaseTextObj(part);
    }

    /**
     * Formats with grouping, removes a leading '-', puts "$" in front, and then puts the '-' back
     * ahead of the "$". -1500 becomes "-$1", the separator, then "500".
     */
    public final void formatMoney(int value, PackedString out) {
        formatNumber(value, true, out);
        boolean negative = value < 0;
        if (negative) {
            int length = out.getLength();
            for (int i = 0; i < length - 1; i++) {
                out.setChar(i, out.charAt(i + 1));
            }
            out.setLength(length - 1);
        }
        PackedString money = new PackedString(new StringBuffer().append("$").append(out).toString());
        out.setLength(0);
        if (negative) {
            out.setChar(0, '-');
            out.setLength(1);
        }
        out.append(money);
    }

    /**
     * The id the next acquireText will return. While the pool is full, textPoolHead is -1 and this
     * returns 4095.
     */
    public static int getNextTextId() {
        return textPoolHead + 4096;
    }

    /**
     * Frees the pool text with the given 4096-based id. If the pool was full, that slot becomes
     * the next one handed out.
     */
    public static final void releaseText(int id) {
        boolean[] used = textPoolUsed;
        id -= 4096;
        if (id < 15) {
            used[id] = false;
            if (textPoolHead == -1) {
                textPoolHead = id;
            }
        }
    }

    /**
     * Creates the fifteen pool texts and a 12-character number buffer, which holds a sign and ten
     * digits.
     */
    private static final void initTextPool() {
        PackedString[] pool = textPool;
        for (int i = 0; i < 15; i++) {
            pool[i] = new PackedString(50);
        }
        numBuffer = new PackedString(12);
        textPoolHead = 0;
    }

    /**
     * Hands out the slot at textPoolHead, emptied and marked used, then searches forward with
     * wrap-around for the next free slot. It returns null once every slot is in use. For example,
     * a fresh pool returns slot 0 and moves the head to 1.
     */
    public static final PackedString acquireText() {
        PackedString[] pool = textPool;
        boolean[] used = textPoolUsed;
        int slot = textPoolHead;
        if (slot != -1) {
            PackedString text = pool[slot];
            text.setLength(0);
            used[slot] = true;
            boolean found = false;
            for (int i = 0; i < 15; i++) {
                slot = (slot + 1) % 15;
                if (!used[slot]) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                slot = -1;
            }
            textPoolHead = slot;
            return text;
        }
        return null;
    }

    /**
     * Finds the slot by identity; a text that is not from the pool is ignored. A freed slot
     * becomes the head only when the pool was full, otherwise acquireText reaches it by searching.
     */
    public static final void releaseTextObj(PackedString text) {
        boolean[] used = textPoolUsed;
        PackedString[] pool = textPool;
        int i;
        for (i = 0; i < 15 && text != pool[i]; i++) {
        }
        if (i < 15) {
            used[i] = false;
            if (textPoolHead == -1) {
                textPoolHead = i;
            }
        }
    }

    public static void setTextId(PackedString text, int id) {
        text.setLength(0);
        appendTextId(text, id);
    }

    public static void copyText(PackedString text, PackedString source) {
        text.setLength(0);
        text.append(source);
    }

    public static void setTextString(PackedString text, String value) {
        text.setLength(0);
        appendString(text, value);
    }

    public static void appendTextId(PackedString text, int id) {
        text.append(getText(id));
    }

    public static void appendText(PackedString text, PackedString source) {
        text.append(source);
    }

    /**
     * Writes each character past the current end with setChar, then sets the new length once.
     */
    public static void appendString(PackedString text, String value) {
        int length = value.length();
        int start = text.getLength();
        for (int i = 0; i != length; i++) {
            text.setChar(start + i, value.charAt(i));
        }
        text.setLength(start + length);
    }

    /**
     * Uses the shared numBuffer, so the digits are appended before another caller can reuse it.
     */
    public final void formatIntInto(PackedString text, int value) {
        PackedString buffer = numBuffer;
        formatNumber(value, false, buffer);
        text.append(buffer);
    }

    /**
     * Sets up the main line table of 255 entries and four block tables of 10 entries each; element
     * 0 of every table is its line count.
     */
    private static void initMeasure() {
        measureBuffer = new short[255];
        measureBuffer[0] = 0;
        measureBuffers = new short[4][10];
        for (int i = 0; i < 4; i++) {
            measureBuffers[i][0] = 0;
        }
        measuredTexts = new PackedString[4];
    }

    /**
     * Copies the text so that later getText calls cannot change it, splits it at width into
     * measureBuffer, and returns the line count. An id of 0 or less returns 0 and leaves the
     * previous layout in place. For text 50, the MIDlet-Version property is substituted into the
     * copy.
     */
    public final int measureChars(int id, int width) {
        if (id <= 0) {
            return 0;
        }
        TextRenderer.applyTheme(fonts[1]);
        measuredText = getText(id).copy();
        if (id == 50) {
            String version = app.getAppProperty("MIDlet-Version");
            measuredText = measuredText.substituteString(version);
        }
        TextRenderer.splitLines(measuredText, measureBuffer, width, (short) 124);
        return measureBuffer[0];
    }

    public static int getMeasureResult() {
        return measureBuffer[0];
    }

    public static void drawMeasured(int font, int x, int y, int anchor) {
        TextRenderer.applyTheme(fonts[font]);
        TextRenderer.drawWrappedLines(measuredText, measureBuffer, 1, measureBuffer[0], x, y, anchor);
    }

    /**
     * Draws up to maxLines lines starting at firstLine, always in font 1. With VCENTER the block
     * is centred by moving y up half the height of the lines drawn and switching to TOP. For
     * example, 10 lines, firstLine 8 and maxLines 4 draw 2 lines.
     */
    public static void drawMeasuredPart(int font, int x, int y, int anchor, int firstLine, int maxLines) {
        TextRenderer.applyTheme(fonts[1]);
        int lines = Math.min(measureBuffer[0] - firstLine, maxLines);
        if ((anchor & 2) != 0) {
            y -= lines * TextRenderer.getLineHeight() >> 1;
            anchor = anchor ^ 2 | 0x10;
        }
        TextRenderer.drawWrappedLines(measuredText, measureBuffer, firstLine + 1, lines, x, y, anchor);
    }

    /**
     * Same as measureChars but into one of four independent block slots (0 to 3), so several
     * wrapped texts can stay laid out at once.
     */
    public static int measureBlock(int slot, int id, int font, int width) {
        TextRenderer.applyTheme(fonts[font]);
        if (id <= 0) {
            return 0;
        }
        measuredTexts[slot] = getText(id).copy();
        TextRenderer.splitLines(measuredTexts[slot], measureBuffers[slot], width, (short) 124);
        return measureBuffers[slot][0];
    }

    public static int getBlockResult(int slot) {
        return measureBuffers[slot][0];
    }

    public static void drawBlock(int slot, int font, int x, int y, int anchor) {
        TextRenderer.applyTheme(fonts[font]);
        TextRenderer.drawWrappedLines(measuredTexts[slot], measureBuffers[slot], 1, measureBuffers[slot][0], x, y,
                anchor);
    }

    /**
     * After 1500 of shown time a slot scrolls about 20 pixels per 1024 time units, then wraps at
     * its width plus the 20-pixel gap. For a width of 100 the wrap is 120, reached 6144 after the
     * delay. At that point both the scroll and the timer are set back by that amount, so scrolling
     * carries on without another pause.
     */
    public static void tickSlots(long delta) {
        for (int i = 0; i < slotIds.length; i++) {
            if (slotIds[i] != -1 || slotTexts[i] != null) {
                slotTimers[i] += delta;
                if (slotTimers[i] > 1500L) {
                    long scrollTime = slotTimers[i] - 1500L;
                    slotScrolls[i] = (int) (scrollTime * 20L >> 10);
                    int wrap = slotWidths[i] + 20;
                    if (slotScrolls[i] >= wrap) {
                        slotScrolls[i] -= wrap;
                        slotTimers[i] -= (wrap << 10) / 20;
                    }
                }
            }
        }
    }

    public static void setSlotValue(int slot, int value) {
        slotValues[slot] = value;
    }

    /**
     * Starts a fade from 0xFFFFFF downward; updateGame moves the level and paint draws it.
     */
    public static void setFadeWhite() {
        fadeLevel = 16777215;
        fadeDirection = -1;
        fadeActive = true;
        fadeDone = false;
    }

    /**
     * Starts a downward fade from a gray level partway along the range.
     */
    public static void setFadeGray() {
        fadeLevel = 11184810;
        fadeDirection = -1;
        fadeActive = true;
        fadeDone = false;
    }

    /**
     * Starts at 0 and fades upward to 0xFFFFFF, where the overlay disappears.
     */
    public static void setFadeBlack() {
        fadeLevel = 0;
        fadeDirection = 1;
        fadeActive = true;
        fadeDone = false;
    }

    public static boolean isFadeDone() {
        return fadeDone;
    }

    /**
     * True from the start of a fade until paint has marked it done.
     */
    public static boolean isFadeActive() {
        if (fadeActive && !fadeDone) {
            return true;
        }
        return false;
    }

    public static void setFadeSpeed(int speed) {
        fadeSpeed = speed;
    }

    /**
     * Draws a single overlay with the given blend mode and colour over a width by height area; any
     * exception is swallowed.
     */
    public static void drawFade(Graphics g, int blendMode, int color, int width, int height) {
        try {
            sceneRenderer.setBlendMode(blendMode);
            sceneRenderer.setViewport(0, 0, width, height);
            sceneRenderer.setColor(color);
            sceneRenderer.render(g);
        } catch (Exception e) {
        }
    }

    public final void drawBackdrop(Graphics g, boolean unused) {
        int height = getHeight();
        sceneRenderer.setViewport(0, 0, getWidth(), height);
        sceneRenderer.setBlendMode(66);
        sceneRenderer.setColor(11184810);
        sceneRenderer.render(g);
    }

    /**
     * Collects, yields and sleeps 10 so the collector gets time to run before work continues.
     */
    public static final void runGc() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
    }

    /**
     * true collects at once; false defers the collection to the end of the next updateGame.
     */
    public final void setGcPending(boolean now) {
        if (now) {
            runGc();
            gcPending = false;
            return;
        }
        gcPending = true;
    }

    public static void requestRace() {
        requestScreen(1, -1);
    }

    /**
     * Only records the request. updateGame closes the old screen and builds the new one, so
     * callers can request a switch from inside a screen's own tick.
     */
    public static void requestScreen(int screen, int phase) {
        pendingScreen = screen;
        pendingPhase = phase;
    }

    /**
     * Puts the unlock scene in front and stores the current screen in it; restoreScreen puts that
     * screen back. The scene object is created once and reused.
     */
    public final void showUnlockScreen(int state) {
        if (unlockScene == null) {
            unlockScene = new UnlockScene(this);
        }
        unlockScene.setScene(currentScreen);
        unlockScene.changeState(state);
        currentScreen = unlockScene;
    }

    public final void restoreScreen() {
        currentScreen = unlockScene.getScene();
    }

    /**
     * Inclusive on both ends: randomRange(0, 99) returns 0 to 99. max must be at least min, or
     * nextInt receives a bound of 0 or less.
     */
    public final int randomRange(int min, int max) {
        return min + random.nextInt(max + 1 - min);
    }

    public final int randomPercent() {
        return randomRange(0, 99);
    }

    public final void vibrate(int duration) {
        if (vibrateOn) {
            try {
                Display.getDisplay(app).vibrate(duration);
            } catch (Exception e) {
            }
        }
    }

    public static boolean isVibrateEnabled() {
        return vibrateOn;
    }

    public static void setVibrateEnabled(boolean enabled) {
        vibrateOn = enabled;
    }

    public final boolean isCheatEntered(int index) {
        return cheatEntered[index];
    }

    public final void clearCheatEntered(int index) {
        cheatEntered[index] = false;
    }

    public static int getSoftBarHeight() {
        return SpriteData.getFrameHeight(30, 0);
    }

    /**
     * Sound ids whose file index is negative are skipped, both here and in stopSound.
     */
    public final void playSound(int sound) {
        if (SoundTable.soundFiles[sound] >= 0) {
            soundPlayer.play(sound);
        }
    }

    public final void stopSound(int sound) {
        if (SoundTable.soundFiles[sound] >= 0) {
            soundPlayer.stop(sound);
        }
    }

    public final void stopAllSounds() {
        soundPlayer.stopAll();
    }

    /**
     * Loads every resource in resourceList whose flags value is odd. A load that fails is retried
     * after a 16 sleep and a collection until it succeeds, so this call blocks until every marked
     * image loads.
     */
    public final void preloadResources(long unused) {
        for (int i = 0; resourceList[i << 1] != -1L; i++) {
            if ((resourceList[(i << 1) + 1] & 1L) != 0L) {
                int id = (int) resourceList[i << 1];
                for (boolean loaded = SpriteData.loadImage(resources, id); !loaded; loaded = SpriteData.loadImage(resources, id)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        runGc();
    }

    /**
     * The second argument is ignored; every entry becomes false.
     */
    public static final void clearBools(boolean[] values, boolean unused) {
        for (int i = 0; i < values.length; i++) {
            values[i] = false;
        }
    }

    public static final void fillBytes(byte[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) value;
        }
    }

    /**
     * The second argument is ignored; every entry becomes -1.
     */
    public static final void fillShorts(short[] values, int unused) {
        for (int i = 0; i < values.length; i++) {
            values[i] = -1;
        }
    }

    /**
     * The second argument is ignored; every entry becomes 0.
     */
    public static final void fillInts(int[] values, int unused) {
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
    }

    public static final int indexOfShort(int value, short[] values) {
        return indexOfShortFrom(value, values, 0);
    }

    public static final int indexOfByte(int value, byte[] values) {
        return indexOfByteFrom(value, values, 0);
    }

    public static final int indexOfShortFrom(int value, short[] values, int start) {
        for (; start < values.length; start++) {
            if (values[start] == value) {
                return start;
            }
        }
        return -1;
    }

    public static final int indexOfByteFrom(int value, byte[] values, int start) {
        for (; start < values.length; start++) {
            if (values[start] == value) {
                return start;
            }
        }
        return -1;
    }

    public static final int countBytes(int value, byte[] values) {
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a separate copy, or null for null, so that callers can scale the copy without
     * changing the source table.
     */
    private static int[] cloneInts(int[] values) {
        if (values == null) {
            return null;
        }
        int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    public static void enableSound() {
        soundEnabled = true;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Defaults used when the settings store is missing or holds another format: music off,
     * vibration on, tutorial marked done.
     */
    private static void setDefaultSettings() {
        musicOn = false;
        vibrateOn = true;
        tutorialDone = true;
        settingsByte = 0;
    }

    /**
     * Allocates the progress arrays on the first call and clears them on every call, sized from
     * carNameIds, trackTotal, chapterCount and eventCounts. When UnlockScene reports its car
     * unlocked, slots holding car 7 are kept and carCount starts at 1; otherwise every slot is
     * emptied. All chapter flags start pending.
     */
    public final void resetSettings() {
        int length = carNameIds.length;
        if (cheatEntered == null) {
            cheatEntered = new boolean[4];
        }
        for (byte i = 0; i < 4; i++) {
            cheatEntered[i] = false;
        }
        careerStarted = false;
        careerStage = 0;
        if (bestTimes == null) {
            bestTimes = new int[trackTotal];
        }
        fillInts(bestTimes, 0);
        if (bestSpeeds == null) {
            bestSpeeds = new int[trackTotal];
        }
        fillInts(bestSpeeds, 0);
        if (bestScores == null) {
            bestScores = new int[trackTotal];
        }
        fillInts(bestScores, 0);
        if (eventWon == null) {
            eventWon = new boolean[chapterCount][];
        }
        for (byte i = 0; i < eventWon.length; i++) {
            if (eventWon[i] == null) {
                eventWon[i] = new boolean[eventCounts[i]];
            }
            clearBools(eventWon[i], false);
        }
        if (carSlots == null) {
            carSlots = new byte[length];
        }
        if (carOrder == null) {
            carOrder = new byte[length];
        }
        if (UnlockScene.isPorscheUnlocked()) {
            for (byte i = 0; i < length; i++) {
                if (carSlots[i] != 7) {
                    carSlots[i] = -1;
                }
                carOrder[i] = i;
            }
        } else {
            for (byte i = 0; i < length; i++) {
                carSlots[i] = -1;
                carOrder[i] = i;
            }
        }
        if (UnlockScene.isPorscheUnlocked()) {
            carCount = 1;
        } else {
            carCount = 0;
        }
        if (carUpgrades == null) {
            carUpgrades = new byte[length][6];
        }
        for (int i = 0; i < length; i++) {
            fillBytes(carUpgrades[i], 0);
        }
        byte chapterFlagCount = (byte) (chapterCount - 1);
        if (chapterPending == null) {
            chapterPending = new boolean[chapterFlagCount];
        }
        for (int i = 0; i < chapterFlagCount; i++) {
            chapterPending[i] = true;
        }
    }

    /**
     * Reads record 1 of the settings store, whose first int must be 16; any other value restores
     * defaults and writes them back. A missing store restores defaults without writing. Other
     * failures leave whatever values were already set. The read order must match saveSettings
     * field for field.
     */
    private void loadSettings() {
        RecordStore store = null;
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("nfsmw2set", false)).getRecord(1);
            bytes = new ByteArrayInputStream(record);
            if ((in = new DataInputStream(bytes)).readInt() == 16) {
                musicOn = in.readBoolean();
                vibrateOn = in.readBoolean();
                tutorialDone = in.readBoolean();
                settingsByte = in.readByte();
                UnlockScene.setUnlockPurchased(in.readBoolean());
                UnlockScene.setPendingCount(in.readInt());
                UnlockScene.setPorscheUnlocked(in.readBoolean());
                for (int i = 0; i < UnlockScene.carEarned.length; i++) {
                    UnlockScene.carEarned[i] = in.readBoolean();
                    UnlockScene.carUnlocked[i] = UnlockScene.carEarned[i];
                }
                UnlockScene.setExitRequested(in.readBoolean());
                for (int i = 0; i < UnlockScene.getUnlockCount(); i++) {
                    UnlockScene.setUnlockStatus(i, in.readByte());
                }
                UnlockScene.setReady(in.readBoolean());
                UnlockScene.pendingPurchase = in.readBoolean();
                UnlockScene.setBusy(in.readBoolean());
            } else {
                setDefaultSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            setDefaultSettings();
        } catch (Exception e) {
        }
        // Each close has its own try because in or bytes may still be null after an early failure.
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            bytes.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads record 1 of the progress store into the arrays resetSettings prepared, in the exact
     * order saveProgress writes it. A format other than 16 resets and rewrites progress. A missing
     * store only resets, and any other failure leaves the values as far as they were read.
     */
    private void loadProgress() {
        RecordStore store = null;
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            store = RecordStore.openRecordStore("nfsmw2dat", false);
            byte[] record = store.getRecord(1);
            bytes = new ByteArrayInputStream(record);
            in = new DataInputStream(bytes);
            int version = in.readInt();
            if (version == 16) {
                careerStarted = in.readBoolean();
                soundEnabled = in.readBoolean();
                careerStage = in.readByte();
                int length = carNameIds.length;
                // Counts every filled slot into carCount; for each empty slot, removeValue takes
                // the slot's own index out of carOrder.
                for (byte i = 0; i < length; i++) {
                    carSlots[i] = in.readByte();
                    if (carSlots[i] != -1) {
                        carCount++;
                    } else {
                        removeValue(carOrder, i);
                    }
                }
                // resetSettings already started carCount at 1 in this case, so one is taken off
                // again.
                if (UnlockScene.isPorscheUnlocked()) {
                    carCount--;
                }
                cash = in.readInt();
                byte chapterFlagCount = (byte) (chapterCount - 1);
                for (int i = 0; i < chapterFlagCount; i++) {
                    chapterPending[i] = in.readBoolean();
                }
                for (int i = 0; i < length; i++) {
                    for (int j = 0; j < 6; j++) {
                        carUpgrades[i][j] = in.readByte();
                    }
                }
                for (byte i = 0; i < eventWon.length; i++) {
                    for (byte j = 0; j < eventCounts[i]; j++) {
                        eventWon[i][j] = in.readBoolean();
                    }
                }
                for (int i = 0; i < trackTotal; i++) {
                    bestTimes[i] = in.readInt();
                    bestSpeeds[i] = in.readInt();
                    bestScores[i] = in.readInt();
                }
            } else {
                resetSettings();
                saveProgress();
            }
        } catch (RecordStoreNotFoundException e) {
            resetSettings();
        } catch (Exception e) {
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        try {
            bytes.close();
        } catch (Exception e) {
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the format tag 16, then music, vibration, tutorial, the settings byte and the
     * UnlockScene state, into record 1 of the settings store. The record is added when the store
     * is empty and replaced otherwise. It returns true only if writing and every close succeeded.
     */
    public final boolean saveSettings() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(16);
            out.writeBoolean(soundPlayer.isEnabled());
            out.writeBoolean(vibrateOn);
            out.writeBoolean(tutorialDone);
            out.writeByte(settingsByte);
            out.writeBoolean(UnlockScene.isUnlockPurchased());
            out.writeInt(UnlockScene.getPendingCount());
            out.writeBoolean(UnlockScene.isPorscheUnlocked());
            for (int i = 0; i < UnlockScene.carEarned.length; i++) {
                out.writeBoolean(UnlockScene.carEarned[i]);
            }
            out.writeBoolean(UnlockScene.isExitRequested());
            for (int i = 0; i < UnlockScene.getUnlockCount(); i++) {
                out.writeByte(UnlockScene.getUnlockStatus(i));
            }
            out.writeBoolean(UnlockScene.isReady());
            out.writeBoolean(UnlockScene.pendingPurchase);
            out.writeBoolean(UnlockScene.isBusy());
            byte[] data = bytes.toByteArray();
            if ((store = RecordStore.openRecordStore("nfsmw2set", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            out.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            bytes.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    /**
     * Writes the format tag 16, career flags, stage, slots, cash, pending chapters, upgrades, won
     * events and per-track records as record 1 of the progress store. The layout must stay
     * identical to what loadProgress reads. It returns true only when nothing failed, including
     * the closes.
     */
    public final boolean saveProgress() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int length = carNameIds.length;
            out.writeInt(16);
            out.writeBoolean(careerStarted);
            out.writeBoolean(soundEnabled);
            out.writeByte(careerStage);
            for (int i = 0; i < length; i++) {
                out.writeByte(carSlots[i]);
            }
            out.writeInt(cash);
            byte chapterFlagCount = (byte) (chapterCount - 1);
            for (int i = 0; i < chapterFlagCount; i++) {
                out.writeBoolean(chapterPending[i]);
            }
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 6; j++) {
                    out.writeByte(carUpgrades[i][j]);
                }
            }
            for (byte i = 0; i < eventWon.length; i++) {
                for (byte j = 0; j < eventCounts[i]; j++) {
                    out.writeBoolean(eventWon[i][j]);
                }
            }
            for (int i = 0; i < trackTotal; i++) {
                out.writeInt(bestTimes[i]);
                out.writeInt(bestSpeeds[i]);
                out.writeInt(bestScores[i]);
            }
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore("nfsmw2dat", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            out.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            bytes.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        if (!failed) {
            return true;
        }
        return false;
    }

    // an event of the career is won: its flag is set and the progress store written
    public final void saveProgress(byte chapter, byte event) {
        setEventWon(chapter, event);
        saveProgress();
    }

    // the race's best times and scores are kept in the progress store
    public static void saveRecords() {
        instance.saveProgress();
    }

    /**
     * Opens resource 59 once just to read the entry count for sizing, then again to read the
     * entries. Each entry has three text indices, then a list of level name, price and scale
     * triples; text indices go through UpgradeTextIds.ids. Any failure leaves the previous tables
     * in place.
     */
    private void loadUpgradeData() {
        try {
            InputStream countStream = resources.getResourceStream(59);
            DataInputStream countIn = new DataInputStream(countStream);
            byte count = countIn.readByte();
            countIn.close();
            System.gc();
            short[] ids = new short[count];
            short[] secondIds = new short[count];
            short[] thirdIds = new short[count];
            short[][] groups = new short[count][];
            int[][] values = new int[count][];
            int[][] ratios = new int[count][];
            InputStream stream = resources.getResourceStream(59);
            DataInputStream in = new DataInputStream(stream);
            byte total = in.readByte();
            for (int i = 0; i < total; i++) {
                ids[i] = UpgradeTextIds.ids[in.readByte()];
                secondIds[i] = UpgradeTextIds.ids[in.readByte()];
                thirdIds[i] = UpgradeTextIds.ids[in.readByte()];
                byte entries = in.readByte();
                groups[i] = new short[entries];
                values[i] = new int[entries];
                ratios[i] = new int[entries];
                for (int j = 0; j < entries; j++) {
                    groups[i][j] = UpgradeTextIds.ids[in.readByte()];
                    values[i][j] = in.readInt();
                    ratios[i][j] = in.readInt();
                }
            }
            in.close();
            upgradeNames = ids;
            upgradeLevelNames = groups;
            upgradePrices = values;
            upgradeScales = ratios;
        } catch (Exception e) {
        }
    }

    public static short[] getUpgradeNames() {
        return upgradeNames;
    }

    public static short[][] getUpgradeLevelNames() {
        return upgradeLevelNames;
    }

    public static int[][] getUpgradePrices() {
        return upgradePrices;
    }

    public static byte getCarUpgrade(int car, int stat) {
        return carUpgrades[car][stat];
    }

    /**
     * Charges the price of the new level, scaled by the car's upgrade price scale through
     * FixedMath.mul, and stores the level. It then logs the stat name with the level, or with the
     * car's name for stat 4. level must be 1 or more.
     */
    public final void setCarUpgrade(int car, int stat, byte level) {
        cash -= FixedMath.mul(upgradePrices[stat][level - 1], upgradePriceScales[car]);
        carUpgrades[car][stat] = level;
        Log.addEvent(5, new StringBuffer().append(modeNames[stat]).append(".")
                .append(stat == 4 ? carNames[car] : new StringBuffer().append("").append(level).toString()).toString());
    }

    public static boolean isTutorialDone() {
        return tutorialDone;
    }

    public static void setTutorialDone(boolean done) {
        tutorialDone = done;
    }

    public static boolean isCareerStarted() {
        return careerStarted;
    }

    public static void startCareer() {
        careerStarted = true;
    }

    public static byte getCareerStage() {
        return careerStage;
    }

    public static void setCareerStage(byte stage) {
        careerStage = stage;
    }

    public static int getCash() {
        return cash;
    }

    public static int getBestTime(int track) {
        return bestTimes[track];
    }

    public static int getBestSpeed(int track) {
        return bestSpeeds[track];
    }

    public static int getBestScore(int track) {
        return bestScores[track];
    }

    /**
     * A stored time of 0 or less counts as no record, so the first time always replaces it; after
     * that only a faster time does.
     */
    public final void setBestTime(int time) {
        int best = bestTimes[currentTrack];
        if (best <= 0 || time < best) {
            bestTimes[currentTrack] = time;
        }
    }

    /**
     * Keeps the smallest nonzero speed, while setBestSpeedMax keeps the largest; both use 0 as no
     * record.
     */
    public final void setBestSpeedMin(int speed) {
        int best = bestSpeeds[currentTrack];
        if (best == 0 || speed < best) {
            bestSpeeds[currentTrack] = speed;
        }
    }

    public final void setBestSpeedMax(int speed) {
        int best = bestSpeeds[currentTrack];
        if (best == 0 || speed > best) {
            bestSpeeds[currentTrack] = speed;
        }
    }

    /**
     * Keeps the highest score, treating 0 as no record.
     */
    public final void setBestScore(int score) {
        int best = bestScores[currentTrack];
        if (best == 0 || score > best) {
            bestScores[currentTrack] = score;
        }
    }

    public final void addOwnedCar(byte car) {
        ownCar(car, true);
    }

    /**
     * Optionally charges the car's price, puts the car in the first empty garage slot, removes it
     * from carOrder and counts it. The garage must have an empty slot.
     */
    public final void ownCar(byte car, boolean pay) {
        if (pay) {
            cash = cash - carPrices[car];
        }
        byte[] slots = carSlots;
        int i;
        for (i = 0; slots[i] != -1 && i < slots.length; i++) {
        }
        slots[i] = car;
        removeValue(carOrder, car);
        carCount++;
        Log.addEvent(6, carNames[car]);
    }

    public static boolean hasCar(byte car) {
        for (int i = 0; i < carSlots.length; i++) {
            if (carSlots[i] == car) {
                return true;
            }
        }
        return false;
    }

    public static byte getCarCount() {
        return carCount;
    }

    public static byte getCarSlot(byte slot) {
        return carSlots[slot];
    }

    /**
     * Removes the last occurrence of value, shifts the following entries one place forward and
     * writes -1 at the end. For example, {0, 1, 2, 3} with 1 removed becomes {0, 2, 3, -1}; an
     * absent value changes nothing.
     */
    private void removeValue(byte[] values, byte value) {
        int length = carNameIds.length;
        int index = -1;
        for (int i = 0; i < length; i++) {
            if (values[i] == value) {
                index = i;
            }
        }
        if (index >= 0) {
            for (int i = index; i < carSlots.length - 1; i++) {
                values[i] = values[i + 1];
            }
            values[length - 1] = -1;
        }
    }

    public static boolean isEventWon(int chapter, int event) {
        return eventWon[chapter][event];
    }

    public static void setEventWon(int chapter, int event) {
        eventWon[chapter][event] = true;
    }

    public final void setSelectedSlot(int slot) {
        selectedSlot = (byte) slot;
    }

    public final byte getSelectedSlot() {
        return selectedSlot;
    }

    /**
     * Caps the balance at 99999999; no lower limit is applied.
     */
    public static void addCash(int amount) {
        if ((cash += amount) > 99999999) {
            cash = 99999999;
        }
    }

    /**
     * Reads the track count from resource 107 first to size the arrays, then reopens it and skips
     * that count byte. Each track has model, texture and level indices mapped through
     * TrackIds.trackIds, a colour int, a flags byte and a price int.
     */
    private void loadTrackData() {
        try {
            InputStream countStream = resources.getResourceStream(107);
            DataInputStream countIn = new DataInputStream(countStream);
            trackTotal = countIn.readByte();
            countIn.close();
            System.gc();
            byte count = trackTotal;
            short[] models = new short[count];
            short[] textures = new short[count];
            int[] colors = new int[count];
            short[] levels = new short[count];
            byte[] flags = new byte[count];
            int[] prices = new int[count];
            InputStream stream = resources.getResourceStream(107);
            DataInputStream in = new DataInputStream(stream);
            in.readByte();
            for (int i = 0; i < count; i++) {
                models[i] = TrackIds.trackIds[in.readShort()];
                textures[i] = TrackIds.trackIds[in.readShort()];
                colors[i] = in.readInt();
                levels[i] = TrackIds.trackIds[in.readShort()];
                flags[i] = in.readByte();
                prices[i] = in.readInt();
            }
            in.close();
            trackModels = models;
            trackTextures = textures;
            trackColors = colors;
            trackLevels = levels;
            trackFlags = flags;
            trackPrices = prices;
        } catch (IOException e) {
        }
    }

    public final void setCurrentTrack(int car) {
        currentTrack = car;
    }

    public final int getCurrentTrack() {
        return currentTrack;
    }

    public final int getTrackModel() {
        return trackModels[currentTrack];
    }

    public final int getTrackTexture() {
        return trackTextures[currentTrack];
    }

    public final int getTrackColor() {
        return trackColors[currentTrack];
    }

    public final short getTrackLevel() {
        return trackLevels[currentTrack];
    }

    public final byte getTrackFlags(int track) {
        return trackFlags[track];
    }

    public final int getTrackPrice(int track) {
        return trackPrices[track];
    }

    // id 80: the track pieces the level files name (bounds and path points) and each track's race set-up
    private void loadRaceData() {
        try {
            InputStream stream = resources.getResourceStream(80);
            DataInputStream in = new DataInputStream(stream);
            byte count = in.readByte();
            short[] codes = new short[count];
            int[][] corners = new int[count][4];
            int[][][] segments = new int[count][][];
            for (int i = 0; i < count; i++) {
                codes[i] = in.readShort();
                for (int j = 0; j < 4; j++) {
                    corners[i][j] = in.readInt();
                }
                // Each piece lists its path points as three ints and a byte.
                byte points = in.readByte();
                segments[i] = new int[points][4];
                for (int j = 0; j < points; j++) {
                    segments[i][j][0] = in.readInt();
                    segments[i][j][1] = in.readInt();
                    segments[i][j][2] = in.readInt();
                    segments[i][j][3] = in.readByte();
                }
            }
            // After the pieces, each track gets a start range and a traffic count;
            // getTrackStartMin and the related getters read them by currentTrack.
            byte tracks = in.readByte();
            int[] startMin = new int[tracks];
            int[] startMax = new int[tracks];
            byte[] traffic = new byte[tracks];
            for (int i = 0; i < tracks; i++) {
                startMin[i] = in.readInt();
                startMax[i] = in.readInt();
                traffic[i] = in.readByte();
            }
            in.close();
            pieceCodes = codes;
            pieceCorners = corners;
            pieceSegments = segments;
            trackStartMin = startMin;
            trackStartMax = startMax;
            trackTraffic = traffic;
        } catch (Exception e) {
        }
    }

    /**
     * Finds the piece by code in pieceCodes; the code must exist, because -1 would be used as an
     * index.
     */
    public final int[][] getPathSegments(short code) {
        return pieceSegments[indexOfShort(code, pieceCodes)];
    }

    public final int[] getPathCorners(short code) {
        return pieceCorners[indexOfShort(code, pieceCodes)];
    }

    public final int getTrackStartMin() {
        return trackStartMin[currentTrack];
    }

    public final int getTrackStartMax() {
        return trackStartMax[currentTrack];
    }

    public final int getTrafficCount() {
        return trackTraffic[currentTrack];
    }

    /**
     * Draws the rows 16 pixels apart. Marked rows are indented by 8 and get sprite frame 83, and
     * item 272 uses font 6. The selected row, when highlight is set, gets the selector bar and
     * font 3. Checkable rows show text 85 or 86, right-aligned at the measured list width.
     */
    public final void drawSlotList(Graphics g, int x, int y, short[] menu, boolean highlight) {
        short selectedItem = getSelectedItem(menu);
        short selected = menu[5];
        int width = getVisibleWidth(3, menu) + 2;
        for (int i = 0; i < menu[0]; i++) {
            int font = 1;
            int rowY = y + (i << 4);
            int top = rowY - 1;
            int indent = 0;
            if (isRowMarked(menu, i)) {
                indent = 8;
            }
            if (menu[i + 8] == 272) {
                font = 6;
            }
            if (i == selected && highlight) {
                int textY = top + 1;
                drawSelectorRow(g, x - 6 + 2, top, width + 6 - 2);
                if (menu[i + 8] != 272) {
                    font = 3;
                }
                drawTextId(selectedItem, font, indent + x + 2, textY - 1, 20);
            } else {
                drawTextId(menu[i + 8], font, x + indent, rowY, 20);
            }
            if (isRowMarked(menu, i)) {
                SpriteData.drawFrame(g, 83, 0, x, rowY - 1);
            }
            if (hasRowFlag(menu, i)) {
                int checkX = x + getVisibleWidth(3, menu);
                drawTextId(isFlagSet(menu, i) ? 85 : 86, 3, checkX, rowY - 1, 24);
            }
        }
    }

    /**
     * Shows as many 16-pixel rows as fit in height, at most the item count, starting from the
     * first visible index, and stores that count in element 7. Each row reads the car's first
     * text, a space, then the item text. Check marks sit at 13/16 of the canvas width, for example
     * 195 on a 240-pixel canvas.
     */
    public final void drawGridList(Graphics g, int x, int y, int height, short[] menu, int width) {
        short selectedItem = getSelectedItem(menu);
        int rows = height / 16;
        menu[7] = (short) rows;
        if (menu[7] > menu[0]) {
            menu[7] = menu[0];
        }
        PackedString text = acquireText();
        for (int row = 0; row < menu[7]; row++) {
            int index = row + menu[6];
            short part = findCarByName(menu[index + 8]);
            setTextId(text, carIdsA[part]);
            appendString(text, " ");
            appendTextId(text, menu[index + 8]);
            int rowY = y + (row << 4);
            int top = rowY - 1;
            if (selectedItem != menu[index + 8]) {
                drawPackedText(text, 1, x, rowY, 20);
            } else {
                int textY = top + 1;
                drawSelectorRow(g, x - 2 - 2, top, width);
                drawPackedText(text, 3, x + 2, textY - 1, 20);
            }
            if (hasRowFlag(menu, index)) {
                int checkX = (getWidth() >> 1) + (getWidth() >> 2) + (getWidth() >> 4);
                drawTextId(isFlagSet(menu, index) ? 85 : 86, 3, checkX, rowY, 24);
            }
        }
        releaseTextObj(text);
    }

    /**
     * A 3-pixel accent strip, then the 14-pixel bar of the given width to its right.
     */
    public final void drawSelectorRow(Graphics g, int x, int y, int width) {
        SpriteData.setPaletteColor(g, 100);
        g.fillRect(x, y, 3, 14);
        SpriteData.setPaletteColor(g, 108);
        g.fillRect(x + 3, y, width, 14);
    }

    /**
     * Restarts the elapsed time, so the corners animate from the first rectangle to the second
     * over duration as stepTransition is called.
     */
    public static void animateCorners(int fromLeft, int fromTop, int fromRight, int fromBottom, int toLeft, int toTop,
            int toRight, int toBottom, int duration) {
        fromCornerLeft = fromLeft;
        fromCornerTop = fromTop;
        fromCornerRight = fromRight;
        fromCornerBottom = fromBottom;
        toCornerLeft = toLeft;
        toCornerTop = toTop;
        toCornerRight = toRight;
        toCornerBottom = toBottom;
        transitionLength = duration;
        transitionElapsed = 0;
    }

    public static boolean isTransitionDone() {
        if (transitionElapsed >= transitionLength) {
            return true;
        }
        return false;
    }

    /**
     * True once the elapsed time has run 200 past the animation's length; stepTransition clamps it
     * there, so it stays true.
     */
    public static boolean isTransitionPastEnd() {
        if (transitionElapsed >= transitionLength + 200) {
            return true;
        }
        return false;
    }

    public static int getCornersLeft() {
        return cornerLeft;
    }

    public static int getCornersTop() {
        return cornerTop;
    }

    public static int getCornersWidth() {
        return cornerRight - cornerLeft;
    }

    public static int getCornersHeight() {
        return cornerBottom - cornerTop;
    }

    public static void animateCornersTo(int toLeft, int toTop, int toRight, int toBottom, int duration) {
        animateCorners(cornerLeft, cornerTop, cornerRight, cornerBottom, toLeft, toTop, toRight, toBottom, duration);
    }

    /**
     * Shrinks the current rectangle to its centre point over 200.
     */
    public final void collapseCorners(int unused) {
        int centerX = cornerLeft + cornerRight >> 1;
        int centerY = cornerTop + cornerBottom >> 1;
        animateCorners(cornerLeft, cornerTop, cornerRight, cornerBottom, centerX, centerY, centerX, centerY, 200);
    }

    /**
     * FixedMath.smoothStep turns elapsed time into a factor, and FixedMath.mul applies that factor
     * to each edge's distance. Elapsed is clamped at length plus 200 after the step.
     */
    public static void stepTransition(int delta) {
        transitionElapsed += delta;
        int t = FixedMath.smoothStep(0, transitionLength, transitionElapsed);
        cornerLeft = fromCornerLeft + FixedMath.mul(t, toCornerLeft - fromCornerLeft);
        cornerTop = fromCornerTop + FixedMath.mul(t, toCornerTop - fromCornerTop);
        cornerRight = fromCornerRight + FixedMath.mul(t, toCornerRight - fromCornerRight);
        cornerBottom = fromCornerBottom + FixedMath.mul(t, toCornerBottom - fromCornerBottom);
        if (transitionElapsed > transitionLength + 200) {
            transitionElapsed = transitionLength + 200;
        }
    }

    public static void drawSelectionCorners(Graphics g) {
        drawCorners(g, cornerLeft, cornerTop, cornerRight, cornerBottom);
    }

    public static void setCornersShown(boolean draw) {
        cornersShown = draw;
    }

    /**
     * Draws eight 1-pixel strokes, forming an L-shaped bracket at each corner of the rectangle,
     * each arm 4 or 5 pixels long.
     */
    public static void drawCorners(Graphics g, int left, int top, int right, int bottom) {
        SpriteData.setPaletteColor(g, 81);
        g.fillRect(left - 1, top - 1, 5, 1);
        g.fillRect(left - 1, top, 1, 4);
        g.fillRect(right - 4, top - 1, 5, 1);
        g.fillRect(right, top, 1, 4);
        g.fillRect(left - 1, bottom, 5, 1);
        g.fillRect(left - 1, bottom - 4, 1, 4);
        g.fillRect(right - 4, bottom, 5, 1);
        g.fillRect(right, bottom - 4, 1, 4);
    }

    /**
     * Title row height: font 3's line height plus 4, the same header height the list box uses.
     */
    public static int getMenuRowHeight() {
        return lineHeight(3) + 4;
    }

    // a box laid out again starts its title unscrolled
    public static void refreshMenu() {
        slotIds[1] = -1;
        slotTimers[1] = 0L;
    }

    /**
     * Places the box at (5, 5), lays the text out below the title header, and works out rows per
     * page and page count. For example, a height of 200 with line heights of 14 gives a text
     * height of 178, so 178 / 14 + 1 = 13 rows, and 30 lines give (30 + 12) / 13 = 3 pages.
     */
    public final void setListBounds(int title, int textId, int width, int height) {
        listTitle = title;
        boxX = 5;
        boxY = 5;
        boxW = width;
        boxH = height;
        listTextX = 7;
        listTextY = boxY + (lineHeight(3) + 4) + 2;
        listTextWidth = width - 4;
        listTextHeight = height - (lineHeight(3) + 4) - 4;
        measureChars(textId, listTextWidth);
        rowsPerPage = listTextHeight / lineHeight(1) + 2 - 1;
        listPage = 0;
        listPages = (measureBuffer[0] + rowsPerPage - 1) / rowsPerPage;
        if (pageLabel == null || pageCountLabel == null) {
            pageLabel = new PackedString(2);
            pageCountLabel = new PackedString(2);
        }
        formatNumber(listPage + 1, false, pageLabel);
        formatNumber(listPages, false, pageCountLabel);
    }

    public final void scrollList(int keys) {
        // 0x8010 is LEFT or the 4 key and 0x10040 is RIGHT or the 6 key. The bits are cleared
        // after use so a held key turns only one page.
        if ((keys & 0x8010) != 0 && listPage > 0) {
            clearKeyBits(32784);
            listPage--;
            formatNumber(listPage + 1, false, pageLabel);
            return;
        }
        if ((keys & 0x10040) != 0 && listPage < listPages - 1) {
            clearKeyBits(65600);
            listPage++;
            formatNumber(listPage + 1, false, pageLabel);
        }
    }

    /**
     * Fills count bands 15 pixels tall, alternating the two palette colours and starting with the
     * first.
     */
    public static void drawStripes(Graphics g, int x, int y, int width, int unused, int count, int firstColor,
            int secondColor) {
        boolean first = true;
        for (int i = 0; i < count; i++) {
            SpriteData.setPaletteColor(g, first ? firstColor : secondColor);
            g.fillRect(x, y, width, 15);
            first = !first;
            y += 15;
        }
    }

    /**
     * Filled box with a frame; when title is not -1, a rule under the header row and the title
     * centred in that row.
     */
    public final void drawListBox(Graphics g, int title, int x, int y, int width, int height) {
        int centerX = x + (width >> 1);
        SpriteData.setPaletteColor(g, 98);
        g.fillRect(x, y, width, height);
        SpriteData.setPaletteColor(g, 96);
        g.drawRect(x, y, width - 1, height - 1);
        if (title != -1) {
            g.fillRect(x, y + (lineHeight(3) + 4) - 1, width - 1, 1);
            drawTextId(title, 3, centerX, y + 2, 17);
        }
    }

    /**
     * Lays out the page counter and arrows from right to left, starting at the text area's right
     * edge. It draws the current page of the measured text, hides the left arrow on the first page
     * and the right arrow on the last.
     */
    public final void drawPagedList(Graphics g) {
        int arrowHeight = Math.max(lineHeight(2) - fontOffset(2), SpriteData.getFrameHeight(86, 0));
        int arrowWidth = SpriteData.getFrameWidth(86, 0);
        int rightArrowX = listTextX + listTextWidth - 2 - arrowWidth;
        int pageX = rightArrowX - 3 - 10;
        int leftArrowX = pageX - 12 - 3 - 2;
        int labelX = leftArrowX - arrowWidth - 3;
        int labelY = listTextY + listTextHeight - arrowHeight;
        int arrowTop = labelY + 1;
        drawListBox(g, listTitle, boxX, boxY, boxW, boxH);
        drawMeasuredPart(1, listTextX, listTextY, 20, listPage * rowsPerPage, rowsPerPage);
        drawTextId(102, 2, labelX, labelY, 24);
        if (listPage != 0) {
            SpriteData.drawFrame(g, 86, 0, leftArrowX, arrowTop);
        }
        PackedString text = acquireText();
        text.append(pageLabel);
        appendTextId(text, 103);
        text.append(pageCountLabel);
        drawPackedText(text, 2, pageX, labelY, 17);
        releaseTextObj(text);
        if (listPage != listPages - 1) {
            SpriteData.drawFrame(g, 87, 0, rightArrowX, arrowTop);
        }
    }

    /**
     * Measures the text at the canvas width minus 20 and fits as many font 1 rows as the space
     * left above the soft key bar allows. One row is dropped whenever the division leaves a
     * remainder. For example, 250 pixels of space and 14-pixel rows give 17 rows with 12 left
     * over, so 16. The panel is then sized for those rows.
     */
    public final void initPagedList(int title, int textId) {
        pagedTitle = title;
        measureChars(textId, getWidth() - 20);
        int arrowHeight = Math.max(lineHeight(2) - fontOffset(2), SpriteData.getFrameHeight(86, 0));
        int rowHeight = lineHeight(1);
        int available = getHeight() - SpriteData.getFrameHeight(30, 0);
        int headerRow = lineHeight(1);
        int space = available - (lineHeight(3) + 2 + (headerRow >> 1) + (headerRow >> 2)) - arrowHeight
                - rowHeight;
        int rows = space / rowHeight;
        if (space % rowHeight != 0) {
            rows--;
        }
        pagedPage = 0;
        pagedPageCount = (measureBuffer[0] + rows - 1) / rows;
        pagedRowsPerPage = rows;
        if (pagedPageLabel == null || pagedPageCountLabel == null) {
            pagedPageLabel = new PackedString(2);
            pagedPageCountLabel = new PackedString(2);
        }
        formatNumber(pagedPage + 1, false, pagedPageLabel);
        formatNumber(pagedPageCount, false, pagedPageCountLabel);
        layoutPanel(true, getWidth() - 10 + 2 + 1, pagedRowsPerPage + 1, 1);
    }

    /**
     * Same keys as scrollList. It refreshes the page label even when the page did not change, and
     * returns the current page.
     */
    public final int handlePagerKey(int keys) {
        if ((keys & 0x8010) != 0 && pagedPage > 0) {
            clearKeyBits(32784);
            pagedPage--;
        } else if ((keys & 0x10040) != 0 && pagedPage < pagedPageCount - 1) {
            clearKeyBits(65600);
            pagedPage++;
        }
        formatNumber(pagedPage + 1, false, pagedPageLabel);
        return pagedPage;
    }

    /**
     * Starts from the full canvas height so the loop runs at least once, then takes away rows
     * until header, rows and padding fit above the soft key bar. For example, a font 3 height of
     * 12, rows 14 apart with glyphs 12 tall and 10 rows give 12 + 4 + 1 + 4 + 138 + 4 + 1 = 164.
     */
    public final void layoutPanel(boolean unused, int width, int rows, int unusedStep) {
        int glyphHeight = fontHeight(1);
        int rowHeight = lineHeight(1);
        int gap = rowHeight - glyphHeight;
        int height = getHeight();
        // drop rows until the box fits above the soft key bar
        while (height >= getHeight() - SpriteData.getFrameHeight(30, 0)) {
            height = fontHeight(3) + 4 + 1 + 4 + (rows * rowHeight - gap) + 4 + 1;
            if (height >= getHeight() - SpriteData.getFrameHeight(30, 0)) {
                rows--;
            }
        }
        panelWidth = width << 16;
        panelHeight = height << 16;
        panelFont = 1;
        panelShownWidth = panelWidth;
        panelShownHeight = panelHeight;
        panelRowGap = lineHeight(panelFont) << 16;
    }

    public final int getPanelHeight() {
        return panelHeight >> 16;
    }

    public final int getPanelWidth() {
        return panelWidth >> 16;
    }

    public final int getPanelFont() {
        return panelFont;
    }

    public final int getPanelShownWidth() {
        return panelShownWidth >> 16;
    }

    /**
     * Draws 6-pixel corner brackets 2 pixels outside the box, the box fill, an optional header,
     * and horizontal rules. Row stripes are one row tall and step by two row heights, so every
     * other row is shaded. It stores the text origin and bottom for drawPagedMenu. A title wider
     * than the box minus 6 scrolls inside a clip, drawn twice with a 20-pixel gap so it wraps.
     */
    public final void drawPanel(Graphics g, int title, int centerX, int centerY, int unused) {
        int width = panelShownWidth >> 16;
        int height = panelShownHeight >> 16;
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        int left = centerX - halfWidth;
        int top = centerY - halfHeight;
        int outerLeft = left - 1 - 1;
        int outerTop = top - 1 - 1;
        int outerRight = left + width + 1 + 1;
        int outerBottom = top + height + 1 + 1;
        SpriteData.setPaletteColor(g, 81);
        g.fillRect(outerLeft, outerTop, 6, 1);
        g.fillRect(outerLeft, outerTop, 1, 6);
        g.fillRect(outerRight - 6, outerTop, 6, 1);
        g.fillRect(outerRight - 1, outerTop, 1, 6);
        g.fillRect(outerLeft, outerBottom - 1, 6, 1);
        g.fillRect(outerLeft, outerBottom - 6, 1, 6);
        g.fillRect(outerRight - 6, outerBottom - 1, 6, 1);
        g.fillRect(outerRight - 1, outerBottom - 6, 1, 6);
        SpriteData.setPaletteColor(g, 115);
        g.fillRect(left, top, width, height);
        int boxLeft = centerX - halfWidth;
        int boxTop = centerY - halfHeight;
        int boxWidth = width;
        int header = 0;
        if (title != -1) {
            header = fontHeight(3) + 4;
        }
        int titleX = boxLeft + (boxWidth >> 1);
        int titleY = boxTop + header - 2;
        int rowHeight = lineHeight(panelFont);
        int topLine = boxTop;
        int headerLine = boxTop + header;
        if (title != -1) {
            SpriteData.setPaletteColor(g, 114);
            g.fillRect(boxLeft, boxTop, boxWidth, header);
            int visible = width - 6;
            // titles wider than the box scroll in text slot 1
            if (1 < slotIds.length) {
                // A new title resets slot 1's timer and scroll and measures the title once; an
                // unchanged title keeps scrolling from where it was.
                if (slotIds[1] != title) {
                    if (1 < slotIds.length) {
                        slotTimers[1] = 0L;
                        slotIds[1] = title;
                        slotTexts[1] = null;
                        if (slotIds[1] != -1) {
                            slotWidths[1] = measureString(title, 3);
                            slotScrolls[1] = 0;
                        }
                    }
                }
                if (slotWidths[1] <= visible) {
                    drawTextId(title, 3, titleX, titleY, 33);
                } else {
                    int clipX = g.getClipX();
                    int clipY = g.getClipY();
                    int clipWidth = g.getClipWidth();
                    int clipHeight = g.getClipHeight();
                    g.setClip(titleX - (visible >> 1), clipY, visible, clipHeight);
                    drawTextId(slotIds[1], 3, titleX - slotScrolls[1], titleY, 33);
                    drawTextId(slotIds[1], 3, titleX - slotScrolls[1] + slotWidths[1] + 20, titleY, 33);
                    g.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }
        }
        SpriteData.setPaletteColor(g, 113);
        g.fillRect(boxLeft, topLine, boxWidth, 1);
        g.fillRect(boxLeft, headerLine, boxWidth, 1);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(boxLeft, boxTop + header, width, height - header);
        int lineY = boxTop + header + 1 + 4 + fontHeight(panelFont) - rowHeight + 1;
        SpriteData.setPaletteColor(g, 117);
        for (; lineY < boxTop + height; lineY = lineY + rowHeight + (panelRowGap >> 16)) {
            g.fillRect(boxLeft, lineY, boxWidth, rowHeight);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        SpriteData.setPaletteColor(g, 0);
        g.fillRect(boxLeft, top + height - 1, boxWidth, 1);
        panelLeft = boxLeft;
        panelTextTop = boxTop + header + 1 + 4;
        panelTextBottom = top + height - 4;
    }

    /**
     * Centres the panel 6 pixels above the middle of the canvas. It draws the current page's rows
     * inside it and places the page counter and arrows on the panel's bottom text line.
     */
    public final void drawPagedMenu(Graphics g) {
        int centerX = getWidth() >> 1;
        int centerY = (getHeight() >> 1) - 6;
        drawPanel(g, pagedTitle, centerX, centerY, 3);
        int rows = pagedRowsPerPage;
        int textX = panelLeft + 5;
        int textY = panelTextTop;
        int bottom = panelTextBottom;
        int width = panelShownWidth >> 16;
        int arrowWidth = SpriteData.getFrameWidth(86, 0);
        int labelY = bottom;
        int arrowTop = bottom - 8;
        int rightArrowX = textX + width - arrowWidth - 10;
        int pageX = rightArrowX - 10 - 2;
        int leftArrowX = pageX - arrowWidth - 10 - 2;
        int labelX = leftArrowX - arrowWidth - 2;
        drawMeasuredPart(1, textX, textY, 20, pagedPage * rows, rows);
        drawTextId(102, 2, labelX, labelY, 72);
        if (pagedPage != 0) {
            SpriteData.drawFrame(g, 86, 0, leftArrowX, arrowTop);
        }
        PackedString text = acquireText();
        text.append(pagedPageLabel);
        appendTextId(text, 103);
        text.append(pagedPageCountLabel);
        drawPackedText(text, 2, pageX, labelY, 65);
        releaseTextObj(text);
        if (pagedPage != pagedPageCount - 1) {
            SpriteData.drawFrame(g, 87, 0, rightArrowX, arrowTop);
        }
    }

    public final void drawPanelAt(Graphics g, int title, int x, int y) {
        drawPanel(g, title, x + (panelShownWidth >> 16 >> 1), y + (panelShownHeight >> 16 >> 1), 3);
    }

    /**
     * Draws each soft key background with its label frame only when keyToSoftSlot finds a frame
     * for it. When the left soft key is the '*' bit (2048), frame 6 is also drawn just above the
     * bar.
     */
    public final void drawSideBars(Graphics g) {
        int leftSlot = keyToSoftSlot(softLeftCode);
        int rightSlot = keyToSoftSlot(softRightCode);
        int width = getWidth();
        int height;
        int bottom = height = getHeight();
        int barWidth = SpriteData.getFrameWidth(30, 0);
        int half = barWidth >> 1;
        int rightX = width - half;
        if (leftSlot != -1) {
            SpriteData.drawFrame(g, 30, 0, 0, height);
            SpriteData.drawFrame(g, 29, leftSlot, half - 2, bottom);
        }
        if (softLeftCode == 2048) {
            SpriteData.drawFrame(g, 6, 0, 0, height - SpriteData.getFrameHeight(30, 0) - 2 - SpriteData.getFrameHeight(6, 0));
        }
        if (rightSlot != -1) {
            SpriteData.drawFrame(g, 31, 0, width, height);
            SpriteData.drawFrame(g, 29, rightSlot, rightX + 2, bottom);
        }
    }

    /**
     * Shows the splash image centred on white when it loaded; otherwise draws the loading bar for
     * progress.
     */
    public final void drawSplash(Graphics g, int progress) {
        if (splashImage != null) {
            int width = getWidth();
            int height = getHeight();
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            g.drawImage(splashImage, width >> 1, height >> 1, 3);
            return;
        }
        drawSplashBar(g, progress, 0);
    }

    /**
     * Places the bar between anchors 1 and 2 of sprite 73 and fills barWidth * progress / 100
     * pixels with segments of sprite 74. For example, a 100-pixel bar at 50 fills 50. Segments
     * step 2 pixels less than the frame width, so they overlap, and the clip cuts the last one at
     * the bar's edge.
     */
    public final void drawSplashBar(Graphics g, int progress, int offsetY) {
        int width = getWidth();
        int height = getHeight();
        int centerX = width >> 1;
        int centerY = (height >> 1) + offsetY;
        int[] anchor = scratchInts;
        SpriteData.setPaletteColor(g, 0);
        g.fillRect(0, 0, width, height);
        SpriteData.drawFrame(g, 73, 0, centerX, centerY);
        SpriteData.findAnchor(anchor, 73, 0, 0);
        drawTextId(58, 0, centerX + anchor[0], centerY + anchor[1] - 3, 17);
        SpriteData.findAnchor(anchor, 73, 0, 1);
        int barLeft = centerX + anchor[0];
        int barTop = centerY + anchor[1];
        SpriteData.findAnchor(anchor, 73, 0, 2);
        int barWidth = centerX + anchor[0] - barLeft;
        int barHeight = centerY + anchor[1] - barTop;
        int filled = barWidth * progress / 100;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(barLeft, barTop, barWidth + 1, barHeight + 1);
        int segment = SpriteData.getFrameWidth(74, 0) - 2;
        SpriteData.drawFrame(g, 74, 0, barLeft - segment, barTop);
        for (int x = 0; x < filled; x += segment) {
            SpriteData.drawFrame(g, 74, 0, barLeft + x, barTop);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Each entry holds four ints and then a list of parts, each three ints and a byte.
     * getTuningRow and getTuningSet return these arrays themselves, not copies.
     */
    private void loadTuningData() {
        try {
            InputStream stream = resources.getResourceStream(45);
            DataInputStream in = new DataInputStream(stream);
            byte count = in.readByte();
            int[][] stats = new int[count][4];
            int[][][] parts = new int[count][][];
            for (byte i = 0; i < count; i++) {
                stats[i][0] = in.readInt();
                stats[i][1] = in.readInt();
                stats[i][2] = in.readInt();
                stats[i][3] = in.readInt();
                byte entries = in.readByte();
                parts[i] = new int[entries][4];
                for (byte j = 0; j < entries; j++) {
                    parts[i][j][0] = in.readInt();
                    parts[i][j][1] = in.readInt();
                    parts[i][j][2] = in.readInt();
                    parts[i][j][3] = in.readByte();
                }
            }
            in.close();
            carStats = stats;
            carParts = parts;
        } catch (IOException e) {
        }
    }

    public final int[] getTuningRow(int index) {
        return carStats[index];
    }

    public final int[][] getTuningSet(int index) {
        return carParts[index];
    }

    /**
     * Reads resource 8 once for the count and again for the records. Eight text or model indices
     * go through CarDataIds.ids, followed by prices, flags, bounds, body height, three wheel or
     * part positions per axis, seven stats, and the acceleration and speed tables. The fields are
     * assigned only after the whole read succeeds, so a failure keeps the previous arrays.
     */
    private void loadCarData() {
        try {
            InputStream countStream = resources.getResourceStream(8);
            DataInputStream countIn = new DataInputStream(countStream);
            int count = countIn.readUnsignedByte();
            countIn.close();
            System.gc();
            short[] newCarIdsA = new short[count];
            short[] newCarNameIds = new short[count];
            short[] newCarKindsA = new short[count];
            short[] newCarBodyModels = new short[count];
            short[] newCarWheelModels = new short[count];
            short[] newCarKindsD = new short[count];
            short[] newCarKindsE = new short[count];
            short[] newCarTextures = new short[count];
            int[] newCarPrices = new int[count];
            int[] newUpgradePriceScales = new int[count];
            int[] newCarFlags = new int[count];
            int[][] newCarBounds = new int[count][];
            int[] newCarLengths = new int[count];
            int[] newCarWidths = new int[count];
            int[] newCarBodyHeights = new int[count];
            int[] newCarFrontWheelX = new int[count];
            int[] newCarFrontWheelY = new int[count];
            int[] newCarFrontWheelZ = new int[count];
            int[] newCarRearWheelX = new int[count];
            int[] newCarRearWheelY = new int[count];
            int[] newCarRearWheelZ = new int[count];
            int[] newCarSecondPairX = new int[count];
            int[] newCarSecondPairY = new int[count];
            int[] newCarSecondPairZ = new int[count];
            int[] newCarFirstPairX = new int[count];
            int[] newCarFirstPairY = new int[count];
            int[] newCarFirstPairZ = new int[count];
            int[] newCarThirdPairX = new int[count];
            int[] newCarThirdPairY = new int[count];
            int[] newCarThirdPairZ = new int[count];
            int[] newCarTopSpeeds = new int[count];
            int[] newCarAccels = new int[count];
            int[] newCarHandlings = new int[count];
            int[] newCarNitros = new int[count];
            int[] newCarBodyKits = new int[count];
            int[] newCarGrips = new int[count];
            int[] newCarBrakings = new int[count];
            byte[] newCarTableSizes = new byte[count];
            int[][] newCarAccelTables = new int[count][];
            int[][] newCarScaledSpeeds = new int[count][];
            int[][] newCarSpeedTables = new int[count][];
            InputStream stream = resources.getResourceStream(8);
            DataInputStream in = new DataInputStream(stream);
            int total = in.readUnsignedByte();
            for (int i = 0; i < total; i++) {
                newCarIdsA[i] = CarDataIds.ids[in.readUnsignedByte()];
                newCarNameIds[i] = CarDataIds.ids[in.readUnsignedByte()];
                newCarKindsA[i] = CarDataIds.ids[in.readUnsignedByte()];
                newCarBodyModels[i] = CarDataIds.ids[in.readUnsignedByte()];
                newCarWheelModels[i] = CarDataIds.ids[in.readUnsignedByte()];
                newCarKindsD[i] = CarDataIds.ids[in.readUnsignedByte()];
                newCarKindsE[i] = CarDataIds.ids[in.readUnsignedByte()];
                newCarTextures[i] = CarDataIds.ids[in.readUnsignedByte()];
                newCarPrices[i] = in.readInt();
                newUpgradePriceScales[i] = in.readInt();
                newCarFlags[i] = in.readInt();
                int[] slots = new int[4];
                for (int j = 0; j < 4; j++) {
                    slots[j] = in.readInt();
                }
                newCarBounds[i] = slots;
                // Length comes from bounds entries 3 minus 1 and width from 2 minus 0; the stored
                // bounds array is the same one used here.
                newCarLengths[i] = slots[3] - slots[1];
                newCarWidths[i] = slots[2] - slots[0];
                newCarBodyHeights[i] = in.readInt();
                newCarFrontWheelX[i] = in.readInt();
                newCarFrontWheelY[i] = in.readInt();
                newCarFrontWheelZ[i] = in.readInt();
                newCarRearWheelX[i] = in.readInt();
                newCarRearWheelY[i] = in.readInt();
                newCarRearWheelZ[i] = in.readInt();
                newCarSecondPairX[i] = in.readInt();
                newCarSecondPairY[i] = in.readInt();
                newCarSecondPairZ[i] = in.readInt();
                newCarFirstPairX[i] = in.readInt();
                newCarFirstPairY[i] = in.readInt();
                newCarFirstPairZ[i] = in.readInt();
                newCarThirdPairX[i] = in.readInt();
                newCarThirdPairY[i] = in.readInt();
                newCarThirdPairZ[i] = in.readInt();
                newCarTopSpeeds[i] = in.readInt();
                newCarAccels[i] = in.readInt();
                newCarHandlings[i] = in.readInt();
                newCarNitros[i] = in.readInt();
                newCarBodyKits[i] = in.readInt();
                newCarGrips[i] = in.readInt();
                newCarBrakings[i] = in.readInt();
                byte entries = in.readByte();
                newCarTableSizes[i] = entries;
                newCarAccelTables[i] = new int[entries];
                newCarScaledSpeeds[i] = new int[entries];
                newCarSpeedTables[i] = new int[entries];
                for (int j = 0; j < entries; j++) {
                    newCarAccelTables[i][j] = in.readInt();
                    newCarSpeedTables[i][j] = in.readInt();
                    // Entry 0 of the scaled table is 0. Each later entry is the previous speed
                    // table entry multiplied through FixedMath.mul by a fixed factor.
                    if (j == 0) {
                        newCarScaledSpeeds[i][j] = 0;
                    } else {
                        newCarScaledSpeeds[i][j] = FixedMath.mul(newCarSpeedTables[i][j - 1], 54591);
                    }
                }
            }
            in.close();
            carIdsA = newCarIdsA;
            carNameIds = newCarNameIds;
            carKindsA = newCarKindsA;
            carBodyModels = newCarBodyModels;
            carWheelModels = newCarWheelModels;
            carKindsD = newCarKindsD;
            carKindsE = newCarKindsE;
            carTextures = newCarTextures;
            carPrices = newCarPrices;
            upgradePriceScales = newUpgradePriceScales;
            carFlags = newCarFlags;
            carBounds = newCarBounds;
            carLengths = newCarLengths;
            carWidths = newCarWidths;
            carBodyHeights = newCarBodyHeights;
            carFrontWheelX = newCarFrontWheelX;
            carFrontWheelY = newCarFrontWheelY;
            carFrontWheelZ = newCarFrontWheelZ;
            carRearWheelX = newCarRearWheelX;
            carRearWheelY = newCarRearWheelY;
            carRearWheelZ = newCarRearWheelZ;
            carSecondPairX = newCarSecondPairX;
            carSecondPairY = newCarSecondPairY;
            carSecondPairZ = newCarSecondPairZ;
            carFirstPairX = newCarFirstPairX;
            carFirstPairY = newCarFirstPairY;
            carFirstPairZ = newCarFirstPairZ;
            carThirdPairX = newCarThirdPairX;
            carThirdPairY = newCarThirdPairY;
            carThirdPairZ = newCarThirdPairZ;
            carTopSpeeds = newCarTopSpeeds;
            carAccels = newCarAccels;
            carHandlings = newCarHandlings;
            carNitros = newCarNitros;
            carBodyKits = newCarBodyKits;
            carGrips = newCarGrips;
            carBrakings = newCarBrakings;
            carTableSizes = newCarTableSizes;
            carAccelTables = newCarAccelTables;
            carScaledSpeeds = newCarScaledSpeeds;
            carSpeedTables = newCarSpeedTables;
        } catch (Exception e) {
        }
    }

    public final int getCarTypeCount() {
        return carNameIds.length;
    }

    public final short getCarName(int index) {
        return carNameIds[index];
    }

    public final short getCarKindA(int index) {
        return carKindsA[index];
    }

    /**
     * Picks, by coin flip, one of the chapter's two quick race modes and returns the first event
     * with that mode, trying the other mode if none matches. Chapters 0 and 2 look only for mode
     * 1, chapter 1 for 2 or 4, chapter 3 for 1 or 2, and any other chapter for 0. It returns -1
     * when neither mode occurs.
     */
    public final int pickQuickRaceEvent(int chapter) {
        int first;
        int second;
        switch (chapter) {
            case 0:
            case 2:
                first = 1;
                second = 1;
                break;
            case 1:
                first = 2;
                second = 4;
                break;
            case 3:
                first = 1;
                second = 2;
                break;
            default:
                first = 0;
                second = 0;
                break;
        }
        boolean useFirst = randomRange(0, 99) < 50;
        byte[] codes = eventModes[chapter];
        for (int tries = 2; tries > 0; tries--) {
            int wanted;
            if (useFirst) {
                wanted = first;
            } else {
                wanted = second;
            }
            for (int i = 0; i < codes.length; i++) {
                if (codes[i] == wanted) {
                    return i;
                }
            }
            useFirst = !useFirst;
        }
        return -1;
    }

    /**
     * Returns the first car whose name id matches, or -1.
     */
    public final byte findCarByName(short id) {
        int length = carNameIds.length;
        for (byte i = 0; i != length; i++) {
            if (carNameIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public final int getCarPrice(int index) {
        return carPrices[index];
    }

    public final int getUpgradePriceScale(int index) {
        return upgradePriceScales[index];
    }

    public final int countCarsForSale() {
        int count = 0;
        for (int i = 0; i < carFlags.length; i++) {
            if (isCarForSale(i)) {
                count++;
            }
        }
        return count;
    }

    public final boolean isCarForSale(int index) {
        // Bit 1 of the car's flags marks it as for sale; countCarsForSale counts the cars with
        // that bit.
        if ((carFlags[index] & 1) != 0) {
            return true;
        }
        return false;
    }

    public final short getCarBodyModel(int index) {
        return carBodyModels[index];
    }

    public final short getCarWheelModel(int index) {
        return carWheelModels[index];
    }

    public final short getCarKindD(int index) {
        return carKindsD[index];
    }

    public final short getCarKindE(int index) {
        return carKindsE[index];
    }

    public final short getCarTexture(int index) {
        return carTextures[index];
    }

    public final int countCarsWithTexture(int texture) {
        int count = 0;
        for (int i = 0; i < carTextures.length; i++) {
            if (carTextures[i] == texture) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the nth car (0-based) using texture, skipping exclude, or -1. The counter goes up
     * only for cars that pass both the texture check and the exclusion, so exclude is not counted.
     */
    public final int findCarWithTexture(int texture, int nth, int exclude) {
        int found = 0;
        for (int i = 0; i < carTextures.length; i++) {
            if (carTextures[i] == texture && exclude != i && found++ == nth) {
                return i;
            }
        }
        return -1;
    }

    public final int[] getCarBounds(int index) {
        return carBounds[index];
    }

    public final int getCarWidth(int index) {
        return carWidths[index];
    }

    public final int getCarLength(int index) {
        return carLengths[index];
    }

    public final int getCarBodyHeight(int index) {
        return carBodyHeights[index];
    }

    public final int getCarRearWheelX(int index) {
        return carRearWheelX[index];
    }

    public final int getCarRearWheelZ(int index) {
        return carRearWheelZ[index];
    }

    public final int getCarTopSpeed(int index) {
        return carTopSpeeds[index];
    }

    public final int getCarBodyKit(int index) {
        return carBodyKits[index];
    }

    public final int getCarGrip(int index) {
        return carGrips[index];
    }

    public final int getCarBraking(int index) {
        return carBrakings[index];
    }

    public final int getAcceleration(int index) {
        return carAccels[index];
    }

    public final int getSteering(int index) {
        return carHandlings[index];
    }

    public final byte getCurrentCarTableSize() {
        return carTableSizes[carIndex];
    }

    public final byte getCarTableSize(int index) {
        return carTableSizes[index];
    }

    public final int getCarFirstAccel(int index) {
        return carAccelTables[index][0];
    }

    public final int[] getCarAccelTable(int index) {
        return carAccelTables[index];
    }

    public final int[] getCarScaledSpeeds(int index) {
        return carScaledSpeeds[index];
    }

    public final int[] getCarSpeedTable(int index) {
        return carSpeedTables[index];
    }

    public final int getCarSpeedAt(int index, byte entry) {
        return carSpeedTables[index][entry];
    }

    /**
     * The arrays are assigned before the entries are read, so a failed read leaves them partly
     * filled. Two of the fields are mapped through PieceIds.pieceTypeIds, and field C is read as a
     * single byte.
     */
    private void loadPieceTypeData() {
        try {
            InputStream countStream = resources.getResourceStream(40);
            DataInputStream countIn = new DataInputStream(countStream);
            byte count = countIn.readByte();
            countIn.close();
            System.gc();
            piecePaintModels = new short[count];
            pieceTypeB = new short[count];
            pieceTypeC = new short[count];
            pieceTypeD = new short[count];
            pieceTypeFlags = new int[count];
            InputStream stream = resources.getResourceStream(40);
            DataInputStream in = new DataInputStream(stream);
            byte total = in.readByte();
            for (int i = 0; i < total; i++) {
                piecePaintModels[i] = PieceIds.pieceTypeIds[in.readShort()];
                pieceTypeB[i] = PieceIds.pieceTypeIds[in.readShort()];
                pieceTypeC[i] = in.readByte();
                pieceTypeD[i] = in.readShort();
                pieceTypeFlags[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public final int getPieceTypeB(int index) {
        return pieceTypeB[index];
    }

    public final int getPieceTypeC(int index) {
        return pieceTypeC[index];
    }

    public final int getPieceTypeD(int index) {
        return pieceTypeD[index];
    }

    public final int getPieceTypeFlags(int index) {
        return pieceTypeFlags[index];
    }

    public final short getPaintModelId(int index) {
        return piecePaintModels[index];
    }

    public final int getCarIndex() {
        return carIndex;
    }

    public final void setCurrentCarIdx(int index) {
        carIndex = index;
    }

    /**
     * Builds a car graph from copies of the given nodes and returns its parts in a 25-slot array.
     * The slots are: 0 root, 1 scaled group, 2 wreck, 3 car, 4 body group, 5 body, 6 overlay, 7
     * wheel group, 8 to 11 wheels, 12 shadow, 13 to 19 extra parts, 20 to 23 wheel hubs, 24
     * showroom stage. Later helpers index this array, and optional parts leave their slots null.
     * In the showroom the car sits inside stage node 6, hung under its user ids 12 and 13.
     */
    public final Node[] buildCarNodes(int car, Node body, Node wheel, Node overlay, Node wreck, Node firstPair,
            Node secondPair, Node thirdPair, Node shadow, boolean showroom) {
        Node[] nodes = new Node[25];
        int height = carBodyHeights[car];
        Group root = new Group();
        nodes[0] = root;
        Group scaled = new Group();
        nodes[1] = scaled;
        root.addChild(scaled);
        Group carGroup = new Group();
        nodes[3] = carGroup;
        Group shadowParent = null;
        if (showroom) {
            Node stage = resources.getNode(6);
            nodes[24] = stage;
            setUniformScale(stage, 8388);
            Group mount = (Group) stage.find(12);
            shadowParent = (Group) stage.find(13);
            scaled.addChild(stage);
            mount.addChild(carGroup);
            setUniformScale(carGroup, 511999);
            // In the showroom the car is lowered by a fixed amount below its stored body height.
            height -= 42598;
        } else {
            scaled.addChild(carGroup);
        }
        Group bodyGroup = new Group();
        carGroup.addChild(bodyGroup);
        nodes[4] = bodyGroup;
        setTranslationFixed(bodyGroup, 0, height, 0);
        Node bodyCopy = cloneNode(body);
        bodyGroup.addChild(bodyCopy);
        nodes[5] = bodyCopy;
        if (overlay != null) {
            Node copy = cloneNode(overlay);
            bodyGroup.addChild(copy);
            nodes[6] = copy;
        }
        if (wreck != null) {
            Node copy = cloneNode(wreck);
            bodyGroup.addChild(copy);
            nodes[2] = copy;
        }
        if (firstPair != null) {
            int px = carFirstPairX[car];
            int py = carFirstPairY[car];
            int pz = carFirstPairZ[car];
            Group parent = (Group) nodes[4];
            Node left = cloneNode(firstPair);
            nodes[16] = left;
            parent.addChild(left);
            setTranslationFixed(left, px, py, pz);
            // Each right-hand copy is cloned from the left one and then moved to the mirrored x,
            // so only x changes sign.
            Node right = cloneNode(left);
            nodes[17] = right;
            parent.addChild(right);
            setTranslationFixed(right, -px, py, pz);
        }
        if (secondPair != null) {
            int px = carSecondPairX[car];
            int py = carSecondPairY[car];
            int pz = carSecondPairZ[car];
            Group parent = (Group) nodes[4];
            Node left = cloneNode(secondPair);
            nodes[18] = left;
            parent.addChild(left);
            setTranslationFixed(left, px, py, pz);
            Node right = cloneNode(left);
            nodes[19] = right;
            parent.addChild(right);
            setTranslationFixed(right, -px, py, pz);
        }
        if (thirdPair != null) {
            Group pairGroup = new Group();
            ((Group) nodes[4]).addChild(pairGroup);
            nodes[13] = pairGroup;
            int px = carThirdPairX[car];
            int py = carThirdPairY[car];
            int pz = carThirdPairZ[car];
            Node left = cloneNode(thirdPair);
            pairGroup.addChild(left);
            nodes[14] = left;
            setTranslationFixed(left, px, py, pz);
            Node right = cloneNode(left);
            pairGroup.addChild(right);
            nodes[15] = right;
            setTranslationFixed(right, -px, py, pz);
        }
        Group wheels = new Group();
        carGroup.addChild(wheels);
        nodes[7] = wheels;
        setTranslationFixed(wheels, 0, height, 0);
        int frontX = carFrontWheelX[car];
        int frontY = carFrontWheelY[car];
        int frontZ = carFrontWheelZ[car];
        int rearX = carRearWheelX[car];
        int rearY = carRearWheelY[car];
        int rearZ = carRearWheelZ[car];
        Node frontLeft = cloneNode(wheel);
        nodes[10] = frontLeft;
        Group frontLeftHub = new Group();
        // Left hubs are turned 180 × 65536 (11796480) about the Y axis, unlike the right hubs;
        // applyWheelSpin keeps that same offset on hub 23.
        setOrientationFixed(frontLeftHub, 11796480, 0, 65536);
        setTranslationFixed(frontLeftHub, frontX, frontY, frontZ);
        nodes[23] = frontLeftHub;
        frontLeftHub.addChild(frontLeft);
        wheels.addChild(frontLeftHub);
        Node frontRight = cloneNode(wheel);
        nodes[11] = frontRight;
        Group frontRightHub = new Group();
        setTranslationFixed(frontRightHub, -frontX, frontY, frontZ);
        setOrientationFixed(frontRightHub, 0, 0, 65536);
        nodes[22] = frontRightHub;
        frontRightHub.addChild(frontRight);
        wheels.addChild(frontRightHub);
        Node rearLeft = cloneNode(wheel);
        nodes[9] = rearLeft;
        Group rearLeftHub = new Group();
        setTranslationFixed(rearLeftHub, rearX, rearY, rearZ);
        setOrientationFixed(rearLeftHub, 11796480, 0, 65536);
        nodes[21] = rearLeftHub;
        rearLeftHub.addChild(rearLeft);
        wheels.addChild(rearLeftHub);
        Node rearRight = cloneNode(wheel);
        nodes[8] = rearRight;
        Group rearRightHub = new Group();
        setTranslationFixed(rearRightHub, -rearX, rearY, rearZ);
        setOrientationFixed(rearRightHub, 0, 0, 65536);
        nodes[20] = rearRightHub;
        rearRightHub.addChild(rearRight);
        wheels.addChild(rearRightHub);
        Node shadowCopy = cloneNode(shadow);
        nodes[12] = shadowCopy;
        if (showroom) {
            shadowParent.addChild(shadowCopy);
        } else {
            scaled.addChild(shadowCopy);
        }
        // The whole car group is scaled by 0.128. Each cloned part is reset to 0.1, and the shadow
        // to 0.78 in the showroom or 0.1 on the road. The graph starts in state 0.
        setUniformScaleF(nodes[1], 0.128F);
        resetScale(nodes[5]);
        resetScale(nodes[11]);
        resetScale(nodes[10]);
        resetScale(nodes[8]);
        resetScale(nodes[9]);
        resetScale(nodes[2]);
        resetScale(nodes[16]);
        resetScale(nodes[17]);
        resetScale(nodes[18]);
        resetScale(nodes[19]);
        resetScale(nodes[14]);
        resetScale(nodes[15]);
        setUniformScaleF(nodes[12], showroom ? 0.7812485F : 0.1F);
        resetScale(nodes[6]);
        setCarState(0, nodes);
        return nodes;
    }

    /**
     * Sets hubs 22 and 23 to the given angle about the Y axis, with the 180 × 65536 offset on 23;
     * this replaces the orientation set in buildCarNodes.
     */
    public static final void applyWheelSpin(int angle, Node[] nodes) {
        setOrientationFixed(nodes[22], angle, 0, 65536);
        setOrientationFixed(nodes[23], angle + 11796480, 0, 65536);
    }

    /**
     * Turns the four wheel nodes about the X axis: nodes 11 and 8 by the angle, nodes 10 and 9 by
     * its negative, so both sides turn the same way on screen.
     */
    public static final void applyWheelSteer(int angle, Node[] nodes) {
        setOrientationFixed(nodes[11], angle, 65536, 0);
        setOrientationFixed(nodes[10], -angle, 65536, 0);
        setOrientationFixed(nodes[8], angle, 65536, 0);
        setOrientationFixed(nodes[9], -angle, 65536, 0);
    }

    /**
     * Scales the pairs in slots 18/19 and 16/17 uniformly by one tenth of the given values; pairs
     * that were not built are skipped.
     */
    public static final void applySuspension(int second, int first, Node[] nodes) {
        int secondScale = (int) (second * 0.1F);
        int firstScale = (int) (first * 0.1F);
        Node node = nodes[18];
        if (node != null) {
            Node other = nodes[19];
            setUniformScale(node, secondScale);
            setUniformScale(other, secondScale);
        }
        Node firstNode = nodes[16];
        if (firstNode != null) {
            Node other = nodes[17];
            setUniformScale(firstNode, firstScale);
            setUniformScale(other, firstScale);
        }
    }

    /**
     * State 0 shows body, shadow and wheels; 1 hides only the wheels; 2 shows only the wreck; 3
     * hides everything. Other values change nothing, and the overlay always follows the body's
     * visibility.
     */
    public static final void setCarState(int state, Node[] nodes) {
        Node body = nodes[5];
        Node overlay = nodes[6];
        Node shadow = nodes[12];
        Node wheels = nodes[7];
        Node wreck = nodes[2];
        switch (state) {
            case 0:
                body.setRenderingEnable(true);
                shadow.setRenderingEnable(true);
                wheels.setRenderingEnable(true);
                if (wreck != null) {
                    wreck.setRenderingEnable(false);
                }
                break;
            case 1:
                body.setRenderingEnable(true);
                shadow.setRenderingEnable(true);
                wheels.setRenderingEnable(false);
                if (wreck != null) {
                    wreck.setRenderingEnable(false);
                }
                break;
            case 2:
                body.setRenderingEnable(false);
                shadow.setRenderingEnable(false);
                wheels.setRenderingEnable(false);
                if (wreck != null) {
                    wreck.setRenderingEnable(true);
                }
                break;
            case 3:
                body.setRenderingEnable(false);
                shadow.setRenderingEnable(false);
                wheels.setRenderingEnable(false);
                if (wreck != null) {
                    wreck.setRenderingEnable(false);
                }
                break;
            default:
                break;
        }
        if (overlay != null) {
            overlay.setRenderingEnable(body.isRenderingEnabled());
        }
    }

    /**
     * Reads the chapter count from resource 20 to size the arrays, then reopens it. Each chapter
     * has a name, flags and events. Each event has mode, track, weight, prize, a skipped short, a
     * value, three ints and two bytes, then up to five dialogue groups of speaker sprite and text
     * pairs, then the racer list. Indices go through the CareerIds tables.
     */
    private void loadCareerData() {
        try {
            InputStream countStream = resources.getResourceStream(20);
            DataInputStream countIn = new DataInputStream(countStream);
            byte count = countIn.readByte();
            chapterCount = count;
            countIn.close();
            System.gc();
            chapterNames = new short[count];
            chapterFlags = new int[count];
            eventCounts = new byte[count];
            eventModes = new byte[count][];
            eventTracks = new byte[count][];
            eventWeights = new byte[count][];
            eventPrizes = new int[count][];
            eventValues = new short[count][];
            eventFirstValues = new int[count][];
            eventSecondValues = new int[count][];
            eventThirdValues = new int[count][];
            eventFirstBytes = new byte[count][];
            eventSecondBytes = new byte[count][];
            eventRacers = new int[count][][];
            eventScripts = new short[count][][][][];
            InputStream stream = resources.getResourceStream(20);
            DataInputStream in = new DataInputStream(stream);
            in.readByte();
            for (int i = 0; i < count; i++) {
                chapterNames[i] = CareerIds.careerIds[in.readByte()];
                chapterFlags[i] = in.readInt();
                byte entries = in.readByte();
                eventCounts[i] = entries;
                eventModes[i] = new byte[entries];
                eventTracks[i] = new byte[entries];
                eventWeights[i] = new byte[entries];
                eventPrizes[i] = new int[entries];
                eventValues[i] = new short[entries];
                eventFirstValues[i] = new int[entries];
                eventSecondValues[i] = new int[entries];
                eventThirdValues[i] = new int[entries];
                eventFirstBytes[i] = new byte[entries];
                eventSecondBytes[i] = new byte[entries];
                eventRacers[i] = new int[entries][];
                eventScripts[i] = new short[entries][][][];
                for (int j = 0; j < entries; j++) {
                    eventModes[i][j] = in.readByte();
                    eventTracks[i][j] = (byte) CareerIds.careerIds[in.readByte()];
                    eventWeights[i][j] = in.readByte();
                    eventPrizes[i][j] = in.readInt();
                    in.readShort();
                    eventValues[i][j] = in.readShort();
                    eventFirstValues[i][j] = in.readInt();
                    eventSecondValues[i][j] = in.readInt();
                    eventThirdValues[i][j] = in.readInt();
                    eventFirstBytes[i][j] = in.readByte();
                    eventSecondBytes[i][j] = in.readByte();
                    eventScripts[i][j] = new short[5][][];
                    byte groups = in.readByte();
                    for (int k = 0; k < groups; k++) {
                        byte group = in.readByte();
                        byte points = in.readByte();
                        // The group byte chooses which of the five script slots is filled, so
                        // groups not in the data stay null.
                        eventScripts[i][j][group] = new short[points][];
                        for (int p = 0; p < points; p++) {
                            eventScripts[i][j][group][p] = new short[2];
                            eventScripts[i][j][group][p][0] = CareerIds.speakerSprites[in.readByte()];
                            eventScripts[i][j][group][p][1] = CareerIds.dialogTextIds[in.readByte()];
                        }
                    }
                    byte seriesLength = in.readByte();
                    eventRacers[i][j] = new int[seriesLength];
                    for (int k = 0; k < seriesLength; k++) {
                        eventRacers[i][j][k] = CareerIds.racerCars[in.readByte()];
                    }
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public final byte getChapterCount() {
        return chapterCount;
    }

    public final byte getLastChapter() {
        return (byte) (chapterCount - 1);
    }

    public final short getChapterName(int chapter) {
        return chapterNames[chapter];
    }

    public static short getModeLabel(int mode) {
        return modeLabels[mode];
    }

    public final byte getEventCount(int chapter) {
        return eventCounts[chapter];
    }

    public final byte getEventMode(int chapter, int event) {
        return eventModes[chapter][event];
    }

    public static short mapCarToModel(int car) {
        switch (car) {
            case 0:
                return 188;
            case 1:
                return 189;
            case 2:
                return 195;
            case 3:
                return 190;
            case 4:
                return 191;
            case 5:
                return 194;
            case 6:
                return 193;
            case 7:
                return 192;
            default:
                return 2;
        }
    }

    public final byte getEventTrack(int chapter, int event) {
        return eventTracks[chapter][event];
    }

    public final byte getEventWeight(int chapter, int event) {
        return eventWeights[chapter][event];
    }

    /**
     * Returns half the prize. An event already won is first scaled through FixedMath.mul by 16384,
     * so a repeat pays less than the first win. For example, a first win of a 1000 prize pays 500.
     */
    public final int getEventPrize(int chapter, int event) {
        int amount;
        if (eventWon[chapter][event]) {
            amount = FixedMath.mul(eventPrizes[chapter][event], 16384);
        } else {
            amount = eventPrizes[chapter][event];
        }
        return amount / 2;
    }

    public final short getEventValue(int chapter, int event) {
        return eventValues[chapter][event];
    }

    public final byte getCurrentEventMode() {
        return getEventMode(currentChapter, currentEvent);
    }

    public final short getCurrentEventValue() {
        return eventValues[currentChapter][currentEvent];
    }

    public final int getCurrentFirstValue() {
        return eventFirstValues[currentChapter][currentEvent];
    }

    public final int getCurrentSecondValue() {
        return eventSecondValues[currentChapter][currentEvent];
    }

    public final int getCurrentThirdValue() {
        return eventThirdValues[currentChapter][currentEvent];
    }

    public final int getCurrentFirstByte() {
        return eventFirstBytes[currentChapter][currentEvent];
    }

    public final int getCurrentSecondByte() {
        return eventSecondBytes[currentChapter][currentEvent];
    }

    public final int getDifficulty() {
        return eventWeights[currentChapter][currentEvent];
    }

    public final int[] getCurrentRacers() {
        return eventRacers[currentChapter][currentEvent];
    }

    public final short[][][] getCurrentScripts() {
        return eventScripts[currentChapter][currentEvent];
    }

    /**
     * Copies the current car's base stats for the race. The acceleration and speed tables are
     * cloned so that upgrade scaling cannot change the car's stored tables; the scaled speed table
     * is shared, not copied. Career races (mode 3) apply the car's upgrade scales to top speed,
     * both tables and massScale. Other modes use the first level of stat 3 as massScale.
     */
    public final void setCurrentState(int mode, int chapter, int event) {
        raceMode = mode;
        currentChapter = (byte) chapter;
        currentEvent = (byte) event;
        topSpeed = carTopSpeeds[carIndex];
        accel = carAccels[carIndex];
        handling = carHandlings[carIndex];
        nitro = carNitros[carIndex];
        bodyKit = carBodyKits[carIndex];
        grip = carGrips[carIndex];
        braking = carBrakings[carIndex];
        accelTable = cloneInts(carAccelTables[carIndex]);
        scaledSpeeds = carScaledSpeeds[carIndex];
        speedTable = cloneInts(carSpeedTables[carIndex]);
        massScale = 65536;
        if (isCareerRace()) {
            topSpeed = FixedMath.mul(topSpeed, getCurrentUpgradeValue(2));
            int firstScale = getCurrentUpgradeValue(1);
            int secondScale = getCurrentUpgradeValue(0);
            byte entries = getCurrentCarTableSize();
            for (int i = 0; i < entries; i++) {
                accelTable[i] = FixedMath.mul(accelTable[i], firstScale);
                speedTable[i] = FixedMath.mul(speedTable[i], secondScale);
            }
            massScale = getCurrentUpgradeValue(3);
            return;
        }
        massScale = getScale(3, 1);
    }

    public final int getTopSpeedCap() {
        return topSpeed;
    }

    public final int getAccel() {
        return accel;
    }

    public final int getHandling() {
        return handling;
    }

    public final int getNitro() {
        return nitro;
    }

    public final int getBodyKit() {
        return bodyKit;
    }

    public final int getGrip() {
        return grip;
    }

    public final int getBraking() {
        return braking;
    }

    public final int getCarLevel() {
        return carUpgrades[carIndex][3];
    }

    public final int getMassScale() {
        return massScale;
    }

    public final boolean hasUpgrade() {
        if (carUpgrades[carIndex][4] != 0) {
            return true;
        }
        return false;
    }

    public final int[] getAccelTable() {
        return accelTable;
    }

    public final int[] getScaledSpeeds() {
        return scaledSpeeds;
    }

    public final int[] getSpeedTable() {
        return speedTable;
    }

    private int getCurrentUpgradeValue(int stat) {
        return getUpgradeValue(stat, carIndex);
    }

    public final int getUpgradeValue(int stat, int car) {
        return getScale(stat, carUpgrades[car][stat]);
    }

    /**
     * Level 0 returns 65536 without a table lookup; level n returns entry n - 1 of the stat's
     * scale table.
     */
    public static int getScale(int stat, int level) {
        if (level > 0) {
            return upgradeScales[stat][level - 1];
        }
        return 65536;
    }

    public final boolean isCareerRace() {
        if (raceMode == 3) {
            return true;
        }
        return false;
    }

    public final boolean isArcadeRace() {
        if (raceMode == 0) {
            return true;
        }
        return false;
    }

    public final byte getCurrentChapter() {
        return currentChapter;
    }

    public final byte getCurrentEvent() {
        return currentEvent;
    }

    public static void postRotateFixed(Transform transform, int angle, int x, int y, int z) {
        transform.postRotate(FixedMath.toFloat(angle), FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void postTranslateFixed(Transform transform, int x, int y, int z) {
        transform.postTranslate(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void postScaleFixed(Transform transform, int x, int y, int z) {
        transform.postScale(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    /**
     * Converts the four fixed-point components to floats, transforms them in place in the shared
     * scratch vector, and converts them back.
     */
    public static void transformVector(Transform transform, int[] vector) {
        float[] values = scratchVector;
        for (int i = 0; i < 4; i++) {
            values[i] = FixedMath.toFloat(vector[i]);
        }
        transform.transform(values);
        for (int i = 0; i < 4; i++) {
            vector[i] = FixedMath.toFixed(values[i]);
        }
    }

    public static void setUniformScale(Transformable transformable, int scale) {
        float value = FixedMath.toFloat(scale);
        transformable.setScale(value, value, value);
    }

    private static void setUniformScaleF(Transformable transformable, float scale) {
        if (transformable != null) {
            transformable.setScale(scale, scale, scale);
        }
    }

    private static void resetScale(Transformable transformable) {
        if (transformable != null) {
            transformable.setScale(0.1F, 0.1F, 0.1F);
        }
    }

    public static void setOrientationFixed(Transformable transformable, int angle, int x, int y) {
        transformable.setOrientation(FixedMath.toFloat(angle), FixedMath.toFloat(x), FixedMath.toFloat(y),
                FixedMath.toFloat(0));
    }

    public static void setTranslationFixed(Transformable transformable, int x, int y, int z) {
        transformable.setTranslation(FixedMath.toFloat(x), FixedMath.toFloat(y), FixedMath.toFloat(z));
    }

    public static void setPerspectiveFixed(Camera camera, int fov, int aspect, int far) {
        camera.setPerspective(FixedMath.toFloat(fov), FixedMath.toFloat(aspect), FixedMath.toFloat(6553),
                FixedMath.toFloat(far));
    }

    /**
     * Rewrites vector in from's coordinates as to's coordinates, using the shared
     * scratchTransform.
     */
    public static void projectNode(Node from, Node to, int[] vector) {
        Transform transform = scratchTransform;
        from.getTransformTo(to, transform);
        transformVector(transform, vector);
    }

    /**
     * Walks groups recursively. On a mesh it creates the appearance and a FUNC_REPLACE texture
     * when an image is given and none exists, replaces the image of an existing texture, or
     * removes the texture for a null image. Only submesh 0's appearance is touched.
     */
    public static void setNodeTexture(Node node, Image2D image) {
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            Appearance appearance = mesh.getAppearance(0);
            if (appearance == null && image != null) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            if (appearance != null) {
                Texture2D texture = appearance.getTexture(0);
                if (texture == null) {
                    if (image != null) {
                        Texture2D created = new Texture2D(image);
                        created.setBlending(228);
                        appearance.setTexture(0, created);
                        return;
                    }
                } else {
                    if (image == null) {
                        appearance.setTexture(0, null);
                        return;
                    }
                    texture.setImage(image);
                }
            }
            return;
        }
        if (node instanceof Group) {
            Group group = (Group) node;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                setNodeTexture(group.getChild(i), image);
            }
        }
    }

    /**
     * Returns the first texture image found depth-first in submesh 0 of any mesh, or null.
     */
    public static Image2D getNodeTexture(Node node) {
        if (node instanceof Mesh) {
            Appearance appearance;
            Texture2D texture;
            if ((appearance = ((Mesh) node).getAppearance(0)) != null
                    && (texture = appearance.getTexture(0)) != null) {
                return texture.getImage();
            }
        } else if (node instanceof Group) {
            Group group = (Group) node;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                Image2D image = getNodeTexture(group.getChild(i));
                if (image != null) {
                    return image;
                }
            }
        }
        return null;
    }

    /**
     * Applies render flags to each mesh, recursing through groups. Bit 4 first duplicates the
     * appearance and polygon mode, so meshes sharing them are not changed, and sets clockwise
     * winding. Bit 1 puts the mesh on layer 1 with depth test on and depth write off. Bit 2
     * enables perspective correction. With bit 8, ALPHA_ADD or MODULATE blending gets alpha
     * threshold 1.0, depth write off and layer 2; ALPHA blending gets only the threshold.
     */
    public static void setNodeFlags(Node node, int flags) {
        Mesh mesh = node instanceof Mesh ? (Mesh) node : null;
        if (mesh != null) {
            Appearance appearance = mesh.getAppearance(0);
            if ((flags & 4) != 0 && appearance != null) {
                appearance = (Appearance) appearance.duplicate();
                mesh.setAppearance(0, appearance);
            } else if (appearance == null && (flags & 0xf) != 0) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            CompositingMode compositing = appearance != null ? appearance.getCompositingMode() : null;
            if (compositing == null && (flags & 9) != 0) {
                compositing = new CompositingMode();
                appearance.setCompositingMode(compositing);
            }
            PolygonMode polygon = appearance != null ? appearance.getPolygonMode() : null;
            if ((flags & 4) != 0 && polygon != null) {
                polygon = (PolygonMode) polygon.duplicate();
                appearance.setPolygonMode(polygon);
            }
            if (polygon == null && (flags & 7) != 0) {
                polygon = new PolygonMode();
                appearance.setPolygonMode(polygon);
            }
            if ((flags & 1) != 0) {
                appearance.setLayer(1);
                compositing.setDepthTestEnable(true);
                compositing.setDepthWriteEnable(false);
            }
            if ((flags & 2) != 0) {
                polygon.setPerspectiveCorrectionEnable(true);
            }
            if ((flags & 4) != 0) {
                polygon.setWinding(169);
            }
            if ((flags & 8) != 0) {
                if (compositing != null && (compositing.getBlending() == 65 || compositing.getBlending() == 66)) {
                    compositing.setAlphaThreshold(1.0F);
                    compositing.setDepthTestEnable(true);
                    compositing.setDepthWriteEnable(false);
                    appearance.setLayer(2);
                    return;
                }
                if (compositing != null && compositing.getBlending() == 64) {
                    compositing.setAlphaThreshold(1.0F);
                }
            }
            return;
        }
        if (node instanceof Group) {
            Group group = (Group) node;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                setNodeFlags(group.getChild(i), flags);
            }
        }
    }

    /**
     * Removes node from its parent group when it has one and returns it, so it can be attached
     * elsewhere.
     */
    public static Node detachNode(Node node) {
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }
        return node;
    }

    /**
     * Inputs are 16.16 fixed point, divided by 65536 here. It builds a horizontal right vector, an
     * up vector and the reversed forward vector as matrix rows, then translates by the negated
     * eye, which gives a view matrix. Inverting that yields the camera's world pose, looking down
     * its -Z axis. from and to must differ and must not be vertically aligned, or a length of zero
     * is divided by.
     */
    public static void setLookAt(Transform transform, int fromX, int fromY, int fromZ, int toX, int toY, int toZ) {
        if (transform == null) {
            return;
        }
        float eyeX = fromX * 1.5258789e-05F;
        float eyeY = fromY * 1.5258789e-05F;
        float eyeZ = fromZ * 1.5258789e-05F;
        float dx = (toX - fromX) * 1.5258789e-05F;
        float dy = (toY - fromY) * 1.5258789e-05F;
        float dz = (toZ - fromZ) * 1.5258789e-05F;
        float invLength = 1.0F / (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        float forwardX = dx * invLength;
        float forwardY = dy * invLength;
        float forwardZ = dz * invLength;
        float sideX = -forwardZ;
        float sideZ = forwardX;
        float invSide = 1.0F / (float) Math.sqrt(sideX * sideX + sideZ * sideZ);
        float rightX = sideX * invSide;
        float rightZ = sideZ * invSide;
        float upX = -(rightZ * forwardY);
        float upY = rightZ * forwardX - rightX * forwardZ;
        float upZ = rightX * forwardY;
        float[] matrix = matrixBuffer;
        matrix[0] = rightX;
        matrix[1] = 0.0F;
        matrix[2] = rightZ;
        matrix[3] = 0.0F;
        matrix[4] = upX;
        matrix[5] = upY;
        matrix[6] = upZ;
        matrix[7] = 0.0F;
        matrix[8] = -forwardX;
        matrix[9] = -forwardY;
        matrix[10] = -forwardZ;
        matrix[11] = 0.0F;
        matrix[12] = 0.0F;
        matrix[13] = 0.0F;
        matrix[14] = 0.0F;
        matrix[15] = 1.0F;
        transform.set(matrix);
        transform.postTranslate(-eyeX, -eyeY, -eyeZ);
        transform.invert();
    }

    /**
     * result becomes the camera's projection multiplied by the inverse of the view transform,
     * ready for projectPoint.
     */
    public static void getViewMatrix(Camera camera, Transform view, Transform result) {
        camera.getProjection(result);
        Transform inverse = inverseTransform;
        inverse.set(view);
        inverse.invert();
        result.postMultiply(inverse);
    }

    /**
     * Projects a 16.16 point to pixels. Screen x and y are the clip coordinates over w × 1.5,
     * scaled by 0.8, with y flipped, about the screen centre. For example, x 0.5 with a scaled w
     * of 1 on a 240-pixel width gives 0.4 × 240 + 120 = 216. Points with w of 0 or less get
     * Integer.MAX_VALUE in both outputs.
     */
    public static void projectPoint(int[] out, int[] point, int width, int height, Transform transform) {
        float[] values = scratchVector;
        values[0] = point[0] * 1.5258789e-05F;
        values[1] = point[1] * 1.5258789e-05F;
        values[2] = point[2] * 1.5258789e-05F;
        values[3] = 1.0F;
        transform.transform(values);
        float w = values[3] * 1.5F;
        if (w > 0.0F) {
            float invW = 1.0F / w;
            float screenX = values[0] * invW;
            float screenY = values[1] * invW;
            float scaledX = screenX * 0.8F;
            float scaledY = screenY * -0.8F;
            out[0] = (int) (scaledX * width + (width >> 1));
            out[1] = (int) (scaledY * height + (height >> 1));
            return;
        }
        out[0] = Integer.MAX_VALUE;
        out[1] = Integer.MAX_VALUE;
    }

    /**
     * Copies meshes and groups recursively. Mesh copies share the vertex buffer, index buffers and
     * appearances with the source, which is why setNodeFlags duplicates before editing. User id,
     * translation, orientation, scale and animation tracks are copied too. The node must be a Mesh
     * or a Group, because any other type leaves copy null.
     */
    public static Node cloneNode(Node node) {
        Node copy = null;
        if (node instanceof Mesh) {
            Mesh mesh = (Mesh) node;
            VertexBuffer vertexBuffer = mesh.getVertexBuffer();
            int submeshCount = mesh.getSubmeshCount();
            IndexBuffer[] buffers = new IndexBuffer[submeshCount];
            Appearance[] appearances = new Appearance[submeshCount];
            for (int i = 0; i < submeshCount; i++) {
                buffers[i] = mesh.getIndexBuffer(i);
                appearances[i] = mesh.getAppearance(i);
            }
            copy = new Mesh(vertexBuffer, buffers, appearances);
        } else if (node instanceof Group) {
            Group group = new Group();
            Group source = (Group) node;
            int childCount = source.getChildCount();
            for (int i = 0; i < childCount; i++) {
                group.addChild(cloneNode(source.getChild(i)));
            }
            copy = group;
        }
        copy.setUserID(node.getUserID());
        float[] values = scratchVector;
        node.getTranslation(values);
        copy.setTranslation(values[0], values[1], values[2]);
        node.getOrientation(values);
        copy.setOrientation(values[0], values[1], values[2], values[3]);
        node.getScale(values);
        copy.setScale(values[0], values[1], values[2]);
        int chapterFlagCount = node.getAnimationTrackCount();
        for (int i = 0; i < chapterFlagCount; i++) {
            copy.addAnimationTrack(node.getAnimationTrack(i));
        }
        return copy;
    }

    /**
     * Sorts a resource id into a cache class. Listed ids give 16, 3 or 4; car textures give 1; the
     * model file of any car body gives 2, found through the high byte of the body model id in
     * ModelIds.modelFiles. Everything else gives 5.
     */
    public final int getCacheClass(int id) {
        if (id != 48 && id != 53 && id != 15 && id != 21 && id != 41 && id != 44 && id != 6) {
            if (id != 54 && id != 56 && id != 57 && id != 55) {
                if (id != 19 && id != 42 && id != 26 && id != 47) {
                    if (indexOfShortFrom(id, carTextures, 0) != -1) {
                        return 1;
                    }
                    for (int i = 0; i < carBodyModels.length; i++) {
                        short kind = carBodyModels[i];
                        if (ModelIds.modelFiles[kind >> 8 & 0xff] == id) {
                            return 2;
                        }
                    }
                    return 5;
                }
                return 4;
            }
            return 3;
        }
        return 16;
    }

    // Menu state layout: [0] item count, [2] checkable bits, [3] checked bits, [4] marked bits,
    // [5] selected index, [6] first visible index, [7] visible count, items from index 8.
    public static short[] newMenuState(int capacity) {
        return new short[capacity + 8];
    }

    /**
     * Empties the list and resets selection, scrolling and the checkable and marked bits; element
     * 3, the checked bits, is left as it was.
     */
    public static void resetMenuState(short[] menu) {
        menu[1] = -1;
        menu[0] = 0;
        menu[5] = 0;
        menu[6] = 0;
        menu[7] = 0;
        menu[2] = 0;
        menu[4] = 0;
    }

    public static void pushItem(short[] menu, int item) {
        setItem(menu, item, false, false);
    }

    /**
     * Appends the item and sets or clears its checkable bit. Flags live in one short per kind, so
     * only the first 16 items can carry them. For example, the third item made checkable sets bit
     * 4 of element 2.
     */
    public static void setItem(short[] menu, int item, boolean checkable, boolean checked) {
        short count = menu[0];
        menu[count + 8] = (short) item;
        if (checkable) {
            menu[2] |= 1 << count;
            setItemChecked(menu, count, checked);
        } else {
            menu[2] &= 0xffff ^ 1 << count;
        }
        menu[0]++;
    }

    public static short getItemCount(short[] menu) {
        return menu[0];
    }

    public static short getVisibleCount(short[] menu) {
        return menu[7];
    }

    /**
     * Width of the widest item in font 3, plus the wider of the two check texts and 5 more when
     * any item is checkable.
     */
    public static int getVisibleWidth(int unused, short[] menu) {
        int checkedWidth = measureString(85, 3);
        int uncheckedWidth = measureString(86, 3);
        int checkWidth;
        if (checkedWidth > uncheckedWidth) {
            checkWidth = checkedWidth;
        } else {
            checkWidth = uncheckedWidth;
        }
        int padding = checkWidth + 5;
        int widest = 0;
        for (int i = menu[0] - 1; i >= 0; i--) {
            int width = measureString(menu[i + 8], 3);
            if (width > widest) {
                widest = width;
            }
        }
        if (menu[2] != 0) {
            widest += padding;
        }
        return widest;
    }

    public static short getSelected(short[] menu) {
        return menu[5];
    }

    public static short getSelectedItem(short[] menu) {
        return menu[8 + menu[5]];
    }

    public static void setSelected(short[] menu, short index) {
        menu[5] = index;
    }

    public static void setVisibleCount(short[] menu, int count) {
        menu[7] = (short) count;
    }

    public static void setFirst(short[] menu, short index) {
        menu[6] = index;
    }

    /**
     * Selects the lowest index holding item, or index 0 when item is absent; the first visible
     * index is not adjusted.
     */
    public static void findAndSelect(short[] menu, short item) {
        for (int i = menu[0] - 1; i >= 0; i--) {
            if (menu[i + 8] == item) {
                menu[5] = (short) i;
                return;
            }
        }
        menu[5] = 0;
    }

    /**
     * Moves the selection forward with wrap-around and scrolls the window to keep it visible. For
     * example, 5 items with 3 visible and the selection on 2 move to 3, so the first visible
     * becomes 1; from 4 it wraps to 0 and the first visible becomes 0. The list must not be empty,
     * since the item count is the modulus.
     */
    public static void moveNext(short[] menu) {
        menu[5] = (short) ((menu[5] + 1) % menu[0]);
        if (menu[5] >= menu[6] + menu[7]) {
            menu[6] = (short) (menu[5] - menu[7] + 1);
        }
        if (menu[5] < menu[6]) {
            menu[6] = menu[5];
        }
    }

    /**
     * Moves the selection back with wrap-around. From 0 in a 5-item list with 3 visible it goes to
     * 4, and the first visible becomes 2.
     */
    public static void movePrev(short[] menu) {
        menu[5] = (short) ((menu[5] + menu[0] - 1) % menu[0]);
        if (menu[5] < menu[6]) {
            menu[6] = menu[5];
        }
        if (menu[5] >= menu[6] + menu[7]) {
            menu[6] = (short) (menu[5] - menu[7] + 1);
        }
    }

    private static boolean hasRowFlag(short[] menu, int index) {
        if ((menu[2] & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the checked bit, or clears it only when it is set, so unchecking an unchecked item
     * leaves it unchecked.
     */
    public static void setItemChecked(short[] menu, int index, boolean checked) {
        if (checked) {
            menu[3] |= 1 << index;
            return;
        }
        if (isFlagSet(menu, index)) {
            menu[3] ^= 1 << index;
        }
    }

    private static boolean isRowMarked(short[] menu, int index) {
        if ((menu[4] & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isFlagSet(short[] menu, int index) {
        if ((menu[3] & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    public final int getPanelLeft() {
        return panelLeft;
    }

    public final int getPanelTextTop() {
        return panelTextTop;
    }

    /**
     * Index of the first chapter flag still pending, or the flag count when all are done.
     */
    public final int getFirstPendingChapter() {
        for (int i = 0; i < chapterPending.length; i++) {
            if (chapterPending[i]) {
                return i;
            }
        }
        return chapterPending.length;
    }

    public final void markChapterDone(int track) {
        chapterPending[track] = false;
    }

    // the boss race of a chapter is won: the next chapter is open (the last chapter has none)
    public final void unlockChapter(byte chapter) {
        if (chapter < chapterPending.length) {
            markChapterDone(chapter);
        }
    }

    /**
     * True when every event that is not mode 7 in the chapter has been won; an empty chapter
     * counts as open.
     */
    public final boolean isBossRaceOpen(int chapter) {
        int i = 0;
        while (true) {
            if (i >= eventCounts[chapter]) {
                return true;
            }
            if (eventModes[chapter][i] != 7 && !eventWon[chapter][i]) {
                return false;
            }
            i++;
        }
    }

    /**
     * Chapter 0 is never locked. Any other chapter stays locked until the first mode 7 event of
     * the previous chapter is won, or its event 0 when it has no mode 7 event.
     */
    public final boolean isChapterLocked(int chapter) {
        if (chapter > 0) {
            chapter--;
            int previous = chapter;
            int i = 0;
            int index;
            while (true) {
                if (i >= eventCounts[chapter]) {
                    index = 0;
                    break;
                }
                if (eventModes[chapter][i] == 7) {
                    index = i;
                    break;
                }
                i++;
            }
            if (!eventWon[previous][index]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Same test as isBossRaceOpen, written with getEventMode.
     */
    public final boolean isAllDone(int chapter) {
        byte count = eventCounts[chapter];
        for (byte i = 0; i < count; i++) {
            if (getEventMode(chapter, i) != 7 && !eventWon[chapter][i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * These static accessors give package code outside this class the running, paused and paint
     * state.
     */
    static boolean isEngineRunning(GameEngine engine) {
        return engine.running;
    }

    static boolean isEnginePaused(GameEngine engine) {
        return engine.paused;
    }

    static boolean isPaintBusy() {
        return paintBusy;
    }

    static boolean markPaintBusy() {
        paintBusy = true;
        return true;
    }
}
