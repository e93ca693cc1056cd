/*
 * A full-screen message panel: the constructor takes the shared canvas and three text styles from
 * SaveManager. paint clears to black, then draws a centred title at the top, the wrapped message
 * centred on the screen and two soft-key labels in the bottom corners. handleKey sets exitCode,
 * which tick then reports as −1.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Screen {
    public int exitCode;

    private Canvas canvas;
    public PackedString message;
    private PackedString title;

    private PackedString leftLabel;
    private PackedString rightLabel;
    private short[] messageLines;

    private Object titleStyle, messageStyle, footerStyle;

    public Screen() {
        canvas = SaveManager.canvas;
        
        // textStyles needs at least three entries, in title, message and footer order. Any of them
        // may be null, and paint then skips applying it.
        Object[] styles = SaveManager.textStyles;
        titleStyle = styles[0];
        messageStyle = styles[1];
        footerStyle = styles[2];
    }

    public final void setTitle(String title) {
        this.title = new PackedString(title);
    }

    public void setMessage(String message) {
        this.message = new PackedString(message);
    }

    public void setSoftKeys(String left, String right) {
        if (left == null) {
            leftLabel = null;
        } else {
            leftLabel = new PackedString(left);
        }
        if (right == null) {
            rightLabel = null;
        } else {
            rightLabel = new PackedString(right);
        }
    }

    public void paint(Graphics g) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        int oldColor = g.getColor();
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        // The caller's colour is put back after the black fill.
        g.setColor(oldColor);
        
        if (title != null) {
            if (titleStyle != null) {
                TextRenderer.applyTheme(titleStyle);
            }
            TextRenderer.drawText(title, canvas.getWidth() >> 1, 0, 
                    Graphics.TOP | Graphics.HCENTER);
        }
        if (message != null) {
            if (messageStyle != null) {
                TextRenderer.applyTheme(messageStyle);
            }
            width = canvas.getWidth();
            height = canvas.getHeight();
            
            // The message is re-split on every paint against the current canvas width.
            messageLines = 
                TextRenderer.splitLines(message, null, width, (short) 124);
            TextRenderer.drawWrappedLines(
                            message, 
                            messageLines, 
                            1, 
                            messageLines[0],
                            width >> 1, 
                            height >> 1, 
                            Graphics.VCENTER | Graphics.HCENTER
                            );
        }
        // The footer style is applied even when neither label is set.
        if (footerStyle != null) {
            TextRenderer.applyTheme(footerStyle);
        }
        
        width = canvas.getWidth();
        height = canvas.getHeight();
        
        if (leftLabel != null) {
            TextRenderer.drawText(leftLabel, 1, height, 
                    Graphics.BOTTOM | Graphics.LEFT);
        }
        if (rightLabel != null) {
            TextRenderer.drawText(rightLabel, width - 1, height,
                    Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public void reset() {
        exitCode = 0;
        // Leaves only a left label reading OK.
        setSoftKeys("OK", null);
    }

    public void onShow() {
    }

    /**
     * elapsed is not used; the result depends only on whether exitCode is non-zero.
     */
    public int tick(long elapsed) {
        if (exitCode != 0) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Only masks 131072 and 32 set exitCode to 1; any other key leaves it unchanged.
     */
    public void handleKey(int keyMask) {
        if (keyMask == 131072) {
            exitCode = 1;
        } else if (keyMask == 32) {
            exitCode = 1;
        }
    }
}
