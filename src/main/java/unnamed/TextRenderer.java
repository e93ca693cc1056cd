/*
 * Routes text drawing, measuring, line wrapping and color theming either to the shared GlyphFont
 * drawn onto the shared Graphics, or to AppUtil, chosen by the static enabled flag. Callers set
 * font and graphics before drawing; with enabled set but no font, most calls do nothing or return
 * 0 or null. splitLines builds a short[] line descriptor that drawWrappedLines later reads. Both
 * methods swap the font's lineBreak for the separator they need and put the saved value back at
 * the end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    /**
     * When false, every method forwards to AppUtil; applyTheme also forwards any non-Integer value
     * even when this is true.
     */
    public static boolean enabled;
    public static GlyphFont font;
    public static Graphics graphics;

    public static void drawText(PackedString text, int x, int y, int flags) {
        if (enabled) {
            if (font != null) {
    			font.drawString(graphics, text.toString(), x, y, flags);
    		}
        } else {
    		AppUtil.drawText(text, x, y, flags);
    	}
    }

    public static void drawWrappedLines(PackedString text, short[] lines, int first, int count, int x, int y, int flags) {
    	if (enabled) {
    		if (font != null) {
    			if (text != null) {
    				Graphics g = graphics;
    				GlyphFont gf = font;
    				String str = text.toString();
    				char savedLineBreak = gf.lineBreak;
    				// the separator is stored right after the line offsets
    				gf.lineBreak = (char)lines[lines[0] + 2];
    				// Vertical alignment is turned into TOP by moving y up by the whole block's
    				// height or half of it. For example, 3 lines of height 10 with VCENTER give y
    				// -= 15.
    				int height = gf.lineHeight * count;
    				if ((flags & Graphics.VCENTER) != 0) {
    					y -= height >> 1;
    					flags &= ~Graphics.VCENTER;
    					flags |= Graphics.TOP;
    				} else if ((flags & Graphics.BOTTOM) != 0) {
    					y -= height;
    					flags &= ~Graphics.BOTTOM;
    					flags |= Graphics.TOP;
    				}
    				for (int lineIndex = 0; lineIndex < count; lineIndex++) {
    	    			// Line starts begin at descriptor index 1, so first = 1 selects the first
    	    			// line; each line ends where the next one starts.
    	    			String line = str.substring(lines[first + lineIndex], lines[first + lineIndex + 1]);
    	    			// strip leading separators; a line made only of separators stays blank
    	    			boolean blank = false;
    	    			for (; line.charAt(0) == gf.lineBreak; line = line.substring(1)) {
    	    				if (line.length() == 1) {
    	    					blank = true;
    	    					break;
    	    				}
    	    			}
    	    			if (blank) {
    	    				y += gf.lineHeight;
    	    				continue;
    	    			}
    	    			// Trailing separators are trimmed so they are not drawn.
    	    			while (line.charAt(line.length() - 1) == gf.lineBreak) {
    	    				line = line.substring(0, line.length() - 1);
    	    			}
    	    			gf.drawString(g, line, x, y, flags);
    	    			y += gf.lineHeight;
    				}
    				gf.lineBreak = savedLineBreak;
    			}
    		}
    	} else {
    		AppUtil.drawWrappedLines(text, lines, first, count, x, y, flags);
    	}
    }

    public static short[] splitLines(PackedString text, short[] outDescriptor, int maxWidth, short lineBreak) {
        if (enabled) {
            if (font != null) {
    			GlyphFont gf = font;
    			char savedLineBreak = gf.lineBreak;
    			// Wrapping always splits on '|', and the fallback path is given the same character
    			// code.
    			font.lineBreak = '|';
    			String string = text.toString();
    			String[] lineArray = null;
    			if (string != null && string.length() != 0) {
    				Vector lines = new Vector();
    				int start = 0;
    				int end = 0;
    				// end grows by one character per pass. A line ends just after a separator,
    				// keeping the separator. If the text so far is wider than maxWidth, the line
    				// is cut one character short and scanning restarts at that character. For
    				// example, "ab|cd" yields "ab|" and "cd".
    				while (end + 1 < string.length()) {
    					end++;
    					if (string.charAt(end - 1) == gf.lineBreak) {
    						lines.addElement(string.substring(start, end));
    						start = end;
    					} else {
    						String line = string.substring(start, end);
    						if (gf.stringWidth(line) > maxWidth) {
    							lines.addElement(line.substring(0, line.length() - 1));
    							end--;
    							start = end;
    						}
    					}
    				}
    				// Whatever follows the last break becomes the final line.
    				lines.addElement(string.substring(start, string.length()));
    				if (lines.size() > 0) {
    					lineArray = new String[lines.size()];
    					lines.copyInto(lineArray);
    				}
    			}
    			short[] descriptor = null;
    			if (lineArray != null) {
    				// layout: line count, line start offsets, end offset, separator
    				descriptor = new short[lineArray.length + 3];
    				descriptor[0] = (short)lineArray.length;
    				int pos = 0;
    				for (int i = 0; i < lineArray.length; i++) {
    					descriptor[i + 1] = (short)pos;
    					pos += lineArray[i].length();
    				}
    				descriptor[descriptor.length - 2] = (short)pos;
    				descriptor[descriptor.length - 1] = (short)gf.lineBreak;
    			}
    			if (outDescriptor != null && descriptor != null) {
    				// The copy is cut to outDescriptor's length, while the full descriptor is
    				// still returned.
    				System.arraycopy(descriptor, 0, outDescriptor, 0, descriptor.length > outDescriptor.length ? outDescriptor.length : descriptor.length);
    			}
    			gf.lineBreak = savedLineBreak;
    			return descriptor;
    		}
        } else {
        	return AppUtil.splitLines(text, outDescriptor, maxWidth, (short)0x7C);
        }
        return null;
    }

    public static int measureText(PackedString str) {
    	if (enabled) {
    		return font != null ? font.stringWidth(str.toString()) : 0;
    	} else {
    		return AppUtil.measureText(str);
    	}
    }

    /**
     * With enabled set, Integer codes 0 to 6 set the font color and outlineColor, and other
     * Integers leave the font unchanged.
     */
    public static void applyTheme(Object value) {
		if (enabled && value instanceof Integer) {
			if (font == null) {
				return;
			}
			switch ((Integer)value) {
	        case 0: font.color = 0xE0AD2B; font.outlineColor = -1; return;
	        case 1: font.color = 0xFFFFFF; font.outlineColor = -1; return;
	        case 2: font.color = 0xFFFFFF; font.outlineColor = -1; return;
	        case 3: font.color = 0xE0AD2B; font.outlineColor = -1; return;
	        case 4: font.color = 0xFEE21A; font.outlineColor = 0; return;
	        case 5: font.color = 0xE0AD2B; font.outlineColor = -1; return;
	        case 6: font.color = 0x5BFFF0; font.outlineColor = -1; break;
	        default: break;
	        }
			return;
		}
		AppUtil.applyTheme(value);
    }

    public static int getBaselineOffset() {
    	if (enabled) {
    		// The glyph font uses a fixed baseline offset of 2 pixels.
    		return font != null ? 2 : 0;
    	} else {
    		return AppUtil.getBaselineOffset();
    	}
    }

    public static int getFontHeight() {
    	if (enabled) {
    		// 4 pixels are added to the glyph line height.
    		return font != null ? font.lineHeight + 4 : 0;
    	} else {
    		return AppUtil.getFontHeight();
    	}
    }

    /**
     * Gives the same value as getFontHeight on both paths.
     */
    public static int getLineHeight() {
    	if (enabled) {
    		return font != null ? font.lineHeight + 4 : 0;
    	} else {
    		return AppUtil.getFontHeight();
    	}
    }

}
