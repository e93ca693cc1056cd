package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

// The career. Only the first chapter is open, and its boss race only once every other event of it is won;
// a won event pays half its prize; the won boss race (GameEngine.unlockChapter, saveProgress) opens the next chapter,
// and the progress is still there after a restart. Races are won with the race's cheat "**946".
@RunWith(GameHarness.class)
public class CareerJobTest {
    @Test
    public void chaptersAndEventsOpenInOrder() throws Exception {
        inState(6);
        firstCar();
        choose(114);
        press(FIRE);
        inState(20);
        // the first chapter and the store; its events: tutorial, circuit, sprint, speed traps, checkpoints, no boss race yet
        assertEquals("[154, 272]", items());
        press(FIRE);
        inState(21);
        assertEquals("[133, 125, 126, 130, 128]", items());
        // Events 0 to 3 are set won directly, so only the fifth event is raced here.
        GameEngine.setEventWon(0, 0); // as won: the fifth event's win below takes the same path
        GameEngine.setEventWon(0, 1);
        GameEngine.setEventWon(0, 2);
        GameEngine.setEventWon(0, 3);
        choose(128);
        press(FIRE);
        inRace(2);
        press(FIRE);
        win();
        // half the prize of 2500 paid, the last other event won: the boss race is open
        assertEquals(1250, GameEngine.getCash());
        assertTrue(GameEngine.isEventWon(0, 4));
        press(FIRE); // the results
        inState(23);
        press(FIRE);
        inState(21);
        assertEquals("[133, 125, 126, 130, 128, 132]", items());
        choose(132);
        press(FIRE);
        inRace(2);
        press(FIRE);
        inRace(4);
        pages(4);
        win();
        // The boss race pays half of its prize, 2500: 1250 + 2500 = 3750.
        assertEquals(3750, GameEngine.getCash());
        press(FIRE);
        // the boss's closing words, then the next chapter is open
        pages(11);
        inState(22);
        press(FIRE);
        inState(20);
        assertEquals("[154, 155, 272]", items());
        // Nothing after this runs here; the test goes on in progressAfterRestart in a new
        // emulator.
        restart(this, "progressAfterRestart");
    }

    public void progressAfterRestart() {
        inState(6);
        assertEquals(3750, GameEngine.getCash());
        // Event 5, the boss race, is still marked won.
        assertTrue(GameEngine.isEventWon(0, 5));
        assertEquals(1, GameEngine.getInstance().getFirstPendingChapter()); // unlockChapter's mark: chapter 0 done
        assertFalse(GameEngine.isEventWon(1, 0));
        choose(114);
        press(FIRE);
        inState(20);
        assertEquals("[154, 155, 272]", items());
    }

    // in the race: the start, the win with the cheat, the result table
    private static void win() {
        inRace(6);
        // The race cheat is typed one key a frame apart, like every other key press.
        press('*', '*', '9', '4', '6');
        inRace(13);
    }

    // the dialog's pages, each with FIRE
    static void pages(int state) {
        // Stops after 20 presses, so a dialog that never advances cannot loop forever; the state
        // check that follows then fails.
        for (int i = 0; i < 20 && ((Integer) read(read(GameEngine.getInstance(), "currentScreen"), "state")).intValue() == state; i++) {
            press(FIRE);
            frames(8);
        }
    }

    private static String items() {
        short[] menu = (short[]) read(GameScreen.instance, "menu");
        // menu[0] is the item count, and the items start at index 8.
        return Arrays.toString(Arrays.copyOfRange(menu, 8, 8 + menu[0]));
    }
}
