package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The game's texts and the text drawing with the phone's own fonts (used when the bitmap font is off,
// and by the "More games" menu); also holds the MIDlet.
// The text bank "/hdr" is UTF-8 text with one string per line ('\n'); line n is text id n.
public final class AppUtil {
    public static MIDlet midlet;
    private static Graphics graphics;
    private static Font font;
    private static PackedString[] texts;

    public static void setApp(MIDlet app) {
        midlet = app;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    // Makes the bank: each string is a view (two bytes per char) into one decoded copy of the file
    public static void setData(byte[] data) {
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 cannot be decoded, the bank set by an earlier call stays.
            return;
        }
        int length = text.length();
        // Each char is stored as two bytes, high byte first. For example, 'A' (0x41) becomes 0x00,
        // 0x41.
        byte[] chars = new byte[length << 1];
        // There is one more line than there are newlines, so a text that ends in '\n' gets an
        // empty last string.
        int count = 1;
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            chars[i << 1] = (byte) (c >> 8);
            chars[(i << 1) + 1] = (byte) c;
            if (c == '\n') {
                count++;
            }
        }
        PackedString[] bank = new PackedString[count];
        int start = 0;
        int line = 0;
        // Running i up to length itself closes the last line, which has no '\n' after it.
        for (int i = 0; i <= length; i++) {
            if (i == length || text.charAt(i) == '\n') {
                PackedString s = new PackedString();
                s.data = chars;
                // The offset counts bytes (twice the char index) while the length counts chars and
                // is held in a short.
                s.offset = start << 1;
                s.length = (short) (i - start);
                s.encoding = 0;
                bank[line++] = s;
                start = i + 1;
            }
        }
        texts = bank;
    }

    // The one-file bank has a single language and no loading stages: nothing to select here
    public static void setMode(int mode) {
    }

    public static void setSubMode(int subMode) {
    }

    public static void setState(int state) {
    }

    public static PackedString[] getTextBank() {
        return texts;
    }

    // Points out (a new string if null) at text id of the bank
    public static PackedString loadBankText(PackedString[] bank, int id, PackedString out) {
        // out takes over the bank string's byte array and position, so both read the same bytes.
        PackedString text = bank[id];
        if (out == null) {
            out = new PackedString();
        }
        out.data = text.data;
        out.offset = text.offset;
        out.length = text.length;
        out.encoding = text.encoding;
        return out;
    }

    public static PackedString loadText(int id, PackedString out) {
        return loadBankText(texts, id, out);
    }

    public static short readShort(byte[] data, int pos) {
        // The value is big-endian. Masking the low byte keeps its sign out of the result, so bytes
        // 0x01, 0xFF give 511.
        return (short) (data[pos] << 8 | data[pos + 1] & 0xFF);
    }

    // the bitmap font's styles (Integer) take the phone's default font
    public static void applyTheme(Object theme) {
        font = theme instanceof Font ? (Font) theme : Font.getDefaultFont();
    }

    public static int getFontHeight() {
        return font.getHeight();
    }

    public static int getBaselineOffset() {
        // This is the descent: the distance from the baseline down to the bottom of the line.
        return font.getHeight() - font.getBaselinePosition();
    }

    public static int measureText(PackedString text) {
        return font.stringWidth(text.toString());
    }

    public static void drawText(PackedString text, int x, int y, int anchor) {
        graphics.setFont(font);
        graphics.drawString(text.toString(), x, y, anchor);
    }

    // Line layout: [0] line count, [1..count] where each line starts, [count + 1] end of the text,
    // [count + 2] the separator. A line ends after a separator or before the char that makes it wider than maxWidth.
    public static short[] splitLines(PackedString text, short[] out, int maxWidth, short separator) {
        String s = text.toString();
        int length = s.length();
        // There is room for one start per char, which is the most lines a wrap can make.
        short[] starts = new short[length + 1];
        int count = 1;
        int start = 0;
        for (int i = 0; i < length; i++) {
            if (s.charAt(i) == separator) {
                // A separator that is the last char does not start an empty line.
                if (i + 1 < length) {
                    start = i + 1;
                    starts[count++] = (short) start;
                }
            } else if (i > start && font.substringWidth(s, start, i + 1 - start) > maxWidth) {
                start = i;
                starts[count++] = (short) start;
            }
        }
        // Example: a 10-char text with a separator at index 4 and no wrap gives {2, 0, 5, 10,
        // separator}.
        short[] lines = new short[count + 3];
        lines[0] = (short) count;
        System.arraycopy(starts, 0, lines, 1, count);
        lines[count + 1] = (short) length;
        lines[count + 2] = separator;
        if (out != null) {
            // Only what fits into out is copied; the full layout is always returned.
            System.arraycopy(lines, 0, out, 0, lines.length < out.length ? lines.length : out.length);
        }
        return lines;
    }

    /**
     * first is a 1-based line number: line i runs from lines[i] to lines[i + 1], and entry 0 holds
     * the count.
     */
    public static void drawWrappedLines(PackedString text, short[] lines, int first, int count, int x, int y, int anchor) {
        String s = text.toString();
        char separator = (char) lines[lines[0] + 2];
        int height = font.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            // The block is moved up by half its height and drawn from the top. For example, 3
            // lines of height 12 start 18 above y.
            y -= height * count >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height * count;
            anchor = anchor & ~Graphics.BOTTOM | Graphics.TOP;
        }
        graphics.setFont(font);
        for (int i = first; i < first + count; i++) {
            int end = lines[i + 1];
            // A line that ends in the separator is drawn without it.
            if (end > lines[i] && s.charAt(end - 1) == separator) {
                end--;
            }
            graphics.drawString(s.substring(lines[i], end), x, y, anchor);
            y += height;
        }
    }
}
