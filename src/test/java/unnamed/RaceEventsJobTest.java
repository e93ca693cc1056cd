package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.DriveJobTest.*;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;
import static unnamed.TutorialJobTest.steer;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

// More of the race (a drift: TutorialJobTest): in a circuit race the HUD's bottom line shows the lap counter, then
// the position; a fast car hitting oncoming traffic spins out. In the timed checkpoint race the time running out ends it
// with the roadblock: two cars across the road, "Busted!", then the results
@RunWith(GameHarness.class)
public class RaceEventsJobTest {
    @Test
    public void hudAndCrash() throws Exception {
        // Item 125 is the circuit race, mode 0. Item 128 below is the checkpoint race, mode 3.
        final GameScene race = career(125, 0);
        final Piece player = (Piece) read(race, "player");
        // the bottom line: "Lap 1/2" while the 4 s blink timer is under 2 s, "Pos n/4" after
        int[] lap = infoLine(race, 200, 1800);
        int[] position = infoLine(race, 2200, 3800);
        // Over 20 lit pixels means text was drawn. The two captures must differ.
        assertTrue(lit(lap) > 20 && lit(position) > 20);
        assertFalse(java.util.Arrays.equals(lap, position));
        // fast: a car coming the other way, met head-on, spins the player out
        Piece car = null;
        // Up to 900 frames of driving straight to meet a car coming the other way.
        for (int i = 0; i < 900 && car == null; i++) {
            car = oncoming(race, player);
            frames(1);
        }
        // Steering may leave LEFT or RIGHT held. Releasing both keeps later frames from turning.
        release(LEFT);
        release(RIGHT);
        assertTrue("no oncoming car", car != null);
        int speed = player.getSpeed();
        // 819200 is 12.5 units. 60% of it is exactly 491520, so any faster car keeps more than
        // that.
        assertTrue(speed > 819200); // the hit takes 40% (Piece.playAction 6); a wreck wants over 491520 left
        // the collision pass meets a head-on hit only within 0.1 of the contact distance, which a fast car crosses in
        // one frame more often than not: the test puts the player in the car's lane and hands the pair to the game's
        // collision rule itself
        player.setLateralPosition(car.lateralPosition());
        Method hit = GameScene.class.getDeclaredMethod("resolveCollision", Piece.class, Piece.class);
        hit.setAccessible(true);
        hit.invoke(race, player, car);
        // States 11 and 12 are both accepted as a spin-out.
        int state = intField(player, "state");
        assertTrue(state == 11 || state == 12);
        assertTrue(player.getSpeed() < speed);
    }

    @Test
    public void roadblockWhenTimeRunsOut() throws Exception {
        final GameScene race = career(128, 3);
        int cars = count(4);
        Field left = GameScene.class.getDeclaredField("timeLeft"); // the time left (ms), 90 s in the data
        left.setAccessible(true);
        // With 1 s left, the time runs out within the wait.
        left.setInt(race, 1000);
        waitFor("the roadblock", 100, new Until() {
            public boolean done() {
                return intField(race, "state") == 10;
            }
        });
        assertEquals(159, intField(race, "resultTitleId"));
        assertEquals(31, ((AnimTrack) read(race, "animator")).frameIndex);
        assertEquals(0, ((Piece) read(race, "player")).getSpeed());
        // The roadblock adds two cars to the count.
        assertEquals(cars + 2, count(4));
        waitFor("Busted!", 150, new Until() {
            public boolean done() {
                return ((Boolean) read(race, "crashed")).booleanValue();
            }
        });
        assertEquals("Busted!", read(race, "messageText").toString()); // text 159
        press(FIRE);
        inRace(13); // the results
    }

    // a new career with a car, every event of the first chapter open, the event's race running
    static GameScene career(int item, int mode) {
        inState(6);
        firstCar();
        chapterEvents();
        for (int i = 0; i < 4; i++) {
            GameEngine.setEventWon(0, i);
        }
        return start(item, mode);
    }

    // the pixels of the HUD's bottom text line drawn while the blink timer is within the bounds
    static int[] infoLine(final GameScene race, final int from, final int to) {
        Until phase = new Until() {
            public boolean done() {
                // The timer must lie strictly between the bounds.
                return intField(race, "blinkTimer") > from && intField(race, "blinkTimer") < to;
            }
        };
        waitFor("the blink phase", 150, phase);
        frames(2);
        // The phase still holds after the two frames, so the frame captured belongs to it.
        assertTrue(phase.done());
        BufferedImage image = image();
        // A 110 by 12 pixel strip from the left edge, starting 2 px above infoY.
        return image.getRGB(0, intField(race, "infoY") - 2, 110, 12, null, 0, 110);
    }

    static int lit(int[] pixels) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            // A pixel counts as lit when red, green or blue is above 127.
            if ((pixels[i] & 0x808080) != 0) {
                n++;
            }
        }
        return n;
    }

    // an oncoming car ahead while the player is fast; the player keeps to the middle of the road, off which the car is
    // held at 70% of its speed
    static Piece oncoming(GameScene race, Piece player) {
        steer(player, 0);
        Piece[] pieces = (Piece[]) read(race, "pieces");
        for (int i = 0; i < pieces.length; i++) {
            Piece car = pieces[i];
            int ahead = car.getRelativePosition();
            // A style-1 car between about 2.3 and 39.7 units ahead (150000 to 2600000).
            if (car.isActive() && car.getStyle() == 1 && ahead > 150000 && ahead < 2600000) {
                // Too slow gives null, so the caller keeps driving until the player is fast.
                return player.getSpeed() > 819200 ? car : null;
            }
        }
        return null;
    }
}
