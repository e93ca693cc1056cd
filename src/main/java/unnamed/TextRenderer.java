package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {

    public static boolean enabled;
    public static GlyphFont painter;
    public static Graphics graphics;

    public static void drawText(PackedString text, int x, int y, int flags) {
        if (enabled) {
            if (painter != null) {
    			painter.drawString(graphics, text.toString(), x, y, flags);
    		}
        } else {
    		AppUtil.drawText(text, x, y, flags);
    	}
    }

    public static void drawWrappedLines(PackedString string, short[] lineDescriptor, int rsIndex, int length, int x, int y, int flags) {
    	if (enabled) {
    		if (painter != null) {
    			if (string != null) {
    				Graphics g = graphics;
    				GlyphFont gf = painter;
    				String str = string.toString();
    				char localLineBreak = gf.lineBreak;
    				// the separator is stored right after the line offsets
    				gf.lineBreak = (char)lineDescriptor[lineDescriptor[0] + 2];
    				int height = gf.lineHeight * length;
    				if ((flags & Graphics.VCENTER) != 0) {
    					y -= height >> 1;
    					flags &= ~Graphics.VCENTER;
    					flags |= Graphics.TOP;
    				} else if ((flags & Graphics.BOTTOM) != 0) {
    					y -= height;
    					flags &= ~Graphics.BOTTOM;
    					flags |= Graphics.TOP;
    				}
    				for (int lineIndex = 0; lineIndex < length; lineIndex++) {
    	    			String line = str.substring(lineDescriptor[rsIndex + lineIndex], lineDescriptor[rsIndex + lineIndex + 1]);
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
    	    			while (line.charAt(line.length() - 1) == gf.lineBreak) {
    	    				line = line.substring(0, line.length() - 1);
    	    			}
    	    			gf.drawString(g, line, x, y, flags);
    	    			y += gf.lineHeight;
    				}
    				gf.lineBreak = localLineBreak;
    			}
    		}
    	} else {
    		AppUtil.drawWrappedLines(string, lineDescriptor, rsIndex, length, x, y, flags);
    	}
    }

    public static short[] splitLines(PackedString text, short[] outDescriptor, int maxWidth, short lineBreak) {
        if (enabled) {
            if (painter != null) {
    			GlyphFont gf = painter;
    			char localPrev = gf.lineBreak;
    			painter.lineBreak = '|';
    			gf = painter;
    			String string = text.toString();
    			gf = painter;
    			String[] lineArray = null;
    			if (string != null && string.length() != 0) {
    				Vector sub = new Vector();
    				int start = 0;
    				int localLineBreak2 = 0;
    				while (localLineBreak2 + 1 < string.length()) {
    					localLineBreak2++;
    					if (string.charAt(localLineBreak2 - 1) == gf.lineBreak) {
    						sub.addElement(string.substring(start, localLineBreak2));
    						start = localLineBreak2;
    					} else {
    						String lastStr = string.substring(start, localLineBreak2);
    						if (gf.stringWidth(lastStr) > maxWidth) {
    							sub.addElement(lastStr.substring(0, lastStr.length() - 1));
    							localLineBreak2--;
    							start = localLineBreak2;
    						}
    					}
    				}
    				sub.addElement(string.substring(start, string.length()));
    				if (sub.size() > 0) {
    					lineArray = new String[sub.size()];
    					sub.copyInto(lineArray);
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
    				System.arraycopy(descriptor, 0, outDescriptor, 0, descriptor.length > outDescriptor.length ? outDescriptor.length : descriptor.length);
    			}
    			gf = painter;
    			gf.lineBreak = localPrev;
    			return descriptor;
    		}
        } else {
        	return AppUtil.splitLines(text, outDescriptor, maxWidth, (short)0x7C);
        }
        return null;
    }

    public static int measureText(PackedString str) {
    	if (enabled) {
    		return painter != null ? painter.stringWidth(str.toString()) : 0;
    	} else {
    		return AppUtil.measureText(str);
    	}
    }

    public static void applyTheme(Object value) {
		if (enabled && value instanceof Integer) {
			if (painter == null) {
				return;
			}
			switch ((Integer)value) {
	        case 0: painter.color = 0xE0AD2B; painter.outlineColor = -1; return;
	        case 1: painter.color = 0xFFFFFF; painter.outlineColor = -1; return;
	        case 2: painter.color = 0xFFFFFF; painter.outlineColor = -1; return;
	        case 3: painter.color = 0xE0AD2B; painter.outlineColor = -1; return;
	        case 4: painter.color = 0xFEE21A; painter.outlineColor = 0; return;
	        case 5: painter.color = 0xE0AD2B; painter.outlineColor = -1; return;
	        case 6: painter.color = 0x5BFFF0; painter.outlineColor = -1; break;
	        default: break;
	        }
			return;
		}
		AppUtil.applyTheme(value);
    }

    public static int getBaselineOffset() {
    	if (enabled) {
    		return painter != null ? 2 : 0;
    	} else {
    		return AppUtil.getBaselineOffset();
    	}
    }

    public static int getFontHeight() {
    	if (enabled) {
    		return painter != null ? painter.lineHeight + 4 : 0;
    	} else {
    		return AppUtil.getFontHeight();
    	}
    }

    public static int getLineHeight() {
    	if (enabled) {
    		return painter != null ? painter.lineHeight + 4 : 0;
    	} else {
    		return AppUtil.getFontHeight();
    	}
    }

}
