package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GlyphFont {
    public char[] glyphChars;
    public short[][] glyphStrokes;
    public short[] glyphMetrics;
    public int glyphCount;
    public int lineHeight;
    private int spaceWidth;
    public int renderMode;
    public int color;
    int outlineColor = 0xffffffff;
    public char lineBreak = 10;
    public boolean loaded;

    public GlyphFont() {
        this.spaceWidth = 5;
    }

    private int findGlyph(final char c) {
        if (c < this.glyphChars[0] || c > this.glyphChars[this.glyphCount - 1]) {
            return -1;
        }
        int a = 0;
        int b = this.glyphCount;
        while (true) {
            final int m = a + (b - a) / 2;
            final char ch = this.glyphChars[m];
            if (ch == c) {
                return m;
            }
            if (a != b && m != a && m != b) {
                if (c > ch) {
                    a = m;
                } else {
                    b = m;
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
            if ((anchor & 0x1) != 0x0) {
                x -= sw >> 1;
            }
            else if ((anchor & 0x8) != 0x0) {
                x -= sw;
            }
            if ((anchor & 0x2) != 0x0) {
                y -= this.lineHeight >> 1;
            }
            else if ((anchor & 0x20) != 0x0) {
                y -= this.lineHeight;
            }
            if (this.renderMode != 0 && this.loaded && s != null) {
                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipW = g.getClipWidth();
                final int clipH = g.getClipHeight();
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
                            g.drawImage(null, x - gx, y - gy, 20);
                            x += gw;
                            g.setClip(clipX, clipY, clipW, clipH);
                        }
                        else if (this.renderMode == 1) {
                            g.setColor(this.color);
                            final int offset = this.glyphStrokes[glyph].length;
                            final int yPitch = this.glyphMetrics[glyph];
                            if (this.outlineColor != -1) {
                                for (int j = 0; j < offset; j += 2) {
                                    final int gx2 = this.glyphStrokes[glyph][j] % yPitch;
                                    final int gy2 = this.glyphStrokes[glyph][j] / yPitch;
                                    final int stick = this.glyphStrokes[glyph][j + 1] & 0x7F;
                                    final boolean vertical = ((this.glyphStrokes[glyph][j + 1] >> 7 & 0x1) != 0x0);
                                    g.setColor(this.outlineColor);
                                    if (vertical) {
                                        g.fillRect(x + gx2 - 1, y + gy2 - 1, 3, stick + 2);
                                    }
                                    else {
                                        g.fillRect(x + gx2 - 1, y + gy2 - 1, stick + 2, 3);
                                    }
                                    g.setColor(this.color);
                                }
                            }
                            for (int j = 0; j < offset; j += 2) {
                                final int gx2 = this.glyphStrokes[glyph][j] % yPitch;
                                final int gy2 = this.glyphStrokes[glyph][j] / yPitch;
                                final int stick = this.glyphStrokes[glyph][j + 1] & 0x7F;
                                final boolean vertical = ((this.glyphStrokes[glyph][j + 1] >> 7 & 0x1) != 0x0);
                                if (vertical) {
                                    g.fillRect(x + gx2, y + gy2, 1, stick);
                                }
                                else {
                                    g.fillRect(x + gx2, y + gy2, stick, 1);
                                }
                            }
                            x += yPitch + ((this.outlineColor == -1) ? 0 : 2);
                        }
                    }
                }
                g.setClip(clipX, clipY, clipW, clipH);
            }
        }
    }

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
                    final int gw = (this.renderMode == 0) ? this.glyphMetrics[glyph * 3 + 2] : this.glyphMetrics[glyph];
                    sw += gw + ((this.outlineColor == -1) ? 0 : 2);
                }
            }
        }
        return sw;
    }

}
