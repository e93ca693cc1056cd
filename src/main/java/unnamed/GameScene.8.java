package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene extends BaseScreen {
    private static final int[] x1 = new int[4];
    private static final int[] y1 = new int[4];
    private static final int[] x2 = new int[4];
    private static final int[] y2 = new int[4];
    public static final Transform xform = new Transform();
    private static int buffTimer;
    private static int wobbleFreq;
    private static int rustleSpeed;
    private static int buttonSize;
    private static int pulseY = 65;
    private static int pulseX;
    private static int barLimit = 50;
    private static int barY = 65;
    private static int barX;
    private static int gridCount = 1310720;
    private static int arrowOrigin = 212321;
    private static int painSteps = 154415;
    private static int barWidth = 84;
    private static int barHeight = 5;
    private boolean level;
    private static int screenWidth;
    private static int hudBarY;
    private int state;
    public static int nActive;
    private int currentLevel;
    private int selectedIndex;
    private short[] indexBufferA;
    private short[] indexBufferB;
    private World world;
    private Camera camera;
    private Transform matP;
    private Group[] groups;
    private int sceneIndex;
    private byte sceneStep;
    private int gameMode;
    private byte modeStep;
    private int elapsed;
    private int frameTime;
    private RadarMesh meshGroup;
    private Affine2D sceneGroup;
    private int[] scores;
    private int[] doneIndexes;
    private int activeItem;
    private Effect effect;
    private Node[] nodes = new Node[2];
    private int nodeIndex;
    private Tracker tracker = new Tracker();
    private Piece player;
    private Piece[] pieces;
    private Piece[] items;
    private int rpm;
    private int lapTarget;
    private byte animating;
    private int cooldownTimer;
    private int iconIndexA;
    private int iconIndexB;
    private int[] checkpointX;
    private int[] checkpointY;
    private int bonusCount;
    private short extraSlots;
    private int recordState;
    private PackedString fogNode;
    private static int backgroundId;
    private static int sceneMode;
    private int boostLevel;
    private Node focusNode;
    private HudPanel statusPanel;
    private boolean gaugesHidden;
    private int flashTimer;
    private boolean pause;
    private static final int[] speedSteps = {0, 78643, 110100, 141557};
    private int animCount;
    private int piecesLeft;
    private int counter = 0;
    private static int playerX;
    private static int playerY;
    private static int radarSize;
    private int panelSlide;
    private int panOffset;
    private int[] centerPanel = new int[4];
    private int[] rightPanel = new int[4];
    private int[] leftPanel = new int[4];
    private static int bonusTotal;
    private static int infoY;
    private static int infoWidth;
    private int drawCounter;
    private HudPanel hud;
    public int TOOL_flag;
    private PackedString audioHandle;
    private int alertTimer;
    private int clearDelay;
    private int pendingCount2;
    private int phaseForce;
    private int lastPhaseKind;
    private boolean autoDrive;
    private int lastHit = -1;
    private int recoverTimer;
    private int pulseTimer;
    private int lastSteer2;
    private boolean blinkFlag;
    private boolean colorCycle;
    private int boostTimer2 = -1;
    private int boostFuel = 6553600;
    private int limitB;
    private int panelState;
    private int indicatorFrame;
    private int indicatorSize;
    private int panelHeight;
    private int slideOffset;
    private int panelContentX;
    private int indicatorOffset;
    private int panelAlign;
    private HudPanel infoPanel;
    private int pendingText;
    private int lightColor;
    private int resultTitle;
    private int[][] resultRows;

    public final void render(Graphics g) {
        if (sceneMode == 11) {
            game.drawBackground(g, phase, backgroundId);
            drawHud(g);
            return;
        }

        switch (state) {
            case 0:
                // Slide-in announce
                game.drawBackground(g, phase, backgroundId);
                drawHud(g);
                break;

            case 2:
                drawHud(g);
                break;

            case 3:
                renderScene(g);
                if (pause) {
                    drawLabel(g);
                }
                break;

            case 4:
            case 7:
            case 11:
                renderScene(g);
                if (nActive == 0) {
                    // Info panel slides in horizontally, or vertically in mode 8
                    int contentX = gameMode == 8 ? 0 : panelContentX >> 16;
                    int contentY = gameMode == 8 ? slideOffset >> 16 : 0;
                    int indicatorX = indicatorOffset >> 16;
                    int boxX = gameMode == 8 ? 0 : slideOffset >> 16;
                    int boxY = gameMode == 8 ? slideOffset >> 16 : 0;
                    int boxH = panelHeight;
                    SpriteData.setPaletteColor(g, 0);
                    g.fillRect(boxX, boxY, screenWidth, boxH);
                    infoPanel.draw(g, contentX, contentY);
                    if (panelState == 2) {
                        GameEngine.drawIndicator(1, panelAlign == 20 ? boxX + (screenWidth >> 1) : boxX + indicatorX + 3,
                                boxY + (boxH >> 1), panelAlign == 20 ? 3 : 6, indicatorSize * indicatorFrame, indicatorSize);
                    }
                }
                break;

            case 5:
                renderScene(g);
                break;

            case 6:
                renderScene(g);
                if (pause) {
                    drawLabel(g);
                }

                // Target hint banner
                if (gameMode == 8 && pendingText != -1 && nActive == 0) {
                    int textHeight = GameEngine.fontHeight(0) * GameEngine.lineHeight(1) + 8;
                    int bannerH = textHeight > 35 ? textHeight : 35;
                    SpriteData.setPaletteColor(g, 0);
                    g.fillRect(0, lightColor >> 16, game.getWidth(), bannerH);
                    GameEngine.drawAligned(0, 1, game.getHalfWidth(), (lightColor >> 16) + (bannerH >> 1), 3);
                }
                break;

            case 8:
            case 9:
            case 10:
            case 12:
                renderScene(g);
                if (pause) {
                    drawLabel(g);
                }
                break;

            case 13: {
                // Result table
                int[][] rows = resultRows;
                int fontSize = game.getFontSize();
                int rowHeight = GameEngine.lineHeight(fontSize);
                int boxX = game.getHalfWidth() - 76;
                int boxY = game.getHalfHeight() - (game.getPanelHeight() >> 1);
                renderScene(g);
                game.beginPaint(g, true);
                game.drawLabelBox(g, 149, boxX, boxY);
                int valueX = game.getLeft() + game.getPanelWidth() - 5;
                int labelX = game.getLeft() + 5;
                int top = game.getTop();
                int centerX = game.getHalfWidth();
                game.drawCode(resultTitle, 2, centerX, top - 2, 17);
                int rowY = top + (rowHeight << 1);
                int count = rows.length;
                PackedString buf = GameEngine.newBuffer();
                for (int i = 0; i < count; i++) {
                    game.drawCode(rows[i][0], fontSize, labelX, rowY, 20);
                    switch (rows[i][0]) {
                        case 92:
                        case 174:
                            if (rows[i][1] == -1) {
                                GameEngine.appendIcon(buf, 98);
                                break;
                            }
                            game.appendCode(rows[i][1], 1, buf);
                            break;
                        case 172:
                            game.appendTime(rows[i][1], buf);
                            break;
                        case 177:
                            game.appendTime(rows[i][1], buf);
                            break;
                        case 179:
                        case 180:
                        case 181:
                        case 182:
                        case 183:
                        case 184:
                        case 185:
                        case 270:
                            game.appendCodeFull(rows[i][1], false, buf);
                            GameEngine.appendText(buf, " ");
                            GameEngine.appendCodeChar(buf, 111);
                            break;
                        default:
                            game.appendCodeFull(rows[i][1], false, buf);
                            break;
                    }
                    GameEngine.drawBuffer(buf, fontSize, valueX, rowY, 24);
                    rowY += rowHeight;
                }
                GameEngine.releaseBuffer(buf);
                break;
            }

            case 14:
                renderScene(g);
                game.beginPaint(g, true);
                drawStatusLine(g, 7);
                break;

            default:
                break;
        }

        if (state != 0) {
            if (hasFlag(16)) {
                addFlags(262304);
                boolean boosting = boostLevel > 0;
                if (boosting) {
                    addFlags(1024);
                    addFlags(8);
                }
            }
            if (hasFlag(32)) {
                addFlags(64);
            }
            if (nActive != 0 || flashTimer > 0) {
                addFlags(262144);
            }
            if (hasFlag(TOOL_flag) || hasFlag(0) || hasFlag(524288) || nActive != 0) {
                addFlags(131072);
            }
            if (hasFlag(131072) && state != 3 && state != 4 && nActive == 0) {
                addFlags(TOOL_flag);
                addFlags(0);
            }

            clearFlags(112640);

            if (!gaugesHidden) {
                if (lastHit >= 0) {
                    addFlags(2048);
                }
                if (boostTimer2 >= 0) {
                    addFlags(4096);
                }
            }

            if (alertTimer > 0 && cooldownTimer <= 0) {
                addFlags(32768);
            }
            if (flashTimer > 0) {
                addFlags(65536);
            }
            if (hasFlag(65536)) {
                int shade = MathUtil.mul(255, MathUtil.div(flashTimer, 1000));
                GameEngine.fillTinted(g, 65, 0xff000000 | shade << 16 | shade << 8 | Math.min(255, shade + 80),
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
                    zoom = 98304 + MathUtil.mul(MathUtil.mul(speed, 8738), -45876);
                } else {
                    zoom = 52428;
                }
                int posX = player.getPos().getX();
                int posY = player.getPos().getY();
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                sceneGroup.reset();
                sceneGroup.translate((mapX << 16) + (20 << 16), (2 << 16) + (20 << 16));
                sceneGroup.rotate(activeItem);
                sceneGroup.translate(MathUtil.mul(posX, zoom), MathUtil.mul(posY, zoom));
                sceneGroup.scale(-zoom, -zoom);
                meshGroup.applyTransform(sceneGroup);
                g.setClip(playerX + (panOffset >> 16), playerY, radarSize, radarSize);
                paintScene(g);
                int inset = MathUtil.mul(radarSize << 16, 11796) >> 16;
                g.setClip(playerX + inset + (panOffset >> 16), playerY - inset, radarSize - (inset << 1),
                        radarSize + (inset << 1));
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
                int px = leftPanel[0] + (panelSlide >> 16);
                int py = leftPanel[1];
                SpriteData.drawFrame(g, 67, 0, px, py);

                // Gauge needle
                if (hasFlag(32)) {
                    int excess = 0;
                    int speed;
                    if ((speed = player.getSpeed()) > checkpointX[player.getLevel()]) {
                        excess = MathUtil.mul(speed - checkpointX[player.getLevel()], checkpointY[player.getLevel()]);
                    }
                    if (excess > 72089) {
                        excess = 72089;
                    }
                    int angle;
                    int cos = MathUtil.cos(angle = arrowOrigin + MathUtil.mul(painSteps, excess));
                    int sin = MathUtil.sin(angle);
                    int dx = MathUtil.mul(cos, gridCount) + 32768 >> 16;
                    int dy = MathUtil.mul(sin, gridCount) + 32768 >> 16;
                    SpriteData.setPaletteColor(g, 81);
                    int cx = px + buffTimer;
                    int cy = py + wobbleFreq;
                    g.drawLine(cx, cy, cx + dx, cy + dy);
                }

                if (hasFlag(64)) {
                    SpriteData.drawFrame(g, 68, 0, px, py);
                }

                // Speed text
                if (hasFlag(128)) {
                    PackedString buf = GameEngine.newBuffer();
                    game.appendInt(buf, player.getSpeed() >> 12);
                    GameEngine.drawBuffer(buf, 5, px + rustleSpeed, py + buttonSize, 24);
                    GameEngine.releaseBuffer(buf);
                }

                int bonusFrame;
                if (hasFlag(1024) && (bonusFrame = (MathUtil.mul(655360, MathUtil.div(rpm, 6553600)) >> 16) - 1) >= 0) {
                    SpriteData.drawFrame(g, 47, bonusFrame, px, py);
                }
            }

            // Panel: Center
            if (hasFlag(4)) {
                int px = centerPanel[0] + (panelSlide >> 16);
                if (!colorCycle && player.getLapCount() != 0) {
                    SpriteData.drawFrame(g, 66, 0, px, centerPanel[1]);
                } else {
                    SpriteData.drawFrame(g, 66, 1, px, centerPanel[1]);
                }
            }

            // Panel: Right, filled up to the current rpm
            if (hasFlag(8)) {
                int px = rightPanel[0] + (panelSlide >> 16);
                int h = rightPanel[3];
                int filled = MathUtil.mul(h << 16, MathUtil.div(rpm, 6553600)) >> 16;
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
                        int fontH = GameEngine.fontHeightIdx(0);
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
                            if (i >= piecesLeft) {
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
                        int fontH = GameEngine.fontHeightIdx(0);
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
                        PackedString buf = GameEngine.newBuffer();
                        game.appendCode(iconIndexB, 1, buf);
                        GameEngine.drawBuffer(buf, 1, textX + 3, 2, 24);
                        GameEngine.releaseBuffer(buf);
                        break;
                    }

                    case 4: {
                        int fontH = GameEngine.fontHeightIdx(0);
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
                        PackedString buf = GameEngine.newBuffer();
                        game.drawCode(108, 1, labelX, 2, 24);
                        game.appendTime(game.getLabelCode(), buf);
                        GameEngine.drawBuffer(buf, 1, valueX, 2, 24);
                        game.drawCode(109, 0, labelX, textY, 24);
                        GameEngine.drawBuffer(fogNode, 0, valueX, textY, 24);
                        GameEngine.releaseBuffer(buf);
                        break;
                    }

                    case 5: {
                        // Row of slots
                        int[] slots = doneIndexes;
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
                        game.drawCode(108, 1, panelX + 1 + 1, 2, 20);
                        PackedString buf = GameEngine.newBuffer();
                        game.appendInt(buf, game.getLabelCode());
                        GameEngine.drawBuffer(buf, 1, panelX + panelW - 1 - 1, 2, 24);
                        GameEngine.releaseBuffer(buf);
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
                                int distance = -piece.getOffset();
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
                                kind = blinkPeriod > 0 && 7000 % (blinkPeriod << 1) > blinkPeriod ? 2 : 0;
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
                        game.drawCode(110, 1, panelX + 1 + 1, totalY + 1, 20);
                        PackedString buf2 = GameEngine.newBuffer();
                        game.appendInt(buf2, total);
                        GameEngine.drawBuffer(buf2, 1, panelX + panelW - 1 - 1, totalY + 1, 24);
                        GameEngine.releaseBuffer(buf2);
                        break;
                    }

                    case 6: {
                        int checkW = SpriteData.getFrameWidth(58, 0);
                        int iconW = SpriteData.getFrameWidth(48, 0);
                        int fontH = GameEngine.fontHeightIdx(0);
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
                        int gap = pieces[1].getOffset();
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
                        PackedString buf = GameEngine.newBuffer();
                        game.drawCode(108, 1, labelX, 2, 20);
                        game.appendCodeFull(50, false, buf);
                        GameEngine.appendText(buf, " ");
                        GameEngine.appendCodeChar(buf, 267);
                        GameEngine.drawBuffer(buf, 1, valueX, 2, 24);
                        game.appendCodeFull(MathUtil.mul(gap, 71670) >> 16, false, buf);
                        GameEngine.appendText(buf, " ");
                        GameEngine.appendCodeChar(buf, 267);
                        GameEngine.drawBuffer(buf, 0, valueX, textY, 24);
                        GameEngine.releaseBuffer(buf);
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
                } else if (lap + 1 <= animating) {
                    lap++;
                }
                PackedString buf;
                GameEngine.appendText(buf = GameEngine.newBuffer(), " ");
                game.appendInt(buf, lap);
                GameEngine.appendText(buf, "/");
                game.appendInt(buf, animating);
                int labelW = GameEngine.measureChar(106, 1);
                boolean raceMode = gameMode == 2;
                int fx = raceMode ? screenWidth - infoWidth : bonusTotal;
                int fy = raceMode ? 2 : infoY;
                game.drawCode(106, 1, fx, fy, 20);
                GameEngine.drawBuffer(buf, 1, fx - 3 + labelW, fy, 20);
                GameEngine.releaseBuffer(buf);
            }

            // Rank counter
            if (hasFlag(512)) {
                int rank = player.getRank() + 1;
                int total = items.length;
                PackedString buf;
                GameEngine.appendText(buf = GameEngine.newBuffer(), " ");
                game.appendInt(buf, rank);
                GameEngine.appendText(buf, "/");
                game.appendInt(buf, total);
                int labelW = GameEngine.measureChar(106, 1);
                game.drawCode(107, 1, bonusTotal, infoY, 20);
                GameEngine.drawBuffer(buf, 1, bonusTotal + labelW + 15, infoY, 20);
                GameEngine.releaseBuffer(buf);
            }

            if (hasFlag(524288)) {
                PackedString buf;
                GameEngine.appendIcon(buf = GameEngine.newBuffer(), 54);
                buf.append(" ");
                game.appendInt(buf, currentLevel);
                buf.append("/");
                game.appendInt(buf, 7);
                GameEngine.drawBuffer(buf, 1, bonusTotal, infoY, 20);
                GameEngine.releaseBuffer(buf);
            }

            if (hasFlag(2048)) {
                if (autoDrive && (pulseTimer <= 0 || recoverTimer > 150)) {
                    int knob = blinkFlag ? 10 : 9;
                    int width = SpriteData.getFrameWidth(8, 0);
                    SpriteData.drawFrame(g, 8, 0, pulseX, pulseY);
                    SpriteData.drawFrame(g, knob, 0, pulseX + (MathUtil.mul(width << 15, lastSteer2) >> 16), pulseY);
                }
            }

            // Boost bar
            if (hasFlag(4096)) {
                SpriteData.drawFrame(g, 64, 0, barX, barY);
                SpriteData.drawFrame(g, 65, 0, barX, barY + 6);
                SpriteData.setPaletteColor(g, 81);
                int left = -(barWidth >> 1);
                int ratio = MathUtil.mul(boostFuel, limitB);
                int fill = MathUtil.mul(ratio, barWidth);
                g.fillRect(barX + left, barY + 7, fill, barHeight);
                SpriteData.drawFrame(g, 63, 0, barX + (left + fill), barY + 1);
            }

            if (hasFlag(32768)) {
                PackedString message = audioHandle;
                int fontH = GameEngine.fontHeightIdx(1);
                int textW;
                int minW = (textW = GameEngine.measureBuffer(message)) + 12;
                int boxW = 90 > minW ? 90 : minW;
                int boxH = fontH + 2;
                int boxX = game.getWidth() - boxW >> 1;
                int boxY = 65 - (boxH >> 1);
                SpriteData.setPaletteColor(g, 108);
                g.fillRect(boxX, boxY, boxW, boxH);
                SpriteData.setPaletteColor(g, 0);
                g.fillRect(boxX, boxY - 1, boxW, 1);
                g.fillRect(boxX, boxY + boxH, boxW, 1);
                GameEngine.drawBuffer(message, 1, boxX + (boxW - textW >> 1), boxY + 1, 20);
            }

            // Combo / hint label
            if (clearDelay != 0 && state == 6) {
                PackedString buf = GameEngine.newBuffer();
                PackedString text = null;
                switch (lastPhaseKind) {
                    case 0:
                        game.appendInt(buf, pendingCount2);
                        text = buf;
                        break;
                    case 1:
                        GameEngine.appendIcon(buf, 259);
                        text = buf.appendInt(pendingCount2);
                        break;
                    case 2:
                        GameEngine.appendString(buf, "+");
                        game.appendInt(buf, pendingCount2);
                        text = buf;
                        break;
                    default:
                        break;
                }
                GameEngine.drawBuffer(text, 4, game.getWidth() >> 1, phaseForce >> 16, 17);
                GameEngine.releaseBuffer(buf);
            }

            // Lap announcement box
            if (cooldownTimer > 0) {
                Piece current = player;
                PackedString title = GameEngine.newBuffer();
                PackedString detail = GameEngine.newBuffer();
                PackedString value = GameEngine.newBuffer();
                game.appendCode(iconIndexA, 1, value);
                int nextLap;
                boolean finalLap = (nextLap = current.getLap() + 1) == animating;
                if (finalLap) {
                    GameEngine.appendIcon(title, 90);
                } else {
                    GameEngine.appendIcon(title, 106);
                    GameEngine.appendText(title, " ");
                    if (nextLap < animating) {
                        game.appendInt(title, nextLap);
                    } else {
                        GameEngine.appendIcon(title, 104);
                    }
                }
                GameEngine.appendIcon(detail, 88);
                GameEngine.appendBuffer(detail, value);
                int centerY = barLimit;
                int fontH = GameEngine.fontHeightIdx(1);
                int titleW = GameEngine.measureBuffer(title);
                int detailW = GameEngine.measureBuffer(detail);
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
                GameEngine.drawBuffer(title, 1, boxX + (boxW - titleW >> 1), boxY + 1, 20);
                GameEngine.drawBuffer(detail, 1, boxX + (boxW - detailW >> 1), boxY + boxH - 1 - 14, 68);
                GameEngine.releaseBuffer(title);
                GameEngine.releaseBuffer(detail);
                GameEngine.releaseBuffer(value);
            }

            if (hasFlag(262144)) {
                game.drawOverlay(g);
            }
            drawCounter = 0;
        }

        // Overlay menus
        if (nActive != 0) {
            game.beginPaint(g, true);
            game.drawOverlay(g);
            switch (nActive) {
                case 1: {
                    short[] entries = indexBufferA;
                    game.drawMenuFrame(g, 23, game.getHalfWidth(), game.getHalfHeight(), 3);
                    int fontSize = game.getFontSize();
                    int itemX = game.getLeft() + 4;
                    int itemY = game.getTop() - 2;
                    int cursorX = game.getLeft();
                    int cursorTop = itemY;
                    int cursorW = game.getPanelWidth() - 2;
                    game.drawCursor(g, cursorX, cursorTop + selectedIndex * (GameEngine.lineHeight(fontSize) + 1), cursorW);
                    for (int i = 0; i < entries.length; i++) {
                        short code = entries[i];
                        int font = fontSize;
                        int shift = 0;
                        if (i == selectedIndex) {
                            font = 3;
                            shift = -1;
                        }
                        game.drawCode(code, font, itemX, itemY + shift, 20);
                        itemY += GameEngine.lineHeight(fontSize) + 1;
                    }
                    break;
                }

                case 2:
                    game.drawMenuPanel(g);
                    break;

                case 3:
                    game.drawMenuPanel(g);
                    break;

                case 4: {
                    // Options menu with on/off icons
                    short[] entries = indexBufferB;
                    game.drawLabelBox(g, 22, game.getHalfWidth() - (game.getPanelWidth() >> 1),
                            game.getHalfHeight() - (game.getPanelHeight() >> 1));
                    int fontSize = game.getFontSize();
                    int itemX = game.getLeft() + 4;
                    int iconX = itemX + game.getPanelPad() - 8;
                    int itemY = game.getTop() - 2;
                    game.drawCursor(g, game.getLeft(), itemY + selectedIndex * (GameEngine.lineHeight(fontSize) + 1),
                            game.getPanelWidth() - 2);
                    for (int i = 0; i < entries.length; i++) {
                        short code = entries[i];
                        int font = fontSize;
                        int shift = 0;
                        if (i == selectedIndex) {
                            font = 3;
                            shift = -1;
                        }
                        game.drawCode(code, font, itemX, itemY + shift, 20);

                        int iconId = -1;
                        if (entries[i] == 80) {
                            iconId = game.getSoundPlayer().isOn() ? 85 : 86;
                        } else if (entries[i] == 81) {
                            iconId = GameEngine.isVibrateOnFlag() ? 85 : 86;
                        } else if (entries[i] == 82) {
                            iconId = GameEngine.isVibrateOnFlagAlt() ? 85 : 86;
                        }
                        if (iconId != -1) {
                            game.drawCode(iconId, 1, iconX, itemY, 24);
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
        clearFlags(-1);
    }
}
