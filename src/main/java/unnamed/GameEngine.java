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

public final class GameEngine extends Canvas implements CodeLookup, GlyphLookup, SoundTable, ResourceTable, KeyMap,
        Drawable, ModelIds, UpgradeTextIds, CarDataIds, Closeable {
    public MonkeyApp app;
    private boolean running;
    private BaseScreen currentScreen;
    private boolean paused;
    private IconLookup menuScreen = null;
    private boolean inMenu = false;
    private Graphics3D graphics3D = Graphics3D.getInstance();
    private ResourceCache resources = null;
    private ClipTable hud = null;
    private boolean keyHeld = false;
    private boolean keyTouched = false;
    private ActionQueue soundPlayer;
    private Random random;
    private static int[] scratchInts = new int[16];
    private boolean gcPending;
    private static GameEngine instance = null;
    public SmsUnlockCanvas smsCanvas;
    public Image splashImage;
    public static boolean pausedByHide;
    public static boolean menuReturn;
    private Thread gameThread = null;
    private static boolean paintBusy = false;
    public static Graphics graphicsBuffer = null;
    private static Image frameBuffer = null;
    private static Graphics frameGraphics = null;
    private static int keyMask;
    private static int keyFlags;
    private static int[] keyQueue;
    private static int keyQueueLen;
    public static int softLeftCode;
    public static int softRightCode;
    public static boolean hidden = false;
    private static Object[] fonts;
    private static byte[] resourceBuffer;
    private static final PackedString scratchText = new PackedString();
    private static final PackedString[] textPool = new PackedString[15];
    private static final boolean[] textPoolUsed = new boolean[15];
    private static int textPoolHead;
    private static PackedString numBuffer;
    private static short[] measureBuffer;
    private static PackedString measuredText;
    private static short[][] measureBuffers;
    private static PackedString[] measuredTexts;
    private static int[] slotIds = new int[2];
    private static int[] slotWidths = new int[2];
    private static long[] slotTimers = new long[2];
    private static int[] slotScrolls = new int[2];
    private static int[] slotValues = new int[2];
    private static PackedString[] slotTexts = new PackedString[2];
    private static SceneRenderer sceneRenderer = new SceneRenderer();
    private static boolean fadeActive;
    private static int fadeLevel;
    private static int fadeDirection;
    private static int fadeSpeed;
    private static boolean fadeDone;
    private static int pendingScreen;
    private static int pendingArg;
    private UnlockScene unlockScene;
    // set when one of the cheat sequences has been entered
    private boolean[] keyConsumed;
    // element 0 of each sequence holds how many keys have been matched so far
    private static final int[][] cheatSequences = {{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35},
            {0, 42, 42, 54, 54, 54, 51, 57, 35, 35}, {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}};
    public final short entryCount;
    public static final long[] resourceList = {38L, 2L, 32L, 2L, 67L, 2L, 66L, 2L, 34L, 2L, 35L, 2L, 36L, 2L, 43L, 2L,
            60L, 1L, 61L, 1L, 33L, 2L, 64L, 2L, 65L, 2L, 27L, 1L, 62L, 1L, 23L, 64L, 1L, 1L, 68L, 1L, 39L, 1L, 46L, 2L,
            7L, 2L, 28L, 2L, 2L, 2L, 3L, 2L, 29L, 2L, 30L, 2L, 25L, 64L, -1L};
    private static boolean musicOn;
    private static boolean vibrateOn;
    private static boolean tutorialDone;
    private static boolean soundEnabled;
    public static final short[] iconSet1 = {93, 94};
    public static final short[] iconSet2 = {92, 93, 94};
    public static final short[] iconSet3 = {92, 93, 94};
    public static final short[] iconSet4 = {95, 94};
    public static final short[] iconSet5 = {96, 94};
    public static final short[] iconSet6 = {97, 94};
    public static final short[] iconSet7 = {97, 94};
    public static final short[] iconSet8 = {97, 94};
    private static final short[] modeLabels = {125, 126, 127, 128, 129, 130, 131, 132, 133};
    private static short[] sceneIds;
    private static short[][] sceneGroups;
    private static int[][] sceneValues;
    private static int[][] ratioTable;
    private static byte settingsByte;
    private static String[] modeNames = {"TOPSPEED", "ACCEL.", "HANDLING", "NITRO", "BODYKIT"};
    private static boolean careerStarted;
    private static byte careerStage;
    private static int cash;
    private static boolean[][] unlockedFlags;
    private static byte[] carSlots;
    private static byte carCount;
    private static byte[] carOrder;
    private static byte[][] carUpgrades;
    private static int[] bestTimes;
    private static int[] bestSpeeds;
    private static int[] bestScores;
    private boolean[] trackOpen;
    private static String[] carNames = {"Volkswagen R21", "Nissan 350Z", "Audi RS4", "BMW M3 E92", "Shelby GT500KR",
            "Mercedes Benz SL65 AMG", "Nissan GT-R (R35)", "Porsche 911 Turbo"};
    private byte selectedSlot;
    private int currentCar;
    private byte carTotal;
    private short[] carModelA;
    private short[] carModelB;
    private int[] carSpeed;
    private short[] carClass;
    private byte[] carGears;
    private int[] carPrice;
    private short[] pieceCodes;
    private int[][] pieceCorners;
    private int[][][] pieceSegments;
    private int[] trackStartMin;
    private int[] trackStartMax;
    private byte[] trackTraffic;
    private int worldMode;
    private byte levelRow;
    private byte levelCol;
    private int topSpeed;
    private int accel;
    private int handling;
    private int nitro;
    private int bodyKit;
    private int grip;
    private int damage;
    private int[] upgradeA;
    private int[] upgradeB;
    private int[] upgradeC;
    private int massScale;
    private static boolean drawOverlay;
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int viewH;
    private static int startX;
    private static int startY;
    private static int startW;
    private static int startH;
    private static int endX;
    private static int endY;
    private static int endW;
    private static int endH;
    private static int transitionLength;
    private static int transitionElapsed;
    private int listX;
    private int listPage;
    private int listPages;
    private int rowsPerPage;
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int boxStyle;
    private int arrowY;
    private int textRight;
    private int textBottom;
    private PackedString pageLabel = null;
    private PackedString pageCountLabel = null;
    private int selectedRow;
    private int pageIndexA;
    private int pageCountA;
    private int rowsA;
    private PackedString pageLabelB = null;
    private PackedString pageCountLabelB = null;
    private int rollWidth;
    private int rollHeight;
    private int stepFixed;
    private int stepCount;
    private int fixedX;
    private int fixedY;
    private int[][] carStats;
    private int[][][] carParts;
    private short[] partIdA;
    private short[] partIdB;
    private short[] partKindA;
    private short[] partKindB;
    private short[] partKindC;
    private short[] partKindD;
    private short[] partKindE;
    private short[] partKindF;
    private int[] partCosts;
    private int[] partValues;
    private int[] partFlags;
    private int[][] partSlots;
    private int[] partStepA;
    private int[] partStepB;
    private int[] partMaxA;
    private int[] partMaxB;
    private int[] partMaxC;
    private int[] partMaxD;
    private int[] partRates;
    private int[] partLimitA;
    private int[] partLimitB;
    private int[] partOffA;
    private int[] partOffB;
    private int[] partDeltaA;
    private int[] partXA;
    private int[] partYA;
    private int[] partZA;
    private int[] partXB;
    private int[] partYB;
    private int[] partZB;
    private int[] partTierA;
    private int[] partTierB;
    private int[] partTierC;
    private int[] partTierD;
    private int[] partTierE;
    private int[] partTierF;
    private int[] partTierG;
    private byte[] bodyKeys;
    private int[][] bodyParams;
    private int[][] bodyExtras;
    private int[][] bodyValues;
    private short[] bodyA;
    private short[] bodyB;
    private short[] bodyC;
    private short[] bodyD;
    private int[] bodyE;
    private int carIndex;
    private byte bodyCount;
    private short[] bodyKind;
    private int[] bodyFlags;
    private byte[] bodyParamCounts;
    private byte[][] bodyCodes;
    private byte[][] bodyParts;
    private byte[][] bodyWeights;
    private int[][] bodyAmounts;
    private short[][] bodyValuesS;
    private int[][] bodyFirstValues;
    private int[][] bodySecondValues;
    private int[][] bodyThirdValues;
    private byte[][] bodyFirstBytes;
    private byte[][] bodySecondBytes;
    private int[][][] bodySeries;
    private short[][][][][] bodyPoints;
    private static final Transform transformA = new Transform();
    private static final Transform transformB = new Transform();
    private static final float[] vectorA = new float[4];
    private static final float[] matrixBuffer = new float[16];
    private int barX = 0;
    private int barY = 0;
    private int barBottom = 0;
    public SaveManager saveManager;
    public int gameCenterId;
    public String targetUrl;
    private int carSlotIndex = -1;

    public final IconLookup getMenu() {
        return menuScreen;
    }

    public final void setInMenu(boolean inMenu) {
        this.inMenu = inMenu;
    }

    public final Graphics3D getGraphics3D() {
        return graphics3D;
    }

    public final ResourceCache getResources() {
        return resources;
    }

    public final ClipTable getHud() {
        return hud;
    }

    public final ActionQueue getSoundPlayer() {
        return soundPlayer;
    }

    public final int getHalfWidth() {
        return getWidth() >> 1;
    }

    public final int getHalfHeight() {
        return getHeight() >> 1;
    }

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
        drawOverlay = false;
        keyQueue = new int[8];
        keyQueueLen = 0;
        gcPending = false;
        resources = new ResourceCache();
        soundPlayer = new ActionQueue(resources);
        random = new Random();
        short count;
        for (count = 0; resourceList[count << 1] != -1L; count++) {
        }
        entryCount = count;
        SpriteData.loadRegionTable(resources);
        SpriteData.loadSequences(resources);
        SpriteData.loadPalette(resources);
        if (hud == null) {
            hud = new ClipTable();
            hud.load(resources);
        }
        loadCarData();
        loadTuningData();
        loadPartData();
        loadBodyData();
        loadTrackData();
        loadDamageData();
        loadRaceData();
        loadSettings();
        soundPlayer.setEnabled(musicOn);
        resetSettings();
        loadProgress();
        initMeasure();
        loadFonts();
        initTextPool();
        ResourceCache loader;
        (loader = resources).lockSlot(2);
        loader.lockSlot(1);
        loader.lockSlot(3);
        loader.lockSlot(4);
        loader.lockSlot(5);
        try {
            splashImage = Image.createImage("/qq.png");
        } catch (IOException e) {
        }
        preloadResources(1L);
        if (cash == 0) {
            cash = 2000;
        }
        String centerName = this.app.getAppProperty("GameCenterName");
        String centerUrl = this.app.getAppProperty("GameCenterUrl");
        if (centerName != null && !centerName.equals("") && centerUrl != null && !centerUrl.equals("")) {
            gameCenterId = textPoolHead + 4096;
            PackedString text = acquireText();
            appendString(text, centerName);
            targetUrl = centerUrl;
        } else {
            gameCenterId = carSlotIndex;
            targetUrl = "http://portal.example/g/s?aid=g_cp_adver";
        }
        String[] texts = new String[15];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = getText(i + 312).toString();
        }
        SmsUnlockCanvas.setTexts(texts);
        saveManager = new SaveManager(this, new Object[]{fonts[3], fonts[1], fonts[0]});
        SaveManager.pauseAll();
        NetworkRequest.setCallback(new ScreenGame());
        PaymentScreen payment = new PaymentScreen(this);
        SaveManager.getHandler(2).setScreen(payment);
        byte major = 1;
        byte minor = 0;
        byte patch = 0;
        String version;
        if ((version = this.app.getAppProperty("MIDlet-Version")) != null && !version.equals("")) {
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

    public final synchronized void stopGame() {
        setFlagsAndScreen(0, -1);
        paused = false;
    }

    public final void resizeMenu() {
        menuScreen.setSize(getWidth(), getHeight());
    }

    public final void pauseGame() {
        Log.addEvent(2);
        SaveManager.startAll();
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

    public final void showNotify() {
        if (GameScreen.state == 6) {
            menuReturn = true;
        }
        if (paused) {
            resumeGame();
            startGameThread();
        }
    }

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

    public final void updateGame(int elapsed) {
        int[] queue = keyQueue;
        for (int i = keyQueueLen - 1; i >= 0; i--) {
            if (queue[i] < 0) {
                keyMask &= ~-queue[i];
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
                    keyFlags |= softLeftCode;
                } else if (queue[i] == 131072) {
                    keyFlags |= softRightCode;
                }
            }
        }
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
        if (keyHeld && keyTouched) {
            if (soundPlayer != null) {
                soundPlayer.resume();
            }
            keyHeld = false;
            keyTouched = false;
        }
        if (step > 200) {
            step = 200;
        }
        if (TaskQueue.hasPending()) {
            TaskQueue.tick();
        } else {
            if (pendingScreen != -1) {
                int screen = pendingScreen;
                int phase = pendingArg;
                if (currentScreen != null) {
                    currentScreen.close();
                    currentScreen = null;
                    setGcPending(true);
                }
                fadeLevel = 16777215;
                fadeDirection = -1;
                fadeActive = false;
                switch (screen) {
                    case 0: {
                        currentScreen = new GameScreen(this);
                        IconLookup menu;
                        (menu = new IconLookup(getWidth(), getHeight())).createFonts();
                        int[] colors;
                        (colors = new int[5])[0] = 16291102;
                        colors[1] = 16777215;
                        colors[2] = 16777215;
                        colors[3] = 16291102;
                        colors[4] = 16777215;
                        menu.setColors(colors);
                        menu.parseData(resources.readResource(37));
                        menuScreen = menu;
                        runGc();
                        break;
                    }
                    case 1:
                        menuScreen = null;
                        runGc();
                        currentScreen = new GameScene(this);
                        break;
                    default:
                        break;
                }
                currentScreen.setPhase(phase);
                keyMask = 0;
                resetKeyState();
                repaint();
                pendingScreen = -1;
                pendingArg = -1;
            }
            if (currentScreen != null) {
                if (fadeActive) {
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
                    currentScreen.handleInput(keyMask, keyFlags);
                    currentScreen.tick(step);
                }
            }
        }
        clearKeyBits(released);
        if (gcPending) {
            runGc();
            gcPending = false;
        }
        if (soundPlayer != null && (GameScreen.state != 6 || !menuReturn || !pausedByHide)) {
            if (GameScene.activeCount == 1) {
                soundPlayer.silence();
                return;
            }
            soundPlayer.update(elapsed > 0 ? elapsed : 0);
        }
    }

    public final boolean openPlatformUrl(String url) {
        try {
            app.platformRequest(url);
            stopAudio();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void stopAudio() {
        soundPlayer.silence();
        running = false;
    }

    public final void saveOnPause() {
        resetKeyState();
        keyMask = 0;
        if (currentScreen != null) {
            currentScreen.pause();
        }
        if (soundPlayer != null) {
            soundPlayer.pause();
            keyHeld = true;
            keyTouched = false;
        }
        paused = true;
    }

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

    public final synchronized void paint(Graphics g) {
        try {
            if (frameBuffer == null || frameBuffer.getWidth() != getWidth() || frameBuffer.getHeight() != getHeight()) {
                frameGraphics = (frameBuffer = Image.createImage(getWidth(), getHeight())).getGraphics();
            }
            Graphics buffer = frameGraphics;
            if (TextRenderer.enabled) {
                TextRenderer.graphics = buffer;
            }
            AppUtil.setGraphics(buffer);
            if (inMenu) {
                menuScreen.paint(buffer);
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
            if (fadeLevel < 16777215) {
                try {
                    sceneRenderer.setViewport(0, 0, getWidth(), getHeight());
                    sceneRenderer.setBlendMode(66);
                    sceneRenderer.setColor(fadeLevel);
                    sceneRenderer.render(buffer);
                } catch (Exception e) {
                }
            }
            if (!fadeDone && (fadeDirection > 0 && fadeLevel >= 16777215 || fadeDirection < 0 && fadeLevel <= 0)) {
                fadeDone = true;
            }
            if (drawOverlay) {
                drawCamera(buffer);
            }
            g.drawImage(frameBuffer, 0, 0, 0);
            paintBusy = false;
        } catch (Exception e) {
            paintBusy = false;
        }
    }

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

    public final void keyPressed(int keyCode) {
        if (keyCode == -8) {
            return;
        }
        keyTouched = true;
        if (hidden) {
            hidden = false;
        }
        if (inMenu) {
            menuScreen.handleKey(keyCode);
            return;
        }
        int action;
        if ((action = mapKeyCode(keyCode)) != 0 && keyQueueLen < keyQueue.length) {
            if (TaskQueue.hasPending()) {
                TaskQueue.dispatchKey(action);
                return;
            }
            keyQueue[keyQueueLen++] = action;
            for (byte seq = 0; seq < cheatSequences.length; seq++) {
                int[] sequence;
                int last = (sequence = cheatSequences[seq]).length - 1;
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
                            keyConsumed[seq] = true;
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

    public final void keyReleased(int keyCode) {
        int action;
        if ((action = mapKeyCode(keyCode)) != 0 && keyQueueLen < keyQueue.length) {
            keyQueue[keyQueueLen++] = -action;
        }
    }

    public static void clearKeyBits(int bits) {
        keyMask &= ~bits;
    }

    public static void resetKeyState() {
        keyFlags = 0;
        clearKeyBits(524288);
    }

    public static void setSoftKeyCodes(int left, int right) {
        if (left != softLeftCode) {
            softLeftCode = left;
        }
        if (right != softRightCode) {
            softRightCode = right;
        }
    }

    public static int getSoftLeftCode() {
        return softLeftCode;
    }

    public static int getSoftRightCode() {
        return softRightCode;
    }

    public final boolean isBackPressed() {
        return (keyMask & 262144) != 0;
    }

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

    private void loadFonts() {
        resourceBuffer = new byte[5000];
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
                if (font.renderMode == 0) {
                    byte sizeFlags = in.readByte();
                    font.glyphMetrics = new short[3 * font.glyphCount];
                    for (int i = 0; i < font.glyphMetrics.length; i += 3) {
                        font.glyphMetrics[i] = in.readShort();
                        if ((sizeFlags & 1) != 0) {
                            font.glyphMetrics[i] = in.readShort();
                        } else {
                            font.glyphMetrics[i] = (short) in.readByte();
                        }
                        if ((sizeFlags & 2) != 0) {
                            font.glyphMetrics[i + 1] = in.readShort();
                        } else {
                            font.glyphMetrics[i + 1] = (short) in.readByte();
                        }
                        if ((sizeFlags & 4) != 0) {
                            font.glyphMetrics[i + 2] = in.readShort();
                        } else {
                            font.glyphMetrics[i + 2] = (short) in.readByte();
                        }
                    }
                } else if (font.renderMode == 1) {
                    font.color = in.readInt();
                    font.glyphMetrics = new short[font.glyphCount];
                    for (int i = 0; i < font.glyphCount; i++) {
                        font.glyphMetrics[i] = (short) in.readUnsignedByte();
                    }
                    font.glyphStrokes = new short[font.glyphCount][];
                    boolean wide = in.readBoolean();
                    for (int i = 0; i < font.glyphCount; i++) {
                        int strokes = wide ? (int) in.readShort() : in.readUnsignedByte();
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
            font.lineBreak = '|';
            font.color = 16777215;
            TextRenderer.enabled = true;
            TextRenderer.font = font;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Object[] styles;
        fonts = styles = new Object[7];
        for (int i = 0; i < 7; i++) {
            styles[i] = new Integer(i);
        }
        AppUtil.setSubMode(0);
        AppUtil.setState(1);
        AppUtil.setState(2);
        resourceBuffer = null;
        runGc();
    }

    private byte[] readResource(String path) {
        byte[] data = null;
        try {
            InputStream stream;
            if ((stream = getClass().getResourceAsStream(path)) != null) {
                int read = stream.read(resourceBuffer);
                int total = 0;
                int remaining = 5000;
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

    public final void drawTextId(int id, int font, int x, int y, int anchor) {
        if (id >= 0) {
            PackedString text = getText(id);
            TextRenderer.applyTheme(fonts[font]);
            drawPackedText(text, font, x, y, anchor);
        }
    }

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
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit;
                if ((digit = value / divisor) != 0 || started) {
                    if (negative && !started) {
                        out.setChar(0, '-');
                        length = 1;
                    }
                    started = true;
                    out.setChar(length, (char) (digit + 48));
                    length++;
                    if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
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

    public final void formatTime(int millis, int unused, PackedString out) {
        boolean negative = false;
        if (millis < 0) {
            millis = -millis;
            negative = true;
        }
        int totalSeconds;
        int totalMinutes;
        int hours = (totalMinutes = (totalSeconds = millis / 1000) / 60) / 60;
        int fraction = millis % 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        int tenths = fraction / 100;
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
        int digits;
        if ((digits = part.getLength()) < 1) {
            int pad;
            for (pad = 0; pad + digits < 1; pad++) {
                out.setChar(out.getLength() + pad, '0');
            }
            out.setLength(out.getLength() + pad);
        }
        out.append(part);
        releaseTextObj(part);
    }

    public final void formatSigned(int value, PackedString out) {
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

    public static int getNextTextId() {
        return textPoolHead + 4096;
    }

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

    private static final void initTextPool() {
        PackedString[] pool = textPool;
        for (int i = 0; i < 15; i++) {
            pool[i] = new PackedString(50);
        }
        numBuffer = new PackedString(12);
        textPoolHead = 0;
    }

    public static final PackedString acquireText() {
        PackedString[] pool = textPool;
        boolean[] used = textPoolUsed;
        int slot;
        PackedString text;
        if ((slot = textPoolHead) != -1) {
            (text = pool[slot]).setLength(0);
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

    public static void setTextInt(PackedString text, int id) {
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

    public static void appendString(PackedString text, String value) {
        int length = value.length();
        int start = text.getLength();
        for (int i = 0; i != length; i++) {
            text.setChar(start + i, value.charAt(i));
        }
        text.setLength(start + length);
    }

    public final void formatIntInto(PackedString text, int value) {
        PackedString buffer = numBuffer;
        formatNumber(value, false, buffer);
        text.append(buffer);
    }

    private static void initMeasure() {
        (measureBuffer = new short[255])[0] = 0;
        measureBuffers = new short[4][10];
        for (int i = 0; i < 4; i++) {
            measureBuffers[i][0] = 0;
        }
        measuredTexts = new PackedString[4];
    }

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

    public static void drawMeasuredPart(int font, int x, int y, int anchor, int firstLine, int maxLines) {
        TextRenderer.applyTheme(fonts[1]);
        int lines = Math.min(measureBuffer[0] - firstLine, maxLines);
        if ((anchor & 2) != 0) {
            y -= lines * TextRenderer.getLineHeight() >> 1;
            anchor = anchor ^ 2 | 0x10;
        }
        TextRenderer.drawWrappedLines(measuredText, measureBuffer, firstLine + 1, lines, x, y, anchor);
    }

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
                        slotTimers[i] -= (long) ((wrap << 10) / 20);
                    }
                }
            }
        }
    }

    public static void setSlotValue(int slot, int value) {
        slotValues[slot] = value;
    }

    public static void setFadeWhite() {
        fadeLevel = 16777215;
        fadeDirection = -1;
        fadeActive = true;
        fadeDone = false;
    }

    public static void setFadeGray() {
        fadeLevel = 11184810;
        fadeDirection = -1;
        fadeActive = true;
        fadeDone = false;
    }

    public static void setFadeBlack() {
        fadeLevel = 0;
        fadeDirection = 1;
        fadeActive = true;
        fadeDone = false;
    }

    public static boolean isFadeDone() {
        return fadeDone;
    }

    public static boolean isFadeActive() {
        if (fadeActive && !fadeDone) {
            return true;
        }
        return false;
    }

    public static void setFadeSpeed(int speed) {
        fadeSpeed = speed;
    }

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

    public static final void runGc() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
        }
    }

    public final void setGcPending(boolean now) {
        if (now) {
            runGc();
            gcPending = false;
            return;
        }
        gcPending = true;
    }

    public static void requestMenuReset() {
        setFlagsAndScreen(1, -1);
    }

    public static void setFlagsAndScreen(int screen, int arg) {
        pendingScreen = screen;
        pendingArg = arg;
    }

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

    public final boolean isKeyConsumed(int index) {
        return keyConsumed[index];
    }

    public final void clearKeyConsumed(int index) {
        keyConsumed[index] = false;
    }

    public static int getCounterValue() {
        return SpriteData.getFrameHeight(30, 0);
    }

    public final void keyDown(int sound) {
        if (SoundTable.soundFiles[sound] >= 0) {
            soundPlayer.play(sound);
        }
    }

    public final void keyUp(int sound) {
        if (SoundTable.soundFiles[sound] >= 0) {
            soundPlayer.stop(sound);
        }
    }

    public final void pauseSound() {
        soundPlayer.stopAll();
    }

    public final void preloadResources(long unused) {
        ResourceCache loader = resources;
        for (int i = 0; resourceList[i << 1] != -1L; i++) {
            if ((resourceList[(i << 1) + 1] & 1L) != 0L) {
                int id = (int) resourceList[i << 1];
                for (boolean loaded = SpriteData.loadImage(loader, id); !loaded; loaded = SpriteData.loadImage(loader, id)) {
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

    public static final void fillShorts(short[] values, int unused) {
        for (int i = 0; i < values.length; i++) {
            values[i] = -1;
        }
    }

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

    private static void setDefaultSettings() {
        musicOn = false;
        vibrateOn = true;
        tutorialDone = true;
        settingsByte = 0;
    }

    public final void resetSettings() {
        int length = partIdB.length;
        if (keyConsumed == null) {
            keyConsumed = new boolean[4];
        }
        for (byte i = 0; i < 4; i++) {
            keyConsumed[i] = false;
        }
        careerStarted = false;
        careerStage = 0;
        if (bestTimes == null) {
            bestTimes = new int[carTotal];
        }
        fillInts(bestTimes, 0);
        if (bestSpeeds == null) {
            bestSpeeds = new int[carTotal];
        }
        fillInts(bestSpeeds, 0);
        if (bestScores == null) {
            bestScores = new int[carTotal];
        }
        fillInts(bestScores, 0);
        if (unlockedFlags == null) {
            unlockedFlags = new boolean[bodyCount][];
        }
        for (byte i = 0; i < unlockedFlags.length; i++) {
            if (unlockedFlags[i] == null) {
                unlockedFlags[i] = new boolean[bodyParamCounts[i]];
            }
            clearBools(unlockedFlags[i], false);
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
        byte trackCount = (byte) (bodyCount - 1);
        if (trackOpen == null) {
            trackOpen = new boolean[trackCount];
        }
        for (int i = 0; i < trackCount; i++) {
            trackOpen[i] = true;
        }
    }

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

    private void loadProgress() {
        RecordStore store = null;
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            byte[] record = (store = RecordStore.openRecordStore("nfsmw2dat", false)).getRecord(1);
            bytes = new ByteArrayInputStream(record);
            int version = (in = new DataInputStream(bytes)).readInt();
            if (version == 16) {
                careerStarted = in.readBoolean();
                soundEnabled = in.readBoolean();
                careerStage = in.readByte();
                int length = partIdB.length;
                for (byte i = 0; i < length; i++) {
                    carSlots[i] = in.readByte();
                    if (carSlots[i] != -1) {
                        carCount++;
                    } else {
                        removeValue(carOrder, i);
                    }
                }
                if (UnlockScene.isPorscheUnlocked()) {
                    carCount--;
                }
                cash = in.readInt();
                byte trackCount = (byte) (bodyCount - 1);
                for (int i = 0; i < trackCount; i++) {
                    trackOpen[i] = in.readBoolean();
                }
                for (int i = 0; i < length; i++) {
                    for (int j = 0; j < 6; j++) {
                        carUpgrades[i][j] = in.readByte();
                    }
                }
                for (byte i = 0; i < unlockedFlags.length; i++) {
                    for (byte j = 0; j < bodyParamCounts[i]; j++) {
                        unlockedFlags[i][j] = in.readBoolean();
                    }
                }
                for (int i = 0; i < carTotal; i++) {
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

    public final boolean saveProgress() {
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int length = partIdB.length;
            out.writeInt(16);
            out.writeBoolean(careerStarted);
            out.writeBoolean(soundEnabled);
            out.writeByte(careerStage);
            for (int i = 0; i < length; i++) {
                out.writeByte(carSlots[i]);
            }
            out.writeInt(cash);
            byte trackCount = (byte) (bodyCount - 1);
            for (int i = 0; i < trackCount; i++) {
                out.writeBoolean(trackOpen[i]);
            }
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < 6; j++) {
                    out.writeByte(carUpgrades[i][j]);
                }
            }
            for (byte i = 0; i < unlockedFlags.length; i++) {
                for (byte j = 0; j < bodyParamCounts[i]; j++) {
                    out.writeBoolean(unlockedFlags[i][j]);
                }
            }
            for (int i = 0; i < carTotal; i++) {
                out.writeInt(bestTimes[i]);
                out.writeInt(bestSpeeds[i]);
                out.writeInt(bestScores[i]);
            }
            byte[] data = bytes.toByteArray();
            if ((store = RecordStore.openRecordStore("nfsmw2dat", true)).getNumRecords() == 0) {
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
    public final void saveProgress(byte chapter, byte stage) {
        setUnlocked(chapter, stage);
        saveProgress();
    }

    // the race's best times and scores are kept in the progress store
    public static void saveRecords() {
        instance.saveProgress();
    }

    private void loadTrackData() {
        try {
            InputStream stream = resources.getResourceStream(59);
            DataInputStream in;
            byte count = (in = new DataInputStream(stream)).readByte();
            in.close();
            System.gc();
            short[] ids = new short[count];
            short[] secondIds = new short[count];
            short[] thirdIds = new short[count];
            short[][] groups = new short[count][];
            int[][] values = new int[count][];
            int[][] ratios = new int[count][];
            InputStream stream2 = resources.getResourceStream(59);
            DataInputStream in2;
            byte total = (in2 = new DataInputStream(stream2)).readByte();
            for (int i = 0; i < total; i++) {
                ids[i] = UpgradeTextIds.ids[in2.readByte()];
                secondIds[i] = UpgradeTextIds.ids[in2.readByte()];
                thirdIds[i] = UpgradeTextIds.ids[in2.readByte()];
                byte entries = in2.readByte();
                groups[i] = new short[entries];
                values[i] = new int[entries];
                ratios[i] = new int[entries];
                for (int j = 0; j < entries; j++) {
                    groups[i][j] = UpgradeTextIds.ids[in2.readByte()];
                    values[i][j] = in2.readInt();
                    ratios[i][j] = in2.readInt();
                }
            }
            in2.close();
            sceneIds = ids;
            sceneGroups = groups;
            sceneValues = values;
            ratioTable = ratios;
        } catch (Exception e) {
        }
    }

    public static short[] getSceneIds() {
        return sceneIds;
    }

    public static short[][] getSceneGroups() {
        return sceneGroups;
    }

    public static int[][] getSceneValues() {
        return sceneValues;
    }

    public static byte getCarUpgrade(int car, int stat) {
        return carUpgrades[car][stat];
    }

    public final void setCarUpgrade(int car, int stat, byte level) {
        cash -= FixedMath.mul(sceneValues[stat][level - 1], partValues[car]);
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

    public static int getBestTime(int car) {
        return bestTimes[car];
    }

    public static int getBestSpeed(int car) {
        return bestSpeeds[car];
    }

    public static int getBestScore(int car) {
        return bestScores[car];
    }

    public final void setBestTime(int time) {
        int best;
        if ((best = bestTimes[currentCar]) <= 0 || time < best) {
            bestTimes[currentCar] = time;
        }
    }

    public final void setBestSpeedMin(int speed) {
        int best;
        if ((best = bestSpeeds[currentCar]) == 0 || speed < best) {
            bestSpeeds[currentCar] = speed;
        }
    }

    public final void setBestSpeedMax(int speed) {
        int best;
        if ((best = bestSpeeds[currentCar]) == 0 || speed > best) {
            bestSpeeds[currentCar] = speed;
        }
    }

    public final void setBestScore(int score) {
        int best;
        if ((best = bestScores[currentCar]) == 0 || score > best) {
            bestScores[currentCar] = score;
        }
    }

    public final void addOwnedCar(byte car) {
        ownCar(car, true);
    }

    public final void ownCar(byte car, boolean pay) {
        if (pay) {
            cash = cash - partCosts[car];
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

    private void removeValue(byte[] values, byte value) {
        int length = partIdB.length;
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

    public static boolean isUnlocked(int stage, int event) {
        return unlockedFlags[stage][event];
    }

    public static void setUnlocked(int stage, int event) {
        unlockedFlags[stage][event] = true;
    }

    public final void setSelectedSlot(int slot) {
        selectedSlot = (byte) slot;
    }

    public final byte getSelectedSlot() {
        return selectedSlot;
    }

    public static void addCash(int amount) {
        if ((cash += amount) > 99999999) {
            cash = 99999999;
        }
    }

    private void loadCarData() {
        try {
            InputStream stream = resources.getResourceStream(107);
            DataInputStream in = new DataInputStream(stream);
            carTotal = in.readByte();
            in.close();
            System.gc();
            byte count;
            short[] modelsA = new short[count = carTotal];
            short[] modelsB = new short[count];
            int[] speeds = new int[count];
            short[] classes = new short[count];
            byte[] gears = new byte[count];
            int[] prices = new int[count];
            InputStream stream2 = resources.getResourceStream(107);
            DataInputStream in2;
            (in2 = new DataInputStream(stream2)).readByte();
            for (int i = 0; i < count; i++) {
                modelsA[i] = KeyMap.keyCodes[in2.readShort()];
                modelsB[i] = KeyMap.keyCodes[in2.readShort()];
                speeds[i] = in2.readInt();
                classes[i] = KeyMap.keyCodes[in2.readShort()];
                gears[i] = in2.readByte();
                prices[i] = in2.readInt();
            }
            in2.close();
            carModelA = modelsA;
            carModelB = modelsB;
            carSpeed = speeds;
            carClass = classes;
            carGears = gears;
            carPrice = prices;
        } catch (IOException e) {
        }
    }

    public final void setCurrentCar(int car) {
        currentCar = car;
    }

    public final int getCurrentCar() {
        return currentCar;
    }

    public final int getCarModelA() {
        return carModelA[currentCar];
    }

    public final int getCarModelB() {
        return carModelB[currentCar];
    }

    public final int getCarSpeed() {
        return carSpeed[currentCar];
    }

    public final short getCarClass() {
        return carClass[currentCar];
    }

    public final byte getCarGears(int car) {
        return carGears[car];
    }

    public final int getCarPrice(int car) {
        return carPrice[car];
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
                byte points = in.readByte();
                segments[i] = new int[points][4];
                for (int j = 0; j < points; j++) {
                    segments[i][j][0] = in.readInt();
                    segments[i][j][1] = in.readInt();
                    segments[i][j][2] = in.readInt();
                    segments[i][j][3] = in.readByte();
                }
            }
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

    public final int[][] getPathSegments(short code) {
        return pieceSegments[indexOfShort(code, pieceCodes)];
    }

    public final int[] getPathCorners(short code) {
        return pieceCorners[indexOfShort(code, pieceCodes)];
    }

    public final int getStartX() {
        return trackStartMin[currentCar];
    }

    public final int getStartY() {
        return trackStartMax[currentCar];
    }

    public final int getTrafficCount() {
        return trackTraffic[currentCar];
    }

    public final void drawSlotList(Graphics g, int x, int y, short[] menu, boolean highlight) {
        short selectedItem = getSelectedItem(menu);
        short selected = menu[5];
        int width = getVisibleWidth(3, menu) + 2;
        for (int i = 0; i < menu[0]; i++) {
            int font = 1;
            int rowY;
            int top = (rowY = y + (i << 4)) - 1;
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
            short part = (short) findPartIndex(menu[index + 8]);
            setTextInt(text, partIdA[part]);
            appendString(text, " ");
            appendTextId(text, menu[index + 8]);
            int rowY;
            int top = (rowY = y + (row << 4)) - 1;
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

    public final void drawSelectorRow(Graphics g, int x, int y, int width) {
        SpriteData.setPaletteColor(g, 100);
        g.fillRect(x, y, 3, 14);
        SpriteData.setPaletteColor(g, 108);
        g.fillRect(x + 3, y, width, 14);
    }

    public static void setCameraBounds(int fromX, int fromY, int fromW, int fromH, int toX, int toY, int toW, int toH,
            int duration) {
        startX = fromX;
        startY = fromY;
        startW = fromW;
        startH = fromH;
        endX = toX;
        endY = toY;
        endW = toW;
        endH = toH;
        transitionLength = duration;
        transitionElapsed = 0;
    }

    public static boolean isTransitionDone() {
        if (transitionElapsed >= transitionLength) {
            return true;
        }
        return false;
    }

    public static boolean isTransitionPastEnd() {
        if (transitionElapsed >= transitionLength + 200) {
            return true;
        }
        return false;
    }

    public static int getViewX() {
        return viewX;
    }

    public static int getViewY() {
        return viewY;
    }

    public static int getViewW() {
        return viewW - viewX;
    }

    public static int getViewH() {
        return viewH - viewY;
    }

    public static void setCameraTarget(int toX, int toY, int toW, int toH, int duration) {
        setCameraBounds(viewX, viewY, viewW, viewH, toX, toY, toW, toH, duration);
    }

    public final void centerCamera(int unused) {
        int centerX = viewX + viewW >> 1;
        int centerY = viewY + viewH >> 1;
        setCameraBounds(viewX, viewY, viewW, viewH, centerX, centerY, centerX, centerY, 200);
    }

    public static void stepTransition(int delta) {
        transitionElapsed += delta;
        int t = FixedMath.smoothStep(0, transitionLength, transitionElapsed);
        viewX = startX + FixedMath.mul(t, endX - startX);
        viewY = startY + FixedMath.mul(t, endY - startY);
        viewW = startW + FixedMath.mul(t, endW - startW);
        viewH = startH + FixedMath.mul(t, endH - startH);
        if (transitionElapsed > transitionLength + 200) {
            transitionElapsed = transitionLength + 200;
        }
    }

    public static void drawCamera(Graphics g) {
        drawCorners(g, viewX, viewY, viewW, viewH);
    }

    public static void setDrawOverlay(boolean draw) {
        drawOverlay = draw;
    }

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

    public static int getMenuRowHeight() {
        return lineHeight(3) + 4;
    }

    // a box laid out again starts its title unscrolled
    public static void refreshMenu() {
        slotIds[1] = -1;
        slotTimers[1] = 0L;
    }

    public final void setListBounds(int title, int textId, int width, int height) {
        listX = title;
        boxX = 5;
        boxY = 5;
        boxW = width;
        boxH = height;
        boxStyle = 7;
        arrowY = boxY + (lineHeight(3) + 4) + 2;
        textRight = width - 4;
        textBottom = height - (lineHeight(3) + 4) - 4;
        measureChars(textId, textRight);
        rowsPerPage = textBottom / lineHeight(1) + 2 - 1;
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

    public final void drawPagedList(Graphics g) {
        int arrowHeight = Math.max(lineHeight(2) - fontOffset(2), SpriteData.getFrameHeight(86, 0));
        int arrowWidth = SpriteData.getFrameWidth(86, 0);
        int rightArrowX;
        int pageX;
        int leftArrowX;
        int labelX = (leftArrowX = (pageX = (rightArrowX = boxStyle + textRight - 2 - arrowWidth) - 3 - 10) - 12 - 3
                - 2) - arrowWidth - 3;
        int labelY;
        int arrowTop = (labelY = arrowY + textBottom - arrowHeight) + 1;
        drawListBox(g, listX, boxX, boxY, boxW, boxH);
        drawMeasuredPart(1, boxStyle, arrowY, 20, listPage * rowsPerPage, rowsPerPage);
        drawTextId(102, 2, labelX, labelY, 24);
        if (listPage != 0) {
            SpriteData.drawFrame(g, 86, 0, leftArrowX, arrowTop);
        }
        PackedString text;
        (text = acquireText()).append(pageLabel);
        appendTextId(text, 103);
        text.append(pageCountLabel);
        drawPackedText(text, 2, pageX, labelY, 17);
        releaseTextObj(text);
        if (listPage != listPages - 1) {
            SpriteData.drawFrame(g, 87, 0, rightArrowX, arrowTop);
        }
    }

    public final void initPagedList(int title, int textId) {
        selectedRow = title;
        measureChars(textId, getWidth() - 20);
        int arrowHeight = Math.max(lineHeight(2) - fontOffset(2), SpriteData.getFrameHeight(86, 0));
        int rowHeight = lineHeight(1);
        int available = getHeight() - SpriteData.getFrameHeight(30, 0);
        int headerRow = lineHeight(1);
        int space;
        int rows = (space = available - (lineHeight(3) + 2 + (headerRow >> 1) + (headerRow >> 2)) - arrowHeight
                - rowHeight) / rowHeight;
        if (space % rowHeight != 0) {
            rows--;
        }
        pageIndexA = 0;
        pageCountA = (measureBuffer[0] + rows - 1) / rows;
        rowsA = rows;
        if (pageLabelB == null || pageCountLabelB == null) {
            pageLabelB = new PackedString(2);
            pageCountLabelB = new PackedString(2);
        }
        formatNumber(pageIndexA + 1, false, pageLabelB);
        formatNumber(pageCountA, false, pageCountLabelB);
        layoutRows(true, getWidth() - 10 + 2 + 1, rowsA + 1, 1);
    }

    public final int handlePagerKey(int keys) {
        if ((keys & 0x8010) != 0 && pageIndexA > 0) {
            clearKeyBits(32784);
            pageIndexA--;
        } else if ((keys & 0x10040) != 0 && pageIndexA < pageCountA - 1) {
            clearKeyBits(65600);
            pageIndexA++;
        }
        formatNumber(pageIndexA + 1, false, pageLabelB);
        return pageIndexA;
    }

    public final void layoutRows(boolean unused, int width, int rows, int unusedStep) {
        int glyphHeight = fontHeight(1);
        int rowHeight;
        int gap = (rowHeight = lineHeight(1)) - glyphHeight;
        int height = getHeight();
        // drop rows until the box fits above the soft key bar
        while (height >= getHeight() - SpriteData.getFrameHeight(30, 0)) {
            if ((height = fontHeight(3) + 4 + 1 + 4 + (rows * rowHeight - gap) + 4 + 1) >= getHeight()
                    - SpriteData.getFrameHeight(30, 0)) {
                rows--;
            }
        }
        fixedX = width << 16;
        fixedY = height << 16;
        stepCount = 1;
        rollWidth = fixedX;
        rollHeight = fixedY;
        stepFixed = lineHeight(stepCount) << 16;
    }

    public final int getFixedY() {
        return fixedY >> 16;
    }

    public final int getFixedX() {
        return fixedX >> 16;
    }

    public final int getStepCount() {
        return stepCount;
    }

    public final int getRollX() {
        return rollWidth >> 16;
    }

    public final void drawSelector(Graphics g, int title, int centerX, int centerY, int unused) {
        int width = rollWidth >> 16;
        int height = rollHeight >> 16;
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
        int rowHeight = lineHeight(stepCount);
        int topLine = boxTop;
        int headerLine = boxTop + header;
        if (title != -1) {
            SpriteData.setPaletteColor(g, 114);
            g.fillRect(boxLeft, boxTop, boxWidth, header);
            int visible = width - 6;
            // titles wider than the box scroll in text slot 1
            if (1 < slotIds.length) {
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
        int lineY = boxTop + header + 1 + 4 + fontHeight(stepCount) - rowHeight + 1;
        SpriteData.setPaletteColor(g, 117);
        for (; lineY < boxTop + height; lineY = lineY + rowHeight + (stepFixed >> 16)) {
            g.fillRect(boxLeft, lineY, boxWidth, rowHeight);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        SpriteData.setPaletteColor(g, 0);
        g.fillRect(boxLeft, top + height - 1, boxWidth, 1);
        barX = boxLeft;
        barY = boxTop + header + 1 + 4;
        barBottom = top + height - 4;
    }

    public final void drawPagedMenu(Graphics g) {
        int centerX = getWidth() >> 1;
        int centerY = (getHeight() >> 1) - 6;
        drawSelector(g, selectedRow, centerX, centerY, 3);
        int rows = rowsA;
        int textX = barX + 5;
        int textY = barY;
        int bottom = barBottom;
        int width = rollWidth >> 16;
        int arrowWidth = SpriteData.getFrameWidth(86, 0);
        int labelY = bottom;
        int arrowTop = bottom - 8;
        int rightArrowX;
        int pageX;
        int leftArrowX;
        int labelX = (leftArrowX = (pageX = (rightArrowX = textX + width - arrowWidth - 10) - 10 - 2) - arrowWidth
                - 10 - 2) - arrowWidth - 2;
        drawMeasuredPart(1, textX, textY, 20, pageIndexA * rows, rows);
        drawTextId(102, 2, labelX, labelY, 72);
        if (pageIndexA != 0) {
            SpriteData.drawFrame(g, 86, 0, leftArrowX, arrowTop);
        }
        PackedString text;
        (text = acquireText()).append(pageLabelB);
        appendTextId(text, 103);
        text.append(pageCountLabelB);
        drawPackedText(text, 2, pageX, labelY, 65);
        releaseTextObj(text);
        if (pageIndexA != pageCountA - 1) {
            SpriteData.drawFrame(g, 87, 0, rightArrowX, arrowTop);
        }
    }

    public final void drawSelectorAt(Graphics g, int title, int x, int y) {
        drawSelector(g, title, x + (rollWidth >> 16 >> 1), y + (rollHeight >> 16 >> 1), 3);
    }

    public final void drawSideBars(Graphics g) {
        int leftSlot = keyToSoftSlot(softRightCode);
        int rightSlot = keyToSoftSlot(softLeftCode);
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
        if (softRightCode == 2048) {
            SpriteData.drawFrame(g, 6, 0, 0, height - SpriteData.getFrameHeight(30, 0) - 2 - SpriteData.getFrameHeight(6, 0));
        }
        if (rightSlot != -1) {
            SpriteData.drawFrame(g, 31, 0, width, height);
            SpriteData.drawFrame(g, 29, rightSlot, rightX + 2, bottom);
        }
    }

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
        int segment;
        SpriteData.drawFrame(g, 74, 0, barLeft - (segment = SpriteData.getFrameWidth(74, 0) - 2), barTop);
        for (int x = 0; x < filled; x += segment) {
            SpriteData.drawFrame(g, 74, 0, barLeft + x, barTop);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void loadTuningData() {
        try {
            InputStream stream = resources.getResourceStream(45);
            DataInputStream in;
            byte count;
            int[][] stats = new int[count = (in = new DataInputStream(stream)).readByte()][4];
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

    private void loadPartData() {
        try {
            InputStream stream = resources.getResourceStream(8);
            DataInputStream in;
            int count = (in = new DataInputStream(stream)).readUnsignedByte();
            in.close();
            System.gc();
            short[] newPartIdA = new short[count];
            short[] newPartIdB = new short[count];
            short[] newPartKindA = new short[count];
            short[] newPartKindB = new short[count];
            short[] newPartKindC = new short[count];
            short[] newPartKindD = new short[count];
            short[] newPartKindE = new short[count];
            short[] newPartKindF = new short[count];
            int[] newPartCosts = new int[count];
            int[] newPartValues = new int[count];
            int[] newPartFlags = new int[count];
            int[][] newPartSlots = new int[count][];
            int[] newPartStepB = new int[count];
            int[] newPartStepA = new int[count];
            int[] newPartMaxA = new int[count];
            int[] newPartMaxB = new int[count];
            int[] newPartMaxC = new int[count];
            int[] newPartMaxD = new int[count];
            int[] newPartRates = new int[count];
            int[] newPartLimitA = new int[count];
            int[] newPartLimitB = new int[count];
            int[] newPartOffA = new int[count];
            int[] newPartOffB = new int[count];
            int[] newPartDeltaA = new int[count];
            int[] newPartXA = new int[count];
            int[] newPartYA = new int[count];
            int[] newPartZA = new int[count];
            int[] newPartXB = new int[count];
            int[] newPartYB = new int[count];
            int[] newPartZB = new int[count];
            int[] newPartTierA = new int[count];
            int[] newPartTierB = new int[count];
            int[] newPartTierC = new int[count];
            int[] newPartTierD = new int[count];
            int[] newPartTierE = new int[count];
            int[] newPartTierF = new int[count];
            int[] newPartTierG = new int[count];
            byte[] newBodyKeys = new byte[count];
            int[][] newBodyParams = new int[count][];
            int[][] newBodyValues = new int[count][];
            int[][] newBodyExtras = new int[count][];
            InputStream stream2 = resources.getResourceStream(8);
            DataInputStream in2;
            int total = (in2 = new DataInputStream(stream2)).readUnsignedByte();
            for (int i = 0; i < total; i++) {
                newPartIdA[i] = CarDataIds.ids[in2.readUnsignedByte()];
                newPartIdB[i] = CarDataIds.ids[in2.readUnsignedByte()];
                newPartKindA[i] = CarDataIds.ids[in2.readUnsignedByte()];
                newPartKindB[i] = CarDataIds.ids[in2.readUnsignedByte()];
                newPartKindC[i] = CarDataIds.ids[in2.readUnsignedByte()];
                newPartKindD[i] = CarDataIds.ids[in2.readUnsignedByte()];
                newPartKindE[i] = CarDataIds.ids[in2.readUnsignedByte()];
                newPartKindF[i] = CarDataIds.ids[in2.readUnsignedByte()];
                newPartCosts[i] = in2.readInt();
                newPartValues[i] = in2.readInt();
                newPartFlags[i] = in2.readInt();
                int[] slots = new int[4];
                for (int j = 0; j < 4; j++) {
                    slots[j] = in2.readInt();
                }
                newPartSlots[i] = slots;
                newPartStepB[i] = slots[3] - slots[1];
                newPartStepA[i] = slots[2] - slots[0];
                newPartMaxA[i] = in2.readInt();
                newPartMaxB[i] = in2.readInt();
                newPartMaxC[i] = in2.readInt();
                newPartMaxD[i] = in2.readInt();
                newPartRates[i] = in2.readInt();
                newPartLimitA[i] = in2.readInt();
                newPartLimitB[i] = in2.readInt();
                newPartOffA[i] = in2.readInt();
                newPartOffB[i] = in2.readInt();
                newPartDeltaA[i] = in2.readInt();
                newPartXA[i] = in2.readInt();
                newPartYA[i] = in2.readInt();
                newPartZA[i] = in2.readInt();
                newPartXB[i] = in2.readInt();
                newPartYB[i] = in2.readInt();
                newPartZB[i] = in2.readInt();
                newPartTierA[i] = in2.readInt();
                newPartTierB[i] = in2.readInt();
                newPartTierC[i] = in2.readInt();
                newPartTierD[i] = in2.readInt();
                newPartTierE[i] = in2.readInt();
                newPartTierF[i] = in2.readInt();
                newPartTierG[i] = in2.readInt();
                byte entries = in2.readByte();
                newBodyKeys[i] = (byte) entries;
                newBodyParams[i] = new int[entries];
                newBodyValues[i] = new int[entries];
                newBodyExtras[i] = new int[entries];
                for (int j = 0; j < entries; j++) {
                    newBodyParams[i][j] = in2.readInt();
                    newBodyExtras[i][j] = in2.readInt();
                    if (j == 0) {
                        newBodyValues[i][j] = 0;
                    } else {
                        newBodyValues[i][j] = FixedMath.mul(newBodyExtras[i][j - 1], 54591);
                    }
                }
            }
            in2.close();
            partIdA = newPartIdA;
            partIdB = newPartIdB;
            partKindA = newPartKindA;
            partKindB = newPartKindB;
            partKindC = newPartKindC;
            partKindD = newPartKindD;
            partKindE = newPartKindE;
            partKindF = newPartKindF;
            partCosts = newPartCosts;
            partValues = newPartValues;
            partFlags = newPartFlags;
            partSlots = newPartSlots;
            partStepB = newPartStepB;
            partStepA = newPartStepA;
            partMaxA = newPartMaxA;
            partMaxB = newPartMaxB;
            partMaxC = newPartMaxC;
            partMaxD = newPartMaxD;
            partRates = newPartRates;
            partLimitA = newPartLimitA;
            partLimitB = newPartLimitB;
            partOffA = newPartOffA;
            partOffB = newPartOffB;
            partDeltaA = newPartDeltaA;
            partXA = newPartXA;
            partYA = newPartYA;
            partZA = newPartZA;
            partXB = newPartXB;
            partYB = newPartYB;
            partZB = newPartZB;
            partTierA = newPartTierA;
            partTierB = newPartTierB;
            partTierC = newPartTierC;
            partTierD = newPartTierD;
            partTierE = newPartTierE;
            partTierF = newPartTierF;
            partTierG = newPartTierG;
            bodyKeys = newBodyKeys;
            bodyParams = newBodyParams;
            bodyValues = newBodyValues;
            bodyExtras = newBodyExtras;
        } catch (Exception e) {
        }
    }

    public final int getPartCount() {
        return partIdB.length;
    }

    public final short getPartId(int index) {
        return partIdB[index];
    }

    public final short getPartKey(int index) {
        return partKindA[index];
    }

    public final int pickRandomSlot(int stage) {
        int first;
        int second;
        switch (stage) {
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
        byte[] codes = bodyCodes[stage];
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

    public final byte findPartIndex(short id) {
        int length = partIdB.length;
        for (byte i = 0; i != length; i++) {
            if (partIdB[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public final int getPartCost(int index) {
        return partCosts[index];
    }

    public final int getPartValue(int index) {
        return partValues[index];
    }

    public final int countSelected() {
        int count = 0;
        for (int i = 0; i < partFlags.length; i++) {
            if (isPartSelected(i)) {
                count++;
            }
        }
        return count;
    }

    public final boolean isPartSelected(int index) {
        if ((partFlags[index] & 1) != 0) {
            return true;
        }
        return false;
    }

    public final short getPartB(int index) {
        return partKindB[index];
    }

    public final short getPartC(int index) {
        return partKindC[index];
    }

    public final short getPartD(int index) {
        return partKindD[index];
    }

    public final short getPartE(int index) {
        return partKindE[index];
    }

    public final short getPartF(int index) {
        return partKindF[index];
    }

    public final int countSlot(int kind) {
        int count = 0;
        for (int i = 0; i < partKindF.length; i++) {
            if (partKindF[i] == kind) {
                count++;
            }
        }
        return count;
    }

    public final int findSlot(int kind, int nth, int exclude) {
        int found = 0;
        for (int i = 0; i < partKindF.length; i++) {
            if (partKindF[i] == kind && exclude != i && found++ == nth) {
                return i;
            }
        }
        return -1;
    }

    public final int[] getPartSlotsRow(int index) {
        return partSlots[index];
    }

    public final int getPartMax(int index) {
        return partStepA[index];
    }

    public final int getPartMin(int index) {
        return partStepB[index];
    }

    public final int getPartMid(int index) {
        return partMaxA[index];
    }

    public final int getPartWeight(int index) {
        return partRates[index];
    }

    public final int getPartStep(int index) {
        return partLimitB[index];
    }

    public final int getPartTier(int index) {
        return partTierA[index];
    }

    public final int getPartSub(int index) {
        return partTierE[index];
    }

    public final int getPartAlt(int index) {
        return partTierF[index];
    }

    public final int getPartBonus(int index) {
        return partTierG[index];
    }

    public final int getAcceleration(int index) {
        return partTierB[index];
    }

    public final int getSteering(int index) {
        return partTierC[index];
    }

    public final byte getCurrentEntry() {
        return bodyKeys[carIndex];
    }

    public final byte getEntryKind(int index) {
        return bodyKeys[index];
    }

    public final int getEntryFirst(int index) {
        return bodyParams[index][0];
    }

    public final int[] getEntryRow(int index) {
        return bodyParams[index];
    }

    public final int[] getEntryRows(int index) {
        return bodyValues[index];
    }

    public final int[] getEntryValues(int index) {
        return bodyExtras[index];
    }

    public final int getEntryValue(int index, byte entry) {
        return bodyExtras[index][entry];
    }

    private void loadBodyData() {
        try {
            InputStream stream = resources.getResourceStream(40);
            DataInputStream in;
            byte count = (in = new DataInputStream(stream)).readByte();
            in.close();
            System.gc();
            bodyA = new short[count];
            bodyB = new short[count];
            bodyC = new short[count];
            bodyD = new short[count];
            bodyE = new int[count];
            InputStream stream2 = resources.getResourceStream(40);
            DataInputStream in2;
            byte total = (in2 = new DataInputStream(stream2)).readByte();
            for (int i = 0; i < total; i++) {
                bodyA[i] = CodeLookup.decompTable[in2.readShort()];
                bodyB[i] = CodeLookup.decompTable[in2.readShort()];
                bodyC[i] = (short) in2.readByte();
                bodyD[i] = in2.readShort();
                bodyE[i] = in2.readInt();
            }
            in2.close();
        } catch (Exception e) {
        }
    }

    public final int getBodyB(int index) {
        return bodyB[index];
    }

    public final int getBodyC(int index) {
        return bodyC[index];
    }

    public final int getBodyD(int index) {
        return bodyD[index];
    }

    public final int getBodyE(int index) {
        return bodyE[index];
    }

    public final short getPaintModelId(int index) {
        return bodyA[index];
    }

    public final int getCarIndex() {
        return carIndex;
    }

    public final void setCurrentCarIdx(int index) {
        carIndex = index;
    }

    public final Node[] buildCarNodes(int car, Node body, Node wheel, Node overlay, Node wreck, Node firstPair,
            Node secondPair, Node thirdPair, Node shadow, boolean showroom) {
        Node[] nodes = new Node[25];
        int height = partMaxA[car];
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
            int px = partXA[car];
            int py = partYA[car];
            int pz = partZA[car];
            Group parent = (Group) nodes[4];
            Node left = cloneNode(firstPair);
            nodes[16] = left;
            parent.addChild(left);
            setTranslationFixed(left, px, py, pz);
            Node right = cloneNode(left);
            nodes[17] = right;
            parent.addChild(right);
            setTranslationFixed(right, -px, py, pz);
        }
        if (secondPair != null) {
            int px = partOffA[car];
            int py = partOffB[car];
            int pz = partDeltaA[car];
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
            int px = partXB[car];
            int py = partYB[car];
            int pz = partZB[car];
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
        int frontX = partMaxB[car];
        int frontY = partMaxC[car];
        int frontZ = partMaxD[car];
        int rearX = partRates[car];
        int rearY = partLimitA[car];
        int rearZ = partLimitB[car];
        Node frontLeft = cloneNode(wheel);
        nodes[10] = frontLeft;
        Group frontLeftHub;
        setOrientationFixed(frontLeftHub = new Group(), 11796480, 0, 65536);
        setTranslationFixed(frontLeftHub, frontX, frontY, frontZ);
        nodes[23] = frontLeftHub;
        frontLeftHub.addChild(frontLeft);
        wheels.addChild(frontLeftHub);
        Node frontRight = cloneNode(wheel);
        nodes[11] = frontRight;
        Group frontRightHub;
        setTranslationFixed(frontRightHub = new Group(), -frontX, frontY, frontZ);
        setOrientationFixed(frontRightHub, 0, 0, 65536);
        nodes[22] = frontRightHub;
        frontRightHub.addChild(frontRight);
        wheels.addChild(frontRightHub);
        Node rearLeft = cloneNode(wheel);
        nodes[9] = rearLeft;
        Group rearLeftHub;
        setTranslationFixed(rearLeftHub = new Group(), rearX, rearY, rearZ);
        setOrientationFixed(rearLeftHub, 11796480, 0, 65536);
        nodes[21] = rearLeftHub;
        rearLeftHub.addChild(rearLeft);
        wheels.addChild(rearLeftHub);
        Node rearRight = cloneNode(wheel);
        nodes[8] = rearRight;
        Group rearRightHub;
        setTranslationFixed(rearRightHub = new Group(), -rearX, rearY, rearZ);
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

    public static final void applyWheelSpin(int angle, Node[] nodes) {
        setOrientationFixed(nodes[22], angle, 0, 65536);
        setOrientationFixed(nodes[23], angle + 11796480, 0, 65536);
    }

    public static final void applyWheelSteer(int angle, Node[] nodes) {
        setOrientationFixed(nodes[11], angle, 65536, 0);
        setOrientationFixed(nodes[10], -angle, 65536, 0);
        setOrientationFixed(nodes[8], angle, 65536, 0);
        setOrientationFixed(nodes[9], -angle, 65536, 0);
    }

    public static final void applySuspension(int second, int first, Node[] nodes) {
        int secondScale = (int) (second * 0.1F);
        int firstScale = (int) (first * 0.1F);
        Node node;
        if ((node = nodes[18]) != null) {
            Node other = nodes[19];
            setUniformScale(node, secondScale);
            setUniformScale(other, secondScale);
        }
        Node firstNode;
        if ((firstNode = nodes[16]) != null) {
            Node other = nodes[17];
            setUniformScale(firstNode, firstScale);
            setUniformScale(other, firstScale);
        }
    }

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

    private void loadDamageData() {
        try {
            InputStream stream = resources.getResourceStream(20);
            DataInputStream in;
            byte count = (in = new DataInputStream(stream)).readByte();
            bodyCount = count;
            in.close();
            System.gc();
            bodyKind = new short[count];
            bodyFlags = new int[count];
            bodyParamCounts = new byte[count];
            bodyCodes = new byte[count][];
            bodyParts = new byte[count][];
            bodyWeights = new byte[count][];
            bodyAmounts = new int[count][];
            bodyValuesS = new short[count][];
            bodyFirstValues = new int[count][];
            bodySecondValues = new int[count][];
            bodyThirdValues = new int[count][];
            bodyFirstBytes = new byte[count][];
            bodySecondBytes = new byte[count][];
            bodySeries = new int[count][][];
            bodyPoints = new short[count][][][][];
            InputStream stream2 = resources.getResourceStream(20);
            DataInputStream in2;
            (in2 = new DataInputStream(stream2)).readByte();
            for (int i = 0; i < count; i++) {
                bodyKind[i] = Closeable.SEQUENCE_A[in2.readByte()];
                bodyFlags[i] = in2.readInt();
                byte entries = in2.readByte();
                bodyParamCounts[i] = entries;
                bodyCodes[i] = new byte[entries];
                bodyParts[i] = new byte[entries];
                bodyWeights[i] = new byte[entries];
                bodyAmounts[i] = new int[entries];
                bodyValuesS[i] = new short[entries];
                bodyFirstValues[i] = new int[entries];
                bodySecondValues[i] = new int[entries];
                bodyThirdValues[i] = new int[entries];
                bodyFirstBytes[i] = new byte[entries];
                bodySecondBytes[i] = new byte[entries];
                bodySeries[i] = new int[entries][];
                bodyPoints[i] = new short[entries][][][];
                for (int j = 0; j < entries; j++) {
                    bodyCodes[i][j] = in2.readByte();
                    bodyParts[i][j] = (byte) Closeable.SEQUENCE_A[in2.readByte()];
                    bodyWeights[i][j] = in2.readByte();
                    bodyAmounts[i][j] = in2.readInt();
                    in2.readShort();
                    bodyValuesS[i][j] = in2.readShort();
                    bodyFirstValues[i][j] = in2.readInt();
                    bodySecondValues[i][j] = in2.readInt();
                    bodyThirdValues[i][j] = in2.readInt();
                    bodyFirstBytes[i][j] = in2.readByte();
                    bodySecondBytes[i][j] = in2.readByte();
                    bodyPoints[i][j] = new short[5][][];
                    byte groups = in2.readByte();
                    for (int k = 0; k < groups; k++) {
                        byte group = in2.readByte();
                        byte points = in2.readByte();
                        bodyPoints[i][j][group] = new short[points][];
                        for (int p = 0; p < points; p++) {
                            bodyPoints[i][j][group][p] = new short[2];
                            bodyPoints[i][j][group][p][0] = Closeable.SEQUENCE_B[in2.readByte()];
                            bodyPoints[i][j][group][p][1] = Closeable.SEQUENCE_C[in2.readByte()];
                        }
                    }
                    byte seriesLength = in2.readByte();
                    bodySeries[i][j] = new int[seriesLength];
                    for (int k = 0; k < seriesLength; k++) {
                        bodySeries[i][j][k] = Closeable.SEQUENCE_D[in2.readByte()];
                    }
                }
            }
            in2.close();
        } catch (Exception e) {
        }
    }

    public final byte getBodyCountValue() {
        return bodyCount;
    }

    public final byte getLastBody() {
        return (byte) (bodyCount - 1);
    }

    public final short getBodyKey(int index) {
        return bodyKind[index];
    }

    public static short getModeLabel(int mode) {
        return modeLabels[mode];
    }

    public final byte getBodyParamCount(int index) {
        return bodyParamCounts[index];
    }

    public final byte getBodyParam(int index, int entry) {
        return bodyCodes[index][entry];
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

    public final byte getBodyPart(int index, int entry) {
        return bodyParts[index][entry];
    }

    public final byte getBodyWeight(int index, int entry) {
        return bodyWeights[index][entry];
    }

    public final int getBodyDamage(int index, int entry) {
        int amount;
        if (unlockedFlags[index][entry]) {
            amount = FixedMath.mul(bodyAmounts[index][entry], 16384);
        } else {
            amount = bodyAmounts[index][entry];
        }
        return amount / 2;
    }

    public final short getBodyValue(int index, int entry) {
        return bodyValuesS[index][entry];
    }

    public final byte getCurrentBodyParam() {
        return getBodyParam(levelRow, levelCol);
    }

    public final short getCurrentBodyValue() {
        return bodyValuesS[levelRow][levelCol];
    }

    public final int getCurrentFirstValue() {
        return bodyFirstValues[levelRow][levelCol];
    }

    public final int getCurrentSecondValue() {
        return bodySecondValues[levelRow][levelCol];
    }

    public final int getCurrentThirdValue() {
        return bodyThirdValues[levelRow][levelCol];
    }

    public final int getCurrentFirstByte() {
        return bodyFirstBytes[levelRow][levelCol];
    }

    public final int getCurrentSecondByte() {
        return bodySecondBytes[levelRow][levelCol];
    }

    public final int getDifficulty() {
        return bodyWeights[levelRow][levelCol];
    }

    public final int[] getCurrentSeries() {
        return bodySeries[levelRow][levelCol];
    }

    public final short[][][] getCurrentPoints() {
        return bodyPoints[levelRow][levelCol];
    }

    public final void setCurrentState(int mode, int row, int col) {
        worldMode = mode;
        levelRow = (byte) row;
        levelCol = (byte) col;
        topSpeed = partTierA[carIndex];
        accel = partTierB[carIndex];
        handling = partTierC[carIndex];
        nitro = partTierD[carIndex];
        bodyKit = partTierE[carIndex];
        grip = partTierF[carIndex];
        damage = partTierG[carIndex];
        upgradeA = cloneInts(bodyParams[carIndex]);
        upgradeC = bodyValues[carIndex];
        upgradeB = cloneInts(bodyExtras[carIndex]);
        massScale = 65536;
        if (isState3()) {
            topSpeed = FixedMath.mul(topSpeed, getCurrentUpgradeValue(2));
            int firstScale = getCurrentUpgradeValue(1);
            int secondScale = getCurrentUpgradeValue(0);
            byte entries = getCurrentEntry();
            for (int i = 0; i < entries; i++) {
                upgradeA[i] = FixedMath.mul(upgradeA[i], firstScale);
                upgradeB[i] = FixedMath.mul(upgradeB[i], secondScale);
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

    public final int getDamage() {
        return damage;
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

    public final int[] getUpgradeA() {
        return upgradeA;
    }

    public final int[] getUpgradeC() {
        return upgradeC;
    }

    public final int[] getUpgradeB() {
        return upgradeB;
    }

    private int getCurrentUpgradeValue(int stat) {
        return getUpgradeValue(stat, carIndex);
    }

    public final int getUpgradeValue(int stat, int car) {
        return getScale(stat, carUpgrades[car][stat]);
    }

    public static int getScale(int stat, int level) {
        if (level > 0) {
            return ratioTable[stat][level - 1];
        }
        return 65536;
    }

    public final boolean isState3() {
        if (worldMode == 3) {
            return true;
        }
        return false;
    }

    public final boolean isState0() {
        if (worldMode == 0) {
            return true;
        }
        return false;
    }

    public final byte getCurrentRow() {
        return levelRow;
    }

    public final byte getCurrentCol() {
        return levelCol;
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

    public static void transformVector(Transform transform, int[] vector) {
        float[] values = vectorA;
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

    public static void projectNode(Node from, Node to, int[] vector) {
        Transform transform = transformA;
        from.getTransformTo(to, transform);
        transformVector(transform, vector);
    }

    public static void setNodeTexture(Node node, Image2D image) {
        if (node instanceof Mesh) {
            Mesh mesh;
            Appearance appearance;
            if ((appearance = (mesh = (Mesh) node).getAppearance(0)) == null && image != null) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            if (appearance != null) {
                Texture2D texture;
                if ((texture = appearance.getTexture(0)) == null) {
                    if (image != null) {
                        Texture2D created;
                        (created = new Texture2D(image)).setBlending(228);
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
            Group group;
            int childCount = (group = (Group) node).getChildCount();
            for (int i = 0; i < childCount; i++) {
                setNodeTexture(group.getChild(i), image);
            }
        }
    }

    public static Image2D getNodeTexture(Node node) {
        if (node instanceof Mesh) {
            Appearance appearance;
            Texture2D texture;
            if ((appearance = ((Mesh) node).getAppearance(0)) != null
                    && (texture = appearance.getTexture(0)) != null) {
                return texture.getImage();
            }
        } else if (node instanceof Group) {
            Group group;
            int childCount = (group = (Group) node).getChildCount();
            for (int i = 0; i < childCount; i++) {
                Image2D image;
                if ((image = getNodeTexture(group.getChild(i))) != null) {
                    return image;
                }
            }
        }
        return null;
    }

    public static void setNodeFlags(Node node, int flags) {
        Mesh mesh;
        if ((mesh = node instanceof Mesh ? (Mesh) node : null) != null) {
            Appearance appearance = mesh.getAppearance(0);
            if ((flags & 4) != 0 && appearance != null) {
                appearance = (Appearance) appearance.duplicate();
                mesh.setAppearance(0, appearance);
            } else if (appearance == null && (flags & 0xf) != 0) {
                appearance = new Appearance();
                mesh.setAppearance(0, appearance);
            }
            CompositingMode compositing;
            if ((compositing = appearance != null ? appearance.getCompositingMode() : null) == null
                    && (flags & 9) != 0) {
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
            Group group;
            int childCount = (group = (Group) node).getChildCount();
            for (int i = 0; i < childCount; i++) {
                setNodeFlags(group.getChild(i), flags);
            }
        }
    }

    public static Node detachNode(Node node) {
        if (node != null && node.getParent() != null) {
            ((Group) node.getParent()).removeChild(node);
        }
        return node;
    }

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
        float forwardZ;
        float sideX = -(forwardZ = dz * invLength);
        float sideZ = forwardX;
        float invSide = 1.0F / (float) Math.sqrt(sideX * sideX + sideZ * sideZ);
        float rightX = sideX * invSide;
        float rightZ;
        float upX = -((rightZ = sideZ * invSide) * forwardY);
        float upY = rightZ * forwardX - rightX * forwardZ;
        float upZ = rightX * forwardY;
        float[] matrix;
        (matrix = matrixBuffer)[0] = rightX;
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

    public static void getViewMatrix(Camera camera, Transform view, Transform result) {
        camera.getProjection(result);
        Transform inverse;
        (inverse = transformB).set(view);
        inverse.invert();
        result.postMultiply(inverse);
    }

    public static void projectPoint(int[] out, int[] point, int width, int height, Transform transform) {
        float[] values;
        (values = vectorA)[0] = point[0] * 1.5258789e-05F;
        values[1] = point[1] * 1.5258789e-05F;
        values[2] = point[2] * 1.5258789e-05F;
        values[3] = 1.0F;
        transform.transform(values);
        float w;
        if ((w = values[3] * 1.5F) > 0.0F) {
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

    public static Node cloneNode(Node node) {
        Node copy = null;
        if (node instanceof Mesh) {
            Mesh mesh;
            VertexBuffer vertexBuffer = (mesh = (Mesh) node).getVertexBuffer();
            int submeshCount;
            IndexBuffer[] buffers = new IndexBuffer[submeshCount = mesh.getSubmeshCount()];
            Appearance[] appearances = new Appearance[submeshCount];
            for (int i = 0; i < submeshCount; i++) {
                buffers[i] = mesh.getIndexBuffer(i);
                appearances[i] = mesh.getAppearance(i);
            }
            copy = new Mesh(vertexBuffer, buffers, appearances);
        } else if (node instanceof Group) {
            Group group = new Group();
            Group source;
            int childCount = (source = (Group) node).getChildCount();
            for (int i = 0; i < childCount; i++) {
                group.addChild(cloneNode(source.getChild(i)));
            }
            copy = group;
        }
        copy.setUserID(node.getUserID());
        float[] values = vectorA;
        node.getTranslation(values);
        copy.setTranslation(values[0], values[1], values[2]);
        node.getOrientation(values);
        copy.setOrientation(values[0], values[1], values[2], values[3]);
        node.getScale(values);
        copy.setScale(values[0], values[1], values[2]);
        int trackCount = node.getAnimationTrackCount();
        for (int i = 0; i < trackCount; i++) {
            copy.addAnimationTrack(node.getAnimationTrack(i));
        }
        return copy;
    }

    public final int getKeyType(int id) {
        if (id != 48 && id != 53 && id != 15 && id != 21 && id != 41 && id != 44 && id != 6) {
            if (id != 54 && id != 56 && id != 57 && id != 55) {
                if (id != 19 && id != 42 && id != 26 && id != 47) {
                    short[] slots = partKindF;
                    if (indexOfShortFrom(id, slots, 0) != -1) {
                        return 1;
                    }
                    for (int i = 0; i < partKindB.length; i++) {
                        short kind = partKindB[i];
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
            int width;
            if ((width = measureString(menu[i + 8], 3)) > widest) {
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

    public static void findAndSelect(short[] menu, short item) {
        for (int i = menu[0] - 1; i >= 0; i--) {
            if (menu[i + 8] == item) {
                menu[5] = (short) i;
                return;
            }
        }
        menu[5] = 0;
    }

    public static void moveNext(short[] menu) {
        menu[5] = (short) ((menu[5] + 1) % menu[0]);
        if (menu[5] >= menu[6] + menu[7]) {
            menu[6] = (short) (menu[5] - menu[7] + 1);
        }
        if (menu[5] < menu[6]) {
            menu[6] = menu[5];
        }
    }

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

    public final int getBarX() {
        return barX;
    }

    public final int getBarY() {
        return barY;
    }

    public final int getFirstUnused() {
        for (int i = 0; i < trackOpen.length; i++) {
            if (trackOpen[i]) {
                return i;
            }
        }
        return trackOpen.length;
    }

    public final void markTrackDone(int track) {
        trackOpen[track] = false;
    }

    // the boss race of a chapter is won: the next chapter is open (the last chapter has none)
    public final void unlockChapter(byte chapter) {
        if (chapter < trackOpen.length) {
            markTrackDone(chapter);
        }
    }

    public final boolean isCarComplete(int stage) {
        int i = 0;
        while (true) {
            if (i >= bodyParamCounts[stage]) {
                return true;
            }
            if (bodyCodes[stage][i] != 7 && !unlockedFlags[stage][i]) {
                return false;
            }
            i++;
        }
    }

    public final boolean isPrevIncomplete(int stage) {
        if (stage > 0) {
            stage--;
            int previous = stage;
            int i = 0;
            int index;
            while (true) {
                if (i >= bodyParamCounts[stage]) {
                    index = 0;
                    break;
                }
                if (bodyCodes[stage][i] == 7) {
                    index = i;
                    break;
                }
                i++;
            }
            if (!unlockedFlags[previous][index]) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final boolean isAllDone(int stage) {
        byte count = bodyParamCounts[stage];
        for (byte i = 0; i < count; i++) {
            if (getBodyParam(stage, i) != 7 && !unlockedFlags[stage][i]) {
                return false;
            }
        }
        return true;
    }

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
