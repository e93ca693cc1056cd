package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene extends BaseScreen {
    private static final int[] scratchX = new int[4];
    private static final int[] scratchY = new int[4];
    private static final int[] scratchZ = new int[4];
    private static final int[] scratchW = new int[4];
    public static final Transform identityTransform = new Transform();
    private static int hudBarHeight = 34;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static int barLimit;
    private static int barTop = 65;
    private static int barLeft;
    private static int barWidth = 50;
    private static int barHeight = 65;
    private static int barValue;
    private static int speedCap = 1310720;
    private static int accelRate = 212321;
    private static int brakeRate = 154415;
    private static int gaugeSize = 84;
    private static int gaugeStep = 5;
    private boolean active;
    private static int screenWidth;
    private static int screenHeight;
    private static int originOffset;
    private static int aspectRatio;
    private int state;
    private int nextState;
    private boolean finished = false;
    private boolean hasWarning = false;
    public static int spawnCount;
    private int currentLevel;
    private boolean levelLoaded;
    private int loadStep;
    private short[] indices;
    private short[] sizes;
    private World world;
    private Camera camera;
    private Transform cameraTarget;
    private Transform cameraMarker;
    private Group rootGroup;
    private Group[] sceneGroups;
    private Node meshGroup;
    private Image2D backgroundImage;
    private Image2D[] frameImages;
    private int[] levelScores;
    private int backgroundColor;
    private byte lastKey;
    private byte keyStart;
    private byte keyEnd;
    private int gameMode;
    private byte difficulty;
    private byte flags;
    private int startDistance;
    private int startLength;
    private int finishDistance;
    private int finishLength;
    private SceneNode sceneNode;
    private SceneGroup sceneGroup;
    private int[] frameIndexes;
    private int[] activeIndexes;
    private int[] doneIndexes;
    private int doneCount;
    private int startIcon;
    private int prevIcon;
    private int targetIcon;
    private int currentIcon;
    private int iconTimer;
    private Node bodyNode;
    private Node finishGroup;
    private Group hudGroup;
    private AnimTrack activeSprite;
    private Group[] groupPair = new Group[2];
    private Node[] backgroundNodes = new Node[2];
    private Node[] foregroundNodes = new Node[2];
    private AnimTrack[] wheelAnims = new AnimTrack[2];
    private AnimTrack[] appearancePair = new AnimTrack[2];
    private Node brakeLightNode;
    private Node hudNode;
    private AnimTrack lightAnimator;
    private Node markerNode;
    private Node markerGlowNode;
    private AnimTrack markerAnim;
    private AnimTrack markerGlowAnim;
    private Node[] cellNodes;
    private AnimTrack[] appearances;
    private int cellCount;
    private Polygon tmpVecA = new Polygon();
    private Polygon tmpVecB = new Polygon();
    private int[] steerAngles = {0, 0, 0};
    private Piece player;
    private Piece[] pieces;
    private Piece[] sortedPieces;
    private Piece[] items;
    private Piece firstPiece;
    private Piece rightRival;
    private Piece frontCar;
    private Piece lastPiece;
    private int engineRpm;
    private boolean fadingIn;
    private boolean fadingOut;
    private int fadeTarget;
    private int fadeStep;
    private int fadeSpeed;
    private int fadeValue = 4587520;
    private int fadeTimer;
    private int focusIndex;
    private byte inputMode;
    private int focusSlot;
    private int focusX;
    private int focusY;
    private Board board;
    private TrackSegment[] segments;
    private int[] segmentStarts;
    private int[] segmentEnds;
    private short[] segmentAngles;
    private short[] segmentWidths;
    private byte[] segmentTypes;
    private boolean[] entryFlags;
    private int timeLimitMillis;
    private int totalTime;
    private int lapTime;
    private int bestLap;
    private int speedLimit;
    private int speedLimitInverse;
    private int gripBase;
    private int speedScale;
    private int steerTarget;
    private int steerValue;
    private int steerDelta;
    private int[] rangeStarts;
    private int[] rangeScales;
    private int collisionCount;
    private Piece activeMover;
    private int moverTimer;
    private int moverElapsed;
    private int moverState;
    private int inputFlags;
    private short[] pathPoints;
    private PackedString[] labels;
    private int messageTimer;
    private int messageIndex;
    private static int[][] cornerMatrix = new int[4][4];
    private int slotCount;
    private short extraSlots;
    private int rankValue;
    private short heightOffset;
    private PackedString textBuffer;
    private int advanceCount;
    private static int gaugeOffset;
    private Piece[] slots = new Piece[4];
    private static int backgroundId = 0;
    private long preloadMask;
    private int loadDelay;
    private int loadIndex;
    private static int deviceClass;
    private int frameCounter;
    private Node[][] trackNodes;
    private Node cameraPivot;
    private Node bottomNode;
    private Node leftNode;
    private Node gridNode;
    private Node backNode;
    private Node frameNode;
    private byte exitCode = -1;
    private MenuCursor menuCursor;
    private int idleTicks;
    private Node countdownNode;
    private Node goalNode;
    private Node[] countdownLights;
    private static final int[] offsetsX = {-29491, -9830, 29491, 9830};
    private static final int[] offsetsY = {-9830, -9830, 9830, 9830};
    private static final int[] offsetsZ = {-22937, -16384, 22937, 16384};
    private Piece targetPiece;
    private boolean targetLocked;
    private int targetX;
    private int targetZ;
    private int cameraHeight = 9830;
    private int cameraPhase;
    private int cameraSpeed = 806092;
    private int phaseTimer;
    private boolean followSound;
    private boolean autoPilot;
    private boolean crashed;
    private int steerCheckA;
    private int steerCheckB;
    private Node trailNode;
    private Node sparkNode;
    private Node smokeNode;
    private AnimTrack smokeAnim;
    private int forcedIndex;
    private int shakeTimer;
    private int shakeAmount;
    private boolean lapAnnounced;
    private static final int[] stepOffsets = {0, 78643, 110100, 141557};
    private Node[] wheelNodes;
    private Node[][] propNodes;
    private boolean[] propVisible;
    private Node[][] decoNodes;
    private boolean[] decoVisible;
    private Node[][] signNodes;
    private boolean[] signVisible;
    private int laneCount;
    private int maxPieces;
    private int laneInverse;
    private int itemMode;
    private int fireCooldownA;
    private int fireCooldownB;
    private int fireCooldownC;
    private int missileTimerA;
    private int missileTimerB;
    private int missileTimerC;
    private int targetIndex;
    private int spawnCooldownA;
    private int spawnCooldownB;
    private int spawnX;
    private int spawnY;
    private int spawnZ;
    private int spawnTimer;
    private int spawnWave = 0;
    private int bonusCount;
    private boolean steerLeft;
    private boolean steerRight;
    private static int flashX;
    private static int flashY;
    private static int flashTimer;
    private int flashAlpha;
    private int flashStep;
    private int[] lightX = new int[4];
    private int[] lightY = new int[4];
    private int[] lightZ = new int[4];
    private int lightTimeout = 4000;
    private static int popupX;
    private static int popupY;
    private static int popupTimer;
    private int popupValue;
    private MenuCursor pauseCursor;
    private int drawCounter;
    public int resultCode;
    private PackedString resultText;
    private int resultTimer;
    private int resultX;
    private int resultY;
    private int resultScore;
    private int resultRank;
    private int resultTime;
    private int resultBonus;
    private boolean rivalWarned;
    private int lastHit = -1;
    private int hitX;
    private int hitY;
    private int hitZ;
    private int hitTimer;
    private boolean hitFlash;
    private boolean hitShake;
    private boolean hitSound;
    private int hitCount;
    private boolean crashing;
    private int boostTarget = -1;
    private int boostLimit = 6553600;
    private int boostInverse;
    private int boostCharge;
    private int boostTime;
    private short[][] boostCurve;
    private int ghostX;
    private int ghostY;
    private int ghostZ;
    private int ghostAngle;
    private int ghostSpeed;
    private int ghostFrame;
    private int ghostTimer;
    private int ghostLap;
    private int ghostIndex;
    private int ghostCount;
    private MenuCursor resultCursor;
    private static final int actionKey = Closeable.codes[1];
    private boolean keyHeld;
    private int keyRepeat;
    private Piece hitPiece;
    private int sortIndex;
    private int sortThreshold;
    private int sortStart;
    private int sortEnd;
    private int sortCount;
    private int[][] sortBuckets;

    public final boolean isFinished() {
        if (state == 6) {
            return true;
        }
        return false;
    }

    public final int getGameMode() {
        return gameMode;
    }

    public final byte getFlags() {
        return flags;
    }

    public final int getLapTime() {
        return lapTime;
    }

    public final void begin(Piece mover) {
        this.activeMover = mover;
        moverState = 1;
        moverTimer = 2000;
        moverElapsed = 0;
        markerNode.setRenderingEnable(true);
        markerAnim.setFrame(10, true, true);
    }

    public final void end() {
        if (gameMode == 8 && currentLevel == 6 && moverState == 2 && moverElapsed > 0) {
            finish();
        }
        activeMover = null;
        moverState = 0;
        moverTimer = 0;
        moverElapsed = 0;
        markerNode.setRenderingEnable(false);
        markerGlowNode.setRenderingEnable(false);
        markerAnim.stop();
        markerGlowAnim.stop();
    }

    public final boolean isActive() {
        if (moverState != 0) {
            return true;
        }
        return false;
    }

    public final boolean isRunning() {
        if (moverState == 2) {
            return true;
        }
        return false;
    }

    public final boolean isPaused() {
        return active;
    }

    /** Whether the given direction bit is set in the input flags without the opposite one. */
    public final boolean hasBits(int mask) {
        int reverse = mask == 1 ? 2 : 1;
        if ((inputFlags & mask) != 0 && (inputFlags & reverse) == 0) {
            return true;
        }
        return false;
    }

    /** Puts a piece into the first free of the four slots. */
    public final void addSlot(Piece o) {
        setTarget(o, 0);
        phaseTimer = 1000;
        if (slotCount < 4) {
            for (int i = 0; i < 4; i++) {
                if (slots[i] == null) {
                    slots[i] = o;
                    break;
                }
            }
            slotCount++;
            return;
        }
    }

    public final void removeSlot(Piece o) {
        for (int i = 0; i < 4; i++) {
            if (slots[i] == o) {
                slots[i] = null;
                break;
            }
        }
        slotCount--;
    }

    public final Piece[] getSlots() {
        return slots;
    }

    public GameScene(GameEngine eng) {
        super(eng);
        nextState = -1;
        gameMode = eng.getStartMode();
        inputMode = eng.getInputMode();
        backgroundColor = eng.getPalette();
        flags = eng.getFlagsFor(eng.getIndex());
        boostInverse = MathUtil.div(65536, 6553600);
        board = new Board();
        GameEngine.setAudio(false);
        if (pieces == null) {
            Piece[] arr = new Piece[25];
            for (int i = 0; i < 25; i++) {
                arr[i] = new Piece(this);
                arr[i].setIndex(i);
            }
            pieces = arr;
            sortedPieces = new Piece[25];
        }
        screenWidth = ((Displayable) super.game).getWidth();
        screenHeight = ((Displayable) super.game).getHeight() - 18;
        aspectRatio = MathUtil.div(screenWidth, screenHeight);
        originOffset = 0 + (screenWidth >> 1);
        barLimit = screenHeight;
        initLayout();
        gaugeOffset = GfxUtil.computeOffset(72, 0) << 1;
        GameEngine.setClearColor(394758);
    }

    public final void resetLevel(int level) {
        reset(0);
        enterState(0);
    }

    private final int getDifficultyLevel() {
        return switch (super.game.getDifficulty()) {
            case 1 -> 2;
            case 2 -> 3;
            case 3 -> 4;
            default -> 1;
        };
    }

    private final void updatePieces() {
        for (int i = 0; i < pieces.length; i++) {
            Piece obs = pieces[i];
            if (obs.isAlive() && !obs.isLocked()) {
                obs.restart();
            }
        }
    }

    /** Loads the track resources step by step; true once loading reached 50. */
    private boolean advanceLoad(int budget) {
        SceneLoader loader = super.game.getResources();

        if (loadDelay <= 0) {
            int loaded = 0;
            while (loaded < 1 && loadIndex < super.game.trackCount) {
                int entry = loadIndex << 1;
                int resourceId = (int) GameEngine.trackTable[entry];
                long pattern = GameEngine.trackTable[entry + 1];
                boolean stillLoading = false;

                if ((pattern & preloadMask) != 0L) {
                    if (GfxUtil.isReady(loader, resourceId)) {
                        loaded++;
                    } else {
                        stillLoading = true;
                    }
                }
                if (!stillLoading) {
                    loadIndex++;
                }
                // progress between 40 and 50
                super.phase = 40 + 10 * loadIndex / super.game.trackCount;
            }
            loadDelay = 64;
        } else {
            loadDelay -= budget;
        }

        if (super.phase == 50) {
            return true;
        }
        return false;
    }

    private void initLevel() {
        GameEngine.setSlotValue(0, 0);

        GameScene s = this;
        GameEngine e = super.game;

        Piece[] pieceArray = s.pieces;
        for (int i = 0; i < 25; i++) {
            if (pieceArray[i].isAlive()) {
                pieceArray[i].reset();
            }
        }

        int mode = s.gameMode;

        {
            s.laneCount = e.getLaneCount();
            s.maxPieces = e.getMaxPieces();
            s.itemMode = e.getItemMode();
        }

        // Mode-dependent parameters
        int lastKeyValue = 26;
        int keyStartValue = 23;
        int keyEndValue = 25;
        switch (mode) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                lastKeyValue = 27;
                keyStartValue = 33;
                keyEndValue = 31;
                break;
            case 4:
                s.itemMode = 3;
                lastKeyValue = 27;
                keyStartValue = 33;
                break;
            case 5:
                lastKeyValue = 14;
                break;
            case 6:
                lastKeyValue = 36;
                break;
            case 7:
                lastKeyValue = 29;
                break;
            default:
                lastKeyValue = 34;
                break;
        }

        s.lastKey = (byte) lastKeyValue;
        s.keyStart = (byte) keyStartValue;
        s.keyEnd = (byte) keyEndValue;

        int[] ids = e.getPieceIds();
        int count = ids.length;
        int baseZ = s.startDistance - 0x10000;

        // Spawn player car
        s.player = s.acquirePiece(0, -1, baseZ, 0x4CCD);
        if ((s.flags & 2) != 0) {
            s.player.clearRunning();
        }

        if (count > 0) {
            int[] slotPos = new int[count];
            int[] pieceIds = new int[count];
            if (count > 1) {
                for (int i = 0; i < count; i++) slotPos[i] = -1;

                int minZ = e.getStartX();
                int maxZ = e.getStartY();
                int stride = MathUtil.div(maxZ - minZ, (count - 1) << 16);
                int zCur = minZ;

                // Random placement: for each piece, pick a random free slot
                for (int i = 0; i < count; i++) {
                    int slot = e.randomRange(0, count - 1);
                    while (slotPos[slot] != -1) {
                        slot++;
                        if (slot == count) slot = 0;
                    }
                    slotPos[slot] = zCur;
                    pieceIds[slot] = ids[i];
                    zCur = zCur + stride;
                }
            } else {
                slotPos[0] = e.getStartY();
                pieceIds[0] = ids[0];
            }

            int yWork = 0x0000E666;  // 0.90 in 1.16 fixed
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    if (i == 1) yWork = yWork - 0x00009999;  // subtract 0.6
                    yWork = yWork - 0x00009999;  // always subtract 0.6
                }

                Piece obj = s.acquirePiece(3, pieceIds[i], baseZ, yWork);
                if (obj != null) {
                    obj.setSlot(slotPos[i]);
                }

                if ((s.flags & 2) != 0) {
                    obj.clearRunning();
                }
            }

            if (s.items == null) {
                s.items = new Piece[count + 1];
            }
        }

        Board t = s.board;
        s.startLength = t.getLength(t.getIndex(s.startDistance));
        s.finishLength = t.getLength(t.getIndex(s.finishDistance));

        if (s.laneCount > 0) {
            s.laneInverse = MathUtil.div(65536, s.laneCount);

            s.fireCooldownA = s.scaledCell(1500, 10000);
            s.missileTimerA = s.cellValue(786432, 5324800);

            s.fireCooldownB = s.scaledCell(1500, 10000);
            s.missileTimerB = s.cellValue(786432, 5324800);
            s.fireCooldownC = s.scaledCell(1500, 10000);
            s.missileTimerC = s.cellValue(786432, 5324800);

            s.spawnCooldownA = s.scaledCell(700, 1500);
            s.spawnCooldownB = s.scaledCell(700, 1500);
        } else {
            s.itemMode = 3;
        }

        s.extraSlots = 0;

        for (int i = 0; i < sceneGroups.length; i++) {
            sceneGroups[i].setRenderingEnable(false);
        }

        // Time-attack mode: load timer duration
        if (gameMode == 3) {
            timeLimitMillis = super.game.getTimeLimit() * 1000;
        }

        resetTrack();
        spawnCount = 0;
        currentLevel = 0;
        sortIndex = -1;
        sortThreshold = -2293760;
        targetLocked = false;
        phaseTimer = 0;
        messageIndex = 0;
        autoPilot = false;
        crashed = false;
        forcedIndex = -1;

        if (activeIndexes != null) {
            GameEngine.clearArray(activeIndexes, 0);
            GameEngine.clearArray(doneIndexes, 0);
        }

        doneCount = 0;
        boostCharge = 0;
        exitCode = -1;
        engineRpm = 6553600;
        fadingIn = false;
        fadingOut = false;
        fadeTarget = 4587520;
        fadeValue = 4587520;
        focusIndex = -1;
        focusSlot = 0;

        GameEngine.clearBooleans(entryFlags, false);

        totalTime = 0;
        lapTime = 0;
        bestLap = 0;
        steerDelta = 0;
        currentIcon = 0;
        collisionCount = 0;
        targetIcon = 0;
        prevIcon = 0;
        messageTimer = 0;
        advanceCount = 0;
        heightOffset = 0;

        super.game.setText(0, textBuffer);
        slotCount = 0;
        end();
        resetTimers();
        resetCamera();

        // Load player car parameters
        GameScene s2 = this;
        {
            GameEngine e2 = super.game;
            Piece playerCar = s2.player;

            // Speed limit (.16) and its reciprocal
            s2.speedLimit = e2.getSpeedLimit();
            s2.speedLimitInverse = MathUtil.div(65536, s2.speedLimit);

            s2.gripBase = e2.getGripBase();
            s2.speedScale = e2.getSpeedScale();
            s2.steerTarget = e2.getSteerTarget();

            // Start of each range: two zeros, then the car's parameters
            int[] src = new int[e2.getSlotCount()];
            src[0] = 0;
            src[1] = 0;
            for (int i = 2; i < src.length; i++) src[i] = playerCar.getParam(i - 2);
            s2.rangeStarts = src;

            // Reciprocal of each range's width
            int[] recip = new int[e2.getSlotCount()];
            for (int i = 0; i < recip.length; i++) {
                recip[i] = MathUtil.div(65536, playerCar.getParam(i) - s2.rangeStarts[i]);
            }
            s2.rangeScales = recip;
        }
        updateSceneTransforms(0);
        GameScene s3 = this;
        int itemCount = 0;

        for (int i = 0; i < s3.pieces.length; i++) {
            Piece piece = s3.pieces[s3.pieces.length - i - 1];
            s3.sortedPieces[i] = piece;

            if (s3.items != null && piece.isSpecial()) {
                s3.items[itemCount] = piece;
                itemCount++;
            }
        }
        sortPieces();

        if (items != null) {
            sortItems();
        }

        targetIcon = startIcon;
        prevIcon = startIcon;
        currentIcon = startIcon;
        iconTimer = 0;

        lapAnnounced = false;
        targetIndex = -1;
        bonusCount = 0;
        resultTimer = 0;
        initLayout();

        resultCode = 0;

        addFlags(-1);
        updateState(0);
        resetState();
        this.player.resetPiece();
        updateFlight(0);
        updatePieces();
        GameEngine.runGc();

        enterState(3);

        if (deviceClass != 11) {
            super.game.setDifficulty(getDifficultyLevel());
        }
    }

    private void resetState() {
        rivalWarned = false;
        crashing = false;
        boostTarget = -1;
        lastHit = -1;
        GameEngine.clearArray(steerAngles, 0);
        shakeTimer = 0;
        drawCounter = 0;
        lapTime = 0;
        bestLap = 0;
        currentIcon = startIcon;
        iconTimer = 0;
        inputFlags = 0;
        updateInput(0);
        player.resetControls();
        GameEngine.setSlotValue(0, player.getFlags());

        // Hide all effect nodes and stop their animations
        bodyNode.setRenderingEnable(false);
        finishGroup.setRenderingEnable(false);
        if (hudGroup != null) {
            hudGroup.setRenderingEnable(false);
        }
        wheelAnims[1].stop();
        wheelAnims[0].stop();
        backgroundNodes[1].setRenderingEnable(false);
        backgroundNodes[0].setRenderingEnable(false);
        appearancePair[1].stop();
        appearancePair[0].stop();
        foregroundNodes[1].setRenderingEnable(false);
        foregroundNodes[0].setRenderingEnable(false);
        brakeLightNode.setRenderingEnable(false);
        hudNode.setRenderingEnable(false);
        markerNode.setRenderingEnable(false);
        markerGlowNode.setRenderingEnable(false);
    }
}
