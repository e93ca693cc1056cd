package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.CareerJobTest.pages;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;
import static unnamed.PauseJobTest.overlay;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

// The options (sound and vibration in the menu, the HUD switch in the race's pause menu) are kept after a
// restart; cash, cars, upgrades, events won and records are saved and loaded again after a restart
@RunWith(GameHarness.class)
public class SettingsJobTest {
    @Test
    public void optionsKeptAfterRestart() throws Exception {
        inState(6);
        // Item 22 opens the options (state 8) from the main menu; the pause overlay also has item
        // 22, for its options.
        choose(22);
        press(FIRE);
        inState(8);
        // a new game: sound off (the settings' default), vibration on
        final GameEngine game = GameEngine.getInstance();
        assertFalse(game.getSoundPlayer().isEnabled());
        assertTrue(GameEngine.isVibrateEnabled());
        // FIRE on the first option toggles the sound. The change is polled because it is not
        // checked on the same frame.
        press(FIRE);
        waitFor("sound on", 50, new Until() {
            public boolean done() {
                return game.getSoundPlayer().isEnabled();
            }
        });
        choose(81);
        press(FIRE);
        waitFor("vibration off", 50, new Until() {
            public boolean done() {
                return !GameEngine.isVibrateEnabled();
            }
        });
        // a car for a quick race, whose pause menu holds the HUD switch
        press(SOFT_RIGHT);
        inState(6);
        quickRace();
        press(FIRE);
        inRace(3);
        // isTutorialDone is what the HUD switch changes; it is on before the switch is used.
        assertTrue(GameEngine.isTutorialDone()); // the HUD switch
        press(SOFT_RIGHT);
        overlay(1);
        choose(22);
        press(FIRE);
        overlay(4);
        choose(82);
        press(FIRE);
        waitFor("HUD off", 50, new Until() {
            public boolean done() {
                return !GameEngine.isTutorialDone();
            }
        });
        restart(this, "optionsAfterRestart");
    }

    public void optionsAfterRestart() {
        inState(6);
        assertTrue(GameEngine.getInstance().getSoundPlayer().isEnabled());
        assertFalse(GameEngine.isVibrateEnabled());
        assertFalse(GameEngine.isTutorialDone());
        choose(22);
        press(FIRE);
        inState(8);
        // the options page shows them
        short[] options = (short[]) read(GameScreen.instance, "menu");
        // Flags 0 and 1 of the options menu must match the sound and vibration states restored
        // after the restart.
        assertTrue(GameEngine.isFlagSet(options, 0));
        assertFalse(GameEngine.isFlagSet(options, 1));
    }

    @Test
    public void progressKeptAfterRestart() throws Exception {
        inState(6);
        // The records of a new game are kept so the test can show that the won race changed them.
        String newGame = records();
        choose(112);
        press(FIRE);
        inState(17);
        upgradeFirstCar();
        firstChapter();
        choose(125);
        press(FIRE);
        // the first career race (after the tutorial), won with the race's cheat
        inRace(2);
        press(FIRE);
        inRace(4);
        // the intro's pages
        pages(4);
        inRace(6);
        press('*', '*', '9', '4', '6');
        // the results: the reward (1000) paid, the event won, the records kept
        inRace(13);
        // 4500 includes the 1000 reward. After the restart the same value must come back from the
        // save.
        assertEquals(4500, GameEngine.getCash());
        assertTrue(GameEngine.isEventWon(0, 1));
        assertFalse(newGame.equals(records()));
        System.setProperty("records", records());
        restart(this, "progressAfterRestart");
    }

    public void progressAfterRestart() {
        inState(6);
        assertEquals(4500, GameEngine.getCash());
        assertTrue(GameEngine.hasCar((byte) 0));
        assertEquals(1, GameEngine.getCarCount());
        // Car 0 must still have upgrade 1 in slot 0. Event 1 is won and event 2 is not, so only
        // the won event was saved.
        assertEquals(1, GameEngine.getCarUpgrade(0, 0));
        assertTrue(GameEngine.isEventWon(0, 1));
        assertFalse(GameEngine.isEventWon(0, 2));
        assertEquals(System.getProperty("records"), records());
    }

    private static String records() {
        // All three record arrays are joined into one string, so a single comparison covers them
        // all.
        return Arrays.toString((int[]) read(GameEngine.class, "bestTimes")) + Arrays.toString((int[]) read(GameEngine.class, "bestSpeeds"))
                + Arrays.toString((int[]) read(GameEngine.class, "bestScores"));
    }
}
