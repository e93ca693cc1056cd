package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PackedStringTest {

    @Test
    public void charsAbove127SurviveOneByteStorage() {
        StringBuffer chars = new StringBuffer();
        // Every char from 128 to 255 needs the top bit of its byte.
        for (char c = 128; c < 256; c++) {
            chars.append(c);
        }
        String text = chars.toString();
        PackedString narrow = new PackedString(128);
        narrow.encoding = (byte) 0x81; // writable, one byte per char: setChar encodes through CharTable
        narrow.appendString(text);
        assertEquals(text, narrow.toString());
        PackedString wide = new PackedString(128); // two bytes per char: copying decodes through CharTable
        // Copying from the narrow string makes the wide one decode each byte.
        wide.append(narrow);
        assertEquals(text, wide.toString());
        // a string's own chars are stored through CharTable too; one it can't hold reads back as '?'
        assertEquals("Caf\u00e9 ?", new PackedString("Caf\u00e9 \u20ac").toString());
    }
}
