/*
 * Checks the text bank built from a newline-separated UTF-8 blob, where a text's id is its line
 * index, so id 0 is the leading empty line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class AppUtilTest {

    @Test
    public void textBankGivesEachLineByItsId() throws Exception {
        // Lines here are 0 empty, 1 "Loading...", 2 empty, 3 the accented text, whose é must
        // decode as one character.
        AppUtil.setData("\nLoading...\n\nCaf\u00e9|menu".getBytes("UTF-8"));
        PackedString scratch = new PackedString();
        assertEquals("Loading...", AppUtil.loadBankText(AppUtil.getTextBank(), 1, scratch).toString());
        assertEquals("", AppUtil.loadText(2, scratch).toString());
        assertEquals("Caf\u00e9|menu", AppUtil.loadText(3, scratch).toString());
        // without a string to fill, each text comes back as its own string (ProductMenu keeps them)
        PackedString first = AppUtil.loadText(1, null);
        // With null, each call gives a separate string rather than reusing one.
        assertNotSame(first, AppUtil.loadText(3, null));
        assertEquals("Loading...", first.toString());
    }
}
