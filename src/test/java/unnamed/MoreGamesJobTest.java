package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// The More games panel shows the products and opens the address the JAD gives a product; the menu's advert
// link opens the game's portal address. Each request goes to the phone (MIDlet.platformRequest) and the game ends.
@RunWith(GameHarness.class)
public class MoreGamesJobTest {
    /**
     * The message listener writes this and the waitFor checks read it, possibly on different
     * threads.
     */
    private static volatile String request;

    @Test
    public void moreGamesPanelAndAdvertLinkOpenTheirAddresses() throws Exception {
        // Row 8 is item 115, More games.
        menu(8, 115);
        final MoreGamesMenu panel = GameEngine.getInstance().getMoreGamesMenu();
        assertTrue(panel.isActive());
        press(RIGHT);
        waitFor("second product", 20, new Until() {
            public boolean done() {
                // selectedIndex counts from 0, so 1 is the second product.
                return read(panel, "selectedIndex").equals(Integer.valueOf(1));
            }
        });
        press(FIRE, SOFT_LEFT);
        // the second product's address in nfsmw2.jad (Tj2URL)
        requested("http://portal.example/g/s?aid=g_cp_puzzle");
        // A request ends the MIDlet, so the advert link is checked in a new one.
        restart(this, "advertLink");
    }

    public void advertLink() {
        menu(9, 118);
        requested("http://portal.example/g/s?aid=g_cp_adver");
    }

    @Test
    public void theJadChoosesTheModeAndTheProducts() throws Exception {
        // no product that the game knows: the panel stays closed and the main menu goes on
        jad().putValue("MG_PRODUCTS", "9URL");
        menu(8, 115);
        // Two frames give the panel time to open if it were going to.
        frames(2);
        assertFalse(GameEngine.getInstance().getMoreGamesMenu().isActive());
        press(DOWN);
        // The selection moves on to 118, so the main menu still takes keys.
        assertEquals(118, GameEngine.getSelectedItem((short[]) read(GameScreen.instance, "menu")));
        restart(this, "staticProducts");
    }

    public void staticProducts() {
        jad().putValue("MG_Impl", "static");
        jad().putValue("MG_PRODUCTS", "3URL,1URL");
        menu(8, 115);
        MoreGamesMenu panel = GameEngine.getInstance().getMoreGamesMenu();
        assertTrue(panel.isActive());
        // "3URL,1URL" gives {2, 0}. The JAD counts products from 1, the panel from 0, and the
        // JAD's order is kept.
        assertArrayEquals(new int[] {2, 0}, (int[]) read(panel, "productIndexes"));
        // static: only the catalogue button, though the JAD gives the product a download address
        assertEquals(Boolean.FALSE, read(panel, "showTopRow"));
    }

    private static Attributes jad() {
        return ((Manifest) read(MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
    }

    // opens the main menu's item at row (its text id item)
    private static void menu(int row, int item) {
        request = null;
        // The emulator reports MIDlet.platformRequest as a message, and the listener keeps its
        // text.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                request = text;
            }
        });
        waitFor("main menu", 150, new Until() {
            public boolean done() {
                // The DOWN presses are only sent once the menu's transition is done.
                return GameScreen.state == 6 && GameEngine.isTransitionDone();
            }
        });
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        // The row is checked before FIRE, so a wrong count fails here rather than at the request.
        assertEquals(item, GameEngine.getSelectedItem((short[]) read(GameScreen.instance, "menu")));
        press(FIRE);
    }

    private static void requested(String url) {
        waitFor("platform request and end", 100, new Until() {
            public boolean done() {
                return request != null && ended();
            }
        });
        assertEquals("MIDlet requests that the device handle the following URL: " + url, request);
    }
}
