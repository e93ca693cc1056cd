package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

final class GameScene extends BaseScreen {
    private static final int[] laneOffsetsA = new int[4];
    private static final int[] laneOffsetsB = new int[4];
    private static final int[] laneOffsetsC = new int[4];
    public static final Transform identityTransform = new Transform();
    private static int gravityTick;
    private static int barY = 65;
    private static int barX;
    private static int angleBase = 212321;
    private static int barWidth = 84;
    private boolean active;
    private int state;
    public static int activeCount;
    private boolean boostActive;
    private World world;
    private Camera camera;
    private Group rootGroup;
    private Group[] groups;
    private Image2D backgroundImage;
    private Image2D[] frameImages;
    private int[] levelScores;
    private byte keyStart;
    private int gameMode;
    private byte difficulty;
    private byte flags;
    private int collisionCooldown;
    private int count;
    private int[] frameIndexes;
    private int[] activeIndexes;
    private int[] doneIndexes;
    private Node brakeLightNode;
    private Node[] cellNodes;
    private byte animating;
    private Board board;
    private Bounds[] cellBounds;
    private int[] entryIds;
    private int[] entryIndexes;
    private short[] entryTypes;
    private short[] entryLinks;
    private byte[] entryKinds;
    private boolean[] entryFlags;
    private static int[][] cornerMatrix = new int[4][4];
    private PackedString fogNode;
    private static int deviceClass;
    private int bonusActive;
    private Node[][] markerNodes;
    private Node cameraPivot;
    private Node bottomNode;
    private Node leftNode;
    private Node gridNode;
    private Node backNode;
    private Node frameNode;
    private Piece activeMover;
    private int animCount;
    private int bonusTimer = 0;
    private static int clipBaseY;
    private PackedString audioHandle;
    private int pendingCount2;
    private short[][] cellCodes;

    private void loadLevel(short resourceId) {
        try {
            ResourceCache resources = super.game.getResources();
            this.board.clear();

            InputStream resourceStream = resources.getResourceStream(resourceId);
            DataInputStream dataInputStream = new DataInputStream(resourceStream);
            byte imageCount = dataInputStream.readByte();

            Image2D image2D = null;
            for (byte i = 0; i < imageCount; i++) {
                image2D = resources.getImage2D(GlyphLookup.glyphs[dataInputStream.readShort()]);
            }

            int[] point = laneOffsetsA;
            int[][] corners = cornerMatrix;
            this.difficulty = dataInputStream.readByte();
            this.rootGroup = new Group();
            this.groups = new Group[this.difficulty];
            this.world.addChild(this.rootGroup);
            this.cellBounds = new Bounds[this.difficulty];

            Transform transform = identityTransform;
            for (int i = 0; i < this.difficulty; i++) {
                int posX = dataInputStream.readInt();
                int posZ = dataInputStream.readInt();
                short angle = dataInputStream.readShort();
                byte groupFlags = dataInputStream.readByte();

                // bit 0 of the group flags mirrors the group along the x axis
                int mirrored = (groupFlags & 1) != 0 ? 1 : 0;

                short glyphCode = GlyphLookup.glyphs[dataInputStream.readShort()];
                transform.setIdentity();
                GameEngine.translate(transform, posX, 0, posZ);
                if (mirrored != 0) {
                    GameEngine.scale(transform, -65536, 65536, 65536);
                }
                GameEngine.rotate(transform, -(angle << 16), 0, 65536, 0);

                Group group2 = new Group();
                group2.setTransform(transform);
                group2.setRenderingEnable(false);

                byte nodeCount = dataInputStream.readByte();

                while (nodeCount-- > 0) {
                    Node nodeById = resources.getNodeById(GlyphLookup.glyphs[dataInputStream.readShort()]);
                    nodeById.setScale(0.1f, 0.1f, 0.1f);
                    if (mirrored != 0) {
                        GameEngine.setNodeFlag(nodeById, 4);
                    }
                    GameEngine.setNodeFlag(nodeById, 2);
                    GameEngine.setImage(nodeById, image2D);
                    group2.addChild(nodeById);
                }
                this.rootGroup.addChild(group2);
                this.groups[i] = group2;

                int[][] pathSegments = super.game.getPathSegments(glyphCode);
                for (int i4 = 0; i4 < pathSegments.length; i4++) {
                    System.arraycopy(pathSegments[i4], 0, point, 0, 3);
                    point[3] = 65536;
                    GameEngine.applyTransform(transform, point);
                    int i5 = pathSegments[i4][3];
                    if (mirrored != 0) {
                        i5 = -i5;
                    }
                    this.board.addEntry(point[0], point[1], point[2], i5, groupFlags, i);
                }

                int[] pathCorners = super.game.getPathCorners(glyphCode);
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
                GameEngine.applyTransform(transform, corners[0]);
                GameEngine.applyTransform(transform, corners[1]);
                GameEngine.applyTransform(transform, corners[2]);
                GameEngine.applyTransform(transform, corners[3]);

                this.cellBounds[i] = new Bounds();
                int min = Math.min(Math.min(corners[0][0], corners[1][0]), Math.min(corners[2][0], corners[3][0]));
                int min2 = Math.min(Math.min(corners[0][2], corners[1][2]), Math.min(corners[2][2], corners[3][2]));
                int max = Math.max(Math.max(corners[0][0], corners[1][0]), Math.max(corners[2][0], corners[3][0]));
                int max2 = Math.max(Math.max(corners[0][2], corners[1][2]), Math.max(corners[2][2], corners[3][2]));
                Bounds bounds = this.cellBounds[i];
                bounds.minX = min;
                bounds.minZ = min2;
                bounds.maxX = max;
                bounds.maxZ = max2;
            }

            this.board.setAllowWrap((this.flags & 2) == 0);

            short entryCount = dataInputStream.readShort();
            int[] position = laneOffsetsA;
            int[] ids = new int[entryCount];
            int[] indexes = new int[entryCount];
            byte[] kinds = new byte[entryCount];
            short[] types = new short[entryCount];
            short[] links = new short[entryCount];
            boolean[] entryStates = new boolean[entryCount];
            for (int i = 0; i < entryCount; i++) {
                int posX = dataInputStream.readInt();
                int posZ = dataInputStream.readInt();
                types[i] = dataInputStream.readShort();
                kinds[i] = (byte) GlyphLookup.glyphs[dataInputStream.readShort()];
                byte region = findRegion(posX, posZ, -1);
                links[i] = (short) region;
                this.board.resolvePosition(position, posX, posZ, region);
                ids[i] = position[0];
                indexes[i] = position[1];
                entryStates[i] = false;
            }

            this.entryIds = ids;
            this.entryIndexes = indexes;
            this.entryTypes = types;
            this.entryLinks = links;
            this.entryKinds = kinds;
            this.entryFlags = entryStates;

            int start = 0;
            int end = this.board.getCount();
            if ((this.flags & 2) != 0) {
                start = this.entryIndexes[GameEngine.findEntry(36, this.entryKinds)];
                end = this.entryIndexes[GameEngine.findEntry(37, this.entryKinds)];
                this.animating = (byte) 1;
            }
            this.collisionCooldown = start;
            this.count = end;

            int countEntries;
            if (this.gameMode == 5 && (countEntries = GameEngine.countEntries(39, this.entryKinds)) > 0) {
                this.frameIndexes = new int[countEntries];
                int i9 = -1;
                for (int i10 = 0; i10 < countEntries; i10++) {
                    i9 = GameEngine.findEntryFrom(39, this.entryKinds, i9 + 1);
                    this.frameIndexes[i10] = i9;
                }
                this.activeIndexes = new int[countEntries];
                this.doneIndexes = new int[countEntries];
            }

            GameEngine.setNodeFlag(this.rootGroup, 8);
            this.animCount = 0;
            for (int i11 = 0; i11 < this.entryKinds.length; i11++) {
                if (this.entryKinds[i11] == 4 || this.entryKinds[i11] == 5) {
                    this.animCount++;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private final void buildNodes() {
        ResourceCache resources = super.game.getResources();
        this.levelScores = new int[2];
        this.frameImages = new Image2D[2];
        short imageId = super.game.getImageId(super.game.getCurrentLevel());
        Image2D resource1 = resources.getImage2D(imageId);
        Image2D backgroundImage = resources.getImage2D(48);
        this.levelScores[0] = imageId;
        this.frameImages[0] = resource1;
        this.backgroundImage = backgroundImage;

        int[] levelIds = super.game.getLevelIds();
        int length = levelIds.length;
        for (int i = 0; i < length; i++) {
            short id2 = super.game.getImageId(levelIds[i]);
            if (id2 != this.levelScores[0] && this.frameImages[1] == null) {
                this.frameImages[1] = resources.getImage2D(id2);
                this.levelScores[1] = id2;
            }
        }

        this.backNode = resources.getNodeById(1548);
        GameEngine.setImage(this.backNode, backgroundImage);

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

        GameEngine.setImage(nodeById, backgroundImage);
        this.frameNode = nodeById;
        this.cameraPivot = resources.getNodeById(1538);
        GameEngine.setImage(this.cameraPivot, backgroundImage);
        this.bottomNode = resources.getNodeById(1539);
        GameEngine.setImage(this.bottomNode, backgroundImage);
        this.leftNode = resources.getNodeById(1536);
        GameEngine.setImage(this.leftNode, backgroundImage);
        this.gridNode = resources.getNodeById(1540);
        GameEngine.setImage(this.gridNode, backgroundImage);

        int levelCount = super.game.getLevelCount();
        this.markerNodes = new Node[levelCount][3];
        for (int i = 0; i < levelCount; i++) {
            short imageId2 = super.game.getImageId(i);
            Image2D image2D = null;
            if (imageId2 == 48) {
                image2D = backgroundImage;
            } else if (imageId2 == this.levelScores[0]) {
                image2D = this.frameImages[0];
            } else if (imageId2 == this.levelScores[1]) {
                image2D = this.frameImages[1];
            }

            if (image2D != null) {
                GameEngine engine = super.game;
                ResourceCache cache = engine.getResources();
                Node node3 = cache.getNodeById(engine.getBaseNodeId(i));
                GameEngine.setImage(node3, image2D);
                Node node4 = cache.getNodeById(engine.getTopNodeId(i));
                GameEngine.setImage(node4, image2D);
                Node node5 = cache.getNodeById(engine.getSideNodeId(i));
                GameEngine.setImage(node5, image2D);
                this.markerNodes[i][0] = node3;
                this.markerNodes[i][1] = node4;
                this.markerNodes[i][2] = node5;
            }
        }
    }

    public final void reset() {
        if (activeCount != 0) {
            return;
        }
        if (!(this.state == 6 || this.state == 3 || this.state == 5 || this.state == 8 || this.state == 9) || deviceClass == 11) {
            return;
        }
        setPhase2(1);
    }

    public final void update() {
        addFlags(-1);
        if (this.gameMode == 8) {
            clearFlags(1);
        }
        updateState(0);
    }

    public final void activate() {
        GameEngine engine = super.game;
        Option option = super.game.getSoundPlayer();
        option.setValue(getDifficultyLevel());
        option.setValue(10);
        GameEngine.releaseHandle(this.audioHandle);
        GameEngine.releaseHandle(this.fogNode);
        engine.setAudioEnabled(false);
        GameEngine.runGc();

        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
            return;
        }
    }
}
