/*
 * Draws and measures single-line strings with a font whose characters are held sorted in
 * glyphChars. drawString and stringWidth apply the same advance rules: spaceWidth for a space,
 * twice that for an unknown character, nothing for CR or LF, and the glyph width plus 2 when
 * outlined. drawString calls stringWidth first to resolve the anchor. In render mode 1 each glyph
 * is a stroke list painted as one-pixel runs over an optional wider outline pass. Nothing is drawn
 * unless renderMode is non-zero and loaded is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GlyphFont {
    /**
     * Must be sorted ascending with at least glyphCount entries, since findGlyph binary-searches
     * it.
     */
    public char[] glyphChars;
    /**
     * Per glyph, pairs of shorts: a start packed as row × pitch + column, then a run length in
     * bits 0–6 with bit 7 marking a vertical run.
     */
    public short[][] glyphStrokes;
    /**
     * Three shorts per glyph (x, y, width) when renderMode is 0; otherwise one width per glyph,
     * which also serves as the stroke pitch.
     */
    public short[] glyphMetrics;
    public int glyphCount;
    public int lineHeight;
    private int spaceWidth;
    public int renderMode;
    public int color;
    /**
     * 0xffffffff is −1 as an int, the value that disables the outline pass and its 2-pixel extra
     * advance, so outlines start off.
     */
    int outlineColor = 0xffffffff;
    public char lineBreak = 10;
    public boolean loaded;

    public GlyphFont() {
        this.spaceWidth = 5;
    }

    /**
     * Requires glyphCount ≥ 1; high is exclusive, and −1 comes back once mid equals low without a
     * match. With chars A, C, E, 'E' is found at mid 2. 'D' moves low to 1 and high to 2, then mid
     * 1 equals low and −1 is returned.
     */
    private int findGlyph(final char c) {
        if (c < this.glyphChars[0] || c > this.glyphChars[this.glyphCount - 1]) {
            return -1;
        }
        int low = 0;
        int high = this.glyphCount;
        while (true) {
            final int mid = low + (high - low) / 2;
            final char ch = this.glyphChars[mid];
            if (ch == c) {
                return mid;
            }
            if (low != high && mid != low && mid != high) {
                if (c > ch) {
                    low = mid;
                } else {
                    high = mid;
                }
            }
            else {
                return -1;
            }
        }
    }

    public final void drawString(final Graphics g, final String s, int x, int y, final int anchor) {
        if (this.renderMode != 0 && this.loaded && s != null) {
            final int sw = this.stringWidth(s);
            // Anchor bits shift the origin left by half or all of the measured width, and up by
            // half or all of lineHeight. HCENTER wins over RIGHT, and VCENTER over BOTTOM.
            if ((anchor & Graphics.HCENTER) != 0x0) {
                x -= sw >> 1;
            }
            else if ((anchor & Graphics.RIGHT) != 0x0) {
                x -= sw;
            }
            if ((anchor & Graphics.VCENTER) != 0x0) {
                y -= this.lineHeight >> 1;
            }
            else if ((anchor & Graphics.BOTTOM) != 0x0) {
                y -= this.lineHeight;
            }
            if (this.renderMode != 0 && this.loaded && s != null) {
                // The caller's clip is saved so it can be put back after per-glyph clipping and
                // once more after the loop.
                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipW = g.getClipWidth();
                final int clipH = g.getClipHeight();
                // y never changes inside the loop, so the string always renders on one line.
                for (int i = 0; i < s.length(); ++i) {
                    final char c = s.charAt(i);
                    if (c == ' ') {
                        x += this.spaceWidth;
                    }
                    else {
                        final int glyph = this.findGlyph(c);
                        if (glyph == -1) {
                            // as stringWidth measures it
                            if (c != '\r' && c != '\n') {
                                x += this.spaceWidth * 2;
                            }
                            continue;
                        }
                        if (this.renderMode == 0) {
                            final int gx = this.glyphMetrics[glyph * 3];
                            final int gy = this.glyphMetrics[glyph * 3 + 1];
                            final int gw = this.glyphMetrics[glyph * 3 + 2];
                            g.setClip(x, y, gw, this.lineHeight);
                            g.drawImage(null, x - gx, y - gy, Graphics.TOP | Graphics.LEFT);
                            x += gw;
                            g.setClip(clipX, clipY, clipW, clipH);
                        }
                        else if (this.renderMode == 1) {
                            g.setColor(this.color);
                            final int length = this.glyphStrokes[glyph].length;
                            final int pitch = this.glyphMetrics[glyph];
                            // The outline pass runs before the fill so the foreground runs land on
                            // top. Each run is widened by one pixel on every side, giving a band 3
                            // pixels thick and run + 2 long.
                            if (this.outlineColor != -1) {
                                for (int j = 0; j < length; j += 2) {
                                    // Unpacks the start: with pitch 8, the value 19 gives column 3
                                    // and row 2.
                                    final int sx = this.glyphStrokes[glyph][j] % pitch;
                                    final int sy = this.glyphStrokes[glyph][j] / pitch;
                                    final int run = this.glyphStrokes[glyph][j + 1] & 0x7F;
                                    final boolean vertical = ((this.glyphStrokes[glyph][j + 1] >> 7 & 0x1) != 0x0);
                                    g.setColor(this.outlineColor);
                                    if (vertical) {
                                        g.fillRect(x + sx - 1, y + sy - 1, 3, run + 2);
                                    }
                                    else {
                                        g.fillRect(x + sx - 1, y + sy - 1, run + 2, 3);
                                    }
                                    g.setColor(this.color);
                                }
                            }
                            for (int j = 0; j < length; j += 2) {
                                final int sx = this.glyphStrokes[glyph][j] % pitch;
                                final int sy = this.glyphStrokes[glyph][j] / pitch;
                                final int run = this.glyphStrokes[glyph][j + 1] & 0x7F;
                                final boolean vertical = ((this.glyphStrokes[glyph][j + 1] >> 7 & 0x1) != 0x0);
                                if (vertical) {
                                    g.fillRect(x + sx, y + sy, 1, run);
                                }
                                else {
                                    g.fillRect(x + sx, y + sy, run, 1);
                                }
                            }
                            // Advances by the pitch, plus 2 for the outline border when outlines
                            // are on.
                            x += pitch + ((this.outlineColor == -1) ? 0 : 2);
                        }
                    }
                }
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

    /**
     * s must be non-null. With spaceWidth 5, outlines on and pitches 6 for 'A' and 7 for 'B', "A
     * B" measures 8 + 5 + 9 = 22.
     */
    public final int stringWidth(final String s) {
        int sw = 0;
        for (int i = 0; i < s.length(); ++i) {
            final char c = s.charAt(i);
            if (c == ' ') {
                sw += this.spaceWidth;
            }
            else {
                final int glyph = this.findGlyph(c);
                if (glyph == -1) {
                    if (c == '\r' || c == '\n') {
                        continue;
                    }
                    sw += this.spaceWidth * 2;
                }
                else {
                    // The width comes from the same metric drawString uses as its advance for this
                    // render mode.
                    final int gw = (this.renderMode == 0) ? this.glyphMetrics[glyph * 3 + 2] : this.glyphMetrics[glyph];
                    sw += gw + ((this.outlineColor == -1) ? 0 : 2);
                }
            }
        }
        return sw;
    }

}
