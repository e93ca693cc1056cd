package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The cheat key sequences. In the menu "**66639##" adds 1000000 cash and "**383687##" wins every event; in a
// race "**5673" loses it ("**946", which wins it, is used by SettingsJobTest)
@RunWith(GameHarness.class)
public class CheatJobTest {
    @Test
    public void menuAndRaceCheats() {
        inState(6);
        press('*', '*', '6', '6', '6', '3', '9', '#', '#');
        waitFor("the cash", 50, new Until() {
            public boolean done() {
                // 1002000 is a new game's 2000 plus the cheat's 1000000.
                return GameEngine.getCash() == 1002000;
            }
        });
        // Final so that the anonymous Until can read it; the test classes cannot use lambdas.
        final GameEngine game = GameEngine.getInstance();
        press('*', '*', '3', '8', '3', '6', '8', '7', '#', '#');
        waitFor("every event won", 50, new Until() {
            public boolean done() {
                for (int i = 0; i < game.getChapterCount(); i++) {
                    for (int j = 0; j < game.getEventCount(i); j++) {
                        if (!GameEngine.isEventWon(i, j)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        });
        // in a race: a car, a quick race, and the race lost
        quickRace();
        press(FIRE);
        inRace(6);
        press('*', '*', '5', '6', '7', '3');
        inRace(9);
        Object race = read(GameEngine.getInstance(), "currentScreen");
        assertEquals(197, read(race, "resultTitleId"));
        // Lost: the player holds the last rank, one below the count of items.
        assertEquals(((Object[]) read(race, "items")).length - 1, ((Piece) read(race, "player")).getRank());
        assertFalse(GameEngine.getInstance().isCheatEntered(3));
    }
}
