/*
 * Drives the running MIDlet through its main menu by key presses and checks the screen reached by
 * polling GameScreen.state: 6 is the main menu, 9 the Help pages, 10 About and 11 the quit prompt.
 * Each test starts once the menu is up. text() reads the text the engine last measured, which is
 * how the page contents are checked without reading pixels. The font test swaps TextRenderer's
 * static fields directly and reads the resulting line height.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// The main menu, its Help and About pages (About shows the MIDlet's version), and Quit, which saves and ends
// the MIDlet
@RunWith(GameHarness.class)
public class MenuJobTest {
    @Before
    public void mainMenu() {
        inState(6);
    }

    @Test
    public void helpAndAboutPages() {
        // Four rows down from the menu's starting row is Help, whose page measures text 51; RIGHT
        // turns the page, moving pagedPage to 1.
        press(DOWN, DOWN, DOWN, DOWN, FIRE);
        inState(9);
        assertEquals(GameEngine.getText(51).toString(), text());
        press(RIGHT);
        assertEquals(1, read(GameEngine.getInstance(), "pagedPage"));
        press(SOFT_RIGHT);
        inState(6);
        // Back in the menu the cursor is still on Help, so one DOWN reaches About.
        press(DOWN, FIRE);
        inState(10);
        assertTrue(text(), text().endsWith("Version 1.0.0"));
        press(SOFT_RIGHT);
        inState(6);
    }

    @Test
    public void quitSavesAndEnds() throws Exception {
        // nothing has saved the settings yet
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("nfsmw2set"));
        // UP from the starting row reaches Quit; FIRE on its prompt (state 11) confirms.
        press(UP, FIRE);
        inState(11);
        press(FIRE);
        waitFor("end of the MIDlet", 100, new Until() {
            public boolean done() {
                return ended();
            }
        });
        // Quitting writes both stores: nfsmw2dat, and nfsmw2set, whose first record starts with
        // the int 16.
        List stores = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(stores.toString(), stores.contains("nfsmw2dat"));
        RecordStore settings = RecordStore.openRecordStore("nfsmw2set", false);
        assertEquals(16, new DataInputStream(new ByteArrayInputStream(settings.getRecord(1))).readInt());
    }

    @Test
    public void textStylesWithoutTheBitmapFont() {
        // no font object: the styles leave nothing to draw with
        GlyphFont font = TextRenderer.font;
        TextRenderer.font = null;
        // With no font object, fontHeight gives 0 for style 1.
        assertEquals(0, GameEngine.fontHeight(1));
        // the bitmap font off: the phone's own font draws the texts
        TextRenderer.font = font;
        // Restoring the font but disabling the bitmap renderer makes fontHeight fall back to the
        // device font's height.
        TextRenderer.enabled = false;
        assertEquals(Font.getDefaultFont().getHeight(), GameEngine.fontHeight(1));
    }

    private static String text() {
        return read(GameEngine.class, "measuredText").toString();
    }

    /**
     * Fails with the state's number in the message if GameScreen.state never reaches it within 150
     * of waitFor's polling steps.
     */
    private static void inState(final int state) {
        waitFor("menu state " + state, 150, new Until() {
            public boolean done() {
                return GameScreen.state == state;
            }
        });
    }
}
