package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class GameScene extends BaseScreen {
    /**
     * Scratch vectors shared by loadLevel, updateFlight, buildMesh, projectToScreen and
     * paintLabel. Each use overwrites the previous contents, so read a result before calling
     * another of these methods. updateFlight leaves the camera eye offset in A and the look-at
     * offset in B.
     */
    private static final int[] laneOffsetsA = new int[4];
    private static final int[] laneOffsetsB = new int[4];
    private static final int[] laneOffsetsC = new int[4];
    private static final int[] laneOffsetsD = new int[4];
    /// @brief Identity transform instance.
    public static final Transform identityTransform = new Transform();
    private static int hudBarHeight = 34;
    private static int needleX;
    private static int needleY;
    private static int speedTextX;
    private static int speedTextY;
    private static int screenHeight;
    private static int driftMeterY = 65;
    private static int driftMeterX;
    private static int lapBoxY = 50;
    private static int barY = 65;
    private static int barX;
    private static int needleLength = 1310720;
    private static int angleBase = 212321;
    private static int angleScale = 154415;
    private static int barWidth = 84;
    private static int barHeight = 5;
    private boolean active;
    private static int screenWidth;
    private static int hudBarY;
    private static int originOffset;
    private static int aspectRatio;
    private int state;
    /** State to enter once the running fade is done; -1 when none is pending. */
    private int nextState;
    private boolean chapterUnlocked = false;
    private boolean carCompleted = false;
    /** Nonzero while overlays are open; the regular state update is skipped then. */
    public static int openOverlay;
    private int currentLevel;
    private boolean boostActive;
    private int selectedIndex;
    private short[] pauseMenuItems;
    private short[] optionsMenuItems;
    private World world;
    private Camera camera;
    private Transform cameraTransform;
    private Transform cameraTarget;
    private Group rootGroup;
    /// @brief One group per track section.
    private Group[] groups;
    private Node carRoot;
    private Image2D backgroundImage;
    private Image2D[] carTextures;
    private int[] carTextureIds;
    private int backgroundColor;
    private byte lastKey;
    private byte keyStart;
    private byte keyEnd;
    private int gameMode;
    /// @brief Number of sections in `groups` that are processed.
    private byte sectionCount;
    /// @brief Packed control states; bit 0 selects the sort order of `items`.
    private byte flags;
    private int startPosition;
    private int startSection;
    private int finishPosition;
    private int finishSection;
    private SceneNode mapView;
    private Transform2D mapTransform;
    private int[] trapEntries;
    private int[] trapSpeeds;
    private int[] passedSpeeds;
    private int passedCount;
    private int playerHeading;
    private int cameraHeading;
    private int targetHeading;
    private int bodyYaw;
    private int wheelAngle;
    private Node headlightLeft;
    private Node headlightRight;
    private Group hudGroup;
    private AnimTrack activeSprite;
    private Group[] groupPair = new Group[2];
    private Node[] backgroundNodes = new Node[2];
    private Node[] foregroundNodes = new Node[2];
    private AnimTrack[] wheelAnimsFront = new AnimTrack[2];
    private AnimTrack[] appearancePair = new AnimTrack[2];
    private Node brakeLightNode;
    private Node hudNode;
    private AnimTrack lightAnimator;
    private Node markerNode;
    private Node carShadowNode;
    private AnimTrack carTransform;
    private AnimTrack appearanceX;
    private Node[] cellNodes;
    private AnimTrack[] appearances;
    private int distance;
    private Polygon pieceQuad = new Polygon();
    private Polygon otherQuad = new Polygon();
    private int[] cameraShake = {0, 0, 0};
    private Piece player;
    private Piece[] pieces;
    private Piece[] sortedPieces;
    private Piece[] items;
    private Piece leadRival;
    private Piece chaseRival;
    private Piece labelTarget;
    private Piece closeLabelTarget;
    private int engineRpm;
    private boolean dirtyFlag;
    private boolean fadingIn;
    private int fadeFrom;
    private int fadeMaxTime;
    private int fadeTimer;
    /**
     * Value passed to setPerspectiveFixed each frame. It starts at 70.0 (4587520) and is moved by
     * queueState.
     */
    private int fadeValue = 4587520;
    private int activeState;
    private int focusIndex;
    private byte lapCount;
    private int focusSlot;
    private int cooldownTimer;
    private int lastLapTime;
    private Board board;
    private Bounds[] cellBounds;
    /// @brief Spawn entry tables, indexed by entry.
    private int[] entryLaterals;
    private int[] entryPositions;
    private short[] entryHeadings;
    private short[] entrySections;
    private byte[] entryKinds;
    private boolean[] entrySpawned;
    private int timeLeft;
    private int steerAngle;
    private int steerRate;
    private int currentSteer;
    private int gripLimit;
    private int speedLimitInverse;
    private int steerInput;
    private int speedScale;
    private int steerTarget;
    private int steerRamp;
    private int wobblePhase;
    private int[] rangeStarts;
    private int[] rangeScales;
    private int lateralShift;
    private Piece rival;
    private int pendingTimer;
    private int moverElapsed;
    private int moverState;
    private int inputFlags;
    private short[] rowLabels;
    private PackedString[] buffers;
    private int ambient;
    private int lastSteer;
    /**
     * Scratch 4x4 array of homogeneous points (w = 65536), filled and transformed in place by
     * loadLevel and buildPlaneQuad.
     */
    private static int[][] cornerMatrix = new int[4][4];
    private int slotCount;
    private short extraSlots;
    private int recordState;
    private short pointTotal;
    private PackedString pointsText;
    private int hitCount;
    private static int gaugeOffset;
    private Piece[] slots = new Piece[4];
    private static int introCounter = 0;
    private long preloadMask;
    private int loadDelay;
    private int loadIndex;
    /** Current step of the stepwise scene loading. */
    private static int loadStep;
    private int bonusActive;
    private Node[][] modelNodes;
    private Node cameraPivot;
    private Node bottomNode;
    private Node leftNode;
    private Node gridNode;
    private Node backNode;
    private Node frameNode;
    /**
     * -1 when no countdown runs. Otherwise 0 slide in, 1 lights, 2 slide out.
     */
    private byte countdownPhase = -1;
    private FrameAnimation countdownAnim;
    private int countdownTime;
    private Node countdownNode;
    private Node countdownGroup;
    private Node[] countdownLights;
    /**
     * Footprints are {minX, minZ, maxX, maxZ} in 16.16. For example, the wide one spans 0.9 by
     * 0.3.
     */
    private static final int[] wideFootprint = {-29491, -9830, 29491, 9830};
    private static final int[] squareFootprint = {-9830, -9830, 9830, 9830};
    private static final int[] defaultFootprint = {-22937, -16384, 22937, 16384};
    private Piece activeMover;
    private boolean cameraActive;
    private int cameraPhase;
    private int phaseTimer;
    private int cameraHeight = 9830;
    private int phaseDuration;
    private int cameraSpeed = 806092;
    private int flashTimer;
    private boolean followSound;
    private boolean autoPilot;
    private boolean crashed;
    private int waitTimer;
    private int waitDuration;
    private Node camNode;
    private Node aimNode;
    private Node eyeNode;
    private AnimTrack animator;
    /// @brief Position used instead of the player's when not -1.
    private int forcedIndex;
    private int shakeTimer;
    private int shakeAmount;
    private boolean rivalWarned;
    /**
     * Indexed by |curveDirection| 1 to 3 as the curve pull factor. Index 0 is not used.
     */
    private static final int[] gearRatios = new int[] { 0, 78643, 110100, 141557 };
    private Node[] playerNodes;
    private Node[][] racerNodes;
    private boolean[] racerNodesUsed;
    private Node[][] trafficNodes;
    private boolean[] trafficNodesUsed;
    private Node[][] obstacleNodes;
    private boolean[] obstacleNodesUsed;
    private int laneCount;
    private int maxSpecialPieces;
    private int modulus;
    private int spawnsOff;
    private int oncomingSpawnTime;
    private int aheadSpawnTime;
    private int behindSpawnTime;
    private int oncomingSpawnDistance;
    private int aheadSpawnDistance;
    private int behindSpawnDistance;
    private boolean aheadBlocked;
    private boolean behindBlocked;
    private int targetIndex;
    private int crossingSpawnTimeA;
    private int crossingSpawnTimeB;
    private int animCount;
    private int specialCount;
    private int pendingCount;
    private int remainingRacers;
    /// @brief Counts visible sections between spawn passes.
    private int spawnCounter = 0;
    private int steerBias;
    private boolean reservedFlagA;
    private boolean reservedFlagB;
    private static int clipBaseX;
    private static int clipBaseY;
    private static int anchorShift;
    private int scrollX;
    private int panOffset;
    private int[] centerPanel = new int[4];
    private int[] rightPanel = new int[4];
    private int[] leftPanel = new int[4];
    /**
     * Cycles through 4000 ms for the lap and rank alternation in mode 0.
     */
    private int blinkTimer = 4000;
    private static int infoX;
    private static int infoY;
    private static int infoWidth;
    private int hudFlags;
    private FrameAnimation hud;
    private int bonusTicks;
    public int defaultFlags;
    private PackedString messageText;
    private int messageTime;
    private int clearDelay;
    private int phaseTicks;
    private int pendingAmount;
    private int phaseForce;
    private int phaseAccel;
    private int lastPhaseKind;
    private boolean drifting;
    /**
     * -1 when idle. After a drift it counts up to 1000 ms, and the drift meter shows while it is
     * not negative.
     */
    private int lastHit = -1;
    private int recoverTimer;
    private int pulseTimer;
    private int lastSteer2;
    private int retireDirection;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean blinkFlag;
    private int driftPoints;
    private boolean speedBreaker;
    /**
     * -1 when idle. It counts up to 1000 ms after the speed breaker ends, and refuelling waits
     * until then.
     */
    private int boostTimer2 = -1;
    /**
     * Full tank is 100.0. The speed breaker needs more than 25.0 to start.
     */
    private int speedBreakerFuel = 6553600;
    private int boostInverse;
    private int outcome;
    private int dialogPhase;
    private short[][] dialogScript;
    private int lineIndex;
    private int scriptLength;
    private int pageIndex;
    private int pageCount;
    private int pageLines;
    private int dialogHeight;
    private int boxSlide;
    private int portraitSlide;
    private int portraitEdge;
    private int speakerSequence;
    private FrameAnimation portraitAnim;
    private static final int defaultDelay = CareerIds.racerCars[1];
    private boolean bonusAwarded;
    private int obstacleTimer;
    private Piece bossSprite;
    private int currentTextId;
    /** Text slide offset (16.16). */
    private int hintOffset;
    /** Text phase: 0=slide in, 1=hold, 2=slide out. */
    private int textState;
    private int pendingTextId;
    private int resultTitleId;
    private int[][] resultRows;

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

    public final int getSteerRate() {
        return steerRate;
    }

    /**
     * Starts the rival event in stage 1 for 2000 ms. update moves it to stage 2 and ends it.
     */
    public final void begin(Piece mover) {
        this.rival = mover;
        moverState = 1;
        pendingTimer = 2000;
        moverElapsed = 0;
        markerNode.setRenderingEnable(true);
        carTransform.setFrame(10, true, true);
    }

    /**
     * In tutorial level 6, ending during stage 2 after time has run completes the step.
     */
    public final void end() {
        if (gameMode == 8 && currentLevel == 6 && moverState == 2 && moverElapsed > 0) {
            finish();
        }
        rival = null;
        moverState = 0;
        pendingTimer = 0;
        moverElapsed = 0;
        markerNode.setRenderingEnable(false);
        carShadowNode.setRenderingEnable(false);
        carTransform.stop();
        appearanceX.stop();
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
        startCamera(o, 0);
        flashTimer = 1000;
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

    /**
     * The count drops even if the piece is not found, so every call must match an earlier
     * successful add.
     */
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

    /**
     * hudBarY is the screen height less the 18 px HUD bar. For example, 240x320 gives 302 and an
     * aspect of about 0.795.
     */
    public GameScene(GameEngine eng) {
        super(eng);
        nextState = -1;
        gameMode = eng.getCurrentEventMode();
        lapCount = (byte) eng.getCurrentEventValue();
        backgroundColor = eng.getTrackColor();
        flags = eng.getTrackFlags(eng.getCurrentTrack());
        // 1 / 100.0 in 16.16 (655), so fuel × boostInverse is the gauge fraction.
        boostInverse = FixedMath.div(65536, 6553600);
        board = new Board();
        GameEngine.setCornersShown(false);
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
        hudBarY = ((Displayable) super.game).getHeight() - 18;
        aspectRatio = FixedMath.div(screenWidth, hudBarY);
        originOffset = 0 + (screenWidth >> 1);
        screenHeight = hudBarY;
        initLayout();
        gaugeOffset = SpriteData.getFrameHeight(72, 0) << 1;
        GameEngine.setFadeSpeed(394758);
    }

    public final void setPhase(int level) {
        setOverlay(0);
        setState(0);
    }

    /**
     * Maps difficulty 1, 2 and 3 to sound ids 2, 3 and 4. Anything else gives 1.
     */
    private final int getDifficultyLevel() {
        switch (super.game.getDifficulty()) {
            case 1: return 2;
            case 2: return 3;
            case 3: return 4;
            default: return 1;
        }
    }

    private final void updatePieces() {
        for (int i = 0; i < pieces.length; i++) {
            Piece obs = pieces[i];
            if (obs.isActive() && !obs.isLocked()) {
                obs.restart();
            }
        }
    }

    /** Loads the track resources step by step; true once loading reached 50. */
    private boolean advanceLoad(int budget) {
        ResourceCache loader = super.game.getResources();

        if (loadDelay <= 0) {
            int loaded = 0;
            // At most one image loads per call. A false from loadImage keeps loadIndex, and the
            // same image is tried on the next pass.
            while (loaded < 1 && loadIndex < super.game.resourceCount) {
                int entry = loadIndex << 1;
                int resourceId = (int) GameEngine.resourceList[entry];
                long pattern = GameEngine.resourceList[entry + 1];
                boolean stillLoading = false;

                if ((pattern & preloadMask) != 0L) {
                    if (SpriteData.loadImage(loader, resourceId)) {
                        loaded++;
                    } else {
                        stillLoading = true;
                    }
                }
                if (!stillLoading) {
                    loadIndex++;
                }
                // progress between 40 and 50
                super.phase = 40 + 10 * loadIndex / super.game.resourceCount;
            }
            // After each pass, loading pauses until another 64 ms of budget has gone by.
            loadDelay = 64;
        } else {
            loadDelay -= budget;
        }

        // phase reaches exactly 50 only once loadIndex has reached resourceCount.
        if (super.phase == 50) {
            return true;
        }
        return false;
    }

    private void initLevel() {
        GameEngine.setSlotValue(0, 0);

        GameEngine e = super.game;

        Piece[] pieceArray = this.pieces;
        for (int i = 0; i < 25; i++) {
            if (pieceArray[i].isActive()) {
                pieceArray[i].deactivate();
            }
        }

        int mode = this.gameMode;

        {
            // The byte is turned into 16.16. Zero disables all roadside and crossing traffic
            // (642).
            this.laneCount = e.getCurrentFirstByte() << 16;
            this.maxSpecialPieces = e.getCurrentSecondByte();
            this.spawnsOff = e.getCurrentThirdValue();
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
                this.spawnsOff = 3;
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

        this.lastKey = (byte) lastKeyValue;
        this.keyStart = (byte) keyStartValue;
        this.keyEnd = (byte) keyEndValue;

        int[] ids = e.getCurrentRacers();
        int count = ids.length;
        // The grid starts 1.0 behind the start position.
        int gridPosition = this.startPosition - 0x10000;

        // Spawn player car
        this.player = this.spawnPiece(0, -1, gridPosition, 0x4CCD);
        if ((this.flags & 2) != 0) {
            this.player.clearRunning();
        }

        if (count > 0) {
            int[] paces = new int[count];
            int[] pieceIds = new int[count];
            if (count > 1) {
                for (int i = 0; i < count; i++) paces[i] = -1;

                int minPace = e.getTrackStartMin();
                int maxPace = e.getTrackStartMax();
                // Paces are spread evenly and shuffled over grid slots. For example, 4 cars with
                // paces from 0 to 3.0 get 0, 1.0, 2.0 and 3.0 in random order.
                int stride = FixedMath.div(maxPace - minPace, (count - 1) << 16);
                int pace = minPace;

                // Random placement: for each piece, pick a random free slot
                for (int i = 0; i < count; i++) {
                    // A random slot is taken, or the next free one after it, wrapping to 0.
                    int slot = e.randomRange(0, count - 1);
                    while (paces[slot] != -1) {
                        slot++;
                        if (slot == count) slot = 0;
                    }
                    paces[slot] = pace;
                    pieceIds[slot] = ids[i];
                    pace = pace + stride;
                }
            } else {
                paces[0] = e.getTrackStartMax();
                pieceIds[0] = ids[0];
            }

            // Laterals by car: 0.9, -0.3, -0.9, -1.5, then 0.6 further left for each next car.
            int lateral = 0x0000E666;  // 0.90 in 1.16 fixed
            for (int i = 0; i < count; i++) {
                if (i != 0) {
                    if (i == 1) lateral = lateral - 0x00009999;  // subtract 0.6
                    lateral = lateral - 0x00009999;  // always subtract 0.6
                }

                Piece obj = this.spawnPiece(3, pieceIds[i], gridPosition, lateral);
                if (obj != null) {
                    obj.setPace(paces[i]);
                }

                if ((this.flags & 2) != 0) {
                    obj.clearRunning();
                }
            }

            // items holds the racers plus the player, and is sized only on the first call.
            if (this.items == null) {
                this.items = new Piece[count + 1];
            }
        }

        Board track = this.board;
        this.startSection = track.toSection(track.toIndex(this.startPosition));
        this.finishSection = track.toSection(track.toIndex(this.finishPosition));

        if (this.laneCount > 0) {
            this.modulus = FixedMath.div(65536, this.laneCount);

            this.oncomingSpawnTime = this.randomScaled(1500, 10000);
            this.oncomingSpawnDistance = this.scaledRandom(786432, 5324800);

            this.aheadSpawnTime = this.randomScaled(1500, 10000);
            this.aheadSpawnDistance = this.scaledRandom(786432, 5324800);
            this.behindSpawnTime = this.randomScaled(1500, 10000);
            this.behindSpawnDistance = this.scaledRandom(786432, 5324800);

            this.crossingSpawnTimeA = this.randomScaled(700, 1500);
            this.crossingSpawnTimeB = this.randomScaled(700, 1500);
        } else {
            this.spawnsOff = 3;
        }

        this.extraSlots = 0;

        // All sections start hidden. updateZoneVisibility shows those around the player.
        for (int i = 0; i < groups.length; i++) {
            groups[i].setRenderingEnable(false);
        }

        // Time-attack mode: load timer duration
        if (gameMode == 3) {
            timeLeft = super.game.getCurrentFirstValue() * 1000;
        }

        resetTrack();
        openOverlay = 0;
        currentLevel = 0;
        currentTextId = -1;
        hintOffset = -2293760;
        cameraActive = false;
        flashTimer = 0;
        lastSteer = 0;
        autoPilot = false;
        crashed = false;
        forcedIndex = -1;

        if (trapSpeeds != null) {
            GameEngine.fillInts(trapSpeeds, 0);
            GameEngine.fillInts(passedSpeeds, 0);
        }

        passedCount = 0;
        outcome = 0;
        countdownPhase = -1;
        engineRpm = 6553600;
        dirtyFlag = false;
        fadingIn = false;
        fadeFrom = 4587520;
        fadeValue = 4587520;
        focusIndex = -1;
        focusSlot = 0;

        GameEngine.clearBools(entrySpawned, false);

        steerAngle = 0;
        steerRate = 0;
        currentSteer = 0;
        wobblePhase = 0;
        bodyYaw = 0;
        lateralShift = 0;
        targetHeading = 0;
        cameraHeading = 0;
        ambient = 0;
        hitCount = 0;
        pointTotal = 0;

        super.game.formatMoney(0, pointsText);
        slotCount = 0;
        end();
        endSpeedBreaker();
        resetCamera();

        // Load player car parameters
        {
            Piece playerCar = this.player;

            // Speed limit (.16) and its reciprocal
            this.gripLimit = e.getGrip();
            this.speedLimitInverse = FixedMath.div(65536, this.gripLimit);

            this.steerInput = e.getGrip();
            this.speedScale = e.getMassScale();
            this.steerTarget = e.getHandling();

            // Start of each range: two zeros, then the car's parameters
            int[] src = new int[e.getCurrentCarTableSize()];
            src[0] = 0;
            src[1] = 0;
            for (int i = 2; i < src.length; i++) src[i] = playerCar.gearTopSpeed(i - 2);
            this.rangeStarts = src;

            // Reciprocal of each range's width
            int[] recip = new int[e.getCurrentCarTableSize()];
            for (int i = 0; i < recip.length; i++) {
                recip[i] = FixedMath.div(65536, playerCar.gearTopSpeed(i) - this.rangeStarts[i]);
            }
            this.rangeScales = recip;
        }
        updateSceneTransforms(0);
        int itemCount = 0;

        for (int i = 0; i < this.pieces.length; i++) {
            Piece piece = this.pieces[this.pieces.length - i - 1];
            this.sortedPieces[i] = piece;

            if (this.items != null && piece.isActive() && piece.isRacer()) {
                this.items[itemCount] = piece;
                itemCount++;
            }
        }
        sortPieces();

        if (items != null) {
            sortItems();
        }

        // Camera, target and body headings all start at the car's heading, so nothing swings round
        // at the start.
        targetHeading = playerHeading;
        cameraHeading = playerHeading;
        bodyYaw = playerHeading;
        wheelAngle = 0;

        rivalWarned = false;
        targetIndex = -1;
        steerBias = 0;
        messageTime = 0;
        initLayout();

        defaultFlags = 0;

        addFlags(-1);
        updateState(0);
        resetState();
        this.player.resetPiece();
        updateFlight(0);
        updatePieces();
        GameEngine.runGc();

        setState(3);

        // No music during the warm-up run of initLevel.
        if (loadStep != 11) {
            super.game.playSound(getDifficultyLevel());
        }
    }

    /** Spawning of the track entries starts afresh: the next pass over the visible sections spawns. */
    private void resetTrack() {
        spawnCounter = 0;
    }

    /** Back to the follow camera: no camera sequence running, no camera subject, the normal field of view. */
    private void resetCamera() {
        animator.stop();
        activeMover = null;
        GameEngine.setPerspectiveFixed(camera, fadeValue, aspectRatio, 4915200);
    }

    private void resetState() {
        drifting = false;
        speedBreaker = false;
        boostTimer2 = -1;
        lastHit = -1;
        GameEngine.fillInts(cameraShake, 0);
        shakeTimer = 0;
        bonusTicks = 0;
        steerRate = 0;
        currentSteer = 0;
        bodyYaw = playerHeading;
        wheelAngle = 0;
        inputFlags = 0;
        updateSceneTransforms(0);
        player.resetControls();
        GameEngine.setSlotValue(0, player.getFlags());

        // Hide all effect nodes and stop their animations
        headlightLeft.setRenderingEnable(false);
        headlightRight.setRenderingEnable(false);
        if (hudGroup != null) {
            hudGroup.setRenderingEnable(false);
        }
        wheelAnimsFront[1].stop();
        wheelAnimsFront[0].stop();
        backgroundNodes[1].setRenderingEnable(false);
        backgroundNodes[0].setRenderingEnable(false);
        appearancePair[1].stop();
        appearancePair[0].stop();
        foregroundNodes[1].setRenderingEnable(false);
        foregroundNodes[0].setRenderingEnable(false);
        brakeLightNode.setRenderingEnable(false);
        hudNode.setRenderingEnable(false);
        markerNode.setRenderingEnable(false);
        carShadowNode.setRenderingEnable(false);
    }

    /**
     * Reads the level file. The format is: byte image count, then image ids (the last image
     * textures every section node); byte section count, then per section int x, int z, short
     * angle, byte flags, short path id, byte node count, node ids; short entry count, then per
     * entry int x, int z, short heading, short kind.
     */
    private void loadLevel(short resourceId) {
        try {
            ResourceCache resources = super.game.getResources();
            this.board.clear();

            InputStream resourceStream = resources.getResourceStream(resourceId);
            DataInputStream dataInputStream = new DataInputStream(resourceStream);
            byte imageCount = dataInputStream.readByte();

            Image2D image2D = null;
            for (byte i = 0; i < imageCount; i++) {
                image2D = resources.getImage2D(LevelIds.levelFileIds[dataInputStream.readShort()]);
            }

            int[] point = laneOffsetsA;
            int[][] corners = cornerMatrix;
            this.sectionCount = dataInputStream.readByte();
            this.rootGroup = new Group();
            this.groups = new Group[this.sectionCount];
            this.world.addChild(this.rootGroup);
            this.cellBounds = new Bounds[this.sectionCount];

            Transform transform = identityTransform;
            for (int i = 0; i < this.sectionCount; i++) {
                int posX = dataInputStream.readInt();
                int posZ = dataInputStream.readInt();
                short angle = dataInputStream.readShort();
                byte groupFlags = dataInputStream.readByte();

                // bit 0 of the group flags mirrors the group along the x axis
                int mirrored = (groupFlags & 1) != 0 ? 1 : 0;

                short glyphCode = LevelIds.levelFileIds[dataInputStream.readShort()];
                transform.setIdentity();
                // Transforms post-multiply, so local points are turned first, then mirrored, then
                // moved to the section position.
                GameEngine.postTranslateFixed(transform, posX, 0, posZ);
                if (mirrored != 0) {
                    GameEngine.postScaleFixed(transform, -65536, 65536, 65536);
                }
                GameEngine.postRotateFixed(transform, -(angle << 16), 0, 65536, 0);

                Group group = new Group();
                group.setTransform(transform);
                group.setRenderingEnable(false);

                byte nodeCount = dataInputStream.readByte();

                while (nodeCount-- > 0) {
                    Node nodeById = resources.getNodeById(LevelIds.levelFileIds[dataInputStream.readShort()]);
                    nodeById.setScale(0.1f, 0.1f, 0.1f);
                    if (mirrored != 0) {
                        GameEngine.setNodeFlags(nodeById, 4);
                    }
                    GameEngine.setNodeFlags(nodeById, 2);
                    GameEngine.setNodeTexture(nodeById, image2D);
                    group.addChild(nodeById);
                }
                this.rootGroup.addChild(group);
                this.groups[i] = group;

                int[][] pathSegments = super.game.getPathSegments(glyphCode);
                for (int segment = 0; segment < pathSegments.length; segment++) {
                    // w = 1.0 so the section translation is applied to the path points.
                    System.arraycopy(pathSegments[segment], 0, point, 0, 3);
                    point[3] = 65536;
                    GameEngine.transformVector(transform, point);
                    int curve = pathSegments[segment][3];
                    if (mirrored != 0) {
                        curve = -curve;
                    }
                    this.board.addEntry(point[0], point[1], point[2], curve, groupFlags, i);
                }

                int[] pathCorners = super.game.getPathCorners(glyphCode);
                // pathCorners is {minX, minZ, maxX, maxZ}. The four corners are transformed and
                // then boxed again, because a turned section needs a larger axis-aligned box.
                corners[0][0] = pathCorners[0];
                corners[0][1] = 0;
                corners[0][2] = pathCorners[1];
                corners[0][3] = 65536;
                corners[1][0] = pathCorners[0];
                corners[1][1] = 0;
                corners[1][2] = pathCorners[3];
                corners[1][3] = 65536;
                corners[2][0] = pathCorners[2];
                corners[2][1] = 0;
                corners[2][2] = pathCorners[1];
                corners[2][3] = 65536;
                corners[3][0] = pathCorners[2];
                corners[3][1] = 0;
                corners[3][2] = pathCorners[3];
                corners[3][3] = 65536;
                GameEngine.transformVector(transform, corners[0]);
                GameEngine.transformVector(transform, corners[1]);
                GameEngine.transformVector(transform, corners[2]);
                GameEngine.transformVector(transform, corners[3]);

                this.cellBounds[i] = new Bounds();
                int minX = Math.min(Math.min(corners[0][0], corners[1][0]), Math.min(corners[2][0], corners[3][0]));
                int minZ = Math.min(Math.min(corners[0][2], corners[1][2]), Math.min(corners[2][2], corners[3][2]));
                int maxX = Math.max(Math.max(corners[0][0], corners[1][0]), Math.max(corners[2][0], corners[3][0]));
                int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]), Math.max(corners[2][2], corners[3][2]));
                Bounds bounds = this.cellBounds[i];
                bounds.minX = minX;
                bounds.minZ = minZ;
                bounds.maxX = maxX;
                bounds.maxZ = maxZ;
            }

            // Distances wrap only on closed tracks.
            this.board.setAllowWrap((this.flags & 2) == 0);

            short entryCount = dataInputStream.readShort();
            int[] position = laneOffsetsA;
            int[] laterals = new int[entryCount];
            int[] positions = new int[entryCount];
            byte[] kinds = new byte[entryCount];
            short[] headings = new short[entryCount];
            short[] sections = new short[entryCount];
            boolean[] spawned = new boolean[entryCount];
            for (int i = 0; i < entryCount; i++) {
                int posX = dataInputStream.readInt();
                int posZ = dataInputStream.readInt();
                headings[i] = dataInputStream.readShort();
                kinds[i] = (byte) LevelIds.levelFileIds[dataInputStream.readShort()];
                // An entry outside every section box gets section -1 and is never spawned.
                byte region = findRegion(posX, posZ, -1);
                sections[i] = (short) region;
                this.board.resolvePosition(position, posX, posZ, region);
                laterals[i] = position[0];
                positions[i] = position[1];
                spawned[i] = false;
            }
            dataInputStream.close();

            this.entryLaterals = laterals;
            this.entryPositions = positions;
            this.entryHeadings = headings;
            this.entrySections = sections;
            this.entryKinds = kinds;
            this.entrySpawned = spawned;

            int start = 0;
            int end = this.board.getLength();
            if ((this.flags & 2) != 0) {
                // Point-to-point tracks run from the kind 36 entry to the kind 37 entry, over a
                // single lap.
                start = this.entryPositions[GameEngine.indexOfByte(36, this.entryKinds)];
                end = this.entryPositions[GameEngine.indexOfByte(37, this.entryKinds)];
                this.lapCount = (byte) 1;
            }
            this.startPosition = start;
            this.finishPosition = end;

            int trapCount;
            if (this.gameMode == 5 && (trapCount = GameEngine.countBytes(39, this.entryKinds)) > 0) {
                this.trapEntries = new int[trapCount];
                int entry = -1;
                for (int i = 0; i < trapCount; i++) {
                    entry = GameEngine.indexOfByteFrom(39, this.entryKinds, entry + 1);
                    this.trapEntries[i] = entry;
                }
                this.trapSpeeds = new int[trapCount];
                this.passedSpeeds = new int[trapCount];
            }

            GameEngine.setNodeFlags(this.rootGroup, 8);
            this.animCount = 0;
            // animCount counts the kind 4 and 5 entries. It is the collectible total in time trial
            // and sizes the obstacle pool.
            for (int i = 0; i < this.entryKinds.length; i++) {
                if (this.entryKinds[i] == 4 || this.entryKinds[i] == 5) {
                    this.animCount++;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Non-runtime exceptions are wrapped with their toString text only.
     */
    private static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    /**
     * Loads the car textures and shared prop nodes, then prepares body, wheel and shadow nodes for
     * every car model that uses one of the loaded textures.
     */
    private final void buildNodes() {
        ResourceCache resources = super.game.getResources();
        this.carTextureIds = new int[2];
        this.carTextures = new Image2D[2];
        short imageId = super.game.getCarTexture(super.game.getCarIndex());
        Image2D playerTexture = resources.getImage2D(imageId);
        Image2D backgroundImage = resources.getImage2D(48);
        this.carTextureIds[0] = imageId;
        this.carTextures[0] = playerTexture;
        this.backgroundImage = backgroundImage;

        int[] racerModels = super.game.getCurrentRacers();
        int length = racerModels.length;
        for (int i = 0; i < length; i++) {
            short textureId = super.game.getCarTexture(racerModels[i]);
            // Only two car textures are loaded: the player's and the first different one among the
            // racers. Models using any other texture get no nodes.
            if (textureId != this.carTextureIds[0] && this.carTextures[1] == null) {
                this.carTextures[1] = resources.getImage2D(textureId);
                this.carTextureIds[1] = textureId;
            }
        }

        this.backNode = resources.getNodeById(1548);
        GameEngine.setNodeTexture(this.backNode, backgroundImage);

        Node nodeById;
        switch (this.bonusActive) {
            case 2:
                nodeById = resources.getNodeById(1544);
                break;
            case 3:
                nodeById = resources.getNodeById(1545);
                break;
            case 4:
                nodeById = resources.getNodeById(1546);
                break;
            default:
                nodeById = resources.getNodeById(1543);
                break;
        }

        GameEngine.setNodeTexture(nodeById, backgroundImage);
        this.frameNode = nodeById;
        this.cameraPivot = resources.getNodeById(1538);
        GameEngine.setNodeTexture(this.cameraPivot, backgroundImage);
        this.bottomNode = resources.getNodeById(1539);
        GameEngine.setNodeTexture(this.bottomNode, backgroundImage);
        this.leftNode = resources.getNodeById(1536);
        GameEngine.setNodeTexture(this.leftNode, backgroundImage);
        this.gridNode = resources.getNodeById(1540);
        GameEngine.setNodeTexture(this.gridNode, backgroundImage);

        int modelCount = super.game.getCarTypeCount();
        this.modelNodes = new Node[modelCount][3];
        for (int i = 0; i < modelCount; i++) {
            short textureId = super.game.getCarTexture(i);
            Image2D image2D = null;
            if (textureId == 48) {
                image2D = backgroundImage;
            } else if (textureId == this.carTextureIds[0]) {
                image2D = this.carTextures[0];
            } else if (textureId == this.carTextureIds[1]) {
                image2D = this.carTextures[1];
            }

            if (image2D != null) {
                GameEngine engine = super.game;
                ResourceCache cache = engine.getResources();
                Node body = cache.getNodeById(engine.getCarBodyModel(i));
                GameEngine.setNodeTexture(body, image2D);
                Node wheels = cache.getNodeById(engine.getCarWheelModel(i));
                GameEngine.setNodeTexture(wheels, image2D);
                Node shadow = cache.getNodeById(engine.getCarKindD(i));
                GameEngine.setNodeTexture(shadow, image2D);
                this.modelNodes[i][0] = body;
                this.modelNodes[i][1] = wheels;
                this.modelNodes[i][2] = shadow;
            }
        }
    }

    public final void pause() {
        if (openOverlay != 0) {
            return;
        }
        // Pausing is possible only in states 3, 5, 6, 8 and 9, and never during the warm-up.
        if (!(this.state == 6 || this.state == 3 || this.state == 5 || this.state == 8 || this.state == 9) || loadStep == 11) {
            return;
        }
        setOverlay(1);
    }

    public final void resume() {
        addFlags(-1);
        if (this.gameMode == 8) {
            clearFlags(1);
        }
        updateState(0);
    }

    public final void close() {
        GameEngine engine = super.game;
        SoundPlayer option = super.game.getSoundPlayer();
        option.release(getDifficultyLevel());
        option.release(10);
        GameEngine.releaseTextObj(this.messageText);
        GameEngine.releaseTextObj(this.pointsText);
        engine.setGcPending(false);
        GameEngine.runGc();

        // Waits 100 ms after the collection. An interrupted wait returns early.
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
            return;
        }
    }

  /**
   * One frame. A pending state change waits for its fade. An open overlay freezes the game.
   * Otherwise the current state runs, and the HUD flags are updated last.
   */
  public final void tick(int delta)
  {
    if (this.nextState != -1)
    {
      // The state switch happens only after the fade out has finished, under a black screen.
      if (GameEngine.isFadeDone())
      {
        int target = this.nextState;
        this.nextState = -1;
        GameEngine.setFadeBlack();
        setState(target);
      }
      return;
    }
    GameEngine engine = game;
    // In state 6, entry code 2 ends the round as a win and code 3 as a loss.
    if (((engine.isCheatEntered(2)) || (engine.isCheatEntered(3)))
    && (state == 6))
    {
      if (engine.isCheatEntered(2))
      {
        if (gameMode == 8)
        {
          engine.clearCheatEntered(2);
          finishRound(true);
        }
        else
        {
          outcome = 1;
          advanceState();
          engine.clearCheatEntered(2);
        }
      }
      else if (engine.isCheatEntered(3))
      {
        outcome = 2;
        advanceState();
        engine.clearCheatEntered(3);
      }
    }
    // With an overlay open, only the HUD flags are refreshed and the game does not advance.
    if (openOverlay != 0)
    {
      updateState(delta);
      return;
    }
    switch (state)
    {
    case 0:
    case 2:
      if (phase < 100)
      {
        if (!GameEngine.isFadeActive())
        {
          ResourceCache resources = engine.getResources();
          ClipTable clips = engine.getClipTable();
          // one loading step per frame; phase holds the progress percentage
          switch (loadStep)
          {
          case 0:
            messageText = GameEngine.acquireText();
            pointsText = GameEngine.acquireText();
            phase = 3;
            loadStep++;
            break;
          case 1:
          {
            camera = new Camera();
            GameEngine.setPerspectiveFixed(camera, 4587520, aspectRatio, 4915200);

            cameraTransform = new Transform();

            cameraTarget = new Transform();
            world = new World();
            world.addChild(camera);
            world.setActiveCamera(camera);

            Background background = new Background();
            background.setColor(backgroundColor);
            // Only depth is cleared per frame. Colour comes from the band painted in renderScene.
            background.setColorClearEnable(false);
            background.setDepthClearEnable(true);
            world.setBackground(background);
            Node sceneNode = resources.getNode(5);
            // camNode is a separate World holding the cut-scene camera rig. Nodes 10 and 11 in it
            // give the aim and eye points read by updateFlight.
            camNode = new World();
            ((Group)camNode).addChild(sceneNode);
            animator = clips.createTrack();
            animator.target = camNode;
            aimNode = (Node)camNode.find(10);
            eyeNode = (Node)camNode.find(11);
            phase = 10;
            loadStep++;
            break;
          }
          case 2:
            try
            {
              loadLevel(engine.getTrackLevel());
            }
            catch (Exception ignored) {}
            // Only resources whose pattern shares bit 6 with this mask are loaded in step 4.
            preloadMask = 64L;
            phase = 35;
            loadStep++;
            break;
          case 3:
            resources.getNodeById(1286);
            phase = 40;
            loadStep++;
            break;
          case 4:
            if (advanceLoad(delta))
            {
              loadDelay = Integer.MAX_VALUE;
              loadStep++;
            }
            break;
          case 5:
            bonusActive = (engine.isCareerRace() ? engine.getCarLevel() : 1);
            buildNodes();
            phase = 45;
            loadStep++;
            break;
          case 6:
          {
            Node brakeNode = resources.getNodeById(1547);
            GameEngine.setNodeTexture(brakeNode, backgroundImage);
            lightAnimator = clips.createTrack();
            brakeNode.setRenderingEnable(false);
            brakeLightNode = brakeNode;
            Node hud = resources.getNodeById(1542);
            GameEngine.setNodeTexture(hud, backgroundImage);
            hud.setRenderingEnable(false);
            hudNode = hud;
            brakeNode.setScale(0.1F, 0.1F, 0.1F);
            hud.setScale(0.1F, 0.1F, 0.1F);
            Node anchor = resources.getNodeById(1549);
            GameEngine.setNodeTexture(anchor, backgroundImage);
            carTransform = clips.createTrack();
            carTransform.target = anchor;
            anchor.setRenderingEnable(false);
            markerNode = anchor;
            Node shadow = resources.getNodeById(1550);
            GameEngine.setNodeTexture(shadow, backgroundImage);
            appearanceX = clips.createTrack();
            appearanceX.target = shadow;
            shadow.setRenderingEnable(false);
            carShadowNode = shadow;
            anchor.setScale(0.1F, 0.1F, 0.1F);
            shadow.setScale(0.1F, 0.1F, 0.1F);
            Object3D cellTemplate = resources.getNodeById(1541);
            cellNodes = new Node[5];
            appearances = new AnimTrack[5];
            for (int idx = 0; idx < 5; ++idx)
            {
              Node cell = (Node)cellTemplate.duplicate();
              GameEngine.setNodeTexture(cell, backgroundImage);
              AnimTrack track = clips.createTrack();
              track.target = cell;
              appearances[idx] = track;
              cellNodes[idx] = cell;
            }

            brakeLightNode.setScale(0.1F, 0.1F, 0.1F);
            hudNode.setScale(0.1F, 0.1F, 0.1F);

            for (int idx = 0; idx < cellNodes.length; ++idx) {
              cellNodes[idx].setScale(0.01F, 0.01F, 0.01F);
            }

            phase = 50;
            loadStep++;
            break;
          }
          case 7:
          {
            int trackSize = engine.getCarIndex();
            int leftOffset = engine.getCarRearWheelX(trackSize);
            int mirroredOffset = -engine.getCarRearWheelX(trackSize);
            int depth = engine.getCarRearWheelZ(trackSize);

            for (int side = 0; side < 2; ++side)
            {
              int offsetX = side == 0 ? leftOffset : mirroredOffset;
              Node back = resources.getNodeById(1551);
              GameEngine.setNodeTexture(back, backgroundImage);
              Node front = resources.getNodeById(1552);
              GameEngine.setNodeTexture(front, backgroundImage);
              backgroundNodes[side] = back;
              back.setRenderingEnable(false);
              foregroundNodes[side] = front;
              front.setRenderingEnable(false);
              wheelAnimsFront[side] = clips.createTrack();
              wheelAnimsFront[side].target = back;
              appearancePair[side] = clips.createTrack();
              appearancePair[side].target = front;
              GameEngine.setNodeFlags(back, 8);
              GameEngine.setNodeFlags(front, 8);
              back.setScale(0.1F, 0.1F, 0.1F);
              front.setScale(0.1F, 0.1F, 0.1F);
              int offsetY = -engine.getCarBodyHeight(trackSize);
              Group pair = new Group();
              pair.addChild(back);
              pair.addChild(front);
              GameEngine.setTranslationFixed(pair, offsetX, offsetY, depth);
              groupPair[side] = pair;
            }

            phase = 55;
            loadStep++;
            break;
          }
          case 8:
          {
            Node car = resources.getNodeById(engine.getTrackModel());
            GameEngine.setNodeTexture(car, resources.getImage2D(engine.getTrackTexture()));
            GameEngine.setUniformScale(car, 45875);
            car.setScale(0.2F, 0.2F, 0.2F);
            GameEngine.setNodeFlags(car, 1);
            world.addChild(car);
            carRoot = car;
            Group outer = new Group();
            Group inner = new Group();
            Node part = resources.getNodeById(1554);
            GameEngine.setNodeTexture(part, backgroundImage);
            inner.addChild(part);
            Node[] lights = new Node[3];
            lights[0] = resources.getNodeById(1557);
            lights[1] = resources.getNodeById(1555);
            lights[2] = resources.getNodeById(1556);

            for (int idx = 0; idx < 3; ++idx)
            {
              Node light = lights[idx];
              GameEngine.setNodeTexture(light, backgroundImage);
              inner.addChild(light);
            }

            outer.addChild(inner);
            countdownGroup = inner;
            countdownLights = lights;
            outer.setRenderingEnable(false);
            countdownNode = outer;
            outer.setScale(0.0035F, 0.0035F, 0.0035F);
            world.addChild(outer);
            GameEngine.setNodeFlags(outer, 8);
            phase = 65;
            loadStep++;
            break;
          }
          case 9:
            buildPieceNodes();
            countdownAnim = SpriteData.createState();
            buildMesh();
            phase = 65;
            loadStep++;
            break;
          case 10:
          {
            SoundPlayer sound = game.getSoundPlayer();
            sound.play(getDifficultyLevel());
            sound.play(10);
            // Progress drops back to 62 here. Step 11 then adds one per frame and jumps to 98 at
            // frame 30.
            phase = 62;

            ++loadStep;
            introCounter = 0;
            break;
          }
          // Frame 0 of this step builds the level and enters state 6. Frames 1 to 29 each run ten
          // simulated 45 ms ticks with random steering, about 13 s of racing in all. Frame 30
          // resets the player and leaves the step. No input reaches the game meanwhile, because
          // isButtonHeld returns false while loadStep is 11.
          case 11:
            // warm-up: runs the scene offscreen for a number of frames before it is shown
            if (introCounter == 0)
            {
              // The warm-up renders into a 10x10 off-screen image, so nothing of it reaches the
              // display. graphicsBuffer is set back to null at frame 30.
              GameEngine.graphicsBuffer = Image.createImage(10, 10).getGraphics();
              initLevel();
              setState(6);
            }
            else if (introCounter == 30)
            {
              state = 6;
              resetState();
              // Pushes the first two pieces apart a hundred times so that pieces[0] and pieces[1]
              // no longer overlap after the random warm-up driving.
              if ((pieces.length > 1) && pieces[1].hasFlag(1))
              {
                for (int step = 100; step > 0; --step) {
                  resolveCollision(pieces[0], pieces[1]);
                }
              }

              GameEngine.graphicsBuffer = null;
              phase = 98;
              ++loadStep;
            }
            else
            {
              // state is forced to 6 only for the nested tick calls below. The assignment after
              // the branches puts it back to 0 so the outer tick keeps running this loading
              // switch.
              state = 6;

              for (int step = 10; step > 0; --step)
              {
                int roll = engine.randomRange(0, 99);
                inputFlags = 0;
                if (roll < 33) {
                  inputFlags = (inputFlags | 0x1);
                }
                else if (roll < 66) {
                  inputFlags = (inputFlags | 0x2);
                }

                // About half of the simulated ticks also start a rival event on pieces[1], so that
                // path runs as well before the race.
                if ((roll < 50) && pieces[1].hasFlag(1)) {
                  begin(pieces[1]);
                }

                // This is a nested call to tick. nextState is -1 and no overlay is open, so it
                // goes straight to the state 6 branch and runs update and updateState.
                tick(45);
                renderScene(GameEngine.graphicsBuffer);
              }
            }

            phase++;
            introCounter++;
            // Back to 0 so the next frame dispatches to the loading switch again instead of the
            // race.
            state = 0;
            break;
          case 12:
            phase = 99;
            loadStep++;
            break;
          case 13:
            phase = 100;
            advanceState();
            break;
          default:
            loadStep = 0;
            phase = 0;
            break;
          }
        }
      }

      engine.preloadResources((long) delta);
      break;
    case 3:
      advancePoliceAnims(delta);
      if (autoPilot) {
        updateControls(delta);
      }
      updateFlight(delta);
      updateZoneVisibility();
      break;
    case 4:
    case 7:
    case 11:
    {
      advancePoliceAnims(delta);
      // delta << 6 turns milliseconds into 16.16 with 1.0 = 1024 ms. Slide speeds are px per 1024
      // ms, 240 for the portrait.
      int step = delta << 6;
      if (((portraitAnim.sequenceId == 46) && (!portraitAnim.playing))
      || ((portraitAnim.sequenceId != 46) && (portraitAnim.sequenceId != speakerSequence)))
      {
        portraitAnim.play(speakerSequence, true);
      }
      portraitAnim.advance(delta);
      // Dialog phases: 0 portrait slides in, 1 box slides in, 2 text waits for input, 3 box slides
      // out, and 4 portrait slides out once its animation has stopped, then the state advances.
      switch (dialogPhase)
      {
      case 0:
        portraitSlide += FixedMath.mul(15728640, step);
        if (portraitSlide >= 0)
        {
          portraitSlide = 0;
          dialogPhase = 1;
        }
        break;
      case 1:
      {
        int speed = (gameMode == 8) ? 6291456 : 32768000;
        boxSlide += FixedMath.mul(speed, step);
        if (boxSlide >= 0)
        {
          boxSlide = 0;
          dialogPhase = 2;
        }
        break;
      }
      case 3:
      {
        // In mode 8 the box slides vertically up to -48 px. Elsewhere it slides off to the left by
        // a full screen width.
        int limit = (gameMode == 8) ? -3145728 : -(game.getWidth() << 16);
        int speed = (gameMode == 8) ? 6291456 : 32768000;
        boxSlide -= FixedMath.mul(speed, step);
        if (boxSlide < limit)
        {
          boxSlide = limit;
          dialogPhase = 4;
        }
        break;
      }
      case 4:
        if (!portraitAnim.playing)
        {
          portraitSlide -= FixedMath.mul(15728640, step);
          if (portraitSlide < -portraitEdge)
          {
            portraitSlide = -portraitEdge;
            advanceState();
          }
        }
        break;
      default:
        break;
      }
      break;
    }
    case 5:
      update(delta);
      break;
    case 6:
      if (gameMode == 8)
      {
        Piece current = player;
        if (obstacleTimer >= 0) {
          obstacleTimer -= delta;
        }

        // Tutorial: each level waits for its goal, usually bonusAwarded, and a 5 s obstacleTimer
        // set by finish, before startTutorialStep opens the next.
        switch (currentLevel)
        {
        case 1:
          if (current.isActive() && (current.getSpeed() < 245760)) {
            startTutorialStep(2);
          }
          break;
        case 2:
          if (bonusAwarded && (obstacleTimer < 0)) {
            startTutorialStep(3);
          }
          break;
        case 3:
          if (obstacleTimer < 0)
          {
            if (specialCount == 0)
            {
              startTutorialStep(4);
              break;
            }
            // After the level 3 delay, side traffic is turned off and the step waits until no
            // special piece remains.
            if ((spawnsOff & 0x1) == 0) {
              spawnsOff = 3;
            }
          }
          break;
        case 4:
          if (bonusAwarded && (obstacleTimer < 0)) {
            startTutorialStep(5);
          }
          break;
        case 5:
          if (bonusAwarded && (obstacleTimer < 0)) {
            startTutorialStep(6);
          }
          break;
        case 6:
          if (bonusAwarded && (!bossSprite.isMoving())) {
            startTutorialStep(7);
          }
          break;
        case 7:
          if (bonusAwarded && (obstacleTimer < 0))
          {
            outcome = 1;
            advanceState();
          }
          break;
        default:
          break;
        }

        int step = delta << 6;
        switch (textState)
        {
        case 0:
          hintOffset += FixedMath.mul(4587520, step);
          if (hintOffset > 0)
          {
            hintOffset = 0;
            textState = 1;
          }
          break;
        case 2:
          hintOffset -= FixedMath.mul(4587520, step);
          // The hint banner slides out to -35 px and parks at -35.0 before the pending hint takes
          // its place.
          if (hintOffset >> 16 <= -35)
          {
            hintOffset = -2293760;
            if ((pendingTextId != -1) && (state == 6))
            {
              showPendingHint();
            }
          }
          break;
        default:
          break;
        }
      }
      update(delta);
      break;
    case 8:
    case 9:
    case 10:
      advancePoliceAnims(delta);
      if (autoPilot) {
        updateControls(delta);
      }
      updateFlight(delta);
      updateZoneVisibility();
      if (state == 10)
      {
        if (messageTime > 0)
        {
          runDownMessage(delta);
          break;
        }
        if (crashed) {
          advanceState();
        }
      }
      break;
    case 12:
      if (!GameEngine.isFadeActive())
      {
        if (gameMode == 8)
        {
          setState(15);
          break;
        }
        setState(13);
      }
      break;
    case 14:
      engine.preloadResources((long) delta);
      break;
    case 15:
      engine.resetKeyState();
      // The next screen depends on the race type and on the chapter, car and unlock results
      // recorded by finishRound.
      if (engine.isBackPressed())
      {
        GameEngine.requestScreen(0, 6);
      }
      else if (engine.isCareerRace())
      {
        if ((gameMode == 7) && chapterUnlocked) {
          GameEngine.requestScreen(0, 22);
        } else if (carCompleted) {
          GameEngine.requestScreen(0, 23);
        } else if (!SmsUnlockCanvas.firstUnlock) {
          GameEngine.requestScreen(0, 21);
        } else if (!UnlockScene.isBusy()) {
          GameEngine.requestScreen(0, 21);
        } else {
          UnlockScene.setBusy(false);
          UnlockScene.setReady(true);
          engine.saveSettings();
          GameEngine.requestScreen(0, 20);
        }
      }
      else
      {
        GameEngine.requestScreen(0, 6);
      }
      break;
    default:
      break;
    }

    if (cooldownTimer > 0) {
      cooldownTimer -= delta;
    }
    updateState(delta);
  }

	private void update(int delta) {
		int rawDelta = delta;
		// Slow motion: while a camera sequence or the speed breaker runs, the simulation gets a
		// quarter of the frame time, but at least 1 ms. rawDelta keeps the real time for the
		// countdown, the fuel gauge and the camera. For example, 40 ms becomes 10 ms.
		if (this.cameraActive || this.speedBreaker) {
			delta = Math.max(delta >> 2, 1);
		}

		boolean lightsOn = this.player.hasLightsOn();
		this.headlightLeft.setRenderingEnable(lightsOn);
		this.headlightRight.setRenderingEnable(lightsOn);
		// Countdown states: 0 slides the light group in over 1250 ms, 1 plays countdownAnim and
		// lights the lamp given by its frame, and 2 slides the group out over 1250 ms and then
		// hides it.
		if (this.countdownPhase != -1) {
			finishSequence: {
				switch (this.countdownPhase) {
				case 0:
					this.countdownTime += rawDelta;
					if (this.countdownTime > 1250) {
						this.countdownTime = 1250;
						this.countdownPhase = 1;
					}
					break;
				case 1:
					if (this.countdownAnim.playing) {
						this.countdownAnim.advance(rawDelta);
						break;
					}
					this.countdownPhase = 2;
					// Entering phase 2 starts the race (state 6) while the lights are still
					// sliding away.
					this.setState(6);
					break;
				case 2:
					this.countdownTime -= rawDelta;
					if (this.countdownTime < 0) {
						this.countdownTime = 0;
						this.countdownNode.setRenderingEnable(false);
						this.countdownPhase = -1;
						break finishSequence;
					}
					break;
				default:
					break;
				}

				// progress runs from 0 to 1.0 over the 1250 ms. The group moves from y = 42.86
				// down to 11.43 (2808685 and 2808685 - 2059703 in 16.16). In phase 0 it also turns
				// from -100.0 to 0.
				int progress = FixedMath.ratioClamped(0, 1250, this.countdownTime);
				int groupY = 2808685 + FixedMath.mul(progress, -2059703);
				int visibleLight = -1;
				int groupX = 0;
				switch (this.countdownPhase) {
				case 0:
					visibleLight = -1;
					groupX = -6553600 + FixedMath.mul(progress, 6553600);
					break;
				case 1:
					visibleLight = this.countdownAnim.frameIndex;
					break;
				case 2:
					visibleLight = 2;
					break;
				default:
					break;
				}

				for (int light = 0; light < 3; light++) {
					this.countdownLights[light].setRenderingEnable(light == visibleLight);
				}

				GameEngine.setTranslationFixed(this.countdownGroup, 0, groupY, 5617371);
				GameEngine.setOrientationFixed(this.countdownGroup, groupX, 65536, 0);
				this.countdownNode.setRenderingEnable(true);
			}

			// Until the lights start sliding out, only the piece animations advance and the race
			// logic is skipped.
			if (this.countdownPhase != 2) {
				this.advancePoliceAnims(delta);
				return;
			}
		}

		if (this.outcome != 0) {
			switch (this.gameMode) {
			case 0:
			case 1:
			case 2:
			case 7:
				this.advanceState();
				break;
			default:
				break;
			}
		}

		// Time trial: when the clock runs out before every collectible (animCount) is taken, the
		// race is lost.
		if (this.gameMode == 3 && this.state == 6) {
			this.timeLeft -= delta;
			if (this.timeLeft <= 0) {
				this.timeLeft = 0;
				if (this.extraSlots < this.animCount) {
					this.outcome = 2;
					this.advanceState();
					return;
				}
			}
		} else if (this.gameMode == 6) {
			// Mode 6 ends when the lead over pieces[1] passes +50.0 (win) or -50.0 (loss), after
			// scaling by 71670 (about 1.094). The mode 6 panel shows the same scaled value against
			// a target of 50.
			int gap = FixedMath.mul(this.pieces[1].distanceToPlayer(), 71670);
			if (gap > 3276800) {
				this.outcome = 1;
				this.advanceState();
				return;
			}

			if (gap < -3276800) {
				this.outcome = 2;
				this.advanceState();
				return;
			}
		}

		if (this.messageTime > 0) {
			this.runDownMessage(delta);
		}

		if (this.player.isBoostCancelled()) {
			this.player.setBoostActive(false);
		}

		// roadside and crossing traffic spawning
		int scaledDelta = delta << 6;
		boolean sideSpawnsOff = (this.spawnsOff & 1) != 0;
		boolean crossSpawnsOff = (this.spawnsOff & 2) != 0;
		int trackPos = this.player.getDistance();
		int speed = this.player.getSpeed();
		int travelled = FixedMath.mul(speed, scaledDelta);
		Board playerBoard = this.player.getBoard();
		// Spawn points sit 19.0 ahead, 7.0 behind and 10.0 ahead of the player. Each is wrapped
		// onto the track by toTrack.
		int aheadPosition = playerBoard.toTrack(trackPos + 1245184);
		int behindPosition = playerBoard.toTrack(trackPos - 458752);
		int nearPosition = playerBoard.toTrack(trackPos + 655360);
		int aheadFlags = playerBoard.flagsOf(playerBoard.toIndex(aheadPosition));
		// A spawn point is usable only when no car is within 2.0 of it (see updatePieces) and its
		// segment does not carry flag 2.
		boolean aheadOpen = !this.aheadBlocked && (aheadFlags & 2) == 0;
		int behindFlags = playerBoard.flagsOf(playerBoard.toIndex(behindPosition));
		boolean behindOpen = !this.behindBlocked && (behindFlags & 2) == 0;
		int nearFlags = playerBoard.flagsOf(playerBoard.toIndex(nearPosition));
		// Crossing traffic is spawned only while no special piece is alive.
		boolean nearCrossing = this.specialCount < 1 && (nearFlags & 2) != 0;
		if (!sideSpawnsOff && aheadOpen) {
			// Below 2.5 (163840) the spawn counters run on time. Above it they run on distance
			// travelled. Whichever counter reaches zero first spawns a piece, and then both are
			// rolled again.
			if (speed < 163840) {
				this.oncomingSpawnTime -= delta;
			} else {
				this.oncomingSpawnDistance -= travelled;
			}

			if (this.oncomingSpawnTime <= 0 || this.oncomingSpawnDistance <= 0) {
				// Oncoming cars get a lateral position between -1.1 and -0.3 (-72089 plus 0 to
				// 52428). Same-way cars at 1839 and 1854 get 0.3 to 1.1.
				this.spawnPiece(7, -1, aheadPosition, -72089 + this.game.randomRange(0, 52428));
				this.oncomingSpawnTime = this.randomScaled(1500, 10000);
				this.oncomingSpawnDistance = this.scaledRandom(786432, 5324800);
			}

			if (speed > 409600) {
				if (speed < 163840) {
					this.aheadSpawnTime -= delta;
				} else {
					this.aheadSpawnDistance -= travelled;
				}

				if (this.aheadSpawnTime <= 0 || this.aheadSpawnDistance <= 0) {
					this.spawnPiece(6, -1, aheadPosition, 72089 - this.game.randomRange(0, 52428));
					this.aheadSpawnTime = this.randomScaled(1500, 10000);
					this.aheadSpawnDistance = this.scaledRandom(786432, 5324800);
				}
			}
		}

		// Cars coming up from behind appear only while the player is slower than 6.25 (409600).
		if (!sideSpawnsOff && behindOpen && speed < 409600) {
			if (speed < 163840) {
				this.behindSpawnTime -= delta;
			} else {
				this.behindSpawnDistance -= travelled;
			}

			if (this.behindSpawnTime <= 0 || this.behindSpawnDistance <= 0) {
				this.spawnPiece(6, -1, behindPosition, 72089 - this.game.randomRange(0, 52428));
				this.behindSpawnTime = this.randomScaled(1500, 10000);
				this.behindSpawnDistance = this.scaledRandom(786432, 5324800);
			}
		}

		// The nearest crossing ahead is remembered in targetIndex. It is cleared once the player
		// reaches that segment (1867), so crossing spawns stop after passing it.
		if (nearCrossing) {
			int segment = this.board.toIndex(nearPosition);
			this.targetIndex = this.board.spawnIndex(segment);
			this.crossingSpawnTimeA -= delta;
			this.crossingSpawnTimeB -= delta;
		}

		if (this.player.segmentIndex() == this.targetIndex) {
			this.targetIndex = -1;
		}

		if (!crossSpawnsOff && this.targetIndex >= 0) {
			int crossingPos = this.board.positionOf(this.targetIndex);
			if (this.crossingSpawnTimeA <= 0) {
				// Crossing cars appear 5.5 and 7.0 past the crossing point, at lateral -3.1 and
				// 2.1. Their style values 3 and 2 decide which way resolveCollision throws them on
				// a head-on hit.
				Piece spawned = this.spawnPiece(10, -1, crossingPos + 360448, -203161);
				if (spawned != null) {
					spawned.setStyle(3);
				}

				this.crossingSpawnTimeA = this.randomScaled(700, 1500);
			}

			if (this.crossingSpawnTimeB <= 0) {
				Piece spawned = this.spawnPiece(10, -1, crossingPos + 458752, 137625);
				if (spawned != null) {
					spawned.setStyle(2);
				}

				this.crossingSpawnTimeB = this.randomScaled(700, 1500);
			}
		}

		if (this.distance > 0) {
			this.distance -= delta;
		}

		// the simulation runs in two half steps
		int halfDelta = delta >> 1;
		// Each pass is one half step. Steering, lateral motion, effects, piece updates, sorting
		// and collisions all run twice per frame with halfDelta.
		for (int pass = 0; pass < 2; pass++) {
			Piece passPlayer = this.player;
			// delta << 6 turns milliseconds into a 16.16 time where 1.0 means 1024 ms. Rates
			// multiplied by it are per 1024 ms. For example, halfDelta 8 gives 512, about 0.0078.
			int scaledStep = halfDelta << 6;

			// steering
			int speedFactor = this.player.speedFactor();
			int accel = this.steerInput;
			int decel = this.steerTarget;
			// Full steering lock is eight times speedScale, raised by half (98304 = 1.5) while the
			// speed breaker runs.
			int maxSteer = this.speedScale << 3;
			if (this.speedBreaker) {
				maxSteer = FixedMath.mul(maxSteer, 98304);
			}

			int steer = this.steerAngle;
			int steerLimit;
			if (speedFactor == 0) {
				steerLimit = maxSteer;
			} else {
				// The lock shrinks as speed grows: speedScale / speedFactor, capped at maxSteer.
				// speedFactor 0 uses the full lock.
				steerLimit = Math.min(FixedMath.div(this.speedScale, speedFactor), maxSteer);
			}

			if (!this.player.hasFlag(1024) || this.player.getSpeed() > 0) {
				if (this.hasBits(1)) {
					steer -= FixedMath.mul(accel, scaledStep);
					if (steer < -steerLimit) {
						steer = -steerLimit;
					}
				} else if (this.hasBits(2)) {
					steer += FixedMath.mul(accel, scaledStep);
					if (steer > steerLimit) {
						steer = steerLimit;
					}
				} else if (steer != 0) {
					if (steer > 0) {
						steer -= FixedMath.mul(decel, scaledStep);
						if (steer < 0) {
							steer = 0;
						}
					} else {
						steer += FixedMath.mul(decel, scaledStep);
						if (steer > 0) {
							steer = 0;
						}
					}
				}
			}

			Piece steered = this.player;
			int lateral = steered.lateralPosition();
			int minLateral = steered.minLateral();
			int maxLateral = steered.maxLateral();
			// Steering further into the limit that a collision set (minLateral or maxLateral) is
			// damped to 0.7 per half step.
			if (steer > 0 && lateral >= maxLateral || steer < 0 && lateral <= minLateral) {
				steer = FixedMath.mul(steer, 45875);
			}

			this.steerAngle = steer;
			// steerRate is the angle shown on the body. It is an eighth of the steering value,
			// with the sign flipped.
			this.steerRate = -(steer >> 3);
			steered.updateSteering();

			// lateral movement
			Piece mover = this.player;
			int steerShift;
			if (this.drifting) {
				// While drifting, the sideways movement follows the drift sway (lastSteer2) times
				// 0.075 instead of the steering angle.
				steerShift = FixedMath.mul(4915, this.lastSteer2);
			} else {
				int moverFactor = mover.speedFactor();
				steerShift = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(this.steerAngle, this.speedScale), moverFactor), 131072), scaledStep);
			}

			if (this.speedBreaker) {
				steerShift <<= 2;
			}

			int curvePull = 0;
			int curve = mover.curveDirection();
			if (this.drifting) {
				if (curve == 0) {
					this.finishDrive();
				}
			} else {
				Piece curved = this.player;
				int curveDir = curved.curveDirection();
				int drift;
				if (curveDir == 0) {
					drift = 0;
				} else {
					int speedPart = FixedMath.mul(curved.getSpeed(), 10485);
					int amount = FixedMath.mul(gearRatios[Math.abs(curveDir)], speedPart);
					drift = curveDir > 0 ? -amount : amount;
				}

				curvePull = FixedMath.mul(drift, scaledStep);
			}

			if (curve < 0 && this.hasBits(1) || curve > 0 && this.hasBits(2)) {
				// Steering in the direction of the curve scales the pull by gripLimit times 0.8.
				curvePull = FixedMath.mul(FixedMath.mul(curvePull, this.gripLimit), 52428);
			}

			int driftRate;
			if (curve == 0) {
				driftRate = 14745;
			} else {
				driftRate = 49152;
			}

			// When the pull changes sign, the accumulated shift restarts from zero instead of
			// unwinding through the old direction.
			if (curvePull < 0 && this.lateralShift > 0 || curvePull > 0 && this.lateralShift < 0) {
				this.lateralShift = 0;
			}

			// lateralShift approaches curvePull at 0.225 per 1024 ms on straights and 0.75 in
			// curves, and never overshoots it.
			if (this.lateralShift < curvePull) {
				this.lateralShift += FixedMath.mul(driftRate, scaledStep);
				if (this.lateralShift > curvePull) {
					this.lateralShift = curvePull;
				}
			} else if (this.lateralShift > curvePull) {
				this.lateralShift -= FixedMath.mul(driftRate, scaledStep);
				if (this.lateralShift < curvePull) {
					this.lateralShift = curvePull;
				}
			}

			int oldLateral = mover.lateralPosition();
			int newLateral;
			if (mover.isSliding()) {
				newLateral = oldLateral + (steerShift >> 1);
			} else {
				newLateral = oldLateral + steerShift;
			}

			newLateral = newLateral + this.lateralShift + FixedMath.mul(mover.lateralPush(), scaledStep);
			if (this.steerBias != 0) {
				newLateral += FixedMath.mul(this.steerBias, scaledStep);
				if (this.steerBias > 0) {
					this.steerBias -= FixedMath.mul(39321, scaledStep);
					if (this.steerBias < 0) {
						this.steerBias = 0;
					}
				} else {
					this.steerBias += FixedMath.mul(39321, scaledStep);
					if (this.steerBias > 0) {
						this.steerBias = 0;
					}
				}
			}

			// The lateral velocity is stored for resolveCollision, which sorts side hits by its
			// size.
			mover.setLateralVelocity(FixedMath.div(newLateral - oldLateral, scaledStep));
			mover.setLateralPosition(newLateral);
			// ±1.1 is the road edge. Beyond it the player carries flag 2048, which doubles the
			// body bob and drives the spray below.
			if (newLateral >= -72089 && newLateral <= 72089) {
				mover.clearFlag(2048);
			} else {
				mover.setFlag(2048);
				// Only the first off-road moment after clearRunning alerts a piece. The search
				// cannot loop forever while slotCount matches the filled slots.
				if (this.slotCount > 0 && !this.rivalWarned) {
					this.rivalWarned = true;
					int slot = this.game.randomRange(0, this.slotCount - 1);
					Piece slotPiece;
					for (slotPiece = this.slots[slot]; slotPiece == null; slotPiece = this.slots[slot]) {
						slot = (slot + 1) % this.slots.length;
					}

					slotPiece.alert();
				}
			}

			// rival event
			rivalEvent: {
				// Rival event: stage 1 lasts 2000 ms and is cancelled when the rival falls behind,
				// pulls more than 4.0 ahead or drifts more than 0.4 aside. Stage 2 lasts 3000 ms
				// and then calls end.
				if (this.pendingTimer > 0) {
					this.moverElapsed += halfDelta;
					this.pendingTimer -= halfDelta;
					if (this.moverState == 1) {
						int forward = this.rival.forwardOffset();
						int side = Math.abs(this.rival.sideOffset());
						if (forward < 0 || forward > 262144 || side > 26214) {
							this.end();
							break rivalEvent;
						}
					}

					if (this.pendingTimer <= 0) {
						switch (this.moverState) {
						case 1:
							this.moverState = 2;
							this.pendingTimer = 3000;
							this.carShadowNode.setRenderingEnable(true);
							this.appearanceX.setFrame(12, true, false);
							break;
						case 2:
							this.end();
							break;
						default:
							break;
						}
					} else {
						switch (this.moverState) {
						case 1:
							this.carTransform.advance(halfDelta);
							break;
						case 2:
							this.carTransform.advance(halfDelta);
							this.appearanceX.advance(halfDelta);
							if (!this.appearanceX.isPlaying()) {
								this.carShadowNode.setRenderingEnable(false);
							}
							break;
						default:
							break;
						}
					}
				}
			}

			// boost gauge and effects
			this.activeSprite.advance(halfDelta);
			// Boost start widens the value given to setPerspectiveFixed to 90.0 over 1000 ms.
			// Boost end returns it to 70.0 over 3000 ms.
			if (this.player.isBoostActive() && !this.dirtyFlag && this.bonusActive > 0) {
				this.dirtyFlag = true;
				this.queueState(5898240, 1000);
			} else if (!this.player.isBoostActive()) {
				this.active = false;
				if (this.dirtyFlag) {
					this.dirtyFlag = false;
					for (int axis = 0; axis < 3; axis++) {
						this.cameraShake[axis] = 0;
					}

					this.queueState(4587520, 3000);
				}

				// engineRpm refills towards 100.0 at 5.0 per 1024 ms with carUnlocked[1] set
				// (about 20 s from empty), else at 0.55 (about 3 minutes).
				int rpm = this.engineRpm;
				if (UnlockScene.carUnlocked[1]) {
					rpm += FixedMath.mul(327680, scaledStep);
				} else {
					rpm += FixedMath.mul(36044, scaledStep);
				}

				if (rpm >= 6553600) {
					rpm = 6553600;
				}

				int threshold = FixedMath.mul(1091829, 196608);
				// Rising past 50.0, past 3275487 (1091829 × 3, just under 50.0) or reaching 100.0
				// shows the HUD animation for 3000 ms.
				if (this.engineRpm < 3276800 && rpm > 3276800 || this.engineRpm < threshold && rpm > threshold || this.engineRpm < 6553600 && rpm == 6553600) {
					this.bonusTicks = 3000;
				}

				this.engineRpm = rpm;
			} else if (!this.active) {
				// Boosting drains 16.66 per 1024 ms, so a full gauge lasts about 6 s. At zero the
				// boost switches itself off.
				this.engineRpm -= FixedMath.mul(1091829, scaledStep);
				if (this.engineRpm < 0) {
					this.engineRpm = 0;
					this.player.setBoostActive(false);
				}
			}

			int boostFactor = this.player.speedFactor();
			boolean boosting = this.player.isBoostActive() && !this.active;
			// The boost flame shows above speedFactor 0.6 while boosting, or at any time while a
			// drift bonus boost is running (active). The strong flame at 2152 also needs
			// speedFactor above 0.9.
			boolean flame = boosting && (!this.fadingIn || this.fadeFrom != 4587520) && boostFactor > 39321 || this.active;
			boolean strongFlame = flame && boostFactor > 58982 && !this.active;
			if (boosting && !this.hudGroup.isRenderingEnabled()) {
				this.hudGroup.setRenderingEnable(true);
			} else if (!boosting && this.hudGroup.isRenderingEnabled()) {
				this.hudGroup.setRenderingEnable(false);
			}

			if (flame && !this.brakeLightNode.isRenderingEnabled()) {
				this.brakeLightNode.setRenderingEnable(true);
				this.lightAnimator.setFrame(9, true, true);
			} else if (!flame && this.brakeLightNode.isRenderingEnabled()) {
				this.brakeLightNode.setRenderingEnable(false);
				this.lightAnimator.stop();
			} else if (flame) {
				this.lightAnimator.advance(halfDelta);
			}

			this.hudNode.setRenderingEnable(strongFlame);
			if (boosting) {
				int shake = FixedMath.mul(FixedMath.smoothStep(0, 12582912, this.player.boostTime() << 6), 1966);
				for (int axis = 0; axis < 3; axis++) {
					this.cameraShake[axis] = this.game.randomRange(-shake, shake);
				}
			}

			if (this.activeSprite.isPlaying()) {
				int position = this.activeSprite.position;
				Node[] parts = this.player.getNodes();
				parts[14].animate(position);
				parts[15].animate(position);
			}

			if (this.lightAnimator.isPlaying()) {
				int position = this.lightAnimator.position;
				this.brakeLightNode.animate(position);
				this.hudNode.animate(position);
			}

			// wheel spray when leaving the road
			Piece sprayed = this.player;
			sprayed.curveDirection();
			int sprayLateral = sprayed.lateralPosition();
			boolean sprayLeft = false;
			boolean sprayRight = false;
			// Spray needs the wheels on the ground, off the road and a speed above 1.875. More
			// than 0.3 past the edge sprays on both sides.
			if (!sprayed.isAirborne() && (sprayLateral < -72089 || sprayLateral > 72089) && sprayed.getSpeed() > 122880) {
				if (sprayLateral < -72089) {
					int overshoot = -72089 - sprayLateral;
					sprayLeft = true;
					if (overshoot > 19660) {
						sprayRight = true;
					}
				} else {
					int overshoot = sprayLateral - 72089;
					sprayRight = true;
					if (overshoot > 19660) {
						sprayLeft = true;
					}
				}
			}

			// Wheels 0 and 1 use the front spray tracks. Wheels 2 and 3 never start spraying here;
			// they only play out their stop frame.
			for (int wheel = 0; wheel < 4; wheel++) {
				int startFrame;
				int stopFrame;
				int loopFrame;
				boolean spraying;
				AnimTrack track;
				Node sprayNode;
				switch (wheel) {
				case 2:
				case 3:
					startFrame = 2;
					stopFrame = 3;
					loopFrame = 1;
					if (wheel == 3) {
						spraying = false;
						track = this.wheelAnimsFront[1];
						sprayNode = this.backgroundNodes[1];
						break;
					}

					spraying = false;
					track = this.wheelAnimsFront[0];
					sprayNode = this.backgroundNodes[0];
					break;
				default:
					startFrame = 5;
					stopFrame = 6;
					loopFrame = 4;
					if (wheel == 1) {
						spraying = sprayRight;
						track = this.appearancePair[1];
						sprayNode = this.foregroundNodes[1];
						break;
					}

					spraying = sprayLeft;
					track = this.appearancePair[0];
					sprayNode = this.foregroundNodes[0];
					break;
				}

				int currentFrame = track.frameIndex;
				boolean playing = track.isPlaying();
				// Each spray track plays startFrame once, then loops loopFrame. Stopping switches
				// to stopFrame, and the node stays visible until that sequence has ended.
				if (spraying) {
					if (!playing) {
						if (currentFrame == startFrame) {
							track.setFrame(loopFrame, true, true);
						} else {
							track.setFrame(startFrame, true, false);
						}
					}
				} else if (playing && currentFrame != stopFrame) {
					track.setFrame(stopFrame, true, false);
				}

				sprayNode.setRenderingEnable(track.isPlaying());
				track.advance(halfDelta);
			}

			// steering ramp
			int ramp = this.steerRamp;
			int newRamp;
			if (this.hasBits(1)) {
				if (ramp > 0) {
					ramp = 0;
				}

				newRamp = ramp - FixedMath.mul(65536, scaledStep);
			} else if (this.hasBits(2)) {
				if (ramp < 0) {
					ramp = 0;
				}

				newRamp = ramp + FixedMath.mul(65536, scaledStep);
			} else {
				newRamp = 0;
			}

			this.steerRamp = newRamp;
			if (this.state == 6 && passPlayer.getSpeed() == 0 && !passPlayer.hasFlag(1024)) {
				this.game.playSound(11);
			}

			this.updatePieces(halfDelta);
			this.sortPieces();
			if (this.items != null) {
				this.sortItems();
			}

			// collisions and leader assignment between neighbouring pieces
			Piece[] order = this.sortedPieces;
			int count = order.length;
			// Pieces are tested against the next three active pieces in sortedPieces order,
			// wrapping at the end of the array. The same pair can thus be tested from both sides.
			for (int index = 0; index < count; index++) {
				Piece piece = order[index];
				if (piece.isActive()) {
					if (!piece.hasFlag(16)) {
						int offset = 0;
						int checked = 0;
						while (checked < 3) {
							int otherIndex = index + offset + 1;
							if (otherIndex >= count) {
								otherIndex -= count;
							}

							if (otherIndex == index) {
								break;
							}

							Piece other = order[otherIndex];
							if (other.isActive()) {
								checked++;
								boolean touching;
								if (piece.isCollidable() && other.isCollidable()) {
									// Collisions are only resolved within 3.0 of the player.
									if (piece.distanceToPlayer() <= 196608 && other.distanceToPlayer() <= 196608) {
										// Type 3 and type 10 pieces never collide with each other.
										if (piece.getType() == 3 && other.getType() == 10 || other.getType() == 3 && piece.getType() == 10) {
											touching = false;
										} else {
											int gap = piece.gapTo(other);
											// A cheap pre-test runs first: 0 to 0.9 ahead and at
											// most 0.9 apart sideways. Only then are the rotated
											// footprints compared.
											if (gap <= 58982 && gap >= 0) {
												int side = Math.abs(piece.lateralGapTo(other));
												if (side > 58982) {
													touching = false;
												} else {
													this.buildPlaneQuad(piece, this.pieceQuad);
													this.buildPlaneQuad(other, this.otherQuad);
													touching = Polygon.overlaps(this.pieceQuad, this.otherQuad);
												}
											} else {
												touching = false;
											}
										}
									} else {
										touching = false;
									}
								} else {
									touching = false;
								}

								if (touching) {
									if ((piece.isPlayer() || other.isPlayer()) && loadStep != 11) {
										this.game.playSound(10);
										this.game.vibrate(250);
									}

									// Hitting a flag 16 piece crashes both. The first piece keeps
									// (1 - impact) of its speed and the other gets 1.1 times that.
									// For example, impact 0.25 at speed 8.0 leaves 6.0 and pushes
									// the other to 6.6.
									if (other.hasFlag(16)) {
										piece.setCrashed(true);
										other.setCrashed(true);
										int impact = this.game.getPieceTypeD(other.getType());
										int keep = 65536 - impact;
										Piece current = this.player;
										if (piece == current) {
											this.startShake(impact);
										}

										int pieceSpeed = Math.max(0, FixedMath.mul(piece.getSpeed(), keep));
										int otherSpeed = Math.max(0, FixedMath.mul(pieceSpeed, 72089));
										piece.setSpeed(pieceSpeed);
										other.setSpeed(otherSpeed);
										if (impact > 32768) {
											piece.playAction(6, 1);
										}

										other.onHit();
										// In mode 4 every obstacle the player hits scores points
										// through advance.
										if (piece == current && this.gameMode == 4) {
											this.advance(other.getType());
										}
									} else {
										this.resolveCollision(piece, other);
									}

									piece.onCollision();
									other.onCollision();
								}

								if (piece.isPlayer()) {
									int gap;
									if (piece.isCollidable() && other.isCollidable() && ((gap = piece.gapTo(other)) <= 58982 && gap >= 0)) {
										Math.abs(piece.lateralGapTo(other));
									}
								}
							}

							offset++;
						}

						int leaderSide = 0;
						int overtakeSide = 0;
						// A car without a leader or overtake target looks for one among nearby
						// flag 1 pieces. Same-direction cars search ahead; others check up to
						// three cars behind.
						if (piece.hasFlag(1) && piece.distanceToPlayer() < 196608 && (piece.leader() == null || piece.overtakeTarget() == null) && piece.hasFlag(14)) {
							if (piece.direction() == 0) {
								int ahead = 0;
								while (true) {
									if (piece.hasFlag(2) && piece.leader() != null) {
										break;
									}

									int otherIndex = index + ahead + 1;
									if (otherIndex >= count) {
										otherIndex -= count;
									}

									if (otherIndex == index) {
										break;
									}

									Piece other = order[otherIndex];
									if (other.hasFlag(1)) {
										int gap = piece.gapTo(other);
										int side = Math.abs(other.lateralGapTo(piece));
										// A candidate must be between -0.9 and 6.4 ahead and
										// within 0.8 sideways. Among those, the one with the
										// smallest lateral gap wins.
										if (gap > -58982 && gap < 419430 && side < 52428) {
											if (piece.hasFlag(12)) {
												if (!other.hasFlag(12) && !other.isPlayer()) {
													if (other.hasFlag(2)) {
														int pieceSide = Math.abs(piece.lateralGapTo(other));
														if (piece.overtakeTarget() == null) {
															piece.setOvertakeTarget(other);
															overtakeSide = pieceSide;
														} else if (pieceSide < overtakeSide) {
															piece.setOvertakeTarget(other);
															overtakeSide = pieceSide;
														}
													}
												} else if (piece.leader() == null) {
													piece.setLeader(other);
													leaderSide = side;
												} else if (side < leaderSide) {
													piece.setLeader(other);
													leaderSide = side;
												}
											} else if (piece.hasFlag(2)) {
												piece.setLeader(other);
											}
										}
									}

									ahead++;
								}
							} else {
								int found = 0;
								int behind = 0;
								while (found < 3) {
									int otherIndex = index - (behind + 1);
									if (otherIndex < 0) {
										otherIndex += count;
									}

									if (otherIndex == index) {
										break;
									}

									Piece other = order[otherIndex];
									if (other.hasFlag(1)) {
										found++;
										int gap = other.gapTo(piece);
										int side = Math.abs(other.lateralGapTo(piece));
										if (gap > 0 && gap < 419430 && side < 52428) {
											piece.setLeader(other);
											break;
										}
									}

									behind++;
								}
							}
						}

						if (!piece.isPlayer()) {
							piece.updateAi();
						}
					} else {
						piece.updateAi();
					}

					piece.updateMotion();
				}
			}
		}

		// Drift: the first 800 ms (pulseTimer) only counts down. After that the sway grows away
		// from the centre and the steer keys push it back.
		if (this.drifting) {
			this.recoverTimer -= delta;
			if (this.recoverTimer <= 0) {
				this.recoverTimer = 300;
			}

			if (this.pulseTimer > 0) {
				this.pulseTimer -= delta;
			} else {
				int autoStep = delta << 6;
				Piece driver = this.player;
				int sway = this.lastSteer2;
				int direction = this.retireDirection;
				if (sway < 0 && direction == 1) {
					direction = -1;
				} else if (sway > 0 && direction == -1) {
					direction = 1;
				}

				if (!UnlockScene.carUnlocked[0]) {
					// The sway grows by 0.5 plus 0.45 × |sway| per 1024 ms in the current
					// direction. The keys push it by 1.75. With carUnlocked[0] set the sway stays
					// put.
					sway += direction * FixedMath.mul(32768 + FixedMath.mul(29491, Math.abs(sway)), autoStep);
					if (this.steerLeft) {
						sway -= FixedMath.mul(114688, autoStep);
					} else if (this.steerRight) {
						sway += FixedMath.mul(114688, autoStep);
					}
				}

				// Keeping the sway within 0.5 of the centre earns drift points at double rate.
				this.blinkFlag = Math.abs(sway) <= 32768;
				int autoTravel = FixedMath.mul(driver.getSpeed(), autoStep);
				if (this.blinkFlag) {
					this.driftPoints += FixedMath.mul(131072, autoTravel);
				} else {
					this.driftPoints += autoTravel;
				}

				// The label shows driftPoints >> 12. For example, 10.0 travelled (655360) shows
				// 160.
				this.startPhase(this.driftPoints >> 12, 2);
				// The drift ends when |sway| reaches 1.0, speed drops below 2.5 or the player
				// collides.
				if (Math.abs(sway) >= 65536 || driver.getSpeed() < 163840 || driver.isCollided()) {
					this.resetDrive();
					this.endPhase();
					if (!driver.hasFlag(262144)) {
						driver.playAction(direction == 1 ? 3 : 4, 0);
					}
				}

				this.lastSteer2 = sway;
				this.retireDirection = direction;
			}
		} else if (this.lastHit >= 0) {
			this.lastHit += delta;
			if (this.lastHit >= 1000) {
				this.lastHit = -1;
			}
		}

		if (this.speedBreaker) {
			// Fuel drains 1835 per ms, so a full tank of 100.0 lasts about 3.6 s. It refills at
			// 3276 per ms, about 2 s from empty, but only after the 1000 ms boostTimer2 pause.
			this.speedBreakerFuel -= FixedMath.mul(1835, rawDelta << 16);
			if (this.speedBreakerFuel <= 0) {
				this.speedBreakerFuel = 0;
				this.endSpeedBreaker();
			}
		} else if (this.boostTimer2 >= 0) {
			this.boostTimer2 += rawDelta;
			if (this.boostTimer2 >= 1000) {
				this.boostTimer2 = -1;
			}
		} else {
			this.speedBreakerFuel += FixedMath.mul(3276, rawDelta << 16);
			if (this.speedBreakerFuel >= 6553600) {
				this.speedBreakerFuel = 6553600;
			}
		}

		if (this.autoPilot) {
			this.updateControls(delta);
		}

		// The camera follows in real time even while the simulation runs in slow motion.
		this.updateFlight(rawDelta);
		this.updateZoneVisibility();
	}

	private void advancePoliceAnims(int dt) {
		for (int i = 0; i < pieces.length; ++i) {
			Piece piece = pieces[i];
			if (piece.isActive() && piece.hasFlag(4)) {
				piece.getAnimTrack().advance(dt);
			}
		}
	}

	public final int getSceneState() {
		return activeSprite.position;
	}

	/**
	 * Fills q with the piece's collision footprint in world space. The footprint is {minX, minZ,
	 * maxX, maxZ}. It is turned by the piece's own angle, reduced to its axis-aligned box, then
	 * placed at the piece's position and heading.
	 */
	private void buildPlaneQuad(Piece mover, Polygon q) {
		int angle = FixedMath.atan2(mover.getDirX(), mover.getDirZ());
		int[] footprint;
		if (mover.hasFlag(1)) {
			footprint = game.getCarBounds(mover.getModelIndex());
		} else {
			switch (mover.getType()) {
			case 11:
				footprint = wideFootprint;
				break;
			case 12:
				footprint = squareFootprint;
				break;
			default:
				footprint = defaultFootprint;
				break;
			}
		}
		final int[][] vTmp = cornerMatrix;
		vTmp[0][0] = footprint[0];
		vTmp[0][1] = 0;
		vTmp[0][2] = footprint[3];
		vTmp[0][3] = 65536;
		
		vTmp[1][0] = footprint[2];
		vTmp[1][1] = 0;
		vTmp[1][2] = footprint[3];
		vTmp[1][3] = 65536;
		
		vTmp[2][0] = footprint[2];
		vTmp[2][1] = 0;
		vTmp[2][2] = footprint[1];
		vTmp[2][3] = 65536;
		
		vTmp[3][0] = footprint[0];
		vTmp[3][1] = 0;
		vTmp[3][2] = footprint[1];
		vTmp[3][3] = 65536;
		
		// The player uses its displayed body angle. A crashed flag 16 piece also subtracts its
		// spawn heading.
		int rotAngle;
		if (mover == player) {
			rotAngle = steerRate + mover.getAngle();
		} else {
			rotAngle = mover.getBaseAngle() + mover.getAngle();
			if (mover.hasFlag(16)) {
				rotAngle -= FixedMath.degToRad(mover.getHeading());
			}
		}
		
		// a noticeably rotated quad is shrunk slightly along x
		int scale = 65536;
		// Turned by more than 0.1 rad, the footprint is narrowed to 0.85 in x so the widened
		// bounding box does not grow too much.
		if (Math.abs(rotAngle) > 6553) {
			scale = 55705;
		}
		
		final Transform transform = identityTransform;
		transform.setIdentity();
		GameEngine.postScaleFixed(transform, scale, 65536, 65536);
		GameEngine.postRotateFixed(transform, FixedMath.radToDeg(rotAngle), 0, 65536, 0);
		
		byte i = 0;
		while(i < 4) {
			GameEngine.transformVector(transform, vTmp[i]);
			i++;
		}
		
		// axis-aligned bounds of the rotated quad
		int maxX = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;
		int minZ = Integer.MAX_VALUE;
		int maxZ = Integer.MIN_VALUE;
		for (int n = 0; n < 4; n++) {
			if ((vTmp[n][0] < minX))
				minX = vTmp[n][0];
			if ((vTmp[n][0] > maxX))
				maxX = vTmp[n][0];
			if ((vTmp[n][2] < minZ))
				minZ = vTmp[n][2];
			if ((vTmp[n][2] > maxZ))
				maxZ = vTmp[n][2];
		}
		vTmp[0][0] = minX;
		vTmp[0][1] = 0;
		vTmp[0][2] = maxZ;
		vTmp[0][3] = 65536;
		
		vTmp[1][0] = maxX;
		vTmp[1][1] = 0;
		vTmp[1][2] = maxZ;
		vTmp[1][3] = 65536;
		
		vTmp[2][0] = maxX;
		vTmp[2][1] = 0;
		vTmp[2][2] = minZ;
		vTmp[2][3] = 65536;
		
		vTmp[3][0] = minX;
		vTmp[3][1] = 0;
		vTmp[3][2] = minZ;
		vTmp[3][3] = 65536;
		
		transform.setIdentity();
		GameEngine.postTranslateFixed(transform, mover.getPosX(), 0, mover.getPosZ());
		GameEngine.postRotateFixed(transform, FixedMath.radToDeg(angle), 0, 65536, 0);

		for (int n = 0; n < 4; n++) {
			GameEngine.transformVector(transform, vTmp[n]);
			q.setVertex(n, vTmp[n]);
		}

	}

	/**
	 * when 1 starts at once and holds 3000 ms without changing the field of view. when 0 waits
	 * 1000 ms, holds 1200 ms and fades the field of view in and out.
	 */
	private void startCamera(Piece mover, int when) {
		cameraSpeed = 806092;
		int startDelay = 1000;
		int holdTime = 1200;
		boolean flag = true;
		
		if(when == 1)
		{
			startDelay = 0;
			holdTime = 3000;
			flag = false;
		}
		
		phaseDuration = holdTime;
		activeMover = mover;
		phaseTimer = startDelay;
		cameraPhase = 0;
		cameraActive = true;
		followSound = flag;
	}

	/**
	 * Plays camera sequence `key` on animator and hands control to the scripted camera. Keys 23,
	 * 25, 31 and 33 also make every other car react. Keys 31 and 33 play at 77 instead of 128.
	 */
	private void handleKeyAction(int key) {

		int sequence = -1;
		boolean stopsTraffic = false;
		int rate = 128;
		switch (key) {
		case 14:
			sequence = 15;
			break;
		case 17:
			player.setState(11);
			break;
		case 19:
			player.setState(12);
			break;
		case 23:
			sequence = 22;
			stopsTraffic = true;
			break;
		case 25:
			sequence = 24;
			stopsTraffic = true;
			break;
		case 27:
			sequence = 28;
			break;
		case 31:
			sequence = 30;
			stopsTraffic = true;
			rate = 77;
			break;
		case 33:
			sequence = 32;
			stopsTraffic = true;
			rate = 77;
			break;
		case 34:
			sequence = 35;
			break;
		default:
			break;
		}
		if (sequence != -1) {
			player.playAnim(sequence, rate);
		}
		if (stopsTraffic) {
			final Piece[] pieces = this.pieces;
			for (int i = 0; i < pieces.length; i++) {
				final Piece other = pieces[i];
				if ((other != player) && other.isActive() && other.hasFlag(1)) {
					pieces[i].playEffect();
				}
			}
		}
		// Key 31 stops the player and places two blocks about 5.2 and 5.0 ahead, at lateral ±0.35.
		// They are turned -0.785 and 1.571 rad.
		if (key == 31) {
			player.setSpeed(0);
			final int base = player.getDistance();
			final int leftPosition = board.toTrack(base + 340786);
			final int rightPosition = board.toTrack(base + 327679);
			final Piece leftBlock = spawnPiece(4, -1, leftPosition, -22937);
			leftBlock.setLayer(4);
			leftBlock.setAngle(-51472);
			leftBlock.resetMotion();
			leftBlock.clearState();
			leftBlock.setVisible(true);
			final Piece rightBlock = spawnPiece(4, -1, rightPosition, 22937);
			rightBlock.setLayer(4);
			rightBlock.setAngle(102944);
			rightBlock.resetMotion();
			rightBlock.clearState();
			rightBlock.setVisible(true);
		}

		autoPilot = true;
		crashed = false;

		animator.scale = rate;
		animator.setFrame(key, true, false);

		forcedIndex = -1;

	}

	/**
	 * Runs a scripted camera sequence. The car drives itself while grounded. When the sequence
	 * ends, the ending frame decides whether to wait, mark a crash or give control back.
	 */
	private void updateControls(int deltaTime) {
		if (!player.isAirborne()) {
			player.setInput(deltaTime);
			updateSceneTransforms(deltaTime);
			updateZoneVisibility();
		}
		final AnimTrack seq = animator;
		if (seq.isPlaying()) {
			seq.advance(deltaTime);
			if (!seq.isPlaying()) {
				// The finished sequence decides what follows. Some wait 250 or 750 ms before
				// resumeFlight, some mark a crash, and 31 shows message 159 and gives control back
				// without advancing.
				switch (seq.frameIndex) {
				case 14:
				case 26:
				case 27:
				case 29:
				case 36:
					waitTimer = 250;
					break;
				case 17:
					waitTimer = 750;
					break;
				case 23:
				case 25:
				case 33:
					crashed = true;
					// fall through
				default:
					resumeFlight();
					break;
				case 31:
					crashed = true;
					autoPilot = false;

					final PackedString bufReal = GameEngine.acquireText();
					GameEngine.setTextId(bufReal, 159);
					showMessage(bufReal);
					GameEngine.releaseTextObj(bufReal);
					break;
				}
				// waitDuration keeps the starting wait so updateFlight can blend waitTimer /
				// waitDuration from 1 towards 0.
				waitDuration = waitTimer;
				return;
			}
			final int sfx = seq.getEventMask();
			// Event bit 4 pins the camera to a track point that moves on at 2.5 per 1024 ms.
			if ((sfx & 4) != 0) {
				if (forcedIndex == -1) {
					forcedIndex = player.getDistance();
				} else {
					final int delta = FixedMath.mul(deltaTime << 6, 163840);
					forcedIndex = board.toTrack(forcedIndex + delta);
				}
			} else {
				forcedIndex = -1;
			}
		} else {
			waitTimer -= deltaTime;
			if (waitTimer <= 0) {
				waitTimer = -1;
				resumeFlight();
			}
		}
	}

	/**
	 * Sequence 17 leaves the state unchanged. Every other sequence ends with advanceState.
	 */
	private void resumeFlight() {
		autoPilot = false;
		if (animator.frameIndex != 17) {
			advanceState();
		}
	}

	private void drawLabel(Graphics g) {
		final AnimTrack s = animator;
		final int seg;
		if ((seg = s.getSegmentIndex()) == -1) {
			return;
		}
		final ClipTable h = game.getClipTable();
		final int progress = s.getFrame();
		final int segIndex = s.frameIndex;
		final int f;
		if (((f = h.getEventFlags(segIndex, seg)) & 3) != 0) {
			final int start = h.getEventStart(segIndex, seg);
			int end = h.getEventEnd(segIndex, seg);
			if ((f & 2) != 0) {
				end -= 3;
			}
			// fades from white to black over the segment
			final int alpha = Math.max(0, 255 - (progress - start) * 255 / (end - start));
			int col = alpha << 16 | alpha << 8 | alpha;
			int actor;
			if ((f & 1) != 0) {
				actor = 65;
				col |= 0xff000000;
			} else {
				actor = 66;
			}
			GameEngine.drawFade(g, actor, col, screenWidth, screenHeight);
		}
	}

	/**
	 * Places the camera each frame. It turns the heading towards the car, eases the pull-back
	 * distance, overlays a camera sequence or a cut-scene rig, and advances the field-of-view
	 * fade.
	 */
	private void updateFlight(int deltaTime) {
		final int step = deltaTime << 6;
		flashTimer -= deltaTime;

		if (shakeTimer > 0) {
			shakeTimer -= deltaTime << 6;
			shakeTimer = Math.max(0, shakeTimer);
			final int t = FixedMath.smoothStep(0, 32768, shakeTimer);
			final int amount = FixedMath.mul(t, shakeAmount);
			for (int i = 0; i < 3; i++) {
				cameraShake[i] = game.randomRange(-amount, amount);
			}
		}

		final int posX = player.getPosX();
		final int posY = player.getPosY();
		final int posZ = player.getPosZ();

		targetHeading = playerHeading;
		final int diff;
		// The turn rate is |diff| × 5.09 × 0.7 per 1024 ms. For example, a 0.5 rad gap turns about
		// 0.028 rad in a 16 ms frame.
		final int speed = FixedMath.mul(45875, FixedMath.mul(Math.abs(diff = FixedMath.angleDiff(cameraHeading, targetHeading)), 333772));
		final int delta = FixedMath.mul(speed, step);
		// turn towards the heading, taking the short way across the wrap-around
		if (targetHeading < -102944 && cameraHeading > 102944) {
			cameraHeading = FixedMath.wrapRadians(cameraHeading + delta);
		} else if (targetHeading > 102944 && cameraHeading < -102944) {
			cameraHeading = FixedMath.wrapRadians(cameraHeading - delta);
		} else if (diff > 0) {
			cameraHeading = FixedMath.wrapRadians(cameraHeading + delta);
		} else if (diff < 0) {
			cameraHeading = FixedMath.wrapRadians(cameraHeading - delta);
		}

		final int dot = FixedMath.angleDiff(cameraHeading, targetHeading);
		// If the turn overshot the target this frame, it snaps to the target.
		if (FixedMath.signum(diff) != FixedMath.signum(dot)) {
			cameraHeading = targetHeading;
		}

		final int heading = cameraHeading;

		{
			int targetSteer = 0;
			final int v;
			if ((v = player.getSpeed()) > 163840) {
				// The camera pulls back from 0.72 to 0.895 behind the car as the speed rises from
				// 2.5 to 7.5. The eye sits 0.32 up.
				targetSteer = FixedMath.div(FixedMath.mul(Math.min(v, 491520) - 163840, 11468), 327680);
			}
			if (slotCount > 0) {
				targetSteer = Math.max(6553, targetSteer);
			}
			final int steerTargetDelta = lastSteer - targetSteer;
			// The pull-back changes by at most 0.3 per 1024 ms.
			final int steerDelta = FixedMath.mul(19660, step);
			if (steerTargetDelta > 0) {
				if (steerDelta < steerTargetDelta) {
					targetSteer = lastSteer - steerDelta;
				}
			} else if (steerTargetDelta < 0 && -steerDelta > steerTargetDelta) {
				targetSteer = lastSteer + steerDelta;
			}
			lastSteer = targetSteer;
			final int si = FixedMath.sin(heading);
			final int co = FixedMath.cos(heading);
			final int[] fromOffset = laneOffsetsA;
			fromOffset[0] = -FixedMath.mul(si, targetSteer + 47185);
			fromOffset[1] = 20971;
			fromOffset[2] = -FixedMath.mul(co, targetSteer + 47185);
			final int[] toOffset = laneOffsetsB;
			toOffset[0] = FixedMath.mul(si, 65536);
			toOffset[1] = 0;
			toOffset[2] = FixedMath.mul(co, 65536);
		}

		if ((!autoPilot) && (!crashed)) {
			if (cameraActive) {
				phaseTimer -= deltaTime;
				cameraHeight = 9830 + activeMover.getBaseY();
				// Camera sequence phases: 0 waits the start delay, 1 blends towards the subject
				// over 800 ms, 2 holds phaseDuration, 3 blends back over 400 ms, and 4 waits 200
				// ms and ends.
				switch (cameraPhase) {
				case 0:
					if (phaseTimer <= 0) {
						if (followSound) {
							queueState(cameraSpeed, 800);
						}
						cameraPhase = 1;
						phaseTimer = 800;
					}
					break;
				case 1:
					if (phaseTimer <= 0) {
						cameraPhase = 2;
						phaseTimer = phaseDuration;
					}
					break;
				case 2:
					if (phaseTimer <= 0) {
						if (followSound) {
							queueState(4587520, 400);
						}
						cameraPhase = 3;
						phaseTimer = 400;
					}
					break;
				case 3:
					if (phaseTimer <= 0) {
						cameraPhase = 4;
						phaseTimer = 200;
					}
					break;
				case 4:
					if (phaseTimer <= 0) {
						cameraActive = false;
						activeMover = null;
					}
					break;
				default:
					break;
				}
			}
			if (cameraActive) {
				final int[] toOffset = laneOffsetsB;
				final Piece mTgt = activeMover;
				final Piece mFrom = player;
				final int fx = mTgt.getPosX() - mFrom.getPosX();
				final int fy = mTgt.getPosY() - mFrom.getPosY() + cameraHeight;
				final int fz = mTgt.getPosZ() - mFrom.getPosZ();
				final int inverse, blend;
				if (cameraPhase == 1) {
					// blend goes from 0 to 1.0 in phase 1. For example, 400 ms into the 800 gives
					// 32768.
					blend = FixedMath.div(800 - phaseTimer, 800);
					inverse = 65536 - blend;
				} else if (cameraPhase == 3) {
					inverse = FixedMath.div(400 - phaseTimer, 400);
					blend = 65536 - inverse;
				} else if (cameraPhase == 2) {
					blend = 65536;
					inverse = 0;
				} else {
					blend = 0;
					inverse = 65536;
				}
				toOffset[0] = FixedMath.mul(inverse, toOffset[0]) + FixedMath.mul(blend, fx);
				toOffset[1] = FixedMath.mul(inverse, toOffset[1]) + FixedMath.mul(blend, fy);
				toOffset[2] = FixedMath.mul(inverse, toOffset[2]) + FixedMath.mul(blend, fz);

			}

		} else {
			final int[] toOffset = laneOffsetsB;
			final int[] fromOffset = laneOffsetsA;

			final int[] eyeOffset = laneOffsetsC;
			final int[] aimOffset = laneOffsetsD;
			GameEngine.fillInts(eyeOffset, 0);
			eyeOffset[3] = 65536;
			// During a scripted sequence the eye and aim come from the nodes of camNode. They are
			// scaled by 838 (about 0.0128) and turned by the player heading.
			GameEngine.projectNode(eyeNode, camNode, eyeOffset);
			GameEngine.fillInts(aimOffset, 0);
			aimOffset[3] = 65536;
			GameEngine.projectNode(aimNode, camNode, aimOffset);
			final int scale = 838;
			for (int i = 0; i < 3; i++) {
				eyeOffset[i] = FixedMath.mul(eyeOffset[i], scale);
				aimOffset[i] = FixedMath.mul(aimOffset[i], scale);
			}

			final int dir = playerHeading;
			final int sin = FixedMath.sin(dir);
			final int cos = FixedMath.cos(dir);
			final int eyeX = FixedMath.mul(cos, eyeOffset[0]) + FixedMath.mul(sin, eyeOffset[2]);
			final int eyeY = eyeOffset[1];
			final int eyeZ = -FixedMath.mul(sin, eyeOffset[0]) + FixedMath.mul(cos, eyeOffset[2]);

			final int aimX = FixedMath.mul(cos, aimOffset[0]) + FixedMath.mul(sin, aimOffset[2]);
			final int aimY = aimOffset[1];
			final int aimZ = -FixedMath.mul(sin, aimOffset[0]) + FixedMath.mul(cos, aimOffset[2]);

			if (animator.isPlaying() || crashed) {
				fromOffset[0] = eyeX;
				fromOffset[1] = eyeY;
				fromOffset[2] = eyeZ;

				toOffset[0] = aimX;
				toOffset[1] = aimY;
				toOffset[2] = aimZ;
			} else {
				// blend back to the follow camera while waiting
				final int blend = FixedMath.div(waitTimer, waitDuration);
				final int inverse = 65536 - blend;
				fromOffset[0] = FixedMath.mul(eyeX, blend) + FixedMath.mul(fromOffset[0], inverse);
				fromOffset[1] = FixedMath.mul(eyeY, blend) + FixedMath.mul(fromOffset[1], inverse);
				fromOffset[2] = FixedMath.mul(eyeZ, blend) + FixedMath.mul(fromOffset[2], inverse);

				toOffset[0] = FixedMath.mul(aimX, blend) + FixedMath.mul(toOffset[0], inverse);
				toOffset[1] = FixedMath.mul(aimY, blend) + FixedMath.mul(toOffset[1], inverse);
				toOffset[2] = FixedMath.mul(aimZ, blend) + FixedMath.mul(toOffset[2], inverse);
			}

		}

		// With forcedIndex set, the camera is anchored to that track point, offset by the player's
		// lateral position. px, py and pz are then zero, so the offsets are used as absolute
		// positions.
		if (forcedIndex != -1) {
			final int[] toOffset = laneOffsetsB;
			final int[] fromOffset = laneOffsetsA;
			final int[] point = laneOffsetsC;
			final int[] direction = laneOffsetsD;
			board.fill(forcedIndex, point, direction, null);
			direction[1] = direction[2];

			FixedMath.normalize2(direction);
			final Piece mTgt = player;

			final int off = mTgt.lateralPosition();
			final int ox = point[0] + FixedMath.mul(-direction[1], off);
			final int oy = point[1];
			final int oz = point[2] + FixedMath.mul(direction[0], off);

			fromOffset[0] += ox;
			fromOffset[1] += oy;
			fromOffset[2] += oz;

			toOffset[0] += ox;
			toOffset[1] += oy;
			toOffset[2] += oz;
		}

		final int fx = laneOffsetsA[0];
		final int fy = laneOffsetsA[1];
		final int fz = laneOffsetsA[2];
		final int tx = laneOffsetsB[0];
		final int ty = laneOffsetsB[1];
		final int tz = laneOffsetsB[2];
		final int offx, offy, offz;
		final int px, py, pz;
		if (forcedIndex == -1) {
			px = posX;
			py = posY;
			pz = posZ;
		} else {
			px = 0;
			py = 0;
			pz = 0;
		}
		offx = px;
		offy = py;
		offz = pz;

		GameEngine.setLookAt(cameraTransform, fx + offx + cameraShake[0], fy + offy + cameraShake[1], fz + offz
				+ cameraShake[2], tx + offx, ty + offy, tz + offz);

		GameEngine.setTranslationFixed(carRoot, fx + offx, fy + offy, fz + offz);
		GameEngine.setTranslationFixed(countdownNode, fx + offx, fy + offy, fz + offz);
		// The fade uses smoothStep from activeState to the target in fadeFrom over fadeMaxTime ms.
		if (fadingIn) {
			fadeTimer += deltaTime;
			final int blend = FixedMath.smoothStep(0, fadeMaxTime, fadeTimer);
			fadeValue = activeState + FixedMath.mul(fadeFrom - activeState, blend);
			GameEngine.setPerspectiveFixed(camera, fadeValue, aspectRatio, 4915200);
			if((fadeTimer) >= fadeMaxTime) {
				fadingIn = false;
			}
		}
	}

	/**
	 * A shake already running is not restarted. A new one lasts 32768 step units (512 ms) with an
	 * amplitude of up to 0.05.
	 */
	private void startShake(int shakeAmount) {

		if (shakeTimer > 0) {
			return;
		}
		final int strength = Math.min(65536, Math.max(0, shakeAmount));
		shakeTimer = 32768;
		this.shakeAmount = FixedMath.mul(3276, strength);
	}

	/**
	 * Updates the player's heading and body yaw, the bob, the wheel angle and the spray groups
	 * from the car state. dt is in milliseconds.
	 */
	private void updateSceneTransforms(int dt) {
		final int step = dt << 6;
		final Piece mTgt = player;
		playerHeading = FixedMath.wrapRadians(FixedMath.atan2(mTgt.getDirX(), mTgt.getDirZ()));
		int targetSteer = steerRate;
		if (speedBreaker) {
			targetSteer <<= 2;
		}
		if (drifting) {
			// While drifting, the body turns a fixed 0.785 rad away from the curve.
			targetSteer = 51472;
			final int side = mTgt.curveDirection();
			if (side > 0) {
				targetSteer = -targetSteer;
			}
		}
		final int steerGap = targetSteer - currentSteer;
		int steerSpeed;
		if (speedBreaker) {
			// The body yaw eases towards its target at 200 per ms (about 3 rad/s), 80 while
			// steering, and 400 with the speed breaker. It stops exactly on the target.
			steerSpeed = 400;
		} else if (currentSteer != 0 && !drifting) {
			steerSpeed = 80;
		} else {
			steerSpeed = 200;
		}
		if (steerGap < 0) {
			steerSpeed = -steerSpeed;
		}
		int steerStep = FixedMath.mul(steerSpeed, dt << 16);
		if (steerSpeed > 0 && steerStep > steerGap || steerSpeed < 0 && steerStep < steerGap) {
			steerStep = steerGap;
		}
		currentSteer += steerStep;
		final int yaw = currentSteer + mTgt.getAngle();
		bodyYaw = FixedMath.wrapRadians(playerHeading + yaw);
		final Node[] nodes = mTgt.getNodes();
		identityTransform.setIdentity();
		GameEngine.setOrientationFixed(nodes[1], FixedMath.radToDeg(bodyYaw), 0, 65536);

		// body bobbing from a few overlaid sine waves
		wobblePhase += FixedMath.mul(dt, mTgt.getSpeed()) << 9;
		final int phase = wobblePhase;
		// The bob overlays three sines of one phase (×1, ×3, /5) and shrinks the product by 256.
		// The phase advances with distance covered.
		final int wobble = FixedMath.mul(FixedMath.mul(FixedMath.sin(phase), FixedMath.sin(phase * 3)), FixedMath.sin(phase / 5)) >> 8;
		int bob;
		// Off the road the bob is doubled. On the road it fades out as speedFactor approaches 1.0.
		if (mTgt.hasFlag(2048)) {
			bob = FixedMath.mul(wobble, 131072);
		} else {
			bob = FixedMath.mul(wobble, 65536 - player.speedFactor());
		}
		GameEngine.setTranslationFixed(nodes[0], mTgt.getPosX(), 0, mTgt.getPosZ());
		GameEngine.postTranslateFixed(identityTransform, 0, mTgt.getBaseY() + bob, 0);
		GameEngine.postRotateFixed(identityTransform, FixedMath.radToDeg(mTgt.getPitch()), 65536, 0, 0);
		if (!mTgt.isAirborne()) {
			final int roll = mTgt.getRoll() + mTgt.getRollOffset();
			GameEngine.postRotateFixed(identityTransform, FixedMath.radToDeg(roll), 0, 0, 65536);
			((Group) nodes[4]).setTransform(identityTransform);
		}

		final int previous = wheelAngle;
		int wheel;
		if (drifting) {
			// While drifting the wheel angle follows the sway and the body angle, clamped to
			// ±50.0. Otherwise it moves 100.0 per 1024 ms up to ±30.0 on straights and ±15.0 in
			// curves.
			wheel = Math.max(-3276800, Math.min(3276800, -(FixedMath.radToDeg(currentSteer) >> 1) + FixedMath.mul(-lastSteer2, 1310720)));
		} else {
			final int wheelLimit = player.curveDirection() == 0 ? 1966080 : 983040;
			if (hasBits(1)) {
				if ((wheel = previous + FixedMath.mul(6553600, step)) > wheelLimit)
					wheel = wheelLimit;
			} else if (hasBits(2)) {
				if ((wheel = previous - FixedMath.mul(6553600, step)) < -wheelLimit)
					wheel = -wheelLimit;
			} else if (previous > 0) {
				if ((wheel = previous - FixedMath.mul(6553600, step)) < 0)
					wheel = 0;
			} else if ((wheel = previous + FixedMath.mul(6553600, step)) > 0) {
				wheel = 0;
			}
		}

		GameEngine.applyWheelSteer(wheel, nodes);
		wheelAngle = wheel;
		final int sitCloseModifier = -FixedMath.mul(0, Math.min(FixedMath.div(mTgt.speedFactor(), 13107), 65536));
		final int yawDegrees = -FixedMath.radToDeg(yaw);

		final Transform t = identityTransform;
		t.setIdentity();
		GameEngine.postRotateFixed(t, yawDegrees, 0, 65536, 0);
		GameEngine.postRotateFixed(t, sitCloseModifier, 65536, 0, 0);
		((Transformable) groupPair[0]).setTransform(t);
		((Transformable) groupPair[1]).setTransform(t);
	}

	public final void clearRunning() {
		rivalWarned = false;
	}

   /**
    * Takes the first inactive piece. It returns null when none is free, when the special piece cap
    * is reached, or when setup rejects the type. Nodes come from the prebuilt pools or are created
    * for props.
    */
   private Piece spawnPiece(int type, int variant, int position, int lateral) {
      Piece piece = null;
      int freeSlot = -1;

      for (int slot = 0; slot < this.pieces.length; slot++) {
         if (!this.pieces[slot].isActive()) {
            freeSlot = slot;
            break;
         }
      }

      // Special types are capped at maxSpecialPieces alive at once. specialCount is kept by the
      // increment and decrement calls.
      if (Piece.isSpecialType(type) && this.specialCount >= this.maxSpecialPieces) {
         return null;
      }

      if (freeSlot != -1 && this.pieces[freeSlot].setup(type)) {
         piece = this.pieces[freeSlot];
         if (variant != -1) {
            piece.setVariant(variant);
         }

         if (piece.isPlayer()) {
            piece.setAccelerationTable(this.game.getAccelTable());
            piece.setSpeedTable(this.game.getSpeedTable());
            piece.setSteering(this.game.getHandling());
            piece.setGrip(this.game.getGrip());
            ClipTable clips = this.game.getClipTable();
            piece.setTopSpeed(this.game.getTopSpeedCap());
            piece.setAcceleration(this.game.getAccel());
            piece.setBraking(this.game.getBraking());
            Node[] nodes;
            // The player's node set is built once and reused on every restart. The effect clones
            // are added to the same groups at 3319.
            if (this.playerNodes != null) {
               nodes = this.playerNodes;
               GameEngine.setCarState(0, nodes);
            } else {
               int model = piece.getModelIndex();
               Node body = this.modelNodes[model][0];
               Node wheels = this.modelNodes[model][1];
               Node paint = null;
               if (this.game.hasUpgrade() && this.game.isCareerRace()) {
                  short paintId = this.game.getPaintModelId(model);
                  paint = this.game.getResources().getNodeById(paintId);
                  GameEngine.setNodeTexture(paint, GameEngine.getNodeTexture(body));
               }

               nodes = this.game.buildCarNodes(model, body, wheels, paint, null, this.leftNode, null, this.frameNode, this.backNode, true);
               this.playerNodes = nodes;
            }

            this.headlightLeft = nodes[16];
            this.headlightRight = nodes[17];
            this.hudGroup = null;
            if (nodes[13] != null) {
               this.hudGroup = (Group)nodes[13];
               this.hudGroup.setRenderingEnable(false);
            }

            this.activeSprite = clips.createTrack();
            this.activeSprite.setFrame(8, true, true);
            Group carGroup = (Group)nodes[4];
            carGroup.addChild(GameEngine.cloneNode(this.brakeLightNode));
            carGroup.addChild(GameEngine.cloneNode(this.hudNode));
            carGroup.addChild(GameEngine.cloneNode(this.carShadowNode));
            carGroup.addChild(GameEngine.cloneNode(this.markerNode));
            Group wheelGroup = (Group)nodes[7];
            wheelGroup.addChild(GameEngine.cloneNode(this.groupPair[0]));
            wheelGroup.addChild(GameEngine.cloneNode(this.groupPair[1]));
            piece.setNodes(nodes);
         } else if (piece.hasFlag(1)) {
            int model = piece.getModelIndex();
            piece.setAccelerationTable(this.game.getCarAccelTable(model));
            piece.setSpeedTable(this.game.getCarSpeedTable(model));
            piece.setSteering(this.game.getSteering(model));
            piece.setGrip(this.game.getCarGrip(model));
            ClipTable clips = this.game.getClipTable();
            piece.setTopSpeed(this.game.getCarTopSpeed(model));
            piece.setAcceleration(this.game.getAcceleration(model));
            piece.setBraking(this.game.getCarBraking(model));
            Node[] nodes;
            if (!piece.isRacer()) {
               if (piece.hasFlag(4)) {
                  nodes = null;
                  int index = 0;

                  while (true) {
                     if (index >= this.obstacleNodes.length) {
                        break;
                     }

                     if (!this.obstacleNodesUsed[index]) {
                        this.obstacleNodesUsed[index] = true;
                        GameEngine.setCarState(0, this.obstacleNodes[index]);
                        nodes = this.obstacleNodes[index];
                        break;
                     }

                     index++;
                  }
               } else {
                  nodes = null;
                  int index = 0;

                  while (true) {
                     if (index >= this.trafficNodes.length) {
                        break;
                     }

                     if (!this.trafficNodesUsed[index]) {
                        this.trafficNodesUsed[index] = true;
                        GameEngine.setCarState(0, this.trafficNodes[index]);
                        nodes = this.trafficNodes[index];
                        break;
                     }

                     index++;
                  }

                  // Front and rear light nodes are switched by travel direction. Direction 0 shows
                  // 16 and 17, direction 1 shows 18 and 19, and any other value shows all four.
                  boolean showFirst = piece.direction() != 0;
                  nodes[18].setRenderingEnable(showFirst);
                  nodes[19].setRenderingEnable(showFirst);
                  boolean showSecond = piece.direction() != 1;
                  nodes[16].setRenderingEnable(showSecond);
                  nodes[17].setRenderingEnable(showSecond);
               }
            } else {
               if (this.gameMode != 8) {
                  int[] racerTypes = this.game.getCurrentRacers();
                  nodes = null;
                  int index = 0;

                  while (true) {
                     if (index >= this.racerNodes.length) {
                        break;
                     }

                     // A racer takes the first unused node set built for its model. The mode 8
                     // opponent always takes set 0.
                     if (racerTypes[index] == model && !this.racerNodesUsed[index]) {
                        this.racerNodesUsed[index] = true;
                        GameEngine.setCarState(0, this.racerNodes[index]);
                        nodes = this.racerNodes[index];
                        break;
                     }

                     index++;
                  }
               } else {
                  this.racerNodesUsed[0] = true;
                  nodes = this.racerNodes[0];
               }
            }

            if (nodes[13] != null) {
               nodes[13].setRenderingEnable(false);
            }

            // models 8 and 9 carry an extra animated attachment
            Object3D template = null;
            if (model == 8) {
               template = this.cameraPivot;
            } else if (model == 9) {
               template = this.bottomNode;
            }

            if (template != null) {
               Node copy = (Node)template.duplicate();
               ((Group)nodes[4]).addChild(copy);
               AnimTrack track = clips.createTrack();
               track.target = copy;
               track.setFrame(0, true, true);
               copy.setScale(0.1F, 0.1F, 0.1F);
               piece.setAnimTrack(track);
            }

            piece.setNodes(nodes);
         } else if (piece.hasFlag(4194304)) {
            Node[] nodes = new Node[2];
            Group outer = new Group();
            Group inner = new Group();
            outer.addChild(inner);
            nodes[0] = outer;
            nodes[1] = inner;
            piece.setNodes(nodes);
         } else {
            Node[] nodes = new Node[2];
            int propId = this.game.getPieceTypeB(piece.getType());
            Node prop = this.game.getResources().getNodeById(propId);
            Group outer = new Group();
            Group inner = new Group();
            inner.addChild(prop);
            outer.addChild(inner);
            GameEngine.setNodeTexture(prop, this.backgroundImage);
            nodes[0] = outer;
            nodes[1] = inner;
            if (piece.getType() == 39) {
               Node extra = this.game.getResources().getNodeById(1302);
               GameEngine.setNodeTexture(extra, this.backgroundImage);
               inner.addChild(extra);
            }

            prop.setScale(0.1F, 0.1F, 0.1F);
            piece.setNodes(nodes);
         }

         Node[] pieceNodes = piece.getNodes();
         if (pieceNodes != null && pieceNodes[0] != null) {
            GameEngine.setNodeFlags(pieceNodes[0], 8);
            this.world.addChild(pieceNodes[0]);
         }

         piece.setPosition(position, lateral);
         switch (type) {
         case 4:
            break;
         case 5:
            piece.setState((short)1);
            break;
         default:
            return piece;
         }

         // In time trial (mode 3), any type 4 or 5 piece turns off both side and crossing spawns.
         if (this.gameMode == 3) {
            this.spawnsOff |= 3;
         }
      }

      return piece;
   }

   /**
    * Removes the piece from the world and marks its node set free in whichever pool holds it. The
    * player's set and non-car sets are never pooled.
    */
   public final void releasePiece(Piece piece) {
      Node[] nodes = piece.getNodes();
      if (nodes != null && nodes[0] != null) {
         this.world.removeChild(nodes[0]);
         if (piece.hasFlag(1) && piece != this.player) {
            // give the node set back to whichever pool it came from
            int index = -1;

            for (int i = 0; i < this.trafficNodes.length; i++) {
               if (nodes == this.trafficNodes[i]) {
                  index = i;
                  break;
               }
            }

            if (index != -1) {
               this.trafficNodesUsed[index] = false;
               return;
            }

            for (int i = 0; i < this.racerNodes.length; i++) {
               if (nodes == this.racerNodes[i]) {
                  index = i;
                  break;
               }
            }

            if (index != -1) {
               this.racerNodesUsed[index] = false;
               return;
            }

            for (int i = 0; i < this.obstacleNodes.length; i++) {
               if (nodes == this.obstacleNodes[i]) {
                  index = i;
                  break;
               }
            }

            if (index != -1) {
               this.obstacleNodesUsed[index] = false;
            }
         }
      }
   }

   private void buildPieceNodes() {
      int[] racerTypes = this.game.getCurrentRacers();
      if (this.gameMode == 8) {
         int track = this.game.getCarIndex();
         short racerSet = this.game.getCarTexture(track);
         int setSize = this.game.countCarsWithTexture(racerSet);
         // Mode 8 races a single car picked at random among those sharing the player's texture.
         int racerType = this.game.findCarWithTexture(racerSet, this.game.randomRange(0, setSize - 2), track);
         racerTypes = new int[]{racerType};
      }

      Node[][] racers = new Node[racerTypes.length][];
      this.racerNodes = racers;
      this.racerNodesUsed = new boolean[this.racerNodes.length];

      for (int i = 0; i < racerTypes.length; i++) {
         int model = racerTypes[i];
         Node body = this.modelNodes[model][0];
         Node wheels = this.modelNodes[model][1];
         Node shadow = this.modelNodes[model][2];
         Node paint = null;
         if (this.gameMode == 7) {
            short paintId = this.game.getPaintModelId(model);
            paint = this.game.getResources().getNodeById(paintId);
            GameEngine.setNodeTexture(paint, GameEngine.getNodeTexture(body));
         }

         racers[i] = this.game.buildCarNodes(model, body, wheels, paint, shadow, this.leftNode, null, this.frameNode, this.backNode, true);
         this.racerNodesUsed[i] = false;
      }

      // The obstacle pool has animCount sets plus two more. None are built when the track has no
      // type 4 or 5 entries.
      int obstacleCount = this.animCount;
      if (obstacleCount > 0) {
         obstacleCount += 2;
      }

      Node[][] obstacles = new Node[obstacleCount][];
      this.obstacleNodes = obstacles;
      this.obstacleNodesUsed = new boolean[obstacles.length];
      Node obstacleBody = this.modelNodes[8][0];
      Node obstacleWheels = this.modelNodes[8][1];
      Node obstacleShadow = this.modelNodes[8][2];

      for (int i = 0; i < obstacles.length; i++) {
         obstacles[i] = this.game.buildCarNodes(8, obstacleBody, obstacleWheels, null, obstacleShadow, this.leftNode, null, this.frameNode, this.backNode, true);
         this.obstacleNodesUsed[i] = false;
      }

      // One traffic set per allowed traffic car, plus one per type 8 and type 9 entry on the
      // track.
      Node[][] traffic = new Node[this.game.getTrafficCount() + GameEngine.countBytes(8, this.entryKinds) + GameEngine.countBytes(9, this.entryKinds)][];
      this.trafficNodes = traffic;
      this.trafficNodesUsed = new boolean[traffic.length];

      for (int i = 0; i < traffic.length; i++) {
         int model = Piece.randomTrafficType();
         Node body = this.modelNodes[model][0];
         Node wheels = this.modelNodes[model][1];
         Node shadow = this.modelNodes[model][2];
         traffic[i] = this.game.buildCarNodes(model, body, wheels, null, shadow, this.leftNode, this.gridNode, this.frameNode, this.backNode, false);
         this.trafficNodesUsed[i] = false;
      }
   }

   /**
    * Both helpers divide the random value by laneCount through modulus. For example, with 2.0, the
    * 1500 to 10000 ms range becomes 750 to 5000.
    */
   private final int randomScaled(int min, int max) {
      return FixedMath.mul(this.game.randomRange(min, max), this.modulus);
   }

   private final int scaledRandom(int min, int max) {
      return FixedMath.mul(this.game.randomRange(min, max), this.modulus);
   }

   /**
    * Moves every active piece by delta. It counts laps and decides results, tracks the nearest
    * pieces ahead and behind for labels, and flags spawn points that are occupied.
    */
   private final void updatePieces(int delta) {
      Piece ahead = null;
      Piece behind = null;
      Piece racerAhead = null;
      Piece racerBehind = null;
      int aheadDistance = Integer.MAX_VALUE;
      int behindDistance = Integer.MIN_VALUE;
      int racerAheadDistance = Integer.MAX_VALUE;
      int racerBehindDistance = Integer.MIN_VALUE;
      this.aheadBlocked = false;
      this.behindBlocked = false;

      for (int i = 0; i < this.pieces.length; i++) {
         Piece piece;
         if ((piece = this.pieces[i]).isActive()) {
            int oldDistance = piece.getDistance();
            piece.update(delta);
            if (piece.isActive()) {
               int newDistance = piece.getDistance();
               // a racer has crossed the finish line
               if (this.lapCount > 0 && piece.isRacer() && !piece.isFinished()
                     && ((this.flags & 1) != 0 && oldDistance > newDistance || (this.flags & 2) != 0 && newDistance >= this.finishPosition)) {
                  piece.countLap();
                  int mode = this.gameMode;
                  int lap = piece.getLap();
                  Piece player = this.player;
                  boolean isPlayer = piece == player;
                  if (mode == 2) {
                     // Elimination: when the racer ranked remaining-1 completes lap L, items[L-1]
                     // is knocked out. That is the car ranked just behind it. For example, with 5
                     // cars after lap 1, the rank 3 car crossing eliminates items[0], rank 4.
                     int index = lap;
                     if (lap > 0) {
                        Piece[] items = this.items;
                        int remaining = items.length - index;
                        // the last-placed racer is knocked out
                        if (piece.getRank() == remaining - 1 && remaining < items.length) {
                           index--;
                           Piece eliminated = items[index];
                           if (eliminated.isPlayer()) {
                              this.outcome = 2;
                              this.advanceState();
                           } else {
                              eliminated.eliminate();
                              if (this.remainingRacers > 1) {
                                 PackedString text = GameEngine.acquireText();
                                 this.game.formatIntInto(text, this.remainingRacers);
                                 GameEngine.appendString(text, " ");
                                 GameEngine.appendTextId(text, 258);
                                 this.showMessage(text);
                                 GameEngine.releaseTextObj(text);
                              }
                           }
                        }
                     }
                  }

                  int shownLap;
                  // lap is -1 before the first crossing. The shown lap is clamped to 1..lapCount.
                  if ((shownLap = lap + 1) == 0) {
                     shownLap = 1;
                  } else if (shownLap > this.lapCount) {
                     shownLap = this.lapCount;
                  }

                  // Modes 0 and 2 start behind the line, so their first crossing adds no lap time.
                  if (mode != 0 && mode != 2 || lap > 0) {
                     piece.setTotalTime(piece.getTotalTime() + piece.getLapTime());
                  }

                  if (lap >= this.lapCount) {
                     piece.finish();
                  }

                  if (isPlayer && lap != 0) {
                     // focusIndex keeps the player's best lap time, -1 until the first timed lap.
                     if (this.focusIndex == -1 || piece.getLapTime() < this.focusIndex) {
                        this.focusIndex = piece.getLapTime();
                     }

                     if (mode == 0 || mode == 2) {
                        this.cooldownTimer = shownLap == this.lapCount ? 1000 : 1500;
                        this.lastLapTime = piece.getLapTime();
                     }

                     if (piece.isFinished()) {
                        this.panOffset = 0;
                        switch (mode) {
                        case 0:
                        case 1:
                           if (player.getRank() != 0) {
                              this.outcome = 2;
                              break;
                           }

                           this.outcome = 1;
                           break;
                        case 2:
                           this.outcome = 1;
                           break;
                        case 4:
                           if (this.pointTotal < this.game.getCurrentSecondValue()) {
                              this.outcome = 2;
                              this.advanceState();
                              break;
                           }

                           this.outcome = 1;
                           this.advanceState();
                           break;
                        case 5:
                           if (this.sumTrapSpeeds() >= this.game.getCurrentSecondValue()) {
                              this.outcome = 1;
                              this.advanceState();
                              break;
                           }

                           this.outcome = 2;
                           this.advanceState();
                           break;
                        case 7:
                           if (player.getRank() == 0) {
                              this.outcome = 1;
                              this.advanceState();
                              break;
                           }

                           this.outcome = 2;
                           this.advanceState();
                           break;
                        default:
                           break;
                        }
                     }
                  }

                  if (lap > 0) {
                     piece.resetLapTime();
                  }
               }

               if (oldDistance > newDistance || (this.flags & 2) != 0) {
                  piece.onLineCrossed();
               }

               if (!piece.isPlayer()) {
                  int relative;
                  piece.setNearby(Math.abs(relative = piece.getRelativePosition()) < 655360);
                  if (piece.hasFlag(4)) {
                     if (relative >= 0 && (relative < aheadDistance || ahead == null)) {
                        ahead = piece;
                        aheadDistance = relative;
                     } else if (relative < 0 && (relative > behindDistance || behind == null)) {
                        behind = piece;
                        behindDistance = relative;
                     }
                  }

                  if (piece.isRacer()) {
                     if (relative >= 0 && (relative < racerAheadDistance || racerAhead == null)) {
                        racerAhead = piece;
                        racerAheadDistance = relative;
                     } else if (relative < 0 && (relative > racerBehindDistance || racerBehind == null)) {
                        racerBehind = piece;
                        racerBehindDistance = relative;
                     }
                  }

                  if (piece.hasFlag(1)) {
                     if (relative > 0) {
                        // A car within 2.0 of the ahead (19.0) or behind (-7.0) spawn point blocks
                        // that point for the next frame.
                        if (Math.abs(relative - 1245184) < 131072) {
                           this.aheadBlocked = true;
                        }
                     } else if (Math.abs(relative + 458752) < 131072) {
                        this.behindBlocked = true;
                     }
                  }
               }

               if (piece.isPlayer()) {
                  if (this.trapEntries != null) {
                     int[] speeds = this.trapSpeeds;

                     for (int index = 0; index < speeds.length; index++) {
                        int recorded = speeds[index];
                        if (recorded <= 0) {
                           int checkpoint = this.entryPositions[this.trapEntries[index]];
                           // A trap counts once, on the step that crosses its position. Speed >>
                           // 12 is stored, so 8.0 records 128.
                           if (oldDistance < checkpoint && newDistance >= checkpoint) {
                              int speed = piece.getSpeed();
                              this.trapSpeeds[index] = speed >> 12;
                              this.passedSpeeds[this.passedCount] = speed >> 12;
                              this.cameraPhase = 1000;
                              this.passedCount++;
                              this.startPhase(speed >> 12, 0);
                           }
                        }
                     }
                  }

                  this.updateSceneTransforms(delta);
                  piece.postUpdate();
                  // Time trial is won once every collectible is taken, the HUD has scrolled in and
                  // no camera sequence runs.
                  if (this.gameMode == 3 && this.extraSlots == this.animCount && this.scrollX == 0 && !this.cameraActive) {
                     this.outcome = 1;
                     this.advanceState();
                  }
               }

               piece.setCollided(false);
            }
         }
      }

      this.leadRival = ahead;
      this.chaseRival = behind;
      this.labelTarget = racerAhead;
      this.closeLabelTarget = racerBehind;
   }

   public final void incrementSpecialCount() {
      this.specialCount++;
   }

   public final void decrementSpecialCount() {
      this.specialCount--;
   }

   public final void incrementPendingCount() {
      this.pendingCount++;
   }

   public final void decrementPendingCount() {
      this.pendingCount--;
   }

   public final void incrementRemainingRacers() {
      this.remainingRacers++;
   }

   public final void decrementRemainingRacers() {
      this.remainingRacers--;
   }

   // bubble sort by distance, nearest first
   private void sortPieces() {
      // The order persists between calls, so a pass usually swaps only neighbours that changed
      // places since the last frame.
      Piece[] sorted = this.sortedPieces;
      boolean done = false;
      int last = sorted.length - 1;

      for (; !done; last--) {
         done = true;

         for (int index = 0; index < last; index++) {
            int distance = sorted[index].getDistance();
            if (sorted[index + 1].getDistance() < distance) {
               Piece swap = sorted[index];
               sorted[index] = sorted[index + 1];
               sorted[index + 1] = swap;
               done = false;
            }
         }
      }
   }

	/// @brief Bubble-sorts the items by position, then gives each its draw order.
	private void sortItems()
	{
		boolean done = false;
		for (int last = this.items.length - 1; !done; --last)
		{
			done = true;
			for (int i = 0; i < last; i++)
			{
				final int distanceA = this.items[i].getDistance();
				final int distanceB = this.items[i + 1].getDistance();
				final int lapA = this.items[i].getLap();
				final int lapB = this.items[i + 1].getLap();

				boolean outOfOrder;
				if ((this.flags & 1) != 0)
				{
					// On closed tracks more laps rank higher. Equal laps compare by distance.
					outOfOrder = lapB < lapA || (lapA == lapB && distanceB < distanceA);
				}
				else
				{
					outOfOrder = distanceB < distanceA;
				}

				if (outOfOrder)
				{
					Piece temporaryPiece = this.items[i];
					this.items[i] = this.items[i + 1];
					this.items[i + 1] = temporaryPiece;
					done = false;
				}
			}
		}

		final int oldRank = this.player.getRank();
		// items ends up in ascending order, so the last entry gets rank 0. For example, with 4
		// items, index 3 is rank 0 and index 0 is rank 3.
		for (int i = 0; i < this.items.length; i++)
		{
			this.items[i].setRank(this.items.length - i - 1);
		}

		if (oldRank != this.player.getRank())
		{
			// A rank change brings the alternating lap/rank display back up.
			this.addFlags(this.defaultFlags);
		}
	}

	/// @brief Renders only the sections around the player, releasing pieces of hidden
	/// sections and spawning pending entries in visible ones.
	private void updateZoneVisibility()
	{
		final Board board = this.board;
		final int playerZ = this.player.getDistance();
		final int zOffset = this.forcedIndex != -1 ? this.forcedIndex : playerZ;
		// The visible window spans 4.0 behind to 30.0 ahead. It extends to 12.0 behind while the
		// camera looks at a piece behind the player.
		final int leftDist = this.cameraActive && this.activeMover.getRelativePosition() < 0 ? 786432 : 262144;

		final int startRaw = board.toTrack(zOffset - leftDist);
		final int endRaw = board.toTrack(zOffset + 1966080);
		final int startIdx = board.toIndex(startRaw);
		final int endIdx = board.toIndex(endRaw);
		final int startSector = board.toSection(startIdx);
		final int endSector = board.toSection(endIdx);

		// The visible range wraps around the end of the track.
		boolean inView = endSector < startSector;
		final Group[] gGroups = this.groups;

		for (int i = 0; i < this.sectionCount; i++)
		{
			if (i == startSector)
			{
				inView = true;
			}

			if (inView != gGroups[i].isRenderingEnabled())
			{
				gGroups[i].setRenderingEnable(inView);

				// Release the pieces that belong to a section that just got hidden.
				if (!inView)
				{
					for (Piece piece : this.pieces)
					{
						final short idx = piece.getEntryIndex();
						// Entry pieces (flag 16) belong to the section of their entry. Flag 1<<22
						// pieces report their own section.
						if (piece.isActive() && ((piece.hasFlag(16) && idx >= 0 && this.entrySections[idx] == i) || (piece.hasFlag(1 << 22) && piece.getSection() == i)))
						{
							piece.deactivate();
						}
					}
				}
			}

			if (inView)
			{
				final int timer = this.spawnCounter;
				// Spawning runs on one visible section visit in seven, counted across all visible
				// sections. Each such visit spawns at most one entry of that section, once per
				// race.
				if (timer % 7 == 0)
				{
					final int len = this.entryLaterals.length;
					for (int j = 0; j < len; j++)
					{
						if (this.entrySections[j] == i)
						{
							if (((this.entryKinds[j] == 4 || this.entryKinds[j] == 5) && this.entrySpawned[j]) || this.entrySpawned[j])
							{
								continue;
							}

							final Piece piece = this.spawnPiece(this.entryKinds[j], -1, this.entryPositions[j], this.entryLaterals[j]);
							if (piece == null)
							{
								continue;
							}

							piece.setEntryIndex((short)j);
							piece.setHeading(this.entryHeadings[j] << 16);
							this.entrySpawned[j] = true;
							break;
						}
					}

					int linePosition = -1;
					// Start and finish lines are placed as type 35 pieces when their section is in
					// view.
					if (this.startSection == i && (this.gameMode == 0 || this.gameMode == 2) && this.player.getLap() >= 0)
					{
						linePosition = this.startPosition;
					}
					else if (this.finishSection == i && this.finishPosition != this.board.getLength())
					{
						linePosition = this.finishPosition;
					}

					if (linePosition != -1)
					{
						this.spawnPiece(35, -1, linePosition, 0);
					}

					this.spawnCounter = 1;
				}
				else
				{
					this.spawnCounter++;
				}
			}

			if (i == endSector)
			{
				inView = false;
			}
		}
	}

	/// @brief Starts a fade towards `state`; an interrupted fade continues from its target.
	private void queueState(final int state, final int flashStartValue)
	{
		// fadeFrom holds the target and activeState the start. When a fade is interrupted,
		// fadeValue jumps to the old target first, so the new fade starts from there.
		if (this.fadingIn)
		{
			this.fadeValue = this.fadeFrom;
		}
		this.fadingIn = true;
		this.fadeFrom = state;
		this.activeState = this.fadeValue;
		this.fadeMaxTime = flashStartValue;
		this.fadeTimer = 0;
	}

    /**
     * Draws the frame for the current state, then the HUD chosen by the flags, then any open
     * overlay.
     */
    public final void render(Graphics g) {
        // During the warm-up only the loading screen is shown, while the scene renders off-screen.
        if (loadStep == 11) {
            game.drawSplashBar(g, phase, gaugeOffset);
            drawHud(g);
            return;
        }

        switch (state) {
            case 0:
                // Slide-in announce
                game.drawSplashBar(g, phase, gaugeOffset);
                drawHud(g);
                break;

            case 2:
                drawHud(g);
                break;

            case 3:
                renderScene(g);
                if (autoPilot) {
                    drawLabel(g);
                }
                break;

            case 4:
            case 7:
            case 11:
                renderScene(g);
                if (openOverlay == 0 && portraitAnim != null) {
                    // Info panel slides in horizontally, or vertically in mode 8
                    int contentX = gameMode == 8 ? 0 : portraitSlide >> 16;
                    int contentY = gameMode == 8 ? boxSlide >> 16 : 0;
                    int indicatorX = portraitEdge >> 16;
                    int boxX = gameMode == 8 ? 0 : boxSlide >> 16;
                    int boxY = gameMode == 8 ? boxSlide >> 16 : 0;
                    int boxH = dialogHeight;
                    SpriteData.setPaletteColor(g, 0);
                    g.fillRect(boxX, boxY, screenWidth, boxH);
                    portraitAnim.draw(g, contentX, contentY);
                    if (dialogPhase == 2) {
                        GameEngine.drawMeasuredPart(1, speakerSequence == 20 ? boxX + (screenWidth >> 1) : boxX + indicatorX + 3,
                                boxY + (boxH >> 1), speakerSequence == 20 ? 3 : 6, pageLines * pageIndex, pageLines);
                    }
                }
                break;

            case 5:
                renderScene(g);
                break;

            case 6:
                renderScene(g);
                if (autoPilot) {
                    drawLabel(g);
                }

                // Target hint banner
                if (gameMode == 8 && currentTextId != -1 && openOverlay == 0) {
                    int textHeight = GameEngine.getBlockResult(0) * GameEngine.lineHeight(1) + 8;
                    int bannerH = textHeight > 35 ? textHeight : 35;
                    SpriteData.setPaletteColor(g, 0);
                    g.fillRect(0, hintOffset >> 16, game.getWidth(), bannerH);
                    GameEngine.drawBlock(0, 1, game.getHalfWidth(), (hintOffset >> 16) + (bannerH >> 1), 3);
                }
                break;

            case 8:
            case 9:
            case 10:
            case 12:
                renderScene(g);
                if (autoPilot) {
                    drawLabel(g);
                }
                break;

            case 13: {
                // Result table
                int[][] rows = resultRows;
                int fontSize = game.getPanelFont();
                int rowHeight = GameEngine.lineHeight(fontSize);
                int boxX = game.getHalfWidth() - 76;
                int boxY = game.getHalfHeight() - (game.getPanelHeight() >> 1);
                renderScene(g);
                game.drawBackdrop(g, true);
                game.drawPanelAt(g, 149, boxX, boxY);
                int valueX = game.getPanelLeft() + game.getPanelWidth() - 5;
                int labelX = game.getPanelLeft() + 5;
                int top = game.getPanelTextTop();
                int centerX = game.getHalfWidth();
                game.drawTextId(resultTitleId, 2, centerX, top - 2, 17);
                int rowY = top + (rowHeight << 1);
                int count = rows.length;
                PackedString buf = GameEngine.acquireText();
                for (int i = 0; i < count; i++) {
                    game.drawTextId(rows[i][0], fontSize, labelX, rowY, 20);
                    switch (rows[i][0]) {
                        case 92:
                        case 174:
                            if (rows[i][1] == -1) {
                                GameEngine.setTextId(buf, 98);
                                break;
                            }
                            game.formatTime(rows[i][1], 1, buf);
                            break;
                        case 172:
                            game.formatMoney(rows[i][1], buf);
                            break;
                        case 177:
                            game.formatMoney(rows[i][1], buf);
                            break;
                        case 179:
                        case 180:
                        case 181:
                        case 182:
                        case 183:
                        case 184:
                        case 185:
                        case 270:
                            game.formatNumber(rows[i][1], false, buf);
                            GameEngine.appendString(buf, " ");
                            GameEngine.appendTextId(buf, 111);
                            break;
                        default:
                            game.formatNumber(rows[i][1], false, buf);
                            break;
                    }
                    GameEngine.drawPackedText(buf, fontSize, valueX, rowY, 24);
                    rowY += rowHeight;
                }
                GameEngine.releaseTextObj(buf);
                break;
            }

            case 14:
                renderScene(g);
                game.drawBackdrop(g, true);
                drawStatusLine(g, 7);
                break;

            default:
                break;
        }

        if (state != 0) {
            if (hasFlag(16)) {
                // 262304 is side bars, speed text and needle (262144 | 128 | 32).
                addFlags(262304);
                boolean boosting = bonusActive > 0;
                if (boosting) {
                    addFlags(1024);
                    addFlags(8);
                }
            }
            if (hasFlag(32)) {
                addFlags(64);
            }
            if (openOverlay != 0 || flashTimer > 0) {
                addFlags(262144);
            }
            if (hasFlag(defaultFlags) || hasFlag(0) || hasFlag(524288) || openOverlay != 0) {
                addFlags(131072);
            }
            if (hasFlag(131072) && state != 3 && state != 4 && openOverlay == 0) {
                addFlags(defaultFlags);
                addFlags(0);
            }

            // Clears bits 2048, 4096, 8192, 32768 and 65536 so they are rebuilt from the current
            // state below.
            clearFlags(112640);

            if (!cameraActive) {
                if (lastHit >= 0) {
                    addFlags(2048);
                }
                if (boostTimer2 >= 0) {
                    addFlags(4096);
                }
            }

            if (messageTime > 0 && cooldownTimer <= 0) {
                addFlags(32768);
            }
            if (flashTimer > 0) {
                addFlags(65536);
            }
            if (hasFlag(65536)) {
                // The flash fades from light blue to black as flashTimer runs from 1000 ms to 0.
                int shade = FixedMath.mul(255, FixedMath.div(flashTimer, 1000));
                GameEngine.drawFade(g, 65, 0xff000000 | shade << 16 | shade << 8 | Math.min(255, shade + 80),
                        screenWidth, hudBarY);
            }

            // Minimap/radar
            if (hasFlag(1)) {
                int radarX = 0 + (panOffset >> 16);
                SpriteData.setPaletteColor(g, 108);
                g.fillArc(radarX, 0, 45, 45, 0, 360);
                SpriteData.setPaletteColor(g, 107);
                g.drawArc(radarX, 0, 44, 44, 0, 360);
                int mapX = radarX + 2;

                // Zoom out as the speed rises
                int zoom;
                int speed;
                if ((speed = player.getSpeed()) < 491520) {
                    // The map zoom falls linearly from 1.5 at rest to 0.8 at 7.5 speed, and stays
                    // 0.8 above that.
                    zoom = 98304 + FixedMath.mul(FixedMath.mul(speed, 8738), -45876);
                } else {
                    zoom = 52428;
                }
                int posX = player.getNode().getTranslationX();
                int posY = player.getNode().getTranslationY();
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                mapTransform.reset();
                mapTransform.translate((mapX << 16) + (20 << 16), (2 << 16) + (20 << 16));
                mapTransform.rotate(playerHeading);
                mapTransform.translate(FixedMath.mul(posX, zoom), FixedMath.mul(posY, zoom));
                mapTransform.scale(-zoom, -zoom);
                mapView.applyTransform(mapTransform);
                g.setClip(clipBaseX + (panOffset >> 16), clipBaseY, anchorShift, anchorShift);
                paintScene(g);
                // Two crossing clip rectangles approximate the round radar. With anchorShift 31
                // the inset is 5, giving a 31x31 and a 21x41 rectangle.
                int inset = FixedMath.mul(anchorShift << 16, 11796) >> 16;
                g.setClip(clipBaseX + inset + (panOffset >> 16), clipBaseY - inset, anchorShift - (inset << 1),
                        anchorShift + (inset << 1));
                paintScene(g);

                // Player dot (center)
                g.setColor(16776960);
                g.fillRect(mapX + 20 - 1, 21, 3, 3);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }

            // Background bar
            if (hasFlag(131072)) {
                SpriteData.setPaletteColor(g, 0);
                g.fillRect(0, 0 + hudBarY, game.getWidth(), 18);
                SpriteData.setPaletteColor(g, 103);
                g.drawLine(0, 0 + hudBarY, game.getWidth(), 0 + hudBarY);
                SpriteData.setPaletteColor(g, 88);
                g.drawLine(0, 0 + hudBarY + 1, game.getWidth(), 0 + hudBarY + 1);
                g.drawLine(0, 0 + hudBarY + 2, game.getWidth(), 0 + hudBarY + 2);
            }

            // Panel: Left
            if (hasFlag(16)) {
                int px = leftPanel[0] + (scrollX >> 16);
                int py = leftPanel[1];
                SpriteData.drawFrame(g, 67, 0, px, py);

                // Gauge needle
                if (hasFlag(32)) {
                    int excess = 0;
                    int speed;
                    // The needle angle is angleBase + angleScale × fraction of the current gear's
                    // speed range. The fraction is capped at 1.1.
                    if ((speed = player.getSpeed()) > rangeStarts[player.getGear()]) {
                        excess = FixedMath.mul(speed - rangeStarts[player.getGear()], rangeScales[player.getGear()]);
                    }
                    if (excess > 72089) {
                        excess = 72089;
                    }
                    int angle;
                    int sin = FixedMath.sin(angle = angleBase + FixedMath.mul(angleScale, excess));
                    int cos = FixedMath.cos(angle);
                    int dx = FixedMath.mul(sin, needleLength) + 32768 >> 16;
                    int dy = FixedMath.mul(cos, needleLength) + 32768 >> 16;
                    SpriteData.setPaletteColor(g, 81);
                    int cx = px + needleX;
                    int cy = py + needleY;
                    g.drawLine(cx, cy, cx + dx, cy + dy);
                }

                if (hasFlag(64)) {
                    SpriteData.drawFrame(g, 68, 0, px, py);
                }

                // Speed text
                if (hasFlag(128)) {
                    PackedString buf = GameEngine.acquireText();
                    game.formatIntInto(buf, player.getSpeed() >> 12);
                    GameEngine.drawPackedText(buf, 5, px + speedTextX, py + speedTextY, 24);
                    GameEngine.releaseTextObj(buf);
                }

                int bonusFrame;
                // The rpm display has ten frames. For example, 100.0 shows frame 9, and below 10.0
                // nothing is drawn.
                if (hasFlag(1024) && (bonusFrame = (FixedMath.mul(655360, FixedMath.div(engineRpm, 6553600)) >> 16) - 1) >= 0) {
                    SpriteData.drawFrame(g, 47, bonusFrame, px, py);
                }
            }

            // Panel: Center
            if (hasFlag(4)) {
                int px = centerPanel[0] + (scrollX >> 16);
                if (!speedBreaker && player.curveDirection() != 0) {
                    SpriteData.drawFrame(g, 66, 0, px, centerPanel[1]);
                } else {
                    SpriteData.drawFrame(g, 66, 1, px, centerPanel[1]);
                }
            }

            // Panel: Right, filled up to the current rpm
            if (hasFlag(8)) {
                int px = rightPanel[0] + (scrollX >> 16);
                int h = rightPanel[3];
                // The bar is clipped to the filled share. For example, height 40 at 50.0 rpm shows
                // the lower 20 rows.
                int filled = FixedMath.mul(h << 16, FixedMath.div(engineRpm, 6553600)) >> 16;
                g.setClip(0, rightPanel[1] + 6 + h - filled + 1, game.getWidth(), filled);
                SpriteData.drawFrame(g, 61, 0, px, rightPanel[1]);
                g.setClip(0, 0, game.getWidth(), game.getHeight());
            }

            if (hasFlag(2)) {
                hud.draw(g, rightPanel[0], rightPanel[1]);
            }

            // Mode-specific HUD panels
            if (state == 6 && panOffset >= 0) {
                switch (gameMode) {
                    case 2: {
                        // Race standings
                        int markWidth = SpriteData.getFrameWidth(59, 0);
                        int iconWidth = SpriteData.getFrameWidth(48, 0);
                        int fontH = GameEngine.fontHeight(0);
                        int panelW = markWidth + iconWidth + 1;
                        int panelX = screenWidth - panelW - 1;
                        int headerH = fontH + 3;
                        int rowH = fontH + 2;
                        int iconX = screenWidth - 1;
                        int markX = iconX - iconWidth - 1;
                        int listY = headerH + 2;
                        SpriteData.setPaletteColor(g, 120);
                        g.fillRect(panelX, 1, panelW, headerH);
                        Piece[] ranking = items;
                        int count = ranking.length;
                        for (int i = 0; i < count; i++) {
                            int rowY = listY + i * (rowH + 1);
                            int mark;
                            int icon;
                            // Rows past remainingRacers are greyed. items is in ascending order,
                            // so row i reads items[count-1-i].
                            if (i >= remainingRacers) {
                                mark = 59;
                                icon = 51;
                            } else {
                                switch (i) {
                                    case 1:
                                        mark = 53;
                                        break;
                                    case 2:
                                        mark = 54;
                                        break;
                                    case 3:
                                        mark = 55;
                                        break;
                                    case 4:
                                        mark = 56;
                                        break;
                                    default:
                                        mark = 52;
                                        break;
                                }
                                if (ranking[count - 1 - i] == player) {
                                    icon = 49;
                                } else {
                                    icon = 48;
                                }
                            }
                            SpriteData.drawFrame(g, mark, 0, markX, rowY);
                            SpriteData.drawFrame(g, icon, 0, iconX, rowY);
                            if (icon == 49) {
                                SpriteData.drawFrame(g, 60, 0, panelX - 2, rowY + (rowH >> 1) + 1);
                                SpriteData.setPaletteColor(g, 118);
                                g.drawRect(markX - markWidth, rowY, markWidth - 1, rowH - 1);
                            }
                            SpriteData.setPaletteColor(g, 122);
                            g.fillRect(panelX, rowY + rowH, panelW, 1);
                        }
                        g.fillRect(panelX - 1, listY, 1, count * (rowH + 1));
                        g.fillRect(markX, listY, 1, count * (rowH + 1));
                        g.fillRect(iconX, listY, 1, count * (rowH + 1));
                        g.drawRect(panelX - 1, 0, panelW + 1, headerH + 1);
                        addFlags(256);
                        break;
                    }

                    case 3: {
                        int markWidth = SpriteData.getFrameWidth(59, 0);
                        int iconWidth = SpriteData.getFrameWidth(48, 0);
                        int fontH = GameEngine.fontHeight(0);
                        int panelW = markWidth + iconWidth + 1;
                        int panelX = screenWidth - panelW - 1;
                        int headerH = fontH + 3;
                        int rowH = fontH + 2;
                        int iconX = screenWidth - 1;
                        int markX = iconX - iconWidth - 1;
                        int listY = headerH + 2;
                        int textX = screenWidth - 5;
                        SpriteData.setPaletteColor(g, 120);
                        g.fillRect(panelX, 1, panelW, headerH);
                        int slots = animCount;
                        for (int i = 0; i < slots; i++) {
                            int rowY = listY + i * (rowH + 1);
                            int mark;
                            int icon;
                            if (i >= slots - extraSlots) {
                                // Empty
                                mark = 59;
                                icon = 51;
                            } else {
                                switch (i) {
                                    case 1:
                                        mark = 53;
                                        break;
                                    case 2:
                                        mark = 54;
                                        break;
                                    case 3:
                                        mark = 55;
                                        break;
                                    case 4:
                                        mark = 56;
                                        break;
                                    default:
                                        mark = 52;
                                        break;
                                }
                                icon = 50;
                            }
                            SpriteData.drawFrame(g, mark, 0, markX, rowY);
                            SpriteData.drawFrame(g, icon, 0, iconX, rowY);
                            SpriteData.setPaletteColor(g, 122);
                            g.fillRect(panelX, rowY + rowH, panelW, 1);
                        }
                        // Vertical separators
                        g.fillRect(panelX - 1, listY, 1, slots * (rowH + 1));
                        g.fillRect(markX, listY, 1, slots * (rowH + 1));
                        g.fillRect(iconX, listY, 1, slots * (rowH + 1));
                        g.drawRect(panelX - 1, 0, panelW + 1, headerH + 1);
                        PackedString buf = GameEngine.acquireText();
                        game.formatTime(timeLeft, 1, buf);
                        GameEngine.drawPackedText(buf, 1, textX + 3, 2, 24);
                        GameEngine.releaseTextObj(buf);
                        break;
                    }

                    case 4: {
                        int fontH = GameEngine.fontHeight(0);
                        int panelX = screenWidth - 153 - 1;
                        int headerH = fontH + 3;
                        int rowH = fontH + 2;
                        int rowY = headerH + 2;
                        int fieldX = panelX + SpriteData.getFrameWidth(58, 0) + 1;
                        int fieldW = fieldX - 1;
                        int labelX = fieldX + 76 - 3 - 5;
                        int valueX = screenWidth - 3;
                        int textY = rowY + 1;
                        SpriteData.setPaletteColor(g, 120);
                        g.fillRect(panelX, 1, 153, headerH);
                        SpriteData.drawFrame(g, 58, 0, fieldX - 1, rowY);
                        // After each hit recordState counts down from 1530, and the border blinks
                        // while its low byte exceeds 100.
                        if (recordState > 0 && (recordState & 0xff) > 100) {
                            SpriteData.setPaletteColor(g, 81);
                        } else {
                            SpriteData.setPaletteColor(g, 122);
                        }
                        g.drawRect(panelX - 1, 0, 154, rowY + rowH);
                        g.fillRect(panelX - 1, rowY - 1, 154, 1);
                        g.fillRect(fieldX - 1, rowY, 1, rowH);
                        SpriteData.setPaletteColor(g, 0);
                        g.fillRect(fieldX, rowY, fieldW, rowH);
                        PackedString buf = GameEngine.acquireText();
                        game.drawTextId(108, 1, labelX, 2, 24);
                        game.formatMoney(game.getCurrentSecondValue(), buf);
                        GameEngine.drawPackedText(buf, 1, valueX, 2, 24);
                        game.drawTextId(109, 0, labelX, textY, 24);
                        GameEngine.drawPackedText(pointsText, 0, valueX, textY, 24);
                        GameEngine.releaseTextObj(buf);
                        break;
                    }

                    case 5: {
                        // Row of slots
                        int[] slots = passedSpeeds;
                        int count = slots.length;
                        int fontH = GameEngine.lineHeight(1) - 1;
                        int barH = fontH + 2;
                        int panelH = barH + 1 + 1 + 11 + 1 + barH + 1;
                        int stripY = barH + 1 + 1;
                        int totalY = stripY + 11 + 1;
                        int stripW = count * 10 - 1;
                        int contentW = stripW + 2 + 2;
                        int panelW = contentW < 80 ? 80 : contentW;
                        int panelX = game.getWidth() - panelW;
                        SpriteData.setPaletteColor(g, 131);
                        g.fillRect(panelX, 0, panelW, panelH);
                        SpriteData.setPaletteColor(g, 132);
                        g.fillRect(panelX + 1, 1, panelW - 2, barH);
                        game.drawTextId(108, 1, panelX + 1 + 1, 2, 20);
                        PackedString buf = GameEngine.acquireText();
                        game.formatIntInto(buf, game.getCurrentSecondValue());
                        GameEngine.drawPackedText(buf, 1, panelX + panelW - 1 - 1, 2, 24);
                        GameEngine.releaseTextObj(buf);
                        int stripX = panelX + (panelW - stripW >> 1);
                        int boxY = stripY + 1;
                        SpriteData.setPaletteColor(g, 124);
                        g.fillRect(stripX - 1, stripY, stripW + 2, 11);

                        // Nearest active piece of type 39
                        int nearest = Integer.MAX_VALUE;
                        Piece[] all = pieces;
                        for (int i = 0; i < all.length; i++) {
                            Piece piece;
                            if ((piece = all[i]).isActive() && piece.getType() == 39) {
                                int distance = -piece.distanceToPlayer();
                                if (i == 0 || Math.abs(distance) < Math.abs(nearest)) {
                                    nearest = distance;
                                }
                            }
                        }
                        int blinkPeriod;
                        if (nearest < Integer.MAX_VALUE && nearest >= 0) {
                            blinkPeriod = (nearest >> 13) + 220;
                        } else {
                            blinkPeriod = 0;
                        }

                        int boxX = stripX;
                        int total = 0;
                        boolean pendingShown = false;
                        for (int i = 0; i < count; i++) {
                            int kind;
                            if (slots[i] != 0) {
                                total += slots[i];
                                kind = 1;
                            } else if (pendingShown) {
                                kind = 0;
                            } else {
                                // The next empty box blinks faster as the nearest trap approaches:
                                // (distance >> 13) + 220 ms. For example, 20.0 away gives 380 ms.
                                kind = blinkPeriod > 0 && System.currentTimeMillis() % (blinkPeriod << 1) > blinkPeriod ? 2 : 0;
                                pendingShown = true;
                            }
                            SpriteData.setPaletteColor(g, 125);
                            g.fillRect(boxX, boxY, 9, 9);
                            SpriteData.setPaletteColor(g, 126);
                            g.fillRect(boxX + 1, boxY + 1, 7, 7);
                            switch (kind) {
                                case 0:
                                    SpriteData.setPaletteColor(g, 127);
                                    g.fillRect(boxX + 2, boxY + 2, 5, 5);
                                    SpriteData.setPaletteColor(g, 128);
                                    g.fillRect(boxX + 3, boxY + 3, 3, 3);
                                    break;
                                case 1:
                                    SpriteData.setPaletteColor(g, 129);
                                    g.fillRect(boxX + 2, boxY + 2, 5, 5);
                                    break;
                                case 2:
                                    SpriteData.setPaletteColor(g, 130);
                                    g.fillRect(boxX + 2, boxY + 2, 5, 5);
                                    break;
                                default:
                                    break;
                            }
                            boxX += 10;
                        }

                        // Row total bar
                        SpriteData.setPaletteColor(g, 133);
                        g.fillRect(panelX + 1, totalY, panelW - 2, barH);
                        game.drawTextId(110, 1, panelX + 1 + 1, totalY + 1, 20);
                        PackedString buf2 = GameEngine.acquireText();
                        game.formatIntInto(buf2, total);
                        GameEngine.drawPackedText(buf2, 1, panelX + panelW - 1 - 1, totalY + 1, 24);
                        GameEngine.releaseTextObj(buf2);
                        break;
                    }

                    case 6: {
                        int checkW = SpriteData.getFrameWidth(58, 0);
                        int iconW = SpriteData.getFrameWidth(48, 0);
                        int fontH = GameEngine.fontHeight(0);
                        int panelX = screenWidth - 153 - 1;
                        int headerH = fontH + 3;
                        int rowH = fontH + 2;
                        int rowY = headerH + 2;
                        int leftIconX = panelX + iconW;
                        int rightIconX = screenWidth - 1;
                        int leftMarkX = leftIconX + 1 + 1;
                        int rightMarkX = rightIconX - 1 - iconW;
                        int fieldW = rightMarkX - leftMarkX - checkW - 2;
                        int labelX = panelX + 3;
                        int valueX = rightMarkX - (checkW << 1);
                        int textY = rowY + 1;
                        int gap = pieces[1].distanceToPlayer();
                        boolean ahead = gap > 0;
                        SpriteData.setPaletteColor(g, 122);
                        g.drawRect(leftMarkX - checkW - 1, rowY - 1, checkW + 1, rowH + 1);
                        g.drawRect(rightMarkX - checkW - 1, rowY - 1, checkW + 1, rowH + 1);
                        g.drawRect(panelX - 1, 0, 154, rowY + rowH);
                        g.fillRect(panelX, rowY - 1, 153, 1);
                        SpriteData.setPaletteColor(g, 120);
                        g.fillRect(panelX, 1, 153, headerH);
                        SpriteData.setPaletteColor(g, 0);
                        g.fillRect(leftMarkX + 1, rowY, fieldW, rowH);
                        SpriteData.drawFrame(g, 49, 0, ahead ? leftIconX : rightIconX, rowY);
                        SpriteData.drawFrame(g, 48, 0, ahead ? rightIconX : leftIconX, rowY);
                        SpriteData.drawFrame(g, 58, 0, leftMarkX, rowY);
                        SpriteData.drawFrame(g, 57, 0, rightMarkX, rowY);
                        PackedString buf = GameEngine.acquireText();
                        game.drawTextId(108, 1, labelX, 2, 20);
                        game.formatNumber(50, false, buf);
                        GameEngine.appendString(buf, " ");
                        GameEngine.appendTextId(buf, 267);
                        GameEngine.drawPackedText(buf, 1, valueX, 2, 24);
                        game.formatNumber(FixedMath.mul(gap, 71670) >> 16, false, buf);
                        GameEngine.appendString(buf, " ");
                        GameEngine.appendTextId(buf, 267);
                        GameEngine.drawPackedText(buf, 0, valueX, textY, 24);
                        GameEngine.releaseTextObj(buf);
                        break;
                    }

                    default:
                        break;
                }
            }

            // Lap counter
            if (hasFlag(256)) {
                int lap;
                if ((lap = player.getLap()) + 1 == 0) {
                    lap = 1;
                } else if (lap + 1 <= lapCount) {
                    lap++;
                }
                PackedString buf;
                GameEngine.appendString(buf = GameEngine.acquireText(), " ");
                game.formatIntInto(buf, lap);
                GameEngine.appendString(buf, "/");
                game.formatIntInto(buf, lapCount);
                int labelW = GameEngine.measureString(106, 1);
                boolean raceMode = gameMode == 2;
                int fx = raceMode ? screenWidth - infoWidth : infoX;
                int fy = raceMode ? 2 : infoY;
                game.drawTextId(106, 1, fx, fy, 20);
                GameEngine.drawPackedText(buf, 1, fx - 3 + labelW, fy, 20);
                GameEngine.releaseTextObj(buf);
            }

            // Rank counter
            if (hasFlag(512)) {
                int rank = player.getRank() + 1;
                int total = items.length;
                PackedString buf;
                GameEngine.appendString(buf = GameEngine.acquireText(), " ");
                game.formatIntInto(buf, rank);
                GameEngine.appendString(buf, "/");
                game.formatIntInto(buf, total);
                int labelW = GameEngine.measureString(106, 1);
                game.drawTextId(107, 1, infoX, infoY, 20);
                GameEngine.drawPackedText(buf, 1, infoX + labelW + 15, infoY, 20);
                GameEngine.releaseTextObj(buf);
            }

            if (hasFlag(524288)) {
                PackedString buf;
                GameEngine.appendTextId(buf = GameEngine.acquireText(), 54);
                buf.appendString(" ");
                game.formatIntInto(buf, currentLevel);
                buf.appendString("/");
                game.formatIntInto(buf, 7);
                GameEngine.drawPackedText(buf, 1, infoX, infoY, 20);
                GameEngine.releaseTextObj(buf);
            }

            if (hasFlag(2048)) {
                if (drifting && (pulseTimer <= 0 || recoverTimer > 150)) {
                    int knob = blinkFlag ? 10 : 9;
                    int width = SpriteData.getFrameWidth(8, 0);
                    SpriteData.drawFrame(g, 8, 0, driftMeterX, driftMeterY);
                    SpriteData.drawFrame(g, knob, 0, driftMeterX + (FixedMath.mul(width << 15, lastSteer2) >> 16), driftMeterY);
                }
            }

            // Speed-breaker gauge
            if (hasFlag(4096)) {
                SpriteData.drawFrame(g, 64, 0, barX, barY);
                SpriteData.drawFrame(g, 65, 0, barX, barY + 6);
                SpriteData.setPaletteColor(g, 81);
                int left = -(barWidth >> 1);
                int ratio = FixedMath.mul(speedBreakerFuel, boostInverse);
                int fill = FixedMath.mul(ratio, barWidth);
                g.fillRect(barX + left, barY + 7, fill, barHeight);
                SpriteData.drawFrame(g, 63, 0, barX + (left + fill), barY + 1);
            }

            if (hasFlag(32768)) {
                PackedString message = messageText;
                int fontH = GameEngine.fontHeight(1);
                int textW;
                int minW = (textW = GameEngine.measureText(message)) + 12;
                int boxW = 90 > minW ? 90 : minW;
                int boxH = fontH + 2;
                int boxX = game.getWidth() - boxW >> 1;
                int boxY = 65 - (boxH >> 1);
                SpriteData.setPaletteColor(g, 108);
                g.fillRect(boxX, boxY, boxW, boxH);
                SpriteData.setPaletteColor(g, 0);
                g.fillRect(boxX, boxY - 1, boxW, 1);
                g.fillRect(boxX, boxY + boxH, boxW, 1);
                GameEngine.drawPackedText(message, 1, boxX + (boxW - textW >> 1), boxY + 1, 20);
            }

            // Combo / hint label
            if (clearDelay != 0 && state == 6) {
                PackedString buf = GameEngine.acquireText();
                PackedString text = null;
                switch (lastPhaseKind) {
                    case 0:
                        game.formatIntInto(buf, pendingAmount);
                        text = buf;
                        break;
                    case 1:
                        GameEngine.appendTextId(buf, 259);
                        text = buf.substituteInt(pendingAmount);
                        break;
                    case 2:
                        GameEngine.appendString(buf, "+");
                        game.formatIntInto(buf, pendingAmount);
                        text = buf;
                        break;
                    default:
                        break;
                }
                GameEngine.drawPackedText(text, 4, game.getWidth() >> 1, phaseForce >> 16, 17);
                GameEngine.releaseTextObj(buf);
            }

            // Lap announcement box
            if (cooldownTimer > 0) {
                Piece current = player;
                PackedString title = GameEngine.acquireText();
                PackedString detail = GameEngine.acquireText();
                PackedString value = GameEngine.acquireText();
                game.formatTime(lastLapTime, 1, value);
                int nextLap;
                boolean finalLap = (nextLap = current.getLap() + 1) == lapCount;
                if (finalLap) {
                    GameEngine.appendTextId(title, 90);
                } else {
                    GameEngine.appendTextId(title, 106);
                    GameEngine.appendString(title, " ");
                    if (nextLap < lapCount) {
                        game.formatIntInto(title, nextLap);
                    } else {
                        GameEngine.appendTextId(title, 104);
                    }
                }
                GameEngine.appendTextId(detail, 88);
                GameEngine.appendText(detail, value);
                int centerY = lapBoxY;
                int fontH = GameEngine.fontHeight(1);
                int titleW = GameEngine.measureText(title);
                int detailW = GameEngine.measureText(detail);
                int minW = (titleW > detailW ? titleW : detailW) + 12;
                int lineH = fontH + 2;
                int boxW = 80 > minW ? 80 : minW;
                int boxH = lineH + 1 + lineH;
                int boxX = game.getWidth() - boxW >> 1;
                int boxY = centerY - (boxH >> 1);
                SpriteData.setPaletteColor(g, 88);
                g.fillRect(boxX, boxY, boxW, lineH);
                SpriteData.setPaletteColor(g, 108);
                g.fillRect(boxX, boxY + lineH + 1, boxW, lineH);
                SpriteData.setPaletteColor(g, 0);
                g.fillRect(boxX, boxY - 1, boxW, 1);
                g.fillRect(boxX, boxY + lineH, boxW, 1);
                g.fillRect(boxX, boxY + boxH, boxW, 1);
                GameEngine.drawPackedText(title, 1, boxX + (boxW - titleW >> 1), boxY + 1, 20);
                GameEngine.drawPackedText(detail, 1, boxX + (boxW - detailW >> 1), boxY + boxH - 1 - 14, 68);
                GameEngine.releaseTextObj(title);
                GameEngine.releaseTextObj(detail);
                GameEngine.releaseTextObj(value);
            }

            if (hasFlag(262144)) {
                game.drawSideBars(g);
            }
            hudFlags = 0;
        }

        // Overlay menus
        if (openOverlay != 0) {
            game.drawBackdrop(g, true);
            game.drawSideBars(g);
            switch (openOverlay) {
                case 1: {
                    short[] entries = pauseMenuItems;
                    game.drawPanel(g, 23, game.getHalfWidth(), game.getHalfHeight(), 3);
                    int fontSize = game.getPanelFont();
                    int itemX = game.getPanelLeft() + 4;
                    int itemY = game.getPanelTextTop() - 2;
                    int cursorX = game.getPanelLeft();
                    int cursorTop = itemY;
                    int cursorW = game.getPanelWidth() - 2;
                    game.drawSelectorRow(g, cursorX, cursorTop + selectedIndex * (GameEngine.lineHeight(fontSize) + 1), cursorW);
                    for (int i = 0; i < entries.length; i++) {
                        short code = entries[i];
                        int font = fontSize;
                        int shift = 0;
                        if (i == selectedIndex) {
                            font = 3;
                            shift = -1;
                        }
                        game.drawTextId(code, font, itemX, itemY + shift, 20);
                        itemY += GameEngine.lineHeight(fontSize) + 1;
                    }
                    break;
                }

                case 2:
                    game.drawPagedMenu(g);
                    break;

                case 3:
                    game.drawPagedMenu(g);
                    break;

                case 4: {
                    // Options menu with on/off icons
                    short[] entries = optionsMenuItems;
                    game.drawPanelAt(g, 22, game.getHalfWidth() - (game.getPanelWidth() >> 1),
                            game.getHalfHeight() - (game.getPanelHeight() >> 1));
                    int fontSize = game.getPanelFont();
                    int itemX = game.getPanelLeft() + 4;
                    int iconX = itemX + game.getPanelShownWidth() - 8;
                    int itemY = game.getPanelTextTop() - 2;
                    game.drawSelectorRow(g, game.getPanelLeft(), itemY + selectedIndex * (GameEngine.lineHeight(fontSize) + 1),
                            game.getPanelWidth() - 2);
                    for (int i = 0; i < entries.length; i++) {
                        short code = entries[i];
                        int font = fontSize;
                        int shift = 0;
                        if (i == selectedIndex) {
                            font = 3;
                            shift = -1;
                        }
                        game.drawTextId(code, font, itemX, itemY + shift, 20);

                        int iconId = -1;
                        if (entries[i] == 80) {
                            iconId = game.getSoundPlayer().isEnabled() ? 85 : 86;
                        } else if (entries[i] == 81) {
                            iconId = GameEngine.isVibrateEnabled() ? 85 : 86;
                        } else if (entries[i] == 82) {
                            iconId = GameEngine.isTutorialDone() ? 85 : 86;
                        }
                        if (iconId != -1) {
                            game.drawTextId(iconId, 1, iconX, itemY, 24);
                        }
                        itemY += GameEngine.lineHeight(fontSize) + 1;
                    }
                    break;
                }

                case 5:
                    drawStatusLine(g, 14);
                    break;

                case 6:
                    drawStatusLine(g, 8);
                    break;

                default:
                    break;
            }
        }
        // All HUD flags are cleared after each frame. updateState and this method rebuild them
        // every frame.
        clearFlags(-1);
    }

    private void renderScene(Graphics graphics) {
        GameEngine game = this.game;
        graphics.setColor(this.backgroundColor);
        // The Background does not clear colour, so a band of the track colour is painted here
        // first.
        graphics.fillRect(0, screenHeight >> 2, screenWidth, screenHeight >> 1);
        if (this.camera != null) {
            GameEngine.getViewMatrix(this.camera, this.cameraTransform, this.cameraTarget);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Graphics3D g3d = game.getGraphics3D();
            try {
                g3d.bindTarget(graphics);
                g3d.setViewport(0, 0, screenWidth, screenHeight);
                ((Transformable) this.camera).setTransform(this.cameraTransform);

                Piece[] pieces = this.pieces;
                for (int idx = 0; idx < pieces.length; idx++) {
                    Piece piece = pieces[idx];
                    if (piece.isVisible() && piece.isActive()) {
                        if (!piece.hasFlag(4194304)) {
                            if (piece != this.player) {
                                if (piece.hasFlag(1)) {
                                    // the linked piece's nodes are stretched and detailed by its speed
                                    Piece linked = this.pieces[piece.getIndex()];
                                    Node[] linkedNodes = linked.getNodes();
                                    int ahead;
                                    if ((ahead = linked.getRelativePosition()) > 0) {
                                        // A car ahead is stretched by 0.5 × its distance ahead.
                                        // The stretch is reduced while the field of view is below
                                        // 70.0. Type 7 stretches on the other axis.
                                        int scale = 65536 + FixedMath.mul(FixedMath.mul(ahead, 6553), 327680);
                                        int diff;
                                        if ((diff = 4587520 - this.fadeValue) > 0) {
                                            scale = FixedMath.mul(65536 - FixedMath.mul(diff, 655), scale);
                                        }
                                        if (linked.getType() == 7) {
                                            GameEngine.applySuspension(scale, 65536, linkedNodes);
                                        } else {
                                            GameEngine.applySuspension(65536, scale, linkedNodes);
                                        }
                                    } else {
                                        GameEngine.applySuspension(65536, 65536, linkedNodes);
                                    }

                                    int lod;
                                    // Detail drops at 1.3, 2.0 and 4.0 ahead. The subject of a
                                    // camera sequence always keeps full detail.
                                    if (ahead >= 85196 && this.activeMover != linked) {
                                        if (ahead < 131072) {
                                            lod = 1;
                                        } else if (ahead < 262144) {
                                            lod = 2;
                                        } else {
                                            lod = 3;
                                        }
                                    } else {
                                        lod = 0;
                                    }
                                    GameEngine.setCarState(lod, linkedNodes);
                                    linkedNodes[0].setRenderingEnable(true);
                                } else {
                                    piece.getNodes()[0].setRenderingEnable(true);
                                }
                            }
                        } else {
                            piece.getNodes()[0].setRenderingEnable(true);
                        }
                        Node[] nodes;
                        if ((nodes = piece.getNodes()) != null && nodes[0] != null) {
                            nodes[0].setRenderingEnable(true);
                        }
                    } else {
                        Node[] nodes;
                        if ((nodes = piece.getNodes()) != null && nodes[0] != null) {
                            nodes[0].setRenderingEnable(false);
                        }
                    }
                }
                g3d.render(this.world);
            } finally {
                g3d.releaseTarget();
            }
            if (this.state == 6) {
                if (GameEngine.isTutorialDone()) {
                    // Position labels are shown within 20.0 for the car ahead and within 8.0 for
                    // the car behind.
                    if (this.labelTarget != null && Math.abs(this.labelTarget.getRelativePosition()) < 1310720) {
                        this.paintLabel(graphics, this.labelTarget);
                    }
                    if (this.closeLabelTarget != null && Math.abs(this.closeLabelTarget.getRelativePosition()) < 524288) {
                        this.paintLabel(graphics, this.closeLabelTarget);
                    }
                }
                // A health bar shows for the nearest flag 4 pieces within 3.0, once they are
                // damaged.
                if (this.leadRival != null && !this.cameraActive
                        && Math.abs(this.leadRival.getRelativePosition()) < 196608
                        && this.leadRival.hasFlag(2097152)
                        && this.leadRival.getHealth() < this.leadRival.getMaxHealth()) {
                    this.projectToScreen(laneOffsetsA, this.leadRival);
                    this.leadRival.drawAt(graphics, laneOffsetsA[0], laneOffsetsA[1]);
                }
                if (this.chaseRival != null && !this.cameraActive
                        && Math.abs(this.chaseRival.getRelativePosition()) < 196608
                        && this.chaseRival.hasFlag(2097152)
                        && this.chaseRival.getHealth() < this.chaseRival.getMaxHealth()) {
                    this.projectToScreen(laneOffsetsA, this.chaseRival);
                    this.chaseRival.drawAt(graphics, laneOffsetsA[0], laneOffsetsA[1]);
                }
            }

            graphics.setClip(0, 0, game.getWidth(), game.getHeight());
        }
    }

    /** Starts the countdown (ms) that update() runs down in distance. */
    private void setInputDelay(int delay) {
        distance = delay;
    }

    private void drawStatusLine(Graphics graphics, int value) {
        GameEngine game = super.game;
        game.drawPanel(graphics, value, game.getHalfWidth(), game.getHalfHeight(), Graphics.HCENTER | Graphics.VCENTER);
        GameEngine.drawMeasured(1, game.getHalfWidth(), game.getPanelTextTop(), Graphics.HCENTER | Graphics.TOP);
    }

    private final void drawHud(Graphics g) {
        if (gameMode == 8) {
            GameEngine gc = super.game;
            int lineHeight = GameEngine.lineHeight(3) + 8;
            int sx = gc.getHalfWidth() - 76;
            int sy = gc.getHalfHeight() - (gc.getPanelHeight() >> 1) - SpriteData.getFrameHeight(72, 0);

            if (loadStep >= 13) {
                SpriteData.setPaletteColor(g, 0);
                g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
            }

            SpriteData.setPaletteColor(g, 115);
            g.fillRect(sx, sy, 153, lineHeight);
            SpriteData.setPaletteColor(g, 114);
            g.fillRect(sx, sy, 153, 1);
            g.fillRect(sx, sy + lineHeight - 1, 152, 1);

            GameEngine.drawCorners(g, sx - 1, sy - 1, sx + 153 + 1, sy + lineHeight + 1);

            gc.drawTextId(54, 3, sx + 76, sy + 4, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        GameEngine gc = super.game;
        int font = gc.getPanelFont();
        int lineHeight = GameEngine.lineHeight(font);
        int sx = gc.getHalfWidth() - 76;
        int sy = gc.getHalfHeight() - (gc.getPanelHeight() >> 1) - SpriteData.getFrameHeight(72, 0);

        if (loadStep >= 13) {
            SpriteData.setPaletteColor(g, 0);
            g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
        }

        gc.drawPanelAt(g, 91, sx, sy);
        int lx = gc.getPanelLeft() + 5;
        int top = gc.getPanelTextTop();
        int hx = gc.getPanelLeft() + gc.getPanelWidth() - 5;
        int centerX = gc.getHalfWidth();
        int titleY = top - 2;

        gc.drawTextId(gc.getChapterName(gc.getCurrentChapter()), 2, centerX, titleY, Graphics.HCENTER | Graphics.TOP);
        gc.drawTextId(GameEngine.getModeLabel(this.gameMode), 2, centerX, titleY + GameEngine.lineHeight(2),
                Graphics.HCENTER | Graphics.TOP);
        int ly = top + lineHeight + (lineHeight << 1);

        for (int side = 0; side < this.rowLabels.length; side++) {
            gc.drawTextId(this.rowLabels[side], font, lx, ly, Graphics.TOP | Graphics.LEFT);
            GameEngine.drawPackedText(this.buffers[side], font, hx, ly, Graphics.TOP | Graphics.RIGHT);
            ly += lineHeight;
        }
    }

    /**
     * Input is ignored during fades. Open overlays take all keys first.
     */
    public final void handleInput(int keys, int event) {
        if (GameEngine.isFadeActive()) {
            return;
        }
        if (openOverlay != 0) {
            GameEngine gc = this.game;
            switch (openOverlay) {
                case 1:
                    if (checkFlags(keys, event, 8196, 0)) {
                        this.selectedIndex = (this.selectedIndex + this.pauseMenuItems.length - 1) % this.pauseMenuItems.length;
                        return;
                    }
                    if (checkFlags(keys, event, 16640, 0)) {
                        GameEngine.clearKeyBits(16640);
                        this.selectedIndex = (this.selectedIndex + 1) % this.pauseMenuItems.length;
                        return;
                    }
                    if (checkFlags(keys, event, 0, 4)) {
                        this.game.getSoundPlayer().resume();
                        this.setOverlay(0);
                        return;
                    }
                    if (checkFlags(keys, event, 4128, 16)) {
                        switch (this.pauseMenuItems[this.selectedIndex]) {
                            case 6:
                                this.setOverlay(0);
                                this.game.getSoundPlayer().resume();
                                return;
                            case 7:
                                this.setOverlay(6);
                                return;
                            case 10:
                                this.setOverlay(5);
                                return;
                            case 22:
                                this.setOverlay(4);
                                return;
                            case 24:
                                this.setOverlay(3);
                                break;
                            case 25:
                                this.setOverlay(2);
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                case 2:
                case 3:
                    gc.handlePagerKey(keys);
                    if (checkFlags(keys, event, 0, 4)) {
                        this.setOverlay(1);
                        return;
                    }
                    break;
                case 4: {
                    if (checkFlags(keys, event, 8196, 0)) {
                        this.selectedIndex = (this.selectedIndex + this.optionsMenuItems.length - 1) % this.optionsMenuItems.length;
                        return;
                    }
                    if (checkFlags(keys, event, 16640, 0)) {
                        this.selectedIndex = (this.selectedIndex + 1) % this.optionsMenuItems.length;
                        return;
                    }
                    if (checkFlags(keys, event, 0, 4)) {
                        this.selectedIndex = 0;
                        this.setOverlay(1);
                        return;
                    }
                    short item;
                    switch (item = this.optionsMenuItems[this.selectedIndex]) {
                        case 5:
                            if (checkFlags(keys, event, 4128, 16)) {
                                this.selectedIndex = 0;
                                this.setOverlay(1);
                            }
                            break;
                        case 80:
                        case 81:
                        case 82:
                            if (checkFlags(keys, event, 102512, 16)) {
                                if (item == 80) {
                                    SoundPlayer soundPlayer;
                                    if (!(soundPlayer = gc.getSoundPlayer()).isEnabled()) {
                                        soundPlayer.setEnabled(true);
                                    } else {
                                        soundPlayer.setEnabled(false);
                                    }
                                } else if (item == 81) {
                                    GameEngine.setVibrateEnabled(!GameEngine.isVibrateEnabled());
                                    gc.vibrate(400);
                                } else if (item == 82) {
                                    GameEngine.setTutorialDone(!GameEngine.isTutorialDone());
                                }
                                gc.saveSettings();
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                case 5:
                    if (checkFlags(keys, event, 4128, 128)) {
                        this.setOverlay(0);
                        GameEngine.setSoftKeyCodes(0, 0);
                        this.requestState(15);
                        return;
                    }
                    if (checkFlags(keys, event, 0, 260)) {
                        this.setOverlay(1);
                    }
                    break;
                case 6:
                    if (checkFlags(keys, event, 4128, 128)) {
                        this.setOverlay(0);
                        this.requestState(1);
                        this.game.getSoundPlayer().resume();
                        return;
                    }
                    if (checkFlags(keys, event, 0, 260)) {
                        this.setOverlay(1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (checkFlags(keys, event, 0, 1)) {
            if (loadStep != 11) {
                setOverlay(1);
                game.getSoundPlayer().pause();
            }
            return;
        }
        if (checkFlags(keys, event, 0, 2048)) {
            game.showUnlockScreen(0);
        }
        switch (state) {
            case 0:
            case 1:
                return;
            case 2:
                if (checkFlags(keys, event, 4128, 8)) {
                    advanceState();
                    return;
                }
                break;
            case 4:
            case 7:
            case 11:
                // advances the dialog line by line and page by page
                if (checkFlags(keys, event, 4128, 10)) {
                    if (dialogPhase == 3 || dialogPhase == 4) {
                        return;
                    }
                    if (dialogPhase == 1) {
                        dialogPhase = 3;
                        if (speakerSequence == 20) {
                            portraitAnim.playing = false;
                            return;
                        }
                        speakerSequence = 45;
                        portraitAnim.play(45, false);
                        return;
                    }
                    if (pageIndex == pageCount - 1) {
                        if (lineIndex == scriptLength - 1) {
                            dialogPhase = 3;
                            if (speakerSequence == 20) {
                                portraitAnim.playing = false;
                            } else {
                                speakerSequence = 45;
                                portraitAnim.play(45, false);
                            }
                            GameEngine.setSoftKeyCodes(0, 0);
                            return;
                        }
                        lineIndex++;
                        layoutDialogLine();
                        if (pageIndex == pageCount - 1) {
                            GameEngine.setSoftKeyCodes(0, 8);
                            return;
                        }
                        GameEngine.setSoftKeyCodes(0, 2);
                        return;
                    }
                    pageIndex++;
                    if (pageIndex == pageCount - 1) {
                        GameEngine.setSoftKeyCodes(0, 8);
                        return;
                    }
                    GameEngine.setSoftKeyCodes(0, 2);
                }
                return;
            case 5:
            case 6:
                if (event == 1) {
                    if (loadStep != 11) {
                        setOverlay(1);
                    }
                } else if (drifting) {
                    if (checkFlags(keys, event, 4128, 0)) {
                        finishDrive();
                    } else {
                        if (pulseTimer <= 0) {
                            // Steer keys are read only after the first 800 ms of the drift.
                            steerLeft = (keys & 0x8010) != 0;
                            steerRight = (keys & 0x10040) != 0;
                        }
                        if ((keys & 0x4100) == 0 && player.isBraking()) {
                            player.setBraking(false);
                        }
                    }
                } else {
                    Piece pl = player;
                    pl.setEngineOn(true);
                    pl.setBraking(false);
                    inputFlags = 0;

                    if (isButtonHeld(32784, keys)) {
                        inputFlags |= 1;
                    }
                    if (isButtonHeld(65600, keys)) {
                        inputFlags |= 2;
                    }
                    // Boost needs more than 50.0 engine rpm, bonusActive above 0, state 6, the
                    // wheels on the ground and no speed breaker.
                    if (checkFlags(keys, event, 8196, 0) && !speedBreaker && engineRpm > 3276800 && bonusActive > 0
                            && state == 6 && !pl.isAirborne()) {
                        pl.setBoostActive(true);
                        active = false;
                        if (gameMode == 8 && currentLevel == 7) {
                            boostActive = true;
                        }
                    }
                    if (isButtonHeld(16640, keys)) {
                        pl.setBraking(true);
                    }

                    if (checkFlags(keys, event, 4128, 0)) {
                        if (!speedBreaker && !drifting) {
                            int speed = player.getSpeed();
                            // Drift needs a curve and at least 2.5 speed, and is not allowed in
                            // tutorial level 4. Otherwise, above 2.5 and with more than 25.0 fuel,
                            // the speed breaker starts.
                            if (player.curveDirection() != 0 && speed >= 163840) {
                                if (gameMode != 8 || currentLevel != 4) {
                                    drifting = true;
                                    retireDirection = game.randomPercent() < 50 ? -1 : 1;
                                    lastSteer2 = 0;
                                    steerLeft = false;
                                    steerRight = false;
                                    pulseTimer = 800;
                                    recoverTimer = 300;
                                    blinkFlag = true;
                                    driftPoints = 0;
                                    lastHit = 0;
                                    player.setBoostActive(false);
                                    player.setEngineOn(false);
                                    inputFlags = 0;
                                    steerAngle = 0;
                                    boostTimer2 = -1;
                                    game.playSound(11);
                                    if (gameMode == 8 && currentLevel == 5 && !bonusAwarded) {
                                        queueHint(208);
                                    }
                                }
                            } else if (speed > 163840 && speedBreakerFuel > 1638400) {
                                speedBreaker = true;
                                boostTimer2 = 0;
                                player.setBoostActive(false);
                                lastHit = -1;
                                queueState(3276800, 1000);
                            }
                        } else if (speedBreaker) {
                            endSpeedBreaker();
                        } else if (drifting) {
                            finishDrive();
                        }
                        setInputDelay(0);
                    }
                }
                if (gameMode == 8) {
                    switch (currentLevel) {
                        case 2:
                            if (isButtonHeld(98640, keys)) {
                                finish();
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 13:
                if (checkFlags(keys, event, 4128, 2)) {
                    advanceState();
                    return;
                }
                break;
            case 14:
                if (checkFlags(keys, event, 4128, 128)) {
                    requestState(1);
                    return;
                }
                if (checkFlags(keys, event, 524288, 256)) {
                    requestState(15);
                }
                break;
            default:
                break;
        }
    }

    private final boolean isPlayable() {
        switch (gameMode) {
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
                return true;
            default:
                return false;
        }
    }

    /**
     * Held keys count as nothing during the warm-up.
     */
    private static boolean isButtonHeld(int button, int keyCode) {
        if (loadStep == 11) {
            return false;
        }
        if ((button & keyCode) != 0) {
            return true;
        }
        return false;
    }

    private final void resolveCollision(final Piece p1, final Piece p2) {
        final Piece focus = this.player;
        final int width1 = p1.getWidth();
        final int length1 = p1.getLength();
        final int track1 = p1.getDistance();
        final int depth1 = p1.lateralPosition();
        final int lane1 = p1.lateralPosition();
        final int width2 = p2.getWidth();
        final int length2 = p2.getLength();
        final int track2 = p2.getDistance();
        final int depth2 = p2.lateralPosition();
        final int lane2 = p2.lateralPosition();
        final int halfWidths = width1 + width2 >> 1;
        final int halfLengths = length1 + length2 >> 1;
        final int laneGap = lane2 - lane1;
        final int trackLength = this.board.getLength();
        int trackGap;
        // take the shorter way round the closed track
        if (Math.abs(trackGap = track2 - track1) > trackLength >> 1) {
            if (trackGap > 0) {
                trackGap -= trackLength;
            } else {
                trackGap += trackLength;
            }
        }
        p1.setCollided(true);
        p2.setCollided(true);
        // Overlapping sideways but apart along the track is a nose-to-tail or head-on hit.
        // Everything else is handled as a side hit after the early return.
        if (Math.abs(laneGap) < halfWidths && Math.abs(trackGap) > halfLengths) {
            final int depthA = p1.lateralPosition();
            final int depthB = p2.lateralPosition();
            int reaction1;
            int reaction2;
            int dir1;
            int dir2;
            if (Piece.oppositeDirection(p1, p2)) {
                reaction1 = 6;
                if (game.randomPercent() < 40) {
                    reaction2 = 5;
                } else {
                    reaction2 = 6;
                }
                dir1 = depthB > depthA ? 1 : 0;
                if (p2.getType() == 10) {
                    if (p2.getStyle() == 2) {
                        dir2 = 0;
                    } else {
                        dir2 = 1;
                    }
                } else {
                    dir2 = dir1;
                }
                if (p1.hasFlag(1 << 2)) {
                    reaction1 = 11;
                }
            } else {
                reaction1 = 6;
                reaction2 = 7;
                dir1 = depthB < depthA ? 1 : 0;
                dir2 = dir1 == 0 ? 1 : 0;
            }
            if (p1.hasFlag(1 << 23) || p2.hasFlag(1 << 23)) {
                if (p1.hasFlag(1 << 23)) {
                    bounceApart(p1, p2);
                    reaction1 = -1;
                }
                if (p2.hasFlag(1 << 23)) {
                    bounceApart(p2, p1);
                    reaction2 = -1;
                }
            }
            if (reaction1 != -1) {
                p1.playAction(reaction1, dir1);
            }
            if (reaction2 != -1) {
                p2.playAction(reaction2, dir2);
            }
            final int speed1 = p1.getSpeed();
            final int speed2 = p2.getSpeed();
            final Piece current = this.player;
            if (p1 == current) {
                if (!UnlockScene.carUnlocked[2]
                        && p2.getType() != 8 && p2.getType() != 9
                        && p2.getModelIndex() != 6 && p2.getModelIndex() != 7
                        && (drifting
                            || p2.getStyle() == 1 && player.getSpeed() > 491520
                            || p2.getType() == 10 && player.getSpeed() > 409600)) {
                    markerNode.setRenderingEnable(false);
                    handleKeyAction(game.randomPercent() < 50 ? 17 : 19);
                } else {
                    int closing;
                    if (Piece.oppositeDirection(p1, p2)) {
                        closing = speed1 + speed2;
                    } else {
                        closing = speed1 - speed2;
                    }
                    startShake(Math.min(65536, FixedMath.mul(closing, 8738)));
                }
            }
            int push1;
            int push2;
            if (!p1.hasFlag(1 << 23) && !p2.hasFlag(1 << 23)) {
                if (Piece.oppositeDirection(p1, p2)) {
                    // A head-on hit where p2 is the player returns here, so neither speed is
                    // changed in that case.
                    if (p2 == player) {
                        return;
                    }
                    push1 = FixedMath.mul(speed1, 19660);
                    push2 = -FixedMath.mul(speed1, 65536);
                } else {
                    if (p1 == current) {
                        startShake(Math.min(65536, FixedMath.mul(speed1 - speed2, 8738)));
                    }
                    // In a rear hit the rear car keeps 0.9 of the front car's speed. The front car
                    // gains 0.05 of the rear car's speed.
                    push1 = Math.max(0, FixedMath.mul(speed2, 58982));
                    push2 = speed2 + Math.max(0, FixedMath.mul(speed1, 3276));
                    if (p2 != current) {
                        final int sideA = p1.lateralPosition();
                        final int sideB = p2.lateralPosition();
                        // A car hit from behind is pushed aside by up to 3.3, in proportion to how
                        // far off-centre it was hit (full push at 0.3).
                        final int factor = Math.min(FixedMath.div(Math.abs(sideA - sideB), 19660), 65536);
                        if (sideA > sideB) {
                            p2.setLateralPush(-FixedMath.mul(216268, factor));
                        } else {
                            p2.setLateralPush(FixedMath.mul(216268, factor));
                        }
                    }
                }
            } else {
                Piece bumper;
                Piece other;
                int otherSpeed;
                if (p1.hasFlag(1 << 23)) {
                    bumper = p1;
                    other = p2;
                    otherSpeed = speed2;
                } else {
                    bumper = p2;
                    other = p1;
                    otherSpeed = speed1;
                }
                final int rebound = FixedMath.mul(otherSpeed, 52428);
                final int carried = FixedMath.mul(otherSpeed, 36044);
                int bumperPush;
                if (Piece.oppositeDirection(bumper, other)) {
                    bumperPush = -rebound;
                } else {
                    bumperPush = rebound + FixedMath.mul(carried, 19660);
                }
                final int bumperDepth = bumper.lateralPosition();
                final int otherDepth = other.lateralPosition();
                final int sidePush = FixedMath.mul(144179, FixedMath.mul(otherSpeed, 10485));
                if (bumperDepth > otherDepth) {
                    bumper.setLateralPush(sidePush);
                } else {
                    bumper.setLateralPush(-sidePush);
                }
                if (p1 == bumper) {
                    push1 = bumperPush;
                    push2 = carried;
                } else {
                    push1 = carried;
                    push2 = bumperPush;
                }
            }
            p1.setSpeed(push1);
            p2.setSpeed(push2);
            // p2 is placed 0.1 beyond p1's length so the pair does not overlap on the next test.
            p2.setDistance(p1.getDistance() + (p1.getLength() + 6553));
            return;
        }
        final int firstVelocity = p1.getLateralVelocity();
        final int depthA = p1.lateralPosition();
        final int depthB = p2.lateralPosition();
        final int velocity1 = p1.getLateralVelocity();
        final int velocity2 = p2.getLateralVelocity();
        final int abs1 = Math.abs(velocity1);
        final int abs2 = Math.abs(velocity2);
        final int impactSum = abs1 + abs2;
        Piece lower;
        Piece upper;
        if (depthA > depthB) {
            lower = p2;
            upper = p1;
        } else {
            lower = p1;
            upper = p2;
        }
        Piece pusher = null;
        if (firstVelocity > 0) {
            pusher = lower;
        } else if (firstVelocity < 0) {
            pusher = upper;
        }
        int impact;
        // Side hits are graded by the summed lateral speeds: below 1.0 mild, below 2.0 medium,
        // otherwise hard. The faster of the two gets the reaction one grade lower.
        if (impactSum < 65536) {
            impact = 0;
        } else if (impactSum < 131072) {
            impact = 1;
        } else {
            impact = 2;
        }
        int reaction1 = impact;
        int reaction2 = impact;
        if (abs1 > abs2) {
            reaction1--;
        } else if (abs2 > abs1) {
            reaction2--;
        }
        if (pusher != null) {
            if (game.randomPercent() < 40 && pusher.getSpeed() > 327680 && impact < 2) {
                if (p1 == pusher) {
                    reaction1 = 2;
                } else {
                    reaction2 = 2;
                }
            }
        }
        if (p1.hasFlag(1 << 23)) {
            bounceApart(p1, p2);
        } else if (p2.hasFlag(1 << 23)) {
            bounceApart(p2, p1);
        } else {
            int dir1;
            int dir2;
            if (p1 == lower) {
                dir1 = 1;
                dir2 = 0;
            } else {
                dir1 = 0;
                dir2 = 1;
            }
            if (reaction1 != -1) {
                p1.playAction(reaction1, dir1);
            }
            if (reaction2 != -1) {
                p2.playAction(reaction2, dir2);
            }
        }
        final int sideA = p1.lateralPosition();
        final int sideB = p2.lateralPosition();
        final Piece current = this.player;
        if ((p1 == current || p2 == current) && (p1.hasFlag(1 << 2) || p2.hasFlag(1 << 2))) {
            final Piece other = p1 == current ? p2 : p1;
            final int playerSpeed = current.getSpeed();
            // A side hit with a flag 4 piece kicks the player away by 1.5, or 1.8 when the other
            // also has flag 1<<24. This only happens above 1.875 speed.
            int bias = 98304;
            if (other.hasFlag(1 << 2) && other.hasFlag(1 << 24)) {
                bias = 117964;
            }
            final int playerSide = p1 == current ? sideA : sideB;
            final int otherSide = p1 == current ? sideB : sideA;
            if (playerSpeed > 122880) {
                if (playerSide > otherSide) {
                    steerBias = bias;
                } else {
                    steerBias = -bias;
                }
            }
        }
        // The piece nearer the player keeps its position and the other is moved beside it. The
        // lateral limits of both are set so they cannot steer back into each other.
        final int halfWidth1 = width1 >> 1;
        final int halfWidth2 = width2 >> 1;
        if (depth1 < depth2) {
            if (p1 == focus) {
                separatePair(p1, depth1, halfWidth1, p2, halfWidth2, true);
            } else if (p2 == focus) {
                separatePair(p2, depth2, halfWidth2, p1, halfWidth1, false);
            } else {
                final int focusDepth;
                if (Math.abs((focusDepth = focus.lateralPosition()) - depth1) < Math.abs(focusDepth - depth2)) {
                    separatePair(p1, depth1, halfWidth1, p2, halfWidth2, true);
                } else {
                    separatePair(p2, depth2, halfWidth2, p1, halfWidth1, false);
                }
            }
        } else if (p1 == focus) {
            separatePair(p1, depth1, halfWidth1, p2, halfWidth2, false);
        } else {
            int focusDepth;
            if (p2 != focus && Math.abs((focusDepth = focus.lateralPosition()) - depth1) < Math.abs(focusDepth - depth2)) {
                separatePair(p1, depth1, halfWidth1, p2, halfWidth2, false);
            } else {
                separatePair(p2, depth2, halfWidth2, p1, halfWidth1, true);
            }
        }
        p1.setState(0);
        p2.setState(0);
    }

    /**
     * Moves `moved` to sit exactly halfWidth + otherHalf from `position`, on the side given by
     * forward. It also fences both pieces on their sides through their lateral limits.
     */
    private static void separatePair(final Piece anchor, final int position, final int halfWidth, final Piece moved, final int otherHalf, final boolean forward) {
        final int target;
        if (forward) {
            target = position + halfWidth + otherHalf;
        } else {
            target = position - halfWidth - otherHalf;
        }
        if (forward) {
            anchor.setMaxLateral(position);
            moved.setMinLateral(target);
        } else {
            anchor.setMinLateral(position);
            moved.setMaxLateral(target);
        }
        moved.setLateralPosition(target);
    }

    /**
     * Pushes the bumper sideways away from the other piece by up to 3.5. The push scales with the
     * closing speed up to 9.375. For example, a closing speed of 4.6875 gives 1.75.
     */
    private static void bounceApart(final Piece bumper, final Piece other) {
        final int bumperDepth = bumper.lateralPosition();
        final int otherDepth = other.lateralPosition();
        int speed = other.getSpeed();
        if (!Piece.oppositeDirection(bumper, other)) {
            speed -= bumper.getSpeed();
        }
        final int push = FixedMath.mul(229376, FixedMath.div(Math.min(speed, 614400), 614400));
        if (bumperDepth > otherDepth) {
            bumper.setLateralPush(-push);
        } else if (bumperDepth < otherDepth) {
            bumper.setLateralPush(push);
        }
        FixedMath.wrapRadians(bumper.getAngle());
        bumper.playAction(0, 0);
    }

    public final void advance(int ticks) {
        ticks = super.game.getPieceTypeC(ticks);
        hitCount++;
        pointTotal += ticks;
        accumulate(ticks, 1);
        super.game.formatMoney(pointTotal, pointsText);
        recordState = 1530;
    }

    private final void initLayout() {
        Displayable screen = super.game;
        int width = screen.getWidth();
        int height = screen.getHeight();
        int[] v = leftPanel;
        v[2] = SpriteData.getFrameWidth(67, 0);
        v[3] = SpriteData.getFrameHeight(67, 0);
        v[0] = width;
        v[1] = height - v[3];
        int[] u = rightPanel;
        u[2] = SpriteData.getFrameWidth(61, 0);
        u[3] = SpriteData.getFrameHeight(61, 0);
        u[0] = v[0];
        u[1] = v[1];
        int[] t = centerPanel;
        t[2] = SpriteData.getFrameWidth(66, 0);
        t[3] = SpriteData.getFrameHeight(66, 0);
        t[0] = v[0];
        t[1] = v[1];
        if (gameMode != 8) {
            scrollX = v[2] + t[2] << 16;
            panOffset = -2949120;
        }
        SpriteData.findAnchor(laneOffsetsA, 67, 0, 0);
        needleX = laneOffsetsA[0];
        needleY = laneOffsetsA[1];
        SpriteData.findAnchor(laneOffsetsA, 67, 0, 1);
        speedTextX = laneOffsetsA[0];
        speedTextY = laneOffsetsA[1];
        driftMeterX = screenWidth >> 1;
        barX = screenWidth >> 1;
        infoX = 6;
        infoY = height - GameEngine.lineHeight(1) - 2 + 4;
        infoWidth = SpriteData.getFrameWidth(59, 0) + SpriteData.getFrameWidth(48, 0) + 2;
        hud = SpriteData.createState();
        hud.play(62, true);
    }

    /**
     * -1 means every flag except the lap (256) and rank (512) display, apart from the one
     * defaultFlags currently selects.
     */
    public final void addFlags(final int mask) {
        int bits = mask;
        if (mask == -1) {
            bits = mask & ((0xfffffcff) | defaultFlags);
        }
        hudFlags |= bits;
    }

    private void clearFlags(final int mask) {
        hudFlags &= ~mask;
    }

    private boolean hasFlag(final int mask) {
        if ((hudFlags & mask) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the HUD flags for the state and slides the panels in. It also alternates lap and rank
     * in mode 0 and runs the floating score label.
     */
    private void updateState(final int elapsed) {
        switch (state) {
            case 0:
            case 2:
            case 13:
            case 14: {
                hudFlags = 0;
                addFlags((1 << 18));
                return;
            }
            case 3:
            case 4: {
                hudFlags = 0;
                addFlags((1 << 18) | (1 << 17));
                return;
            }
            case 5:
                addFlags(1 << 17);
                break;
            case 12:
            case 8: {
                hudFlags = 0;
                addFlags((1 << 17));
                return;
            }
            case 15: {
                hudFlags = 0;
                return;
            }
        }
        if (openOverlay == 0) {
            if (isPlayable()) {
                if (countdownPhase == 0) {
                    if (scrollX > 0) {
                        // Panels slide in at 70 px per 1024 ms during the countdown, or 230 in
                        // modes without one. The radar follows at 30 or 120.
                        scrollX -= FixedMath.mul(70 << 16, elapsed << 6);
                        if (scrollX < 0) {
                            scrollX = 0;
                        }
                    }
                } else if (countdownPhase == 1) {
                    if (scrollX > 0) {
                        scrollX -= FixedMath.mul(70 << 16, elapsed << 6);
                        if (scrollX < 0) {
                            scrollX = 0;
                        }
                    }
                }
                if (countdownPhase == -1 && panOffset < 0) {
                    panOffset += FixedMath.mul(30 << 16, elapsed << 6);
                    if (panOffset > 0) {
                        panOffset = 0;
                    }
                }
            } else if (state == 6) {
                if (scrollX > 0) {
                    scrollX -= FixedMath.mul(230 << 16, elapsed << 6);
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                    addFlags(1 << 17);
                }
                if (panOffset < 0) {
                    panOffset += FixedMath.mul(120 << 16, elapsed << 6);
                    if (panOffset > 0) {
                        panOffset = 0;
                    }
                }
            }
        }
        addFlags(1 << 4);
        if ((state == 6 || state == 5) && !(gameMode == 8)) {
            addFlags(1);
        }
        if (openOverlay == 0) {
            blinkTimer -= elapsed;
            if (blinkTimer < 0) {
                blinkTimer += 4000;
            }
        }
        switch (gameMode) {
            case 0: {
                // blinkTimer cycles over 4000 ms. Mode 0 shows the lap count for the first 2000 ms
                // and the rank for the rest.
                if (blinkTimer < 2000) {
                    if (defaultFlags != (1 << 8)) {
                        defaultFlags = (1 << 8);
                        addFlags(defaultFlags);
                        clearFlags((1 << 9));
                    }
                    break;
                }
                if (defaultFlags != (1 << 9)) {
                    defaultFlags = (1 << 9);
                    addFlags(defaultFlags);
                    clearFlags((1 << 8));
                }
                break;
            }
            // No break, so mode 3 falls through into the common handling of modes 4, 5 and 8.
            case 3: {
                addFlags(1 << 20);
            }
            case 4:
            case 5:
            case 8: {
                defaultFlags = 0;
                if (currentLevel > 0) {
                    addFlags(1 << 19);
                } else {
                    clearFlags(1 << 19);
                }
                if (gameMode == 8) {
                    clearFlags(1 << 20);
                }
                if (recordState > 0) {
                    recordState -= elapsed;
                }
                break;
            }
            case 1:
            case 7: {
                defaultFlags = (1 << 9);
                clearFlags((1 << 8));
                break;
            }
            default:
                break;
        }
        clearFlags((1 << 1));
        if (bonusActive > 0 && bonusTicks > 0) {
            addFlags((1 << 1));
            hud.advance(elapsed);
            bonusTicks -= elapsed;
            if (bonusTicks <= 0) {
                clearFlags((1 << 1));
            }
        }
        if (state != 6 || openOverlay != 0) {
            clearFlags((1 << 19) | (1 << 9) | (1 << 8));
        }
        if (player != null) {
            addFlags(1 << 2);
        }
        if (clearDelay != 0) {
            phaseTicks -= elapsed;
            // Label phases: 1 holds 300 ms, 2 rises at 40 px per 1024 ms for 1500 ms, and 3 falls
            // with growing speed for 400 ms, then clears.
            switch (clearDelay) {
                case 2: {
                    phaseForce -= FixedMath.mul(40 << 16, elapsed << 6);
                    break;
                }
                case 3: {
                    phaseAccel += FixedMath.mul(400 << 16, elapsed << 6);
                    phaseForce += FixedMath.mul(phaseAccel, elapsed << 6);
                    break;
                }
            }
            if (phaseTicks <= 0) {
                switch (clearDelay) {
                    case 1: {
                        clearDelay = 2;
                        phaseTicks = 1500;
                        return;
                    }
                    case 2:
                    case 3: {
                        clearDelay = 0;
                        phaseTicks = 0;
                        pendingAmount = 0;
                    }
                }
            }
        }
    }

    private final int sumTrapSpeeds() {
        int i = 0;
        for (int j = trapEntries.length - 1; j >= 0; j--) {
            i += trapSpeeds[j];
        }
        return i;
    }

    private final void runDownMessage(final int amount) {
        messageTime -= amount;
        if (messageTime < 0) {
            messageTime = 0;
        }
    }

    /**
     * Points of the same kind add to the label already shown. A new kind replaces it.
     */
    private final void accumulate(final int amount, final int kind) {
        if (kind != lastPhaseKind) {
            startPhase(amount, kind);
            return;
        }
        startPhase(pendingAmount + amount, kind);
    }

    /**
     * The label starts at y = 75 px in phase 1.
     */
    private final void startPhase(final int amount, final int kind) {
        pendingAmount = amount;
        lastPhaseKind = kind;
        phaseForce = (75 << 16);
        clearDelay = 1;
        phaseTicks = 300;
    }

    /**
     * Only a label already on screen is sent into the falling phase.
     */
    private final void endPhase() {
        if (clearDelay != 0) {
            clearDelay = 3;
            phaseTicks = 400;
            phaseAccel = 0;
        }
    }

    private void buildMesh() {
        final int pointToPoint = ((flags & 1 << 1) != 0x0) ? 1 : 0;
        final Board board = this.board;
        final int lineCount = (pointToPoint != 0) ? 3 : 2;
        final short[][] lines = new short[lineCount][];
        final int[] colors = new int[lineCount];
        final int cellCount = board.getCount();
        // A closed track gets one extra point, which repeats the first one.
        short[] points = new short[((cellCount + ((pointToPoint != 0) ? 0 : 1)) << 1)];
        lines[0] = points;
        colors[0] = 3487029;
        int index = 0;
        for (int i = 0; i < cellCount; i++) {
            board.fill(board.positionOf(i), laneOffsetsA, null, null);
            points[index] = (short) (laneOffsetsA[0] >> 16);
            points[index + 1] = (short) (laneOffsetsA[2] >> 16);
            index += 2;
        }
        // a closed track repeats its first point
        if (pointToPoint == 0) {
            points[index] = points[0];
            points[index + 1] = points[1];
        }
        lines[1] = new short[4];
        colors[1] = 16777215;
        board.fill(startPosition, laneOffsetsA, laneOffsetsB, null);
        FixedMath.normalize3(laneOffsetsB);
        points = lines[1];
        // Start and finish lines run 3.5 to each side, across the track direction.
        points[0] = (short) (laneOffsetsA[0] + FixedMath.mul(laneOffsetsB[2], -229376) >> 16);
        points[1] = (short) (laneOffsetsA[2] - FixedMath.mul(laneOffsetsB[0], -229376) >> 16);
        points[2] = (short) (laneOffsetsA[0] + FixedMath.mul(laneOffsetsB[2], 229376) >> 16);
        points[3] = (short) (laneOffsetsA[2] - FixedMath.mul(laneOffsetsB[0], 229376) >> 16);
        if (pointToPoint != 0) {
            lines[2] = new short[4];
            colors[2] = 16777215;
            board.fill(finishPosition, laneOffsetsA, laneOffsetsB, null);
            FixedMath.normalize3(laneOffsetsB);
            points = lines[2];
            points[0] = (short) (laneOffsetsA[0] + FixedMath.mul(laneOffsetsB[2], -229376) >> 16);
            points[1] = (short) (laneOffsetsA[2] - FixedMath.mul(laneOffsetsB[0], -229376) >> 16);
            points[2] = (short) (laneOffsetsA[0] + FixedMath.mul(laneOffsetsB[2], 229376) >> 16);
            points[3] = (short) (laneOffsetsA[2] - FixedMath.mul(laneOffsetsB[0], 229376) >> 16);
        }
        mapView = new SceneNode();
        mapView.setPolylines(lines, colors);
        mapTransform = new Transform2D();
        final Piece[] pieces = this.pieces;
        for (int i = 0; i < pieces.length; i++) {
            final SceneNode node = pieces[i].getNode();
            mapView.addChild(node);
            node.setMarker();
            node.setVisible(false);
        }
        // anchorShift is about 45 / √2, the side of the square inside the 45 px radar disc (31).
        // clipBase then centres it at 8.
        anchorShift = FixedMath.sqrt(FixedMath.mul(45 << 15, 45 << 15) >> 1) >> 15;
        clipBaseX = (0 + (45 - anchorShift) >> 1) + 1;
        clipBaseY = (0 + (45 - anchorShift) >> 1) + 1;
    }

    private final void paintScene(final Graphics graphics) {
        mapView.render(graphics, null);
    }

    /**
     * Writes the screen position of a point 0.45 above the piece into array, clamped to the
     * screen.
     */
    private final void projectToScreen(final int[] array, final Piece piece) {
        final int[] world = laneOffsetsB;
        world[0] = piece.getPosX();
        world[1] = piece.getPosY() + 29491;
        world[2] = piece.getPosZ();
        GameEngine.projectPoint(array, world, screenWidth, screenHeight, cameraTransform);
        final int fallbackY = 0 + hudBarY - hudBarHeight - 18;
        int x = array[0];
        int y = array[1];
        // point could not be projected: place it by its distance from the player
        if (x == Integer.MAX_VALUE) {
            final int gap = piece.lateralPosition() - player.lateralPosition();
            x = originOffset + (FixedMath.mul(screenWidth << 15, gap) + 32768 >> 16);
            y = fallbackY;
        }
        final int clampedX = Math.min(0 + screenWidth, Math.max(0, x));
        final int clampedY = Math.min(0 + screenHeight, Math.max(0, y));
        array[0] = clampedX;
        array[1] = clampedY;
    }

    private final void paintLabel(final Graphics graphics, final Piece piece) {
        int[] array = laneOffsetsA;
        projectToScreen(array, piece);
        int x = array[0];
        int y = array[1];
        SpriteData.drawFrame(graphics, 12, 0, x, y);
        if (!(gameMode == 8)) {
            final int place = piece.getRank() + 1;
            final PackedString tb;
            tb = GameEngine.acquireText();
            super.game.formatNumber(place, false, tb);
            GameEngine.drawPackedText(tb, 1, x, (y - 2), 33);
            GameEngine.releaseTextObj(tb);
        }
    }

    /**
     * Returns the first section whose box holds the point, or -1. Boxes may overlap, so order
     * matters.
     */
    private byte findRegion(final int x, final int z, final int unused) {
        Bounds bounds = null;
        for (byte index = 0; index < sectionCount; ++index) {
            bounds = cellBounds[index];
            if (x >= bounds.minX && x <= bounds.maxX && z >= bounds.minZ && z <= bounds.maxZ) {
                return index;
            }
        }
        return -1;
    }

    private void resetDrive() {
        drifting = false;
        player.setReleased(true);
        lastHit = 0;
    }

    /**
     * Ends a drift and scores it. Only results above 200 count.
     */
    private void finishDrive() {
        resetDrive();
        final int hit;
        // Drifts worth more than 200 score and add to ambient. Above 100 they also give a boost of
        // hit × 111 / 65536 and set active.
        if ((hit = (driftPoints >> 12)) > 200) {
            startPhase(hit, 2);
            if (hit > focusSlot) {
                focusSlot = hit;
            }
            ambient += hit;
            if (hit > 100) {
                player.setHighlighted(true);
                player.setBoost(FixedMath.mul(hit << 16, 111));
                active = true;
            }
            if (gameMode == 8 && currentLevel == 5) {
                finish();
                return;
            }
        } else {
            endPhase();
        }
    }

  /**
   * boostTimer2 = 0 starts the 1000 ms gauge pause before refuelling.
   */
  private void endSpeedBreaker()
  {
    this.speedBreaker = false;
    this.boostTimer2 = 0;
    queueState(4587520, 500);
    if ((this.gameMode == 8) && (this.currentLevel == 4))
    {
      finish();
    }
  }

  public final Piece getCurrent()
  {
    return this.player;
  }

  public final Board getBoard()
  {
    return this.board;
  }

  public final void collectPiece(Piece piece)
  {
    this.extraSlots++;
    PackedString message;
    GameEngine.setTextId(message = GameEngine.acquireText(), 160);
    GameEngine.appendString(message, " ");
    GameEngine.appendTextId(message, 161);
    showMessage(message);
    GameEngine.releaseTextObj(message);
    startCamera(piece, 1);
  }

  /**
   * Enters state and does its entry work. States: 0 loading, 1 level init, 2 info panel, 3 intro
   * sequence, 4 pre-race dialog, 5 countdown, 6 race, 7 tutorial dialog, 8/9/10 end sequences, 11
   * post dialog, 12 white fade, 13 results, 14 retry prompt, 15 leave.
   */
  private void setState(int state)
  {
    GameEngine canvas = super.game;
    this.state = state;
    switch (state)
    {
    case 0:
      {
        GameEngine.setSoftKeyCodes(0, 0);
        // -1 is not a loading step. The first tick falls into the default branch, which sets
        // loadStep and phase to 0 and starts the sequence.
        loadStep = -1;
        this.introCounter = 0;
        this.loadIndex = 0;
        this.loadDelay = 0;
        this.camera = null;
        this.cameraTransform = null;
        this.cameraTarget = null;
        this.animator = null;
        this.world = null;
        if (this.messageText != null)
        {
          GameEngine.releaseTextObj(this.messageText);
          this.messageText = null;
        }
        if (this.pointsText != null)
        {
          GameEngine.releaseTextObj(this.pointsText);
          this.pointsText = null;
        }
        if (this.buffers != null)
        {
          for (int i = 0; i < this.buffers.length; i++)
          {
            if (this.buffers[i] != null)
            {
              GameEngine.releaseTextObj(this.buffers[i]);
            }
            this.buffers[i] = null;
          }
        }
        canvas.setGcPending(true);
        switch (canvas.getCurrentEventMode())
        {
        case 0:
          this.rowLabels = GameEngine.rowLabelsMode0;
          break;
        case 1:
          this.rowLabels = GameEngine.rowLabelsMode1;
          break;
        case 2:
          this.rowLabels = GameEngine.rowLabelsMode2;
          break;
        case 3:
          this.rowLabels = GameEngine.rowLabelsMode3;
          break;
        case 4:
          this.rowLabels = GameEngine.rowLabelsMode4;
          break;
        case 5:
          this.rowLabels = GameEngine.rowLabelsMode5;
          break;
        case 6:
          this.rowLabels = GameEngine.rowLabelsMode6;
          break;
        case 7:
          this.rowLabels = GameEngine.rowLabelsMode7;
          break;
        default:
          break;
        }
        if (this.rowLabels != null)
        {
          PackedString[] labels = new PackedString[this.rowLabels.length];
          int stats;
          int high = GameEngine.getBestTime(stats = canvas.getCurrentTrack());
          int mid = GameEngine.getBestSpeed(stats);
          int low = GameEngine.getBestScore(stats);
          for (int i = 0; i < labels.length; i++)
          {
            labels[i] = GameEngine.acquireText();
            // Each row shows its value, or text 98 when there is none yet
            switch (this.rowLabels[i])
            {
            case 92:
              if (high > 0)
              {
                canvas.formatNumber(high, true, labels[i]);
                break;
              }
              GameEngine.setTextId(labels[i], 98);
              break;
            case 93:
            case 97:
              if (mid > 0)
              {
                canvas.formatNumber(mid, true, labels[i]);
                break;
              }
              GameEngine.setTextId(labels[i], 98);
              break;
            case 94:
              if (low > 0)
              {
                GameEngine.setTextString(labels[i], "");
                canvas.formatIntInto(labels[i], low);
                break;
              }
              GameEngine.setTextId(labels[i], 98);
              break;
            case 95:
              if (mid > 0)
              {
                canvas.formatTime(mid, 0, labels[i]);
                break;
              }
              GameEngine.setTextId(labels[i], 98);
              break;
            case 96:
              if (mid > 0)
              {
                canvas.formatMoney(mid, labels[i]);
                break;
              }
              GameEngine.setTextId(labels[i], 98);
              break;
            default:
              break;
            }
          }
          this.buffers = labels;
        }
        if (this.gameMode == 8)
        {
          canvas.layoutPanel(true, 153, 0, 1);
        }
        else
        {
          canvas.layoutPanel(true, 153, 3 + this.rowLabels.length, 1);
        }
        GameEngine.refreshMenu();
        return;
      }
    case 1:
      initLevel();
      return;
    case 2:
      GameEngine.setSoftKeyCodes(0, 8);
      return;
    case 3:
      GameEngine.setSoftKeyCodes(1, 0);
      addFlags(262144);
      // lastKey is the intro camera sequence chosen per mode in initLevel. keyStart and keyEnd at
      // 6356 and 6373 are the win and loss sequences.
      handleKeyAction(this.lastKey);
      return;
    case 4:
      {
        short[][][] scripts;
        if (((scripts = canvas.getCurrentScripts()) != null) && (scripts[0] != null))
        {
          startDialog(scripts[0]);
        }
        return;
      }
    case 5:
      GameEngine.setSoftKeyCodes(1, 0);
      this.countdownPhase = 0;
      this.countdownTime = 0;
      this.countdownNode.setRenderingEnable(false);
      this.countdownAnim.play(11, false);
      return;
    case 6:
      if (!Platform.touchMode)
      {
        GameEngine.setSoftKeyCodes(1, 2048);
      }
      else
      {
        GameEngine.setSoftKeyCodes(1, 0);
      }
      addFlags(131072);
      if ((this.gameMode == 8) && (this.currentLevel == 0))
      {
        startTutorialStep(1);
        return;
      }
      break;
    case 7:
      GameEngine.setSoftKeyCodes(0, 8);
      return;
    case 8:
      GameEngine.setSoftKeyCodes(0, 0);
      finishRound(true);
      resetState();
      handleKeyAction(this.keyStart);
      return;
    case 9:
    case 10:
      {
        int modeKey = 2;
        if (canvas.isCareerRace())
        {
          modeKey = 3;
        }
        else if (canvas.isArcadeRace())
        {
          modeKey = 0;
        }
        Log.addEvent(4, "" + Texts.modeKeys[modeKey] + "." + canvas.getCurrentTrack());
        finishRound(false);
        resetState();
        handleKeyAction(this.keyEnd);
        return;
      }
    case 11:
      {
        int scriptIndex = 0;
        short[][] script;
        if ((script = getScript(1)) == null)
        {
          switch (this.outcome)
          {
          case 1:
            scriptIndex = 2;
            break;
          case 2:
            scriptIndex = 3;
            break;
          default:
            break;
          }
          script = getScript(scriptIndex);
        }
        if (script != null)
        {
          startDialog(script);
          return;
        }
        if (this.outcome == 2)
        {
          setState(14);
          return;
        }
        if ((Platform.touchMode) && (UnlockScene.getPendingCount() >= 2) && (!UnlockScene.isPanelShown()))
        {
          UnlockScene.setPanelShown(true);
        }
        requestState(15);
        return;
      }
    case 12:
      GameEngine.setFadeWhite();
      return;
    case 13:
      {
        int rows = 2 + this.resultRows.length;
        canvas.layoutPanel(true, 153, rows, 1);
        GameEngine.setSoftKeyCodes(0, 2);
        if (loadStep != 11)
        {
          canvas.playSound(5);
          return;
        }
        break;
      }
    case 14:
      {
        if ((!Platform.touchMode) && (!UnlockScene.isExitRequested()))
        {
          canvas.showUnlockScreen(5);
          return;
        }
        canvas.measureChars(105, 150);
        canvas.layoutPanel(true, 150, GameEngine.getMeasureResult(), 1);
        GameEngine.setSoftKeyCodes(256, 128);
        break;
      }
    default:
      break;
    }
  }

  /**
   * The change is carried out by tick once the white fade has finished.
   */
  private void requestState(int nextState)
  {
    this.nextState = nextState;
    GameEngine.setFadeWhite();
  }

  /**
   * Leaves the current state for the next one by mode and outcome. Outcome 1 is a win and 2 a
   * loss.
   */
  private final void advanceState()
  {
    switch (this.state)
    {
    case 0:
      if (this.gameMode == 8)
      {
        requestState(1);
        return;
      }
      setState(2);
      return;
    case 2:
      for (int i = 0; i < this.buffers.length; i++)
      {
        GameEngine.releaseTextObj(this.buffers[i]);
      }
      requestState(1);
      return;
    case 3:
      if ((getScript(0) != null) && ((super.game.isCareerRace()) || (super.game.isArcadeRace())))
      {
        setState(4);
        return;
      }
      if ((this.gameMode != 8) && (this.gameMode != 3))
      {
        setState(5);
        return;
      }
      setState(6);
      return;
    case 4:
      if (hasIntro())
      {
        setState(5);
        return;
      }
      setState(6);
      return;
    case 5:
      setState(6);
      return;
    case 6:
      switch (this.outcome)
      {
      case 1:
        setState(8);
        return;
      case 2:
        if (this.gameMode == 3)
        {
          setState(10);
          return;
        }
        setState(9);
        break;
      default:
        break;
      }
      return;
    case 7:
      setState(6);
      if (this.gameMode == 8)
      {
        switch (this.currentLevel)
        {
        case 1:
          queueHint(203);
          return;
        case 2:
          queueHint(204);
          return;
        case 3:
          queueHint(205);
          return;
        case 4:
          queueHint(206);
          return;
        case 5:
          queueHint(207);
          return;
        case 6:
          queueHint(209);
          return;
        case 7:
          queueHint(210);
          break;
        default:
          break;
        }
        return;
      }
      break;
    case 8:
    case 9:
    case 10:
      if (this.gameMode == 8)
      {
        setState(11);
        return;
      }
      setState(13);
      return;
    case 11:
      if (this.gameMode == 8)
      {
        setState(12);
        return;
      }
      if (this.outcome == 2)
      {
        setState(14);
        return;
      }
      requestState(15);
      return;
    case 13:
      if ((!super.game.isCareerRace()) && (!super.game.isArcadeRace()))
      {
        requestState(15);
        break;
      }
      setState(11);
      return;
    default:
      break;
    }
  }

  // The countdown before the start: every mode but the time trial (3) and the tutorial (8)
  private boolean hasIntro()
  {
    return (this.gameMode != 8) && (this.gameMode != 3);
  }

  private final short[][] getScript(int index)
  {
    short[][][] scripts;
    if (((scripts = super.game.getCurrentScripts()) != null) && (scripts[index] != null))
    {
      return scripts[index];
    }
    return null;
  }

  /**
   * Opens an overlay. 0 closes all overlays, 1 is the pause menu, 2 and 3 are paged lists, 4 is
   * options, and 5 and 6 are the confirm panels.
   */
  private void setOverlay(int overlay)
  {
    GameEngine canvas = super.game;
    int previous = openOverlay;
    openOverlay = overlay;
    switch (overlay)
    {
    case 0:
      if (!Platform.touchMode)
      {
        GameEngine.setSoftKeyCodes(1, 2048);
      }
      else
      {
        GameEngine.setSoftKeyCodes(1, 0);
      }
      addFlags(0x60000 | this.defaultFlags);
      return;
    case 1:
      GameEngine.setSoftKeyCodes(4, 16);
      if (previous == 0)
      {
        // The menus are built only when opening from the game, so coming back from a submenu keeps
        // selectedIndex.
        this.pauseMenuItems = new short[] { 6, 22, 25, 24, 7, 10 };
        this.optionsMenuItems = new short[] { 80, 81, 82, 5 };
      }
      canvas.layoutPanel(true, 142, this.pauseMenuItems.length, 1);
      return;
    case 2:
      GameEngine.setSoftKeyCodes(4, 0);
      canvas.initPagedList(25, 51);
      return;
    case 3:
      GameEngine.setSoftKeyCodes(4, 0);
      canvas.initPagedList(24, 50);
      break;
    case 4:
      canvas.layoutPanel(true, 142, this.optionsMenuItems.length, 1);
      GameEngine.setSoftKeyCodes(4, 16);
      this.selectedIndex = 0;
      return;
    case 5:
      canvas.measureChars(11, 150);
      GameEngine.setSoftKeyCodes(256, 128);
      canvas.layoutPanel(true, 150, GameEngine.getMeasureResult(), 1);
      return;
    case 6:
      canvas.measureChars(9, 150);
      GameEngine.setSoftKeyCodes(256, 128);
      canvas.layoutPanel(true, 150, GameEngine.getMeasureResult(), 1);
      return;
    default:
      break;
    }
  }

  private void showMessage(PackedString message)
  {
    // Messages show for 1500 ms, counted down by runDownMessage.
    GameEngine.copyText(this.messageText, message);
    this.messageTime = 1500;
  }

  // Each script entry is {speaker, text id}; speaker 20 is left out when measuring portrait height
  private final void startDialog(short[][] dialogScript)
  {
    if (this.portraitAnim == null)
    {
      this.portraitAnim = SpriteData.createState();
    }
    this.dialogScript = dialogScript;
    this.lineIndex = 0;
    this.scriptLength = dialogScript.length;
    int tallest = 0;
    for (int i = 0; i < this.scriptLength; i++)
    {
      short speaker;
      int height;
      // Speaker 20 is drawn without a portrait and is left out of the height.
      if (((speaker = dialogScript[i][0]) != 20) && ((height = SpriteData.getFrameHeight(speaker, 0)) > tallest))
      {
        tallest = height;
      }
    }
    this.dialogHeight = (tallest == 0 ? 48 : tallest);
    layoutDialogLine();
    this.portraitSlide = (-this.portraitEdge);
    this.boxSlide = (this.gameMode == 8 ? -3145728 : -(((Displayable)super.game).getWidth() << 16));
    this.dialogPhase = 0;
    this.hintOffset = -2293760;
    if (this.speakerSequence != 20)
    {
      this.portraitAnim.play(46, false);
      return;
    }
    this.portraitAnim.play(20, true);
  }

  private final void layoutDialogLine()
  {
    GameEngine canvas = super.game;
    short[][] dialogScript = this.dialogScript;
    int lineIndex = this.lineIndex;
    short speaker;
    int portraitWidth = SpriteData.getFrameWidth(speaker = dialogScript[lineIndex][0], 0);
    int textWidth = ((Displayable)canvas).getWidth() - portraitWidth - 6;
    canvas.measureChars(dialogScript[lineIndex][1], textWidth);
    int lineHeight = GameEngine.lineHeight(1);
    // Lines per page depend on the tallest portrait found by startDialog, or 48 px when no
    // portrait is shown.
    int linesPerPage = this.dialogHeight / lineHeight;
    this.speakerSequence = speaker;
    this.pageIndex = 0;
    this.pageLines = linesPerPage;
    // Number of pages rounded up. For example, 7 lines at 3 per page gives 3 pages, and 6 lines
    // gives 2.
    this.pageCount = (1 + GameEngine.getMeasureResult() / this.pageLines);
    if (GameEngine.getMeasureResult() % this.pageLines == 0)
    {
      this.pageCount -= 1;
    }
    this.portraitEdge = (portraitWidth << 16);
    if (this.pageCount > 1)
    {
      GameEngine.setSoftKeyCodes(0, 2);
      return;
    }
    GameEngine.setSoftKeyCodes(0, 8);
  }

  public final void checkTutorialTrigger()
  {
    if ((this.gameMode == 8) && (this.currentLevel == 7) && (this.boostActive))
    {
      finish();
    }
  }

  /**
   * Runs once per tutorial step. It is guarded by bonusAwarded, which startTutorialStep clears.
   */
  private final void finish()
  {
    if (this.bonusAwarded)
    {
      return;
    }
    switch (this.currentLevel)
    {
    case 2:
      this.obstacleTimer = 5000;
      break;
    case 4:
      this.obstacleTimer = 5000;
      break;
    case 5:
      this.obstacleTimer = 5000;
      break;
    case 6:
      this.bossSprite.activate();
      break;
    case 7:
      this.obstacleTimer = 5000;
      break;
    default:
      break;
    }
    this.bonusAwarded = true;
  }

  /**
   * Sets up the given tutorial step. Steps 4 and 7 first show a dialog by speaker 20 (state 7)
   * before the hint.
   */
  private final void startTutorialStep(int step)
  {
    Piece player = this.player;
    int dialogText = -1;
    switch (step)
    {
    case 1:
      queueHint(203);
      this.engineRpm = 6553600;
      break;
    case 2:
      this.bonusAwarded = false;
      queueHint(204);
      break;
    case 3:
      this.spawnsOff = 2;
      this.obstacleTimer = 10000;
      queueHint(205);
      break;
    case 4:
      this.spawnsOff = 3;
      this.bonusAwarded = false;
      dialogText = 200;
      queueHint(206);
      break;
    case 5:
      this.bonusAwarded = false;
      queueHint(207);
      break;
    case 6:
      this.bonusAwarded = false;
      this.bossSprite = spawnPiece(1, defaultDelay, player.getDistance() - 327680, player.lateralPosition());
      queueHint(209);
      break;
    case 7:
      this.bonusAwarded = false;
      this.boostActive = false;
      dialogText = 201;
      queueHint(210);
      this.engineRpm = 6553600;
      break;
    default:
      break;
    }
    if (dialogText != -1)
    {
      short[][] script = new short[1][2];
      script[0][0] = 20;
      script[0][1] = ((short)dialogText);
      startDialog(script);
      setState(7);
    }
    this.currentLevel = step;
  }

  /**
   * A hint already on screen slides out first, and its replacement shows when it is gone.
   */
  private final void queueHint(int pendingTextId)
  {
    this.pendingTextId = pendingTextId;
    if (this.currentTextId == -1)
    {
      showPendingHint();
      return;
    }
    this.textState = 2;
  }

  private final void showPendingHint()
  {
    int width = ((Displayable)super.game).getWidth() - 8;
    GameEngine.measureBlock(0, this.pendingTextId, 1, width);
    this.currentTextId = this.pendingTextId;
    this.pendingTextId = -1;
    this.textState = 0;
  }

  /**
   * Builds the result title and rows ({text id, value}) and stores records. For a career win it
   * pays the prize and unlocks. Mode 8 only stores the tutorial records and returns.
   */
  private void finishRound(boolean won)
  {
    GameEngine canvas = super.game;
    int mode = this.gameMode;
    int titleText = 0;
    switch (mode)
    {
    case 0:
    case 1:
    case 2:
    case 7:
      if ((!canvas.isCheatEntered(2)) && (!canvas.isCheatEntered(3)))
      {
        titleText = (this.player.getRank() == 0 ? 196 : 197);
        break;
      }
      if (canvas.isCheatEntered(2))
      {
        titleText = 196;
        this.player.setRank(0);
        canvas.clearCheatEntered(2);
        break;
      }
      titleText = 197;
      this.player.setRank(this.items.length - 1);
      canvas.clearCheatEntered(3);
      break;
    case 3:
      titleText = (won ? 158 : 159);
      break;
    case 4:
    case 6:
      titleText = (won ? 196 : 197);
      break;
    case 5:
      canvas.setBestSpeedMax(sumTrapSpeeds());
      titleText = (won ? 196 : 197);
      break;
    case 8:
      canvas.setBestTime(this.focusIndex);
      canvas.setBestSpeedMin(this.player.getTotalTime());
      canvas.setBestScore(this.focusSlot);
      canvas.saveProgress(canvas.getCurrentChapter(), canvas.getCurrentEvent());
      return;
    default:
      break;
    }
    Piece player = this.player;
    boolean careerMode = canvas.isCareerRace();
    int distance;
    // Modes 3 and 6 report the score. Mode 2 adds the score to the time while the player has a
    // penalty and has not finished.
    if ((mode != 3) && (mode != 6))
    {
      if (mode == 2)
      {
        if (player.getPenalty() == 0)
        {
          distance = player.getScore();
        }
        else if (!player.isFinished())
        {
          distance = player.getTotalTime() + player.getScore();
        }
        else
        {
          distance = player.getTotalTime();
        }
      }
      else
      {
        distance = player.getTotalTime();
      }
    }
    else
    {
      distance = player.getScore();
    }
    // A penalty of -1 is shown as 0.
    int penalty = (player.getPenalty() == -1 ? 0 : player.getPenalty());
    int stageScore = 0;
    int ambient = this.ambient;
    int focus = this.focusIndex;
    if (won)
    {
      stageScore = canvas.getEventPrize(canvas.getCurrentChapter(), canvas.getCurrentEvent());
    }
    // Result rows: {label text id, value}
    int[][] rows;
    switch (mode)
    {
    case 0:
    case 2:
      if (careerMode)
      {
        rows = new int[][] { { 173, player.getRank() + 1 }, { 174, distance }, { 92, focus }, { 175, penalty }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 173, player.getRank() + 1 }, { 174, distance }, { 92, focus }, { 175, penalty }, { 186, ambient } };
      break;
    case 1:
      if (careerMode)
      {
        rows = new int[][] { { 173, player.getRank() + 1 }, { 174, distance }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 173, player.getRank() + 1 }, { 174, distance }, { 186, ambient } };
      break;
    case 3:
      if (careerMode)
      {
        rows = new int[][] { { 174, distance }, { 170, this.extraSlots }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 174, distance }, { 170, this.extraSlots }, { 186, ambient } };
      break;
    case 4:
      if (careerMode)
      {
        rows = new int[][] { { 177, this.pointTotal }, { 174, distance }, { 178, this.hitCount }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 177, this.pointTotal }, { 174, distance }, { 178, this.hitCount }, { 186, ambient } };
      break;
    case 5:
      {
        int length = this.passedSpeeds.length;
        int size = (careerMode ? 4 : 3) + length;
        int row = 0;
        rows = new int[size][];
        int total = 0;
        for (int i = 0; i < length; i++, row++)
        {
          int label;
          switch (i)
          {
          case 1:
            label = 180;
            break;
          case 2:
            label = 181;
            break;
          case 3:
            label = 182;
            break;
          case 4:
            label = 183;
            break;
          case 5:
            label = 184;
            break;
          case 6:
            label = 185;
            break;
          default:
            label = 179;
            break;
          }
          rows[row] = new int[] { label, this.passedSpeeds[i] };
          total += this.passedSpeeds[i];
        }
        rows[row++] = new int[] { 270, total };
        rows[row++] = new int[] { 174, distance };
        rows[row++] = new int[] { 186, ambient };
        if (careerMode)
        {
          rows[row] = new int[] { 172, stageScore };
        }
        break;
      }
    case 6:
    case 7:
      if (careerMode)
      {
        rows = new int[][] { { 174, distance }, { 186, ambient }, { 172, stageScore } };
        break;
      }
      rows = new int[][] { { 174, distance }, { 186, ambient } };
      break;
    default:
      rows = new int[0][];
      break;
    }
    this.resultTitleId = titleText;
    this.resultRows = rows;
    if ((won) && (canvas.isCareerRace()))
    {
      byte chapter = canvas.getCurrentChapter();
      byte stage = canvas.getCurrentEvent();
      GameEngine.addCash(canvas.getEventPrize(chapter, stage));
      if (mode == 7)
      {
        if (!GameEngine.isEventWon(chapter, stage))
        {
          this.chapterUnlocked = true;
        }
        canvas.unlockChapter(chapter);
      }
      boolean wasComplete = canvas.isBossRaceOpen(chapter);
      canvas.saveProgress(chapter, stage);
      if ((canvas.isBossRaceOpen(chapter)) && (!wasComplete))
      {
        this.carCompleted = true;
      }
      if ((this.gameMode == 3) || (this.gameMode == 6))
      {
        canvas.setBestSpeedMin(this.player.getScore());
      }
    }
    canvas.setBestScore(this.focusSlot);
    if (this.gameMode == 4)
    {
      canvas.setBestSpeedMax(this.pointTotal);
    }
    else if (this.lapCount > -1)
    {
      canvas.setBestTime(this.focusIndex);
      canvas.setBestSpeedMin(this.player.getTotalTime());
    }
    GameEngine.saveRecords();
    canvas.saveSettings();
  }
}
