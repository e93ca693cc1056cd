package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

final class GameScene extends BaseScreen {

    private static final int[] laneOffsetsA = new int[4];
    private static final int[] laneOffsetsB = new int[4];
    private static final int[] laneOffsetsC = new int[4];
    private static final int[] laneOffsetsD = new int[4];
    public static final Transform identityTransform = new Transform();
    private static int depthSort = 34;
    private static int pathScroll;
    private static int cameraPhase;
    private static int altOriginX;
    private static int altOriginY;
    private static int screenHeight;
    private static int centerY = 65;
    private static int stepBias;
    private static int horizonX = 50;
    private static int horizonY = 65;
    private static int horizonZ;
    private static int absoluteX = 1310720;
    private static int runtimeFlags = 212321;
    private static int selectedIndex = 5;
    private boolean needsRepaint;
    private static int screenWidth;
    private static int baseY;
    private static int originOffset;
    private int state;
    public static int activeCount;
    private int currentLevel;
    private Transform cameraTransform;
    private Node carRoot;
    private int[] levelScores;
    private int levelIndex;
    private byte keyStart;
    private int gameMode;
    private byte difficulty;
    private byte flags;
    private int collisionCooldown;
    private int count;
    private SceneNode mapView;
    private SceneGroup sceneGroup;
    private int[] weightKeys;
    private int[] weights;
    private int counterI;
    private int counterJ;
    private int counterK;
    private Node anchorNode;
    private Piece player;
    private Piece[] pieces;
    private int boostLevel;
    private int rowCount;
    private int focusSlot;
    private Board board;
    private Bounds[] cellBounds;
    private int auxPhase;
    private int auxCount;
    private int ambient;
    private int flashTimer;
    private short heightOffset;
    private TextBuffer fogNode;
    private int advanceCount;
    private int bonusActive;
    private byte exitCode = (byte) (-1);
    private int pendingBonus = 0;
    private int steerBias;
    private static int clipBaseX;
    private static int clipBaseY;
    private static int anchorShift;
    private int scrollX;
    private int panOffset;
    private int[] innerRect = new int[4];
    private int[] middleRect = new int[4];
    private int[] outerRect = new int[4];
    private int blinkTimer = 4000;
    private static int barLimit;
    private static int infoY;
    private static int infoWidth;
    private int drawCounter;
    private FrameAnimation hud;
    private int bonusTicks;
    public int defaultFlags;
    private int alertTimer;
    private int clearDelay;
    private int phaseTicks;
    private int pendingAmount;
    private int phaseForce;
    private int phaseAccel;
    private int lastPhaseKind;
    private boolean autoDrive;
    private int lastHit = -1;
    private int pitTimer;

    private final void resolveCollision(final Piece p1, final Piece p2) {
        final Piece focus = this.player;
        final int width1 = p1.getX();
        final int length1 = p1.getY();
        final int track1 = p1.getVy();
        final int depth1 = p1.getDepth();
        final int lane1 = p1.getLaneOffset();
        final int width2 = p2.getX();
        final int length2 = p2.getY();
        final int track2 = p2.getVy();
        final int depth2 = p2.getDepth();
        final int lane2 = p2.getLaneOffset();
        final int halfWidths = width1 + width2 >> 1;
        final int halfLengths = length1 + length2 >> 1;
        final int laneGap = lane2 - lane1;
        final int trackLength = this.board.getWidth();
        int trackGap;
        // take the shorter way round the closed track
        if (Math.abs(trackGap = track2 - track1) > trackLength >> 1) {
            if (trackGap > 0) {
                trackGap -= trackLength;
            } else {
                trackGap += trackLength;
            }
        }
        p1.setAirborne(true);
        p2.setAirborne(true);
        if (Math.abs(laneGap) < halfWidths && Math.abs(trackGap) > halfLengths) {
            final int depthA = p1.getDepth();
            final int depthB = p2.getDepth();
            int reaction1;
            int reaction2;
            int dir1;
            int dir2;
            if (Piece.sameDirection(p1, p2)) {
                reaction1 = 6;
                if (game.randomPercent() < 40) {
                    reaction2 = 5;
                } else {
                    reaction2 = 6;
                }
                dir1 = depthB > depthA ? 1 : 0;
                if (p2.getKind() == 10) {
                    if (p2.getSubKind() == 2) {
                        dir2 = 0;
                    } else {
                        dir2 = 1;
                    }
                } else {
                    dir2 = dir1;
                }
                if (p1.hasBits(1 << 2)) {
                    reaction1 = 11;
                }
            } else {
                reaction1 = 6;
                reaction2 = 7;
                dir1 = depthB < depthA ? 1 : 0;
                dir2 = dir1 == 0 ? 1 : 0;
            }
            if (p1.hasBits(1 << 23) || p2.hasBits(1 << 23)) {
                if (p1.hasBits(1 << 23)) {
                    bounceApart(p1, p2);
                    reaction1 = -1;
                }
                if (p2.hasBits(1 << 23)) {
                    bounceApart(p2, p1);
                    reaction2 = -1;
                }
            }
            if (reaction1 != -1) {
                p1.setCell(reaction1, dir1);
            }
            if (reaction2 != -1) {
                p2.setCell(reaction2, dir2);
            }
            final int speed1 = p1.getSpeed();
            final int speed2 = p2.getSpeed();
            final Piece current = this.player;
            if (p1 == current) {
                if (!UnlockScene.carUnlocked[2]
                        && p2.getKind() != 8 && p2.getKind() != 9
                        && p2.getCategory() != 6 && p2.getCategory() != 7
                        && (autoDrive
                            || p2.getSubKind() == 1 && player.getSpeed() > 491520
                            || p2.getKind() == 10 && player.getSpeed() > 409600)) {
                    anchorNode.setRenderingEnable(false);
                    setStage(game.randomPercent() < 50 ? 17 : 19);
                } else {
                    int closing;
                    if (Piece.sameDirection(p1, p2)) {
                        closing = speed1 + speed2;
                    } else {
                        closing = speed1 - speed2;
                    }
                    updateSteer(Math.min(65536, FixedMath.mul(closing, 8738)));
                }
            }
            int push1;
            int push2;
            if (!p1.hasBits(1 << 23) && !p2.hasBits(1 << 23)) {
                if (Piece.sameDirection(p1, p2)) {
                    if (p2 == player) {
                        return;
                    }
                    push1 = FixedMath.mul(speed1, 19660);
                    push2 = -FixedMath.mul(speed1, 65536);
                } else {
                    if (p1 == current) {
                        updateSteer(Math.min(65536, FixedMath.mul(speed1 - speed2, 8738)));
                    }
                    push1 = Math.max(0, FixedMath.mul(speed2, 58982));
                    push2 = speed2 + Math.max(0, FixedMath.mul(speed1, 3276));
                    if (p2 != current) {
                        final int sideA = p1.getDepth();
                        final int sideB = p2.getDepth();
                        final int factor = Math.min(FixedMath.div(Math.abs(sideA - sideB), 19660), 65536);
                        if (sideA > sideB) {
                            p2.setSpeed(-FixedMath.mul(216268, factor));
                        } else {
                            p2.setSpeed(FixedMath.mul(216268, factor));
                        }
                    }
                }
            } else {
                Piece bumper;
                Piece other;
                int otherSpeed;
                if (p1.hasBits(1 << 23)) {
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
                if (Piece.sameDirection(bumper, other)) {
                    bumperPush = -rebound;
                } else {
                    bumperPush = rebound + FixedMath.mul(carried, 19660);
                }
                final int bumperDepth = bumper.getDepth();
                final int otherDepth = other.getDepth();
                final int sidePush = FixedMath.mul(144179, FixedMath.mul(otherSpeed, 10485));
                if (bumperDepth > otherDepth) {
                    bumper.setSpeed(sidePush);
                } else {
                    bumper.setSpeed(-sidePush);
                }
                if (p1 == bumper) {
                    push1 = bumperPush;
                    push2 = carried;
                } else {
                    push1 = carried;
                    push2 = bumperPush;
                }
            }
            p1.setPosX(push1);
            p2.setPosX(push2);
            p2.setOffset(p1.getSlot() + (p1.getCoordY() + 6553));
            return;
        }
        final int rank = p1.getRank();
        final int depthA = p1.getDepth();
        final int depthB = p2.getDepth();
        final int height1 = p1.getHeight();
        final int height2 = p2.getHeight();
        final int abs1 = Math.abs(height1);
        final int abs2 = Math.abs(height2);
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
        if (rank > 0) {
            pusher = lower;
        } else if (rank < 0) {
            pusher = upper;
        }
        int impact;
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
        if (p1.hasBits(1 << 23)) {
            bounceApart(p1, p2);
        } else if (p2.hasBits(1 << 23)) {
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
                p1.setCell(reaction1, dir1);
            }
            if (reaction2 != -1) {
                p2.setCell(reaction2, dir2);
            }
        }
        final int sideA = p1.getDepth();
        final int sideB = p2.getDepth();
        final Piece current = this.player;
        if ((p1 == current || p2 == current) && (p1.hasBits(1 << 2) || p2.hasBits(1 << 2))) {
            final Piece other = p1 == current ? p2 : p1;
            final int playerSpeed = current.getSpeed();
            int bias = 98304;
            if (other.hasBits(1 << 2) && other.hasBits(1 << 24)) {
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
        final int halfWidth1 = width1 >> 1;
        final int halfWidth2 = width2 >> 1;
        if (depth1 < depth2) {
            if (p1 == focus) {
                separatePair(p1, depth1, halfWidth1, p2, halfWidth2, true);
            } else if (p2 == focus) {
                separatePair(p2, depth2, halfWidth2, p1, halfWidth1, false);
            } else {
                final int focusDepth;
                if (Math.abs((focusDepth = focus.getDepth()) - depth1) < Math.abs(focusDepth - depth2)) {
                    separatePair(p1, depth1, halfWidth1, p2, halfWidth2, true);
                } else {
                    separatePair(p2, depth2, halfWidth2, p1, halfWidth1, false);
                }
            }
        } else if (p1 == focus) {
            separatePair(p1, depth1, halfWidth1, p2, halfWidth2, false);
        } else {
            int focusDepth;
            if (p2 != focus && Math.abs((focusDepth = focus.getDepth()) - depth1) < Math.abs(focusDepth - depth2)) {
                separatePair(p1, depth1, halfWidth1, p2, halfWidth2, false);
            } else {
                separatePair(p2, depth2, halfWidth2, p1, halfWidth1, true);
            }
        }
        p1.setState(0);
        p2.setState(0);
    }

    private static void separatePair(final Piece anchor, final int position, final int halfWidth, final Piece moved, final int otherHalf, final boolean forward) {
        final int target;
        if (forward) {
            target = position + halfWidth + otherHalf;
        } else {
            target = position - halfWidth - otherHalf;
        }
        if (forward) {
            anchor.setPosXValue(position);
            moved.setPosYValue(target);
        } else {
            anchor.setPosYValue(position);
            moved.setPosXValue(target);
        }
        moved.setDepthValue(target);
    }

    private static void bounceApart(final Piece bumper, final Piece other) {
        final int bumperDepth = bumper.getDepth();
        final int otherDepth = other.getDepth();
        int speed = other.getSpeed();
        if (!Piece.sameDirection(bumper, other)) {
            speed -= bumper.getSpeed();
        }
        final int push = FixedMath.mul(229376, FixedMath.div(Math.min(speed, 614400), 614400));
        if (bumperDepth > otherDepth) {
            bumper.setVelocity(-push);
        } else if (bumperDepth < otherDepth) {
            bumper.setVelocity(push);
        }
        FixedMath.wrapRadians(bumper.getAngle());
        bumper.setCell(0, 0);
    }

    public final void advance(int ticks) {
        ticks = super.game.advanceTicks(ticks);
        advanceCount++;
        heightOffset += ticks;
        accumulate(ticks, 1);
        super.game.render(heightOffset, fogNode);
        flashTimer = 1530;
    }

    private final void initLayout() {
        Displayable screen = super.game;
        int width = screen.getWidth();
        int height = screen.getHeight();
        int[] v = outerRect;
        v[2] = SpriteData.getFrameWidth(67, 0);
        v[3] = SpriteData.getFrameHeight(67, 0);
        v[0] = width;
        v[1] = height - v[3];
        int[] u = middleRect;
        u[2] = SpriteData.getFrameWidth(61, 0);
        u[3] = SpriteData.getFrameHeight(61, 0);
        u[0] = v[0];
        u[1] = v[1];
        int[] t = innerRect;
        t[2] = SpriteData.getFrameWidth(66, 0);
        t[3] = SpriteData.getFrameHeight(66, 0);
        t[0] = v[0];
        t[1] = v[1];
        if (gameMode != 8) {
            scrollX = v[2] + t[2] << 16;
            panOffset = -2949120;
        }
        SpriteData.loadImage(laneOffsetsA, 67, 0, 0);
        pathScroll = laneOffsetsA[0];
        cameraPhase = laneOffsetsA[1];
        SpriteData.loadImage(laneOffsetsA, 67, 0, 1);
        altOriginX = laneOffsetsA[0];
        altOriginY = laneOffsetsA[1];
        stepBias = screenWidth >> 1;
        horizonZ = screenWidth >> 1;
        barLimit = 6;
        infoY = height - GameCanvas.getFontHeight(1) - 2 + 4;
        infoWidth = SpriteData.getFrameWidth(59, 0) + SpriteData.getFrameWidth(48, 0) + 2;
        hud = SpriteData.createState();
        hud.play(62, true);
    }

    public final void addFlags(final int mask) {
        int bits = mask;
        if (mask == -1) {
            bits = mask & ((0xfffffcff) | defaultFlags);
        }
        drawCounter |= bits;
    }

    private void clearFlags(final int mask) {
        drawCounter &= ~mask;
    }

    private boolean hasFlag(final int mask) {
        if ((drawCounter & mask) != 0x0) {
            return true;
        }
        return false;
    }

    private void updateState(final int elapsed) {
        switch (state) {
            case 0:
            case 2:
            case 13:
            case 14: {
                drawCounter = 0;
                addFlags((1 << 18));
                return;
            }
            case 3:
            case 4: {
                drawCounter = 0;
                addFlags((1 << 18) | (1 << 17));
                return;
            }
            case 5:
                addFlags(1 << 17);
                break;
            case 12:
            case 8: {
                drawCounter = 0;
                addFlags((1 << 17));
                return;
            }
            case 15: {
                drawCounter = 0;
                return;
            }
        }
        if (activeCount == 0) {
            if (isPlayable()) {
                if (exitCode == 0) {
                    if (scrollX > 0) {
                        scrollX -= FixedMath.mul(70 << 16, elapsed << 6);
                        if (scrollX < 0) {
                            scrollX = 0;
                        }
                    }
                } else if (exitCode == 1) {
                    if (scrollX > 0) {
                        scrollX -= FixedMath.mul(70 << 16, elapsed << 6);
                        if (scrollX < 0) {
                            scrollX = 0;
                        }
                    }
                }
                if (exitCode == -1 && panOffset < 0) {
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
        if (activeCount == 0) {
            blinkTimer -= elapsed;
            if (blinkTimer < 0) {
                blinkTimer += 4000;
            }
        }
        switch (gameMode) {
            case 0: {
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
                if (flashTimer > 0) {
                    flashTimer -= elapsed;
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
        if (state != 6 || activeCount != 0) {
            clearFlags((1 << 19) | (1 << 9) | (1 << 8));
        }
        if (player != null) {
            addFlags(1 << 2);
        }
        if (clearDelay != 0) {
            phaseTicks -= elapsed;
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

    private final int sumWeights() {
        int i = 0;
        for (int j = weightKeys.length - 1; j >= 0; j--) {
            i += weights[j];
        }
        return i;
    }

    private final void decrementLives(final int amount) {
        alertTimer -= amount;
        if (alertTimer < 0) {
            alertTimer = 0;
        }
    }

    private final void accumulate(final int amount, final int kind) {
        if (kind != lastPhaseKind) {
            startPhase(amount, kind);
            return;
        }
        startPhase(pendingAmount + amount, kind);
    }

    private final void startPhase(final int amount, final int kind) {
        pendingAmount = amount;
        lastPhaseKind = kind;
        phaseForce = (75 << 16);
        clearDelay = 1;
        phaseTicks = 300;
    }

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
        short[] points = new short[((cellCount + ((pointToPoint != 0) ? 0 : 1)) << 1)];
        lines[0] = points;
        colors[0] = 3487029;
        int index = 0;
        for (int i = 0; i < cellCount; i++) {
            board.fill(board.getCell(i), laneOffsetsA, null, null);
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
        board.fill(collisionCooldown, laneOffsetsA, laneOffsetsB, null);
        FixedMath.normalize3(laneOffsetsB);
        points = lines[1];
        points[0] = (short) (laneOffsetsA[0] + FixedMath.mul(laneOffsetsB[2], -229376) >> 16);
        points[1] = (short) (laneOffsetsA[2] - FixedMath.mul(laneOffsetsB[0], -229376) >> 16);
        points[2] = (short) (laneOffsetsA[0] + FixedMath.mul(laneOffsetsB[2], 229376) >> 16);
        points[3] = (short) (laneOffsetsA[2] - FixedMath.mul(laneOffsetsB[0], 229376) >> 16);
        if (pointToPoint != 0) {
            lines[2] = new short[4];
            colors[2] = 16777215;
            board.fill(count, laneOffsetsA, laneOffsetsB, null);
            FixedMath.normalize3(laneOffsetsB);
            points = lines[2];
            points[0] = (short) (laneOffsetsA[0] + FixedMath.mul(laneOffsetsB[2], -229376) >> 16);
            points[1] = (short) (laneOffsetsA[2] - FixedMath.mul(laneOffsetsB[0], -229376) >> 16);
            points[2] = (short) (laneOffsetsA[0] + FixedMath.mul(laneOffsetsB[2], 229376) >> 16);
            points[3] = (short) (laneOffsetsA[2] - FixedMath.mul(laneOffsetsB[0], 229376) >> 16);
        }
        mapView = new SceneNode();
        mapView.setPolylines(lines, colors);
        sceneGroup = new SceneGroup();
        final Piece[] pieces = this.pieces;
        for (int i = 0; i < pieces.length; i++) {
            final SceneNode node = pieces[i].getNode();
            mapView.addChild(node);
            node.setMarker();
            node.setVisible(false);
        }
        anchorShift = FixedMath.sqrt(FixedMath.mul(45 << 15, 45 << 15) >> 1) >> 15;
        clipBaseX = (0 + (45 - anchorShift) >> 1) + 1;
        clipBaseY = (0 + (45 - anchorShift) >> 1) + 1;
    }

    private final void paintScene(final Graphics graphics) {
        mapView.render(graphics, null);
    }

    private final void projectToScreen(final int[] array, final Piece piece) {
        final int[] world = laneOffsetsB;
        world[0] = piece.getWorldX();
        world[1] = piece.getWorldY() + 29491;
        world[2] = piece.getWorldZ();
        GameCanvas.projectPoint(array, world, screenWidth, screenHeight, cameraTransform);
        final int fallbackY = 0 + baseY - depthSort - 18;
        int x = array[0];
        int y = array[1];
        // point could not be projected: place it by its distance from the player
        if (x == Integer.MAX_VALUE) {
            final int gap = piece.getDepth() - player.getDepth();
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
            final int place = piece.getPlace() + 1;
            final TextBuffer tb;
            tb = GameCanvas.getGraphicsBuffer();
            super.game.renderText(place, false, tb);
            GameCanvas.drawText(tb, 1, x, (y - 2), 33);
            GameCanvas.releaseBuffer(tb);
        }
    }

    private byte findRegion(final int x, final int y, final int unused) {
        Bounds bounds = null;
        for (byte index = 0; index < difficulty; ++index) {
            bounds = cellBounds[index];
            if (x >= bounds.left && x <= bounds.right && y >= bounds.top && y <= bounds.bottom) {
                return index;
            }
        }
        return -1;
    }

    private void resetDrive() {
        autoDrive = false;
        player.setReleased(true);
        lastHit = 0;
    }

    private void finishDrive() {
        resetDrive();
        final int hit;
        if ((hit = (pitTimer >> 12)) > 200) {
            startPhase(hit, 2);
            if (hit > focusSlot) {
                focusSlot = hit;
            }
            ambient += hit;
            if (hit > 100) {
                player.setHighlighted(true);
                player.setBoost(FixedMath.mul(hit << 16, 111));
                needsRepaint = true;
            }
            if (gameMode == 8 && currentLevel == 5) {
                resetRound();
                return;
            }
        } else {
            endPhase();
        }
    }
}
