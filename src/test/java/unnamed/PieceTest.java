/*
 * Builds a GameEngine and a GameScene without their constructors and sets only the fields that
 * Piece's movement, lap counting and ranking read. The track is a square of eight path points.
 * spawn() configures each car, and drive() replays the game's update loop in 50 ms steps. The
 * tests check speed and gears, lap counting, overtaking, rank sorting and where a level entry is
 * placed beside the track. All fields are injected through reflection, because the constructors
 * would need a device and resources.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Pieces on a 400-unit square circuit (four track pieces of two path points), filled and stepped the way GameScene does (loadLevel, spawnPiece,
 * update's passes, updatePieces' lap count, sortItems). The race and the engine are made without their
 * constructors (no device, no resources): only the fields these paths read are set.
 */
public class PieceTest {
    /**
     * One unit in the fixed-point values used for positions, speeds and sizes; 10 * UNIT is 10
     * units.
     */
    private static final int UNIT = 65536;

    private GameScene scene;

    @Before
    public void setUp() throws Exception {
        // pieceTypeFlags is indexed by the type passed to setup: type 0 is the player (flag 1),
        // type 3 a racer (1 | 8) and type 6 traffic (1 | 2). The seeded Random makes any random
        // choices repeatable.
        GameEngine game = (GameEngine) allocate(GameEngine.class);
        set(game, GameEngine.class, "pieceTypeFlags", new int[] {1, 0, 0, 1 | 8, 0, 0, 1 | 2}); // player, racer, traffic
        set(game, GameEngine.class, "carWidths", new int[] {UNIT, UNIT});
        set(game, GameEngine.class, "carLengths", new int[] {2 * UNIT, 2 * UNIT});
        set(game, GameEngine.class, "carNameIds", new short[2]);
        set(game, GameEngine.class, "random", new Random(1));
        set(null, GameEngine.class, "instance", game);
        // The static instance has to be set before this point, because code that calls
        // GameEngine.getInstance() would otherwise get null.
        scene = (GameScene) allocate(GameScene.class);
        set(scene, BaseScreen.class, "game", game);
        Board board = new Board();
        board.clear();
        // The corners are (0,0), (0,100), (100,100) and (100,0), each with a midpoint. Since i / 2
        // is passed as the section, each pair of points forms one track piece. Each side is 100
        // units, so a lap is 400 units.
        int[][] points = {{0, 0}, {0, 50}, {0, 100}, {50, 100}, {100, 100}, {100, 50}, {100, 0}, {50, 0}};
        for (int i = 0; i < points.length; i++) {
            board.addEntry(points[i][0] * UNIT, 0, points[i][1] * UNIT, 0, (byte) 0, i / 2);
        }
        // Wrapping lets a car's distance go back to the start after the last point, which is the
        // drop that drive() treats as crossing the line.
        board.setAllowWrap(true);
        set(scene, GameScene.class, "board", board);
    }

    /**
     * The speed table splits topSpeed into thirds, one for each gear (0 to 2). A type-0 piece also
     * becomes the scene's player, which the scene's code looks up.
     */
    private Piece spawn(int type, int position, int lateral, int topSpeed) throws Exception {
        Piece piece = new Piece(scene);
        assertTrue(piece.setup(type));
        piece.setAccelerationTable(new int[] {4 * UNIT, 3 * UNIT, 2 * UNIT});
        piece.setSpeedTable(new int[] {topSpeed / 3, topSpeed * 2 / 3, topSpeed});
        piece.setSteering(2 * UNIT);
        piece.setGrip(UNIT);
        piece.setTopSpeed(topSpeed);
        piece.setAcceleration(UNIT);
        piece.setBraking(8 * UNIT);
        piece.setPosition(position, lateral);
        if (type == 0) {
            set(scene, GameScene.class, "player", piece);
        }
        return piece;
    }

    /** Half steps of 50 ms as GameScene.update runs them; a racer that passes the line counts a lap. */
    private static void drive(int ms, Piece... pieces) {
        // Each 50 ms step runs two passes, like GameScene.update. First every piece moves, and a
        // racer whose distance fell has wrapped past the line and counts a lap. Then the AI and
        // motion run for all pieces, so every piece's AI sees the others' new positions.
        for (int time = 0; time < ms; time += 50) {
            for (int i = 0; i < pieces.length; i++) {
                int old = pieces[i].getDistance();
                pieces[i].update(50);
                if (pieces[i].isRacer() && old > pieces[i].getDistance()) {
                    pieces[i].countLap();
                }
            }
            for (int i = 0; i < pieces.length; i++) {
                if (!pieces[i].isPlayer()) {
                    pieces[i].updateAi();
                }
                pieces[i].updateMotion();
            }
        }
    }

    @Test
    public void playerAcceleratesToTopSpeedAndBrakes() throws Exception {
        Piece player = spawn(0, 0, 0, 10 * UNIT);
        drive(5000, player);
        // Once top speed is reached, gear 2 is the last entry of the three-gear table.
        assertEquals(10 * UNIT, player.getSpeed());
        assertEquals(2, player.getGear());
        drive(5000, player);
        assertEquals(10 * UNIT, player.getSpeed());
        player.setBraking(true);
        drive(1500, player);
        assertEquals(0, player.getSpeed());
    }

    @Test
    public void lapCountsFromTheStartLine() throws Exception {
        // Starting one unit behind the line gives lap -1. Crossing the line starts lap 0, and at
        // 10 units a second the 400-unit circuit takes about 40 s, which fits the 40 to 45 s bound
        // on the lap time.
        Piece player = spawn(0, -UNIT, 0, 10 * UNIT);
        assertEquals(-1, player.getLap());
        drive(2000, player);
        assertEquals(0, player.getLap());
        drive(43000, player);
        assertEquals(1, player.getLap());
        assertTrue(player.getLapTime() > 40000 && player.getLapTime() < 45000);
    }

    @Test
    public void racerOvertakesSlowerCar() throws Exception {
        // The player sits one unit to the side, out of the way. The racer starts 5 units behind
        // traffic whose top speed is 6 units against its own 10.
        spawn(0, 0, UNIT, 10 * UNIT);
        Piece racer = spawn(3, 5 * UNIT, 0, 10 * UNIT);
        Piece slow = spawn(6, 10 * UNIT, 0, 6 * UNIT);
        racer.setOvertakeTarget(slow);
        drive(6000, racer, slow);
        // A negative gap means the racer is ahead. It has to pass at least half a unit to the
        // side, and the target is cleared once the pass is done.
        assertTrue(racer.gapTo(slow) < 0);
        assertTrue(Math.abs(racer.lateralGapTo(slow)) >= UNIT / 2);
        assertNull(racer.overtakeTarget());
    }

    @Test
    public void racersAreRankedByDistance() throws Exception {
        // The player is ranked with the other cars by distance, highest first: 30, 20 and 10 give
        // ranks 0, 1 and 2. Moving second to 25 puts it ahead of first.
        Piece player = spawn(0, 30 * UNIT, 0, 10 * UNIT);
        Piece first = spawn(3, 20 * UNIT, 0, 10 * UNIT);
        Piece second = spawn(3, 10 * UNIT, 0, 10 * UNIT);
        set(scene, GameScene.class, "items", new Piece[] {player, first, second});
        set(scene, GameScene.class, "flags", Byte.valueOf((byte) 1));
        sortItems();
        assertEquals(0, player.getRank());
        assertEquals(1, first.getRank());
        assertEquals(2, second.getRank());
        second.setDistance(25 * UNIT);
        sortItems();
        assertEquals(1, second.getRank());
        assertEquals(2, first.getRank());
    }

    @Test
    public void levelEntryFindsItsPlaceBesideTheTrack() {
        Board board = scene.getBoard();
        int[] out = new int[2];
        // 2 units off the first side (which runs along +z), on the driver's right
        board.resolvePosition(out, -2 * UNIT, 30 * UNIT, (byte) 0);
        assertEquals(2 * UNIT, out[0], UNIT / 100);
        assertEquals(30 * UNIT, out[1], UNIT / 100);
        assertEquals(0, board.toSection(board.toIndex(out[1])));
        assertEquals(4, board.spawnIndex(board.toIndex(250 * UNIT)));
    }

    private void sortItems() throws Exception {
        // sortItems is private, so reflection calls it on the test's scene.
        java.lang.reflect.Method sort = GameScene.class.getDeclaredMethod("sortItems");
        sort.setAccessible(true);
        sort.invoke(scene);
    }

    private static Object allocate(Class type) throws Exception {
        // Unsafe.allocateInstance creates the object without running any constructor, leaving
        // every field at its default.
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Object unsafe = field.get(null);
        return unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, type);
    }

    /**
     * getDeclaredField only finds fields declared on the given class itself, which is why "game"
     * is looked up on BaseScreen. A null target sets a static field.
     */
    private static void set(Object target, Class type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
