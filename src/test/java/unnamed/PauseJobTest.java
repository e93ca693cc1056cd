package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// The pause menu of a race (the right soft key): the race stands still behind it; options, help and about open
// their pages and Back returns; resume goes on racing; restart (after its prompt, which Back declines) starts the race
// again; quit (after its prompt) goes back to the menu
@RunWith(GameHarness.class)
public class PauseJobTest {
    @Test
    public void pauseMenu() {
        inState(6);
        quickRace();
        // FIRE leaves the pre-race panel (2) and racing is state 6. Ten frames let the lap timer
        // run.
        press(FIRE);
        inRace(6);
        frames(10);
        Piece player = (Piece) read(read(GameEngine.getInstance(), "currentScreen"), "player");
        press(SOFT_RIGHT);
        overlay(1);
        int time = player.getLapTime();
        // While paused (overlay 1), ten frames leave the lap time unchanged.
        frames(10);
        assertEquals(time, player.getLapTime());
        // Item 22 opens page 4, 25 page 2 and 24 page 3. Back returns each to the pause menu.
        open(22, 4);
        open(25, 2);
        open(24, 3);
        // Item 6 resumes.
        choose(6);
        press(FIRE);
        overlay(0);
        frames(10);
        assertTrue(player.getLapTime() > time);
        // restart: declined, then confirmed
        press(SOFT_RIGHT);
        overlay(1);
        // Restart's prompt is page 6. open declines it with Back, and the race goes on.
        open(7, 6);
        press(FIRE);
        overlay(6);
        // This time the prompt is confirmed.
        press(FIRE);
        inRace(3); // the start again, the lap timer back to 0
        // The restart keeps the player piece read before the pause.
        assertEquals(0, player.getLapTime());
        inRace(6);
        // quit
        press(SOFT_RIGHT);
        overlay(1);
        choose(10);
        press(FIRE);
        // Quit's prompt is page 5.
        overlay(5);
        press(FIRE);
        inState(6);
    }

    // chooses a pause menu item, whose page or prompt opens, and goes back to the pause menu
    static void open(int item, int page) {
        choose(item);
        press(FIRE);
        overlay(page);
        press(SOFT_RIGHT);
        overlay(1);
    }

    static void overlay(final int page) {
        waitFor("pause page " + page, 50, new Until() {
            public boolean done() {
                return GameScene.openOverlay == page;
            }
        });
    }
}
