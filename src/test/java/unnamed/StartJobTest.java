/*
 * Starts the game under GameHarness with a two-part MIDlet-Version set for the whole class. After
 * one frame the game is the current display in state 0, with its splash image loaded and a 240x320
 * canvas. Within 150 frames it reaches state 6, whose menu has 12 items with Career (114)
 * selected.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static unnamed.GameHarness.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

// The phone starts the MIDlet; the splash shows, then the main menu on the whole 240x320 screen
@RunWith(GameHarness.class)
public class StartJobTest {
    // a version of two parts, as MIDP allows
    @BeforeClass
    public static void shortVersion() {
        properties.putValue("MIDlet-Version", "1.2");
    }

    @AfterClass
    public static void noVersion() {
        // Empties the shared properties so the version does not reach test classes run after this
        // one.
        properties.clear();
    }

    @Test
    public void splashThenMainMenu() {
        frames(1);
        GameEngine game = GameEngine.getInstance();
        assertSame(game, current());
        assertEquals(0, GameScreen.state);
        assertNotNull(read(game, "splashImage"));
        assertEquals(240, game.getWidth());
        assertEquals(320, game.getHeight());
        waitFor("main menu", 150, new Until() {
            public boolean done() {
                return GameScreen.state == 6;
            }
        });
        short[] menu = (short[]) read(GameScreen.instance, "menu");
        assertEquals(12, GameEngine.getItemCount(menu));
        assertEquals(114, GameEngine.getSelectedItem(menu)); // Career
        // The 2 of version 1.2 ends up in Config's minor field.
        assertEquals((byte) 2, read(Config.class, "minor"));
    }
}
