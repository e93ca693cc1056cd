package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// A quick race driven to its end keeps the entry's best lap, time and score: saved, and shown before its next
// race; the results of a lost race, the store's offer (the first time only), then the "retry?" prompt: Yes
// races again, No goes back to the menu (a won race going back to the menu: CareerJobTest)
@RunWith(GameHarness.class)
public class RaceResultJobTest {
    @Before
    public void quickRace() {
        // Every test here starts on the main menu (state 6), then takes the quick-race path that
        // GarageJobTest.quickRace drives.
        inState(6);
        GarageJobTest.quickRace();
    }

    @Test
    public void quickRaceKeepsRecords() throws Exception {
        int entry = GameEngine.getInstance().getCurrentTrack();
        // The three records are summed, so zero means none is set yet, provided none is negative;
        // the panel rows agree by showing none() three times.
        assertEquals(0, GameEngine.getBestTime(entry) + GameEngine.getBestSpeed(entry) + GameEngine.getBestScore(entry));
        assertEquals("[" + none() + ", " + none() + ", " + none() + "]", Arrays.toString(panel()));
        press(FIRE);
        // the car keeps full throttle by itself: a real race to the end of the sprint (about 65 s of race time)
        waitFor("the end of the race", 2500, new Until() {
            public boolean done() {
                // State 13 is also the state lose() waits for before it reads the result title;
                // the 2500-frame budget has to cover the whole sprint.
                return ((Integer) read(race(), "state")).intValue() == 13;
            }
        });
        // the best lap, the race time, the score (none scored here) of this entry
        Piece player = (Piece) read(race(), "player");
        assertTrue(player.getTotalTime() > 0);
        // The stored best time must equal the race's focusIndex, and the stored best speed must
        // equal the player's total time.
        assertEquals(read(race(), "focusIndex"), GameEngine.getBestTime(entry));
        assertEquals(player.getTotalTime(), GameEngine.getBestSpeed(entry));
        // The entry and time reach recordsAfterRestart through system properties, which outlive
        // the restart.
        System.setProperty("entry", "" + entry);
        System.setProperty("time", "" + player.getTotalTime());
        restart(this, "recordsAfterRestart");
    }

    // saved, and shown on the same race's panel
    public void recordsAfterRestart() {
        int entry = Integer.parseInt(System.getProperty("entry"));
        assertEquals(Integer.parseInt(System.getProperty("time")), GameEngine.getBestSpeed(entry));
        assertEquals(GameEngine.getBestSpeed(entry), GameEngine.getBestTime(entry)); // a sprint has one lap
        inState(6);
        // Item 134, FIRE, state 7 and FIRE lead back to a race, and it must be the same entry as
        // before.
        choose(134);
        press(FIRE);
        inState(7);
        press(FIRE);
        inRace(2);
        assertEquals(entry, GameEngine.getInstance().getCurrentTrack());
        String[] rows = panel();
        assertFalse(none().equals(rows[0]));
        assertFalse(none().equals(rows[1]));
    }

    @Test
    public void lostRaceRetryOrMenu() {
        press(FIRE);
        lose();
        // the first loss: the store's offer, then the "retry?" prompt; Yes races again
        waitFor("the store's offer", 50, new Until() {
            public boolean done() {
                // The offer only comes on the first loss; after the second loss the prompt (race
                // state 14) comes straight away.
                return read(GameEngine.getInstance(), "currentScreen") instanceof UnlockScene;
            }
        });
        // SOFT_RIGHT closes the offer. On the prompt, FIRE answers Yes and SOFT_RIGHT answers No,
        // which leads back to the main menu.
        press(SOFT_RIGHT);
        inRace(14);
        press(FIRE);
        lose(); // the race again, from its start
        inRace(14);
        press(SOFT_RIGHT);
        inState(6);
    }

    private static void lose() {
        inRace(6);
        // This key sequence is the race cheat that ends the race lost; 197 is the result title
        // checked for that loss.
        press('*', '*', '5', '6', '7', '3');
        inRace(13);
        assertEquals(197, read(race(), "resultTitleId"));
        press(FIRE);
    }

    // the panel's text for a record not set yet
    private static String none() {
        return GameEngine.getText(98).toString();
    }

    private static Object race() {
        return read(GameEngine.getInstance(), "currentScreen");
    }

    // the pre-race panel's record rows
    private static String[] panel() {
        // Each row is read only through toString, so any object type works as a panel row.
        Object[] rows = (Object[]) read(race(), "buffers");
        String[] texts = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            texts[i] = rows[i].toString();
        }
        return texts;
    }
}
