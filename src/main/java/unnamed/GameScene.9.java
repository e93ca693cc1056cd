package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

final class GameScene extends BaseScreen {
    private static final int[] screenPoint = new int[4];
    private static final int[] projectBuffer = new int[4];
    private static final int[] clipBuffer = new int[4];
    public static final Transform sharedTransform = new Transform();
    private static int spareValue;
    private static int spareCount;
    private static int screenHeight;
    private static int fixedScaleFactor = 212321;
    private static int fixedThreeQuarterPi = 154415;
    private static int defaultSize = 84;
    private static int defaultStep = 5;
    private boolean nitroReady;
    private static int screenWidth;
    private static int originX;
    private static int originY;
    private int state;
    private boolean started = false;
    public static int menuPage;
    private int currentLevel;
    private boolean boostActive;
    private int selectedIndex;
    private short[] pauseMenuItems;
    private short[] optionsMenuItems;
    private World world;
    private Camera camera;
    private Transform cameraTransform;
    private Transform cameraTarget;
    private Group[] groups;
    private int[] groupValues;
    private int backgroundColor;
    private byte modeFlags;
    private int gameMode;
    private byte lapFlags;
    private byte stateFlags;
    private int collisionCooldown;
    private int[] laneValues;
    private Node markerNode;
    private int verticalOffset;
    private Piece player;
    private Piece[] pieces;
    private Piece leadRival;
    private Piece chaseRival;
    private Piece labelTarget;
    private Piece closeLabelTarget;
    private int engineRpm;
    private int targetSpeed;
    private int cameraZoom = 4587520;
    private int steerAngle;
    private int inputFlags;
    private short[] rowLabels;
    private PackedString[] rowValues;
    private static int deviceClass;
    private int nitroCharges;
    private Node effectNode;
    private Piece activeMover;
    private boolean hideHealthBars;
    private boolean crashed;
    private static final int[] speedTiers = {0, 78643, 110100, 141557};
    private int tickCount = 0;
    private int[] innerRect = new int[4];
    private int[] middleRect = new int[4];
    private boolean autoDrive;
    private int lastSteer = -1;
    private int recoverTimer;
    private int pulseTimer;
    private int retireSteer;
    private int retireDirection;
    private boolean steerLeft;
    private boolean steerRight;
    private boolean blinkFlag;
    private int pitTimer;
    private boolean crashing;
    private int boostTimer = -1;
    private int boostFuel = 6553600;
    private int dialogState;
    private int pageIndex;
    private int pageCount;
    private int lineIndex;
    private int lineCount;
    private int animationId;
    private AnimationPlayer dialogAnimation;
    private boolean bonusAwarded;
    private Piece targetPiece;

    private void renderScene(Graphics graphics) {
        GameScene thiz = this;
        GameCanvas game = thiz.game;
        graphics.setColor(thiz.backgroundColor);
        graphics.fillRect(0, screenHeight >> 2, screenWidth, screenHeight >> 1);
        if (thiz.camera != null) {
            GameCanvas.applyCamera(thiz.camera, thiz.cameraTransform, thiz.cameraTarget);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            Graphics3D g3d = game.getGraphics3D();
            try {
                g3d.bindTarget(graphics);
                g3d.setViewport(0, 0, screenWidth, screenHeight);
                ((Transformable) thiz.camera).setTransform(thiz.cameraTransform);

                Piece[] pieces = thiz.pieces;
                for (int idx = 0; idx < pieces.length; idx++) {
                    Piece c = pieces[idx];
                    if (c.isVisible() && c.isAlive()) {
                        if (!c.hasFlag(4194304)) {
                            if (c != thiz.player) {
                                if (c.hasFlag(1)) {
                                    // the linked piece's nodes are stretched and detailed by its speed
                                    Piece linked = thiz.pieces[c.getIndex()];
                                    Node[] linkedNodes = linked.getNodes();
                                    int movingSpeed;
                                    if ((movingSpeed = linked.getSpeed()) > 0) {
                                        int scale = 65536 + FixedMath.mul(FixedMath.mul(movingSpeed, 6553), 327680);
                                        int diff;
                                        if ((diff = 4587520 - thiz.cameraZoom) > 0) {
                                            scale = FixedMath.mul(65536 - FixedMath.mul(diff, 655), scale);
                                        }
                                        if (linked.getType() == 7) {
                                            GameCanvas.scaleNodes(scale, 65536, linkedNodes);
                                        } else {
                                            GameCanvas.scaleNodes(65536, scale, linkedNodes);
                                        }
                                    } else {
                                        GameCanvas.scaleNodes(65536, 65536, linkedNodes);
                                    }

                                    int lod;
                                    if (movingSpeed >= 85196 && thiz.activeMover != linked) {
                                        if (movingSpeed < 131072) {
                                            lod = 1;
                                        } else if (movingSpeed < 262144) {
                                            lod = 2;
                                        } else {
                                            lod = 3;
                                        }
                                    } else {
                                        lod = 0;
                                    }
                                    GameCanvas.setLevelOfDetail(lod, linkedNodes);
                                    linkedNodes[0].setRenderingEnable(true);
                                } else {
                                    c.getNodes()[0].setRenderingEnable(true);
                                }
                            }
                        } else {
                            c.getNodes()[0].setRenderingEnable(true);
                        }
                        Node[] nodes;
                        if ((nodes = c.getNodes()) != null && nodes[0] != null) {
                            nodes[0].setRenderingEnable(true);
                        }
                    } else {
                        Node[] nodes;
                        if ((nodes = c.getNodes()) != null && nodes[0] != null) {
                            nodes[0].setRenderingEnable(false);
                        }
                    }
                }
                g3d.render(thiz.world);
            } finally {
                g3d.releaseTarget();
            }
            if (thiz.state == 6) {
                if (GameCanvas.isHudVisible()) {
                    if (thiz.labelTarget != null && Math.abs(thiz.labelTarget.getSpeed()) < 1310720) {
                        thiz.paintLabel(graphics, thiz.labelTarget);
                    }
                    if (thiz.closeLabelTarget != null && Math.abs(thiz.closeLabelTarget.getSpeed()) < 524288) {
                        thiz.paintLabel(graphics, thiz.closeLabelTarget);
                    }
                }
                if (thiz.leadRival != null && !thiz.hideHealthBars
                        && Math.abs(thiz.leadRival.getSpeed()) < 196608
                        && thiz.leadRival.hasFlag(2097152)
                        && thiz.leadRival.getHealth() < thiz.leadRival.getMaxHealth()) {
                    thiz.projectToScreen(screenPoint, thiz.leadRival);
                    thiz.leadRival.drawAt(graphics, screenPoint[0], screenPoint[1]);
                }
                if (thiz.chaseRival != null && !thiz.hideHealthBars
                        && Math.abs(thiz.chaseRival.getSpeed()) < 196608
                        && thiz.chaseRival.hasFlag(2097152)
                        && thiz.chaseRival.getHealth() < thiz.chaseRival.getMaxHealth()) {
                    thiz.projectToScreen(screenPoint, thiz.chaseRival);
                    thiz.chaseRival.drawAt(graphics, screenPoint[0], screenPoint[1]);
                }
            }

            graphics.setClip(0, 0, game.getWidth(), game.getHeight());
        }
    }

    private void drawStatusLine(Graphics graphics, int value) {
        GameCanvas game = super.game;
        game.drawNumber(graphics, value, game.getHalfWidth(), game.getHalfHeight(), Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.drawMessage(1, game.getHalfWidth(), game.getTopEdge(), Graphics.HCENTER | Graphics.TOP);
    }

    private final void drawHud(Graphics g) {
        if (gameMode == 8) {
            GameCanvas gc = super.game;
            int lineHeight = GameCanvas.getRowHeight(3) + 8;
            int sx = gc.getHalfWidth() - 76;
            int sy = gc.getHalfHeight() - (gc.getPanelHeight() >> 1) - SpriteData.getFrameHeight(72, 0);

            if (deviceClass >= 13) {
                SpriteData.setPaletteColor(g, 0);
                g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
            }

            SpriteData.setPaletteColor(g, 115);
            g.fillRect(sx, sy, 153, lineHeight);
            SpriteData.setPaletteColor(g, 114);
            g.fillRect(sx, sy, 153, 1);
            g.fillRect(sx, sy + lineHeight - 1, 152, 1);

            GameCanvas.drawBorder(g, sx - 1, sy - 1, sx + 153 + 1, sy + lineHeight + 1);

            gc.drawText(54, 3, sx + 76, sy + 4, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        GameScene thiz = this;
        GameCanvas gc = super.game;
        int font = gc.getListFont();
        int lineHeight = GameCanvas.getRowHeight(font);
        int sx = gc.getHalfWidth() - 76;
        int sy = gc.getHalfHeight() - (gc.getPanelHeight() >> 1) - SpriteData.getFrameHeight(72, 0);

        if (deviceClass >= 13) {
            SpriteData.setPaletteColor(g, 0);
            g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
        }

        gc.drawPanel(g, 91, sx, sy);
        int lx = gc.getLeftEdge() + 5;
        int top = gc.getTopEdge();
        int hx = gc.getLeftEdge() + gc.getPanelWidth() - 5;
        int centerX = gc.getHalfWidth();
        int titleY = top - 2;

        gc.drawText(gc.getTitleText(gc.getTitleIndex()), 2, centerX, titleY, Graphics.HCENTER | Graphics.TOP);
        gc.drawText(GameCanvas.getModeLabel(thiz.gameMode), 2, centerX, titleY + GameCanvas.getRowHeight(2),
                Graphics.HCENTER | Graphics.TOP);
        int ly = top + lineHeight + (lineHeight << 1);

        for (int side = 0; side < thiz.rowLabels.length; side++) {
            gc.drawText(thiz.rowLabels[side], font, lx, ly, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawPacked(thiz.rowValues[side], font, hx, ly, Graphics.TOP | Graphics.RIGHT);
            ly += lineHeight;
        }
    }

    public final void handleInput(int keys, int event) {
        if (GameCanvas.isFadeActive()) {
            return;
        }
        if (menuPage != 0) {
            GameScene thiz = this;
            GameCanvas gc = thiz.game;
            switch (menuPage) {
                case 1:
                    if (checkFlags(keys, event, 8196, 0)) {
                        thiz.selectedIndex = (thiz.selectedIndex + thiz.pauseMenuItems.length - 1) % thiz.pauseMenuItems.length;
                        return;
                    }
                    if (checkFlags(keys, event, 16640, 0)) {
                        GameCanvas.consumeKeys(16640);
                        thiz.selectedIndex = (thiz.selectedIndex + 1) % thiz.pauseMenuItems.length;
                        return;
                    }
                    if (checkFlags(keys, event, 0, 4)) {
                        thiz.game.getSoundPlayer().resume();
                        thiz.setMenuPage(0);
                        return;
                    }
                    if (checkFlags(keys, event, 4128, 16)) {
                        switch (thiz.pauseMenuItems[thiz.selectedIndex]) {
                            case 6:
                                thiz.setMenuPage(0);
                                thiz.game.getSoundPlayer().resume();
                                return;
                            case 7:
                                thiz.setMenuPage(6);
                                return;
                            case 10:
                                thiz.setMenuPage(5);
                                return;
                            case 22:
                                thiz.setMenuPage(4);
                                return;
                            case 24:
                                thiz.setMenuPage(3);
                                break;
                            case 25:
                                thiz.setMenuPage(2);
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                    break;
                case 2:
                case 3:
                    gc.onKeyInput(keys);
                    if (checkFlags(keys, event, 0, 4)) {
                        thiz.setMenuPage(1);
                        return;
                    }
                    break;
                case 4: {
                    if (checkFlags(keys, event, 8196, 0)) {
                        thiz.selectedIndex = (thiz.selectedIndex + thiz.optionsMenuItems.length - 1) % thiz.optionsMenuItems.length;
                        return;
                    }
                    if (checkFlags(keys, event, 16640, 0)) {
                        thiz.selectedIndex = (thiz.selectedIndex + 1) % thiz.optionsMenuItems.length;
                        return;
                    }
                    if (checkFlags(keys, event, 0, 4)) {
                        thiz.selectedIndex = 0;
                        thiz.setMenuPage(1);
                        return;
                    }
                    short item;
                    switch (item = thiz.optionsMenuItems[thiz.selectedIndex]) {
                        case 5:
                            if (checkFlags(keys, event, 4128, 16)) {
                                thiz.selectedIndex = 0;
                                thiz.setMenuPage(1);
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
                                    GameCanvas.setMusicOn(!GameCanvas.isMusicOn());
                                    gc.vibrate(400);
                                } else if (item == 82) {
                                    GameCanvas.setHudVisible(!GameCanvas.isHudVisible());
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
                        thiz.setMenuPage(0);
                        GameCanvas.playEffect(0, 0);
                        thiz.setNextState(15);
                        return;
                    }
                    if (checkFlags(keys, event, 0, 260)) {
                        thiz.setMenuPage(1);
                    }
                    break;
                case 6:
                    if (checkFlags(keys, event, 4128, 128)) {
                        thiz.setMenuPage(0);
                        thiz.setNextState(1);
                        thiz.game.getSoundPlayer().resume();
                        return;
                    }
                    if (checkFlags(keys, event, 0, 260)) {
                        thiz.setMenuPage(1);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        if (checkFlags(keys, event, 0, 1)) {
            if (deviceClass != 11) {
                setMenuPage(1);
                game.getSoundPlayer().pause();
            }
            return;
        }
        if (checkFlags(keys, event, 0, 2048)) {
            game.handleHotkey(0);
        }
        switch (state) {
            case 0:
            case 1:
                return;
            case 2:
                if (checkFlags(keys, event, 4128, 8)) {
                    proceed();
                    return;
                }
                break;
            case 4:
            case 7:
            case 11:
                // advances the dialog line by line and page by page
                if (checkFlags(keys, event, 4128, 10)) {
                    if (dialogState == 3 || dialogState == 4) {
                        return;
                    }
                    if (dialogState == 1) {
                        dialogState = 3;
                        if (animationId == 20) {
                            dialogAnimation.playing = false;
                            return;
                        }
                        animationId = 45;
                        dialogAnimation.play(45, false);
                        return;
                    }
                    if (lineIndex == lineCount - 1) {
                        if (pageIndex == pageCount - 1) {
                            dialogState = 3;
                            if (animationId == 20) {
                                dialogAnimation.playing = false;
                            } else {
                                animationId = 45;
                                dialogAnimation.play(45, false);
                            }
                            GameCanvas.playEffect(0, 0);
                            return;
                        }
                        pageIndex++;
                        layoutPage();
                        if (lineIndex == lineCount - 1) {
                            GameCanvas.playEffect(0, 8);
                            return;
                        }
                        GameCanvas.playEffect(0, 2);
                        return;
                    }
                    lineIndex++;
                    if (lineIndex == lineCount - 1) {
                        GameCanvas.playEffect(0, 8);
                        return;
                    }
                    GameCanvas.playEffect(0, 2);
                }
                return;
            case 5:
            case 6:
                if (event == 1) {
                    if (deviceClass != 11) {
                        setMenuPage(1);
                    }
                } else if (autoDrive) {
                    if (checkFlags(keys, event, 4128, 0)) {
                        endAutoDrive();
                    } else {
                        if (pulseTimer <= 0) {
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
                    if (checkFlags(keys, event, 8196, 0) && !crashing && engineRpm > 3276800 && nitroCharges > 0
                            && state == 6 && !pl.isAirborne()) {
                        pl.setNitro(true);
                        nitroReady = false;
                        if (gameMode == 8 && currentLevel == 7) {
                            boostActive = true;
                        }
                    }
                    if (isButtonHeld(16640, keys)) {
                        pl.setBraking(true);
                    }

                    if (checkFlags(keys, event, 4128, 0)) {
                        if (!crashing && !autoDrive) {
                            int angle = player.getAngle();
                            if (player.getGear() != 0 && angle >= 163840) {
                                if (gameMode != 8 || currentLevel != 4) {
                                    autoDrive = true;
                                    retireDirection = game.randomPercent() < 50 ? -1 : 1;
                                    retireSteer = 0;
                                    steerLeft = false;
                                    steerRight = false;
                                    pulseTimer = 800;
                                    recoverTimer = 300;
                                    blinkFlag = true;
                                    pitTimer = 0;
                                    lastSteer = 0;
                                    player.setNitro(false);
                                    player.setEngineOn(false);
                                    inputFlags = 0;
                                    steerAngle = 0;
                                    boostTimer = -1;
                                    game.setScreen(11);
                                    if (gameMode == 8 && currentLevel == 5 && !bonusAwarded) {
                                        showMessage(208);
                                    }
                                }
                            } else if (angle > 163840 && boostFuel > 1638400) {
                                crashing = true;
                                boostTimer = 0;
                                player.setNitro(false);
                                lastSteer = -1;
                                queueState(3276800, 1000);
                            }
                        } else if (crashing) {
                            endCrash();
                        } else if (autoDrive) {
                            endAutoDrive();
                        }
                        setInputDelay(0);
                    }
                }
                if (gameMode == 8) {
                    switch (currentLevel) {
                        case 2:
                            if (isButtonHeld(98640, keys)) {
                                completeTutorialStep();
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
                    proceed();
                    return;
                }
                break;
            case 14:
                if (checkFlags(keys, event, 4128, 128)) {
                    setNextState(1);
                    return;
                }
                if (checkFlags(keys, event, 524288, 256)) {
                    setNextState(15);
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

    private static boolean isButtonHeld(int button, int keyCode) {
        if (deviceClass == 11) {
            return false;
        }
        if ((button & keyCode) != 0) {
            return true;
        }
        return false;
    }
}
