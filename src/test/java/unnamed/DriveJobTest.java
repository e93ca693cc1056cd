package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;
import static unnamed.PauseJobTest.overlay;

import org.junit.Test;
import org.junit.runner.RunWith;

// A career race of each mode, driven briefly: the car's speed rises, steering moves it aside, the brake slows
// it, nitro and the speed-breaker start and stop; and what each mode counts moves: lap and lap time, the speed trap,
// the time left, the rivals, the targets, the gap to the one-on-one rival: traffic comes
@RunWith(GameHarness.class)
public class DriveJobTest {
    @Test
    public void driveEachMode() {
        inState(6);
        // every event won (so every chapter and boss race is open), cash, a car with one nitro upgrade
        press('*', '*', '3', '8', '3', '6', '8', '7', '#', '#');
        press('*', '*', '6', '6', '6', '3', '9', '#', '#');
        waitFor("the cheats", 50, new Until() {
            public boolean done() {
                // The cheats take effect over several frames: this waits for an event of the
                // second chapter and the cash.
                return GameEngine.isEventWon(1, 5) && GameEngine.getCash() > 1000000;
            }
        });
        choose(112);
        press(FIRE);
        inState(17);
        buyFirstCar();
        press(FIRE);
        inState(18);
        // The upgrade is chosen by its menu text; index 3 is the upgrade checked below as
        // getCarUpgrade(0, 3).
        choose(GameEngine.getUpgradeNames()[3]);
        press(FIRE);
        waitFor("the nitro", 50, new Until() {
            public boolean done() {
                return GameEngine.getCarUpgrade(0, 3) == 1;
            }
        });
        firstChapter();
        // chapter 1: circuit, sprint, speed traps, timed checkpoints, boss race
        GameScene race = start(125, 0);
        Piece player = drive(race);
        assertEquals(0, player.getLap()); // the start line crossed
        assertTrue(player.getLapTime() > 0);
        waitFor("traffic", 250, new Until() {
            public boolean done() {
                return count(6) + count(7) + count(10) > 0;
            }
        });
        quit();
        race = start(126, 1);
        assertEquals(0, drive(race).getLap());
        assertEquals(1, count(36)); // the finish
        quit();
        race = start(130, 5);
        drive(race);
        final GameScene traps = race;
        waitFor("a speed trap passed", 400, new Until() {
            public boolean done() {
                return intField(traps, "passedCount") == 1;
            }
        });
        assertTrue(((int[]) read(race, "trapSpeeds"))[0] > 0); // the speed there
        quit();
        race = start(128, 3);
        // Read before drive, so the drop shows the clock running during it.
        int left = intField(race, "timeLeft");
        drive(race);
        assertTrue(intField(race, "timeLeft") < left); // the time left
        assertTrue(intField(race, "animCount") > 0); // checkpoints to collect
        quit();
        race = start(132, 7);
        drive(race);
        assertEquals(2, ((Object[]) read(race, "items")).length); // the player and the boss
        quit();
        // chapter 2: knockout, ram targets, one-on-one
        press(SOFT_RIGHT);
        inState(20);
        choose(155);
        press(FIRE);
        inState(21);
        race = start(127, 2);
        assertTrue(drive(race).getRank() < 4);
        assertEquals(3, count(3)); // three rivals to knock out
        quit();
        race = start(129, 4);
        drive(race);
        assertTrue(count(11) + count(12) > 0); // targets on the road
        quit();
        race = start(131, 6);
        // pieces[1] is taken as the one-on-one rival; its gap is read before and after the drive.
        int gap = ((Piece[]) read(race, "pieces"))[1].distanceToPlayer();
        drive(race);
        assertTrue(((Piece[]) read(race, "pieces"))[1].distanceToPlayer() != gap); // the gap to the rival
        quit();
    }

    // the number of active pieces of a type in the race
    static int count(int type) {
        // Only active pieces count, so inactive ones of the type are left out.
        Piece[] pieces = (Piece[]) read(read(GameEngine.getInstance(), "currentScreen"), "pieces");
        int n = 0;
        for (int i = 0; i < pieces.length; i++) {
            if (pieces[i].isActive() && pieces[i].getType() == type) {
                n++;
            }
        }
        return n;
    }

    // The car drives itself forward: its speed rises; right steers it aside, down brakes, up fires the nitro; fire on
    // a straight starts the speed-breaker, not a drift (a drift on a curve: TutorialJobTest), fire again ends it
    static Piece drive(final GameScene race) {
        final Piece player = (Piece) read(race, "player");
        // Each check compares with a value read just before it, so it holds whatever the car did
        // earlier.
        int speed = player.getSpeed();
        frames(20);
        assertTrue(player.getSpeed() > speed);
        int lateral = player.lateralPosition();
        // Held, not pressed, for 8 frames: long enough to move the car sideways; the brake below
        // is held the same way.
        hold(RIGHT);
        frames(8);
        release(RIGHT);
        assertTrue(player.lateralPosition() != lateral);
        speed = player.getSpeed();
        hold(DOWN);
        frames(8);
        release(DOWN);
        assertTrue(player.getSpeed() < speed);
        press(UP);
        // Checked right after the press, before the nitro can run out.
        assertTrue(player.isBoostActive());
        waitFor("the speed again", 50, new Until() {
            public boolean done() {
                // Above 200000 and on a straight (curveDirection 0), because fire on a curve
                // starts a drift, not the speed-breaker.
                return player.getSpeed() > 200000 && player.curveDirection() == 0;
            }
        });
        press(FIRE);
        assertTrue(((Boolean) read(race, "speedBreaker")).booleanValue());
        assertFalse(((Boolean) read(race, "drifting")).booleanValue()); // no drift on a straight
        press(FIRE);
        assertFalse(((Boolean) read(race, "speedBreaker")).booleanValue());
        return player;
    }

    static int intField(Object o, String name) {
        return ((Number) read(o, name)).intValue();
    }

    /**
     * Starts an event from the event list and returns its race once it is running in the expected
     * mode.
     */
    static GameScene start(int item, int mode) {
        // choose reads this menu, which stays null until the event list has built it.
        waitFor("the events", 50, new Until() {
            public boolean done() {
                return read(GameScreen.instance, "menu") != null;
            }
        });
        choose(item);
        press(FIRE);
        inRace(2);
        press(FIRE);
        final GameScene race = (GameScene) read(GameEngine.getInstance(), "currentScreen");
        // At most 40 rounds of 4 frames. FIRE in state 4 pages a dialog, as in a boss race.
        for (int i = 0; i < 40 && intField(race, "state") != 6; i++) {
            if (intField(race, "state") == 4) {
                press(FIRE);
            }
            frames(4);
        }
        inRace(6);
        assertEquals(mode, intField(race, "gameMode"));
        return race;
    }

    /**
     * Leaves the race through the pause overlay: item 10, then its confirmation, back to the event
     * list.
     */
    static void quit() {
        press(SOFT_RIGHT);
        overlay(1);
        choose(10);
        press(FIRE);
        overlay(5);
        press(FIRE);
        inState(21);
    }
}
