/*
 * Shows a full-screen product menu: one product at a time, with an image or name line, a wrapped
 * description, left/right arrows and up to two buttons that lead to a confirm screen for opening a
 * URL or to an info screen. The product list, URLs and implementation type come from application
 * properties through getProperty, which static override flags can rewrite. While the menu is
 * inactive, handleKey edits those flags through hidden digit sequences. Call createFonts and
 * parseData before loadConfig, and call handleKey, handleInput and paint from the host loop.
 * selectItem feeds layout, which fixes the y positions that paint uses.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class ProductMenu
{
    /**
     * Set from AppUtil.midlet in loadConfig, so getProperty only works once loadConfig has
     * started.
     */
    private MIDlet midlet = null;
    /**
     * Five font handles passed to AppUtil.applyTheme; by use, 0 is body text, 1 an unselected
     * button, 2 a selected button, 3 the soft-key labels and 4 the banner.
     */
    private Object[] fonts = null;
    private int[] colors = null;
    private boolean active = false;
    private Image logoImage = null;
    
    /**
     * Position in productIndexes, not in imageNames; left and right wrap it around both ends.
     */
    private int selectedIndex = 0;
    /**
     * Value of productIndexes at the current position: an imageNames index, or -1 for the "LOG"
     * entry.
     */
    private int selectedTarget = 0;
    private boolean showTopRow = true;
    private boolean showBottomRow = true;
    /**
     * Arrow animation cycles arrowPhase from this value down to 0, so the arrows shift by up to
     * spinSteps/2 = 3 pixels.
     */
    private static final byte spinSteps = 6;
    private static final byte arrowSize = 8;
    /**
     * 8 + 6 = 14; without a logo, layout narrows the description by half of this (7 px) so the
     * text keeps clear of the arrows.
     */
    private static final byte arrowSpan = arrowSize + spinSteps;

    private static int backgroundColor = 0x09262E;
    private static int highlightColor = 0x1E5955;
    private static int shadowColor = 0x1E5955;
    private static int borderColor = 0x30A7A5;
    private static int panelColor = 0x0B0716;

    /**
     * Static, so all instances share it: index 0 is the implementation type, 1 category URLs, 2
     * direct URLs, 3 product count, 4 rotation; (byte)255 reads as -1 and means no override.
     */
    private static final byte appFlags[] = new byte[5];
    /**
     * Once true it stays true, and every later getProperty call applies the overrides; loadConfig
     * also rebuilds its product tables on each call while it is set.
     */
    private static boolean flagsDirty = false;

    private String[] imageNames = null;
    private short[] nameTextIds = null;
    private short[] bottomRowTextIds = null;
    private short[] descriptionTextIds = null;
    /**
     * One entry per usable product in property order: an index into imageNames and the parallel
     * text-id arrays, or -1 for a "LOG" entry.
     */
    private int[] productIndexes = null;
    private String[] catUrls = null;
    private String[] directUrls = null;
    /**
     * Resets the shared override flags, so a new instance discards any flags set through an
     * earlier one; flagsDirty is left as it was.
     */
    public ProductMenu(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        // -1 means the flag is not overridden
        for (int i = 0; i < appFlags.length; i++) {
            appFlags[i] = (byte) 255;
        }
    }
    
    // Subclasses provide the product images
    public Image loadImage(String name) {
        // A null image makes layout and paint switch to the name-line variant, with the arrows at
        // the screen edges.
        return null;
    }
    
    private int screenHeight = -1;
    private int screenWidth = -1;
    /**
     * Only an active menu is re-laid out; an inactive one lays itself out later, when loadConfig
     * calls selectItem.
     */
    public final void setSize(int width, int height) {
        boolean resized = width != screenWidth || height != screenHeight;
        screenWidth = width;
        screenHeight = height;
        if (active && resized) {
            layout();
        }
    }
    
    private int state = 0;
    private short keyBuffer = 0;
    private int parseState = 0;
    private int parseKey = -1;

    private int pendingKeys = 0;
    /**
     * Returns 1 when a hidden digit sequence was completed or its argument digit consumed, and 0
     * otherwise; while active it only records the key and always returns 0.
     */
    public final byte handleKey(int key) {
        if (active) {
            // Buffer keys that were pressed, they will be handled in handleInput
            int keyMask = 0;
            // Bits: 1 up, 2 down, 4 left, 8 right, 16 select, 32 the key that opens URLs, 64 back;
            // handleInput tests these bits against wider masks.
            if      (key == -1) keyMask = 1;
            else if (key == -2) keyMask = 2;
            else if (key == -3) keyMask = 4;
            else if (key == -4) keyMask = 8;
            else if (key == -5) keyMask = 16;
            else if (key == -6) keyMask = 32;
            else if (key == -7 || key == -8) keyMask = 64;
            else {
                // Digits 2, 8, 4, 6 and 5 give the same bits as keys -1 to -5, so the keypad can
                // stand in for the directional keys.
                byte digit = digitValue(key);
                if (digit != -1) {
                    if      (digit == 5) keyMask = 16;
                    else if (digit == 2) keyMask = 1; // 2 is up
                    else if (digit == 8) keyMask = 2;
                    else if (digit == 4) keyMask = 4;
                    else if (digit == 6) keyMask = 8;
                }
            }
            // OR-ing collects several presses between two handleInput calls; handleInput clears
            // them all.
            pendingKeys |= keyMask;
            return 0;
        }
        
        // Hidden digit sequences edit the override flags
        byte digit = digitValue(key);
        // Any non-digit key cancels a partial sequence and a pending argument digit.
        if (digit == -1) {
            keyBuffer = 0;
            parseState = 0;
        }
        else if (parseState == 0) {
            // Each digit d becomes the nibble d+1, so pressing 3 then 0 leaves 0x41; the cast back
            // to short drops older nibbles, so only the last four digits are compared.
            keyBuffer <<= 4;
            keyBuffer |= digit + 1;
            // The hex constants exceed the short range, so they are cast to match the
            // sign-extended keyBuffer.
            if (keyBuffer == (short) 0x9898) { // Product count
                parseKey = 3;
                parseState = 1;
            }
            else if (keyBuffer == (short) 0x98A3) { // Rotate products
                appFlags[4] = 1; 
                flagsDirty = true;
                keyBuffer = 0;
                // Rotation takes no argument digit, so the buffer is cleared right away and
                // parseState stays 0.
                return 1;
            }
            else if (keyBuffer == (short) 0x9895) { // Implementation type
                parseKey = 0;
                parseState = 1;
            }
            else if (keyBuffer == (short) 0x9897) { // Category URLs
                parseKey = 1;
                parseState = 1;
            }
            else if (keyBuffer == (short) 0x9894) { // Direct URLs
                parseKey = 2;
                parseState = 1;
            }
        }
        else if (parseState == 1) {
            // Product count (parseKey 3) accepts any digit 0..9; an out-of-range digit for the
            // other flags is dropped but still ends the sequence.
            boolean invalid = false;
            if (parseKey == 0) { // 0..3
                invalid = digit < 0 || digit > 3;
            }
            else if (parseKey == 2 || parseKey == 1) { // 0..2
                invalid = digit < 0 || digit > 2;
            }
            if (!invalid) {
                appFlags[parseKey] = digit;
                flagsDirty = true;
            }
            parseState = 0;
            keyBuffer = 0;
            // Parsing always goes back to state 0 after one argument digit, so another sequence
            // needs all four digits again.
            return 1;
        }
        
        return 0;
    }
    
    /**
     * All five slots hold the same small system font, so every role currently measures the same.
     */
    public final void createFonts() {
        fonts = new Object[5];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }
    
    /**
     * The array is kept, not copied; useFont reads indexes 0 to 4, and drawButton compares 1 and 2
     * to decide on a selection marker.
     */
    public final void setColors(int[] idxToColor) {
        colors = idxToColor;
    }
    
    /**
     * Sets the font and its color together; with no color table the text is black.
     */
    private final void useFont(int idx, Graphics gc) {
        AppUtil.applyTheme(fonts[idx]);
        if (colors == null) {
            gc.setColor(0x000000);
            return;
        }
        gc.setColor(colors[idx]);
    }
    private boolean showHeader = true;
    private short[] textIds = new short[11];
    private PackedString[] texts = new PackedString[11];
    private PackedString leftLabel = null;
    private PackedString rightLabel = null;
    private PackedString nameText = null;
    private PackedString descriptionText = null;
    private PackedString bottomRowText = null;
    private int bannerHeight = 0;
    private int buttonWidth = 0;
    
    private static final byte TYPE_UNK = 0;
    private static final byte TYPE_STATIC = 1;
    private static final byte TYPE_WAP = 2;
    private static final byte TYPE_WAPSTATIC = 3;
    private int mode = TYPE_UNK;

    /**
     * Expected layout: a byte at 0 that is skipped, the product count at 1, length-prefixed image
     * names, then three blocks of count shorts (name, bottom-row, description text ids), then 11
     * shorts for the fixed texts.
     */
    public final void parseData(byte[] in) {
        int pos = 1;
        // Count and name lengths are read as signed bytes, so they must be 0..127.
        pos++; // names start after the count byte
        int productCount = in[1];
        imageNames = new String[productCount];
        nameTextIds = new short[productCount];
        bottomRowTextIds = new short[productCount];
        descriptionTextIds = new short[productCount];
        for (int i = 0; i < productCount; i++) {
            // Name bytes are decoded with the platform default charset.
            int textLen = in[pos++];
            imageNames[i] = new String(in, pos, textLen);
            pos += textLen;
        }
        // The three id blocks lie back to back, so for count 2 the name ids start at p, the
        // bottom-row ids at p+4 and the description ids at p+8.
        int offI1 = (productCount * 2);
        int offI2 = (productCount * 4);
        for (int i = 0; i < productCount; i++) {
            nameTextIds[i] = AppUtil.readShort(in, pos);
            bottomRowTextIds[i] = AppUtil.readShort(in, pos + offI1);
            descriptionTextIds[i] = AppUtil.readShort(in, pos + offI2);
            pos += 2;
        }
        // The loop advanced pos only over the first block (count*2 bytes); adding count*4 skips
        // the other two, for example p+4+8 = p+12 when count is 2.
        pos += offI2;
        
        // These 11 ids fill textIds; loadConfig turns them into texts[0..10].
        for (int i = 0; i < texts.length; i++) {
            textIds[i] = AppUtil.readShort(in, pos);
            pos += 2;
        }
    }
    
    // Lays out the menu and calculates positions and heights
    private int topRowY = 0;
    private int bottomRowY = 0;
    private short[] infoLines = null;
    private short[] confirmLines = null;
    private short[] descriptionLines = null;
    private int titleHeight = 0;
    private int logoY = 0;
    private int labelY = 0;
    private int arrowY = 0;
    /**
     * Places elements bottom-up: soft-key strip, bottom button, top button, description, logo or
     * name, then banner. Any height left at the top is then spread out; must be re-run whenever
     * the selected product, visible rows or screen size change.
     */
    private void layout() {
        buttonWidth = screenWidth * 4 / 5;

        // spaceLeft tracks the free height above the last element placed; each y is taken from it
        // after subtracting that element's height.
        int spaceLeft = screenHeight;
        titleHeight = 0;
        if (showHeader) {
            // Non-scrollable header
            AppUtil.applyTheme(fonts[3]);
            titleHeight = AppUtil.getFontHeight() - AppUtil.getBaselineOffset();
            spaceLeft -= titleHeight;
        }
        // 2 px margin above the soft-key strip.
        spaceLeft -= 2;
        
        // Place one or two item buttons in the bottom of the viewport, counting up
        if (showBottomRow) {
            spaceLeft -= 5;
            if (selectedButton == 1) AppUtil.applyTheme(fonts[2]);
            else AppUtil.applyTheme(fonts[1]);
            spaceLeft -= AppUtil.getFontHeight() - AppUtil.getBaselineOffset();
            bottomRowY = spaceLeft;
            
            // Button must fit the text plus 3 px padding on each side and a square of text height
            // for the selection marker, again padded by 3 px on each side.
            int minWidth = AppUtil.measureText(bottomRowText) + 3 * 2 + AppUtil.getFontHeight() - AppUtil.getBaselineOffset() + 3 * 2;
            if (minWidth > buttonWidth) {
                buttonWidth = minWidth;
            }
        }
        
        if (showTopRow) {
            spaceLeft -= 5;
            if (selectedButton == 0) AppUtil.applyTheme(fonts[2]);
            else AppUtil.applyTheme(fonts[1]);
            spaceLeft -= AppUtil.getFontHeight() - AppUtil.getBaselineOffset();
            topRowY = spaceLeft;
            
            int minWidth = AppUtil.measureText(texts[10]) + 3 * 2 + AppUtil.getFontHeight() - AppUtil.getBaselineOffset() + 3 * 2;
            if (minWidth > buttonWidth) {
                buttonWidth = minWidth;
            }
        }
        
        // With both rows shown, the top button moves up a further 2 px to leave a gap between the
        // buttons.
        if (showBottomRow && showTopRow) {
            spaceLeft -= 2;
            topRowY = spaceLeft;
        }
        
        spaceLeft -= 2;
        if (logoImage != null) {
            AppUtil.applyTheme(fonts[0]);
            // splitLines result element 0 is used as the line count: it is multiplied by the line
            // height here and passed as the count to drawWrappedLines.
            descriptionLines = AppUtil.splitLines(descriptionText, null, (screenWidth - 2), (short) 124);
            // Subtracting the baseline offset once trims the trailing descent below the last line.
            spaceLeft -= (descriptionLines[0] * AppUtil.getFontHeight()) - AppUtil.getBaselineOffset();
            labelY = spaceLeft;
            spaceLeft -= logoImage.getHeight();
            logoY = spaceLeft;
            // The arrows are centered vertically on the logo image.
            arrowY = logoY + (logoImage.getHeight() >> 1);
        }
        else {
            AppUtil.applyTheme(fonts[0]);
            // Text-only layout leaves room for edge arrows on the description width and adds a
            // name line above it.
            descriptionLines = AppUtil.splitLines(descriptionText, null, (screenWidth - (arrowSpan >> 1)), (short) 124);
            spaceLeft -= descriptionLines[0] * AppUtil.getFontHeight();
            labelY = spaceLeft;
            spaceLeft -= AppUtil.getFontHeight();
            logoY = spaceLeft;
            arrowY = logoY + (AppUtil.getFontHeight() - AppUtil.getBaselineOffset() >> 1);
        }
        spaceLeft -= 1;
        AppUtil.applyTheme(fonts[4]);
        // Banner is one text line plus 1 px above and below; it is dropped when it does not fit,
        // and paint checks hasBanner.
        bannerHeight = AppUtil.getFontHeight() - AppUtil.getBaselineOffset() + 1 + 1;
        if (spaceLeft >= bannerHeight) {
            hasBanner = true;
            spaceLeft -= bannerHeight;
        } else {
            hasBanner = false;
        }
        if (spaceLeft > 0) {
            // Distribute excess height over gaps
            int g0 = (spaceLeft * 3) / 10;
            int g1 = spaceLeft / 4;
            int g2 = spaceLeft / 4;
            // Moving up by spaceLeft - g0 leaves exactly g0 free above the logo; each lower
            // element moves up less, which widens its gap by g1 or g2.
            logoY -= spaceLeft - g0;
            arrowY -= spaceLeft - g0;
            labelY -= spaceLeft - g0 - g1;
            topRowY -= spaceLeft - g0 - g1 - g2;
            bottomRowY -= spaceLeft - g0 - g1 - g2;
        }
    }
    
    /**
     * Without flagsDirty this returns the raw application property; with it, the override flags
     * may suppress, replace or rewrite values.
     */
    private String getProperty(String key) {
        if (flagsDirty) {
            // Flag value 2 hides category or direct URLs by returning null; values 0 and 1 leave
            // the lookup unchanged.
            if (key.startsWith("MG_CATURI_")) {
                if (appFlags[1] == 2) {
                    return null;
                }
            }
            else if (key.startsWith("Tj")) {
                if (appFlags[2] == 2) {
                    return null;
                }
            }
            // A flag of -1 hits the default branch and drops through to the real property.
            if (key.equals("MG_Impl")) {
                switch (appFlags[0]) {
                    case TYPE_UNK      : return "off";
                    case TYPE_STATIC   : return "static";
                    case TYPE_WAP      : return "wap";
                    case TYPE_WAPSTATIC: return "wapstatic";
                    default            : break;
                }
            }
            else if (key.equals("MG_PRODUCTS")) {
                String res = midlet.getAppProperty(key);
                if (res == null) {
                    return null;
                }
                // Count 0 yields an empty list, which loadConfig treats as "no products" and keeps
                // the menu off.
                if (appFlags[3] == 0) {
                    return "";
                }
                // Cuts at the N-th comma: "A,B,C" with N=2 finds commas at 1 and 3 and yields
                // "A,B"; with fewer entries than N, the full list is kept.
                int end = -1;
                res = res.trim();
                if (appFlags[3] != (byte) 255) { // -1 keeps all products
                    // "Trim" to how many products we want
                    for (int i = 0; i < appFlags[3]; i++) {
                        end = res.indexOf(',', end + 1);
                        if (end == -1) {
                            break;
                        }
                    }
                    if (end != -1) {
                        res = res.substring(0, end);
                    }
                }
                // Any set rotation flag moves the first entry to the end, so "A,B,C" becomes
                // "B,C,A"; a single entry is returned unchanged.
                if (appFlags[4] != (byte) 255) {
                    // Move the first product to the end
                    end = res.indexOf(',', 0);
                    if (end == -1) {
                        return res;
                    }
                    return res.substring(end + 1) + ',' + res.substring(0, end);
                }
                return res;
            }
        }
        return midlet.getAppProperty(key);
    }
    /**
     * Maps '0'..'9' to 0..9 and every other key code to -1.
     */
    private static byte digitValue(int key) {
        if (key < '0') return -1;
        if (key > '9') return -1;
        return (byte) (key - '0');
    }
    /**
     * 0 is the top (direct URL) button, 1 the bottom (category or info) button, 2 means no button
     * can be chosen.
     */
    private int selectedButton = 0;
    private boolean hasBanner = false;
    private String targetUrl = null;
    
    private static final short STATE_LIST    = 0;
    private static final short STATE_CONFIRM = 1;
    private static final short STATE_INFO    = 2;

    /**
     * Decremented once per list-state paint and wrapped from -1 back to spinSteps, giving a
     * 7-frame cycle of offsets 3,3,2,2,1,1,0.
     */
    private int arrowPhase = spinSteps;
    private int textColor = 0;
    /**
     * The tip is at x and the triangle opens to the right; arrowPhase pushes it toward the content
     * for the animation.
     */
    private void drawLeftArrow(Graphics gc, int x, int y) {
        x += arrowPhase >> 1;
        int i = 0;
        gc.setColor(shadowColor);
        // Left arrow = right arrow but flopped
        for (i = 0; i <= arrowSize; i++) {
            // Vertical strokes of growing height fill the triangle in the shadow color before the
            // border is drawn over it.
            gc.drawLine(x + i, y - i, x + i, y + i);
        }
        gc.setColor(borderColor);
        gc.drawLine(x, y, x + arrowSize, y - arrowSize);
        gc.drawLine(x, y, x + arrowSize, y + arrowSize);
        gc.drawLine(x + arrowSize, y - arrowSize, x + arrowSize, y + arrowSize);
        // Restores the color paint captured, since callers draw text after the arrows.
        gc.setColor(textColor);
    }
    
    /**
     * Mirror of drawLeftArrow: the tip is at x, the body extends left and the animation shifts it
     * left.
     */
    private void drawRightArrow(Graphics gc, int x, int y) {
        x -= arrowPhase >> 1;
        int i = 0;
        gc.setColor(shadowColor);
        for (i = 0; i <= arrowSize; i++) {
            gc.drawLine(x - i, y - i, x - i, y + i);
        }
        gc.setColor(borderColor);
        gc.drawLine(x, y, x - arrowSize, y - arrowSize);
        gc.drawLine(x, y, x - arrowSize, y + arrowSize);
        gc.drawLine(x - arrowSize, y - arrowSize, x - arrowSize, y + arrowSize);
        gc.setColor(textColor);
    }
    
    /**
     * Draws a centered button of the given width at y, sized from the current font; the caller's
     * last applyTheme call sets the metrics.
     */
    private void drawButton(Graphics gc, int y, int width, PackedString text, boolean selected) {
        // The marker is only needed when the selected and unselected colors cannot be told apart,
        // or when there is no color table.
        boolean showMarker = selected;
        if (showMarker) {
            if (colors == null || colors[2] == colors[1]) {
                showMarker = true;
            }
            else {
                showMarker = false;
            }
        }
        // Calculate button size
        int h = AppUtil.getFontHeight() - AppUtil.getBaselineOffset();
        int bh = h + 3 + 2;
        int bw = width;
        // Centers the button horizontally; the height is the text height plus 5 px, matching the 5
        // px per row that layout reserves.
        int bx = (screenWidth - bw) >> 1;
        int by = y;
        gc.setColor(panelColor);
        gc.fillRect(bx, by, bw, bh);
        // Shadow is one pixel smaller, so the panel color stays as a right and bottom edge, and
        // the border lines add a top and left edge.
        gc.setColor(shadowColor);
        gc.fillRect(bx, by, bw - 1, bh - 1);
        gc.setColor(borderColor);
        gc.drawLine(bx + 1, by + 1, bx + bw - 2, by + 1);
        gc.drawLine(bx + 1, by + 1, bx + 1, by + bh - 3);
        if (showMarker) {
            // Selection marker when the colors do not show the focus
            int circleColor = backgroundColor;
            gc.setColor(circleColor);
            // Right-pointing marker whose tip sits h/2 + 3 px from the left edge, inside the room
            // layout reserved for it.
            int cx = bx + (h >> 1) + 3;
            int cy = by + (bh >> 1);
            int d  = (h >> 1) - 1;
            int i = 0;
            
            for (i = 0; i <= d; i++) {
                gc.drawLine(cx - i, cy - i, cx - i, cy + i);
            }
        }
        gc.setColor(textColor);
        
        if (selected) {
            useFont(2, gc);
        }
        else {
            useFont(1, gc);
        }
        // Text is drawn 2 px below the top of the button.
        AppUtil.drawText(text, screenWidth >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
    }
    
    public final boolean isActive() {
        return active;
    }
    
    /**
     * Reads the properties, builds productIndexes and the URL tables, loads the fixed texts and
     * opens the menu at its first product. Needs parseData and createFonts first.
     */
    public final void loadConfig() {
        // Tables are rebuilt only on the first call or while override flags are set; otherwise
        // earlier results and mode are reused.
        if (productIndexes == null || flagsDirty) {
            midlet = AppUtil.midlet;
            String impl = getProperty("MG_Impl");
            // A missing property defaults to wap mode; comparison ignores case.
            if (impl == null) {
                impl = "wap";
            }
            impl = impl.toLowerCase();
            if (impl.equals("static")) {
                mode = TYPE_STATIC;
            }
            else if (impl.equals("wap")) {
                mode = TYPE_WAP;
            }
            else if (impl.equals("wapstatic")) {
                mode = TYPE_WAPSTATIC;
            }
            else {
                mode = TYPE_UNK;
            }
            
            // In off mode the product tables are not built; the method still loads the texts and
            // then returns without activating.
            if (mode != TYPE_UNK) {
                String props = getProperty("MG_PRODUCTS");
                if (props == null) {
                    props = "1URL,2URL,3URL";
                }
                // An empty list (for example a product count override of 0) turns the menu off.
                if (props.length() == 0) {
                    mode = TYPE_UNK;
                }
                else {
                    int start = -1;
                    int end,count;
                    String prodName;
                    
                    // Abuse comma split to count # products
                    count = 0;
                    end = -1;
                    do {
                        end = props.indexOf(',', end + 1);
                        if (end == -1) {
                            prodName = props.substring(start + 1);
                        }
                        else {
                            prodName = props.substring(start + 1, end);
                        }
                        start = end;
                        
                        if (prodName.equals("LOG")) {
                            count++;
                        }
                        else {
                            boolean found = false;
                            for (int i = 0; i < imageNames.length; i++) {
                                if (imageNames[i].equals(prodName)) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                count++;
                            }
                        }
                    }
                    while (end != -1);
                    // No matching entry means nothing can be shown; the zero-length arrays below
                    // keep later loops empty.
                    if (count == 0) {
                        mode = TYPE_UNK;
                    }
                    
                    // Populate productIndexes[] with pointer index -> imageNames[]
                    start = -1;
                    end = -1;
                    productIndexes = new int[count];
                    directUrls = new String[count];
                    catUrls = new String[count];
                    // Fills exactly count slots; property entries that match no image name are
                    // skipped by reusing the slot.
                    for (int i = 0; i < productIndexes.length; i++) {
                        end = props.indexOf(',', start + 1);
                        if (end == -1) {
                            prodName = props.substring(start + 1);
                        }
                        else {
                            prodName = props.substring(start + 1, end);
                        }
                        start = end;
                        boolean found = false;
                        
                        // "LOG" is a special entry with no image index; it gets a category URL but
                        // never a direct URL.
                        if (prodName.equals("LOG")) {
                            found = true;
                        }
                        
                        if (found) {
                            productIndexes[i] = -1;
                            directUrls[i] = null;
                            // Property keys are built from the entry name: "MG_CATURI_" for the
                            // category URL and "Tj" for the direct URL.
                            catUrls[i] = getProperty("MG_CATURI_" + prodName);
                            if (catUrls[i] != null) {
                                catUrls[i] = catUrls[i].trim();
                            }
                            continue;
                        }
                        
                        productIndexes[i] = -2;
                        directUrls[i] = null;
                        catUrls[i] = null;
                        for (int j = 0; j < imageNames.length; j++) {
                            if (!imageNames[j].equals(prodName)) {
                                continue;
                            }
                            productIndexes[i] = j;
                            directUrls[i] = getProperty("Tj" + prodName);
                            catUrls[i] = getProperty("MG_CATURI_" + prodName);
                            if (directUrls[i] != null) directUrls[i] = directUrls[i].trim();
                            if (catUrls[i] != null) catUrls[i] = catUrls[i].trim();
                            break;
                        }
                        // An unknown name lowers i so the next entry fills this slot: "A,X,B" with
                        // X unknown yields slots A and B.
                        if (productIndexes[i] == -2) { // deduct if invalid product
                            i--;
                        }
                    }
                }
            }
        }
        
        // Reloaded on each call, even when the tables are reused, so texts[] follows the ids from
        // parseData.
        for (int i = 0; i < texts.length; i++) {
            texts[i] = AppUtil.loadText(textIds[i], null);
        }
        if (mode == TYPE_UNK) {
            return; // off, or no known product: the panel stays closed
        }
        
        // Opens at the first product, in list state, whether or not the menu was already active.
        selectedIndex = 0;
        active = true;
        state = STATE_LIST;
        
        // This order of things makes sure product gets laid out
        selectItem(0);
        AppUtil.applyTheme(fonts[0]);
        this.infoLines    = AppUtil.splitLines(texts[0], null, (screenWidth - 10), (short) 124);
        this.confirmLines = AppUtil.splitLines(texts[4], null, (screenWidth - 10), (short) 124);
    }
    
    /**
     * Applies the keys buffered by handleKey once, according to the current screen, and then
     * clears them; call it once per frame before paint.
     */
    public final void handleInput() {
        switch (state) {
            case STATE_CONFIRM: {
                // Back (bit 64) leaves the confirm screen and restores the list labels; only bit
                // 32, not select, opens targetUrl.
                if ((pendingKeys & 524352) != 0) {
                    leftLabel = texts[5];
                    rightLabel = texts[6];
                    state = STATE_LIST;
                    break;
                }
                if ((pendingKeys & 32) != 0) {
                    GameEngine.getInstance().openPlatformUrl(targetUrl);
                }
                break;
            }
            case STATE_LIST: {
                // Left wraps from the first product to the last; the length checks keep an empty
                // list from being indexed.
                if (((pendingKeys & 2052) != 0)
                    && productIndexes.length > 0) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = productIndexes.length - 1;
                    }
                    selectedTarget = productIndexes[selectedIndex];
                    selectItem(selectedIndex);
                }
                else if (((pendingKeys & 8200) != 0)
                    && productIndexes.length > 0) {
                    // Right wraps by modulo: with 3 products, position 2 goes to 0.
                    selectedIndex++;
                    selectedIndex %= productIndexes.length;
                    selectedTarget = productIndexes[selectedIndex];
                    selectItem(selectedIndex);
                }
                else if ((((pendingKeys & 513) != 0) || ((pendingKeys & 32770) != 0))
                    && productIndexes.length > 0 && showTopRow && showBottomRow) {
                    // Up or down swaps between the two buttons, but only when both are shown.
                    if (selectedButton == 1) {
                        selectedButton = 0;
                    }
                    else {
                        selectedButton = 1;
                    }
                }
                else if ((pendingKeys & 524352) != 0) {
                    // Back on the list closes the menu; isActive then reports false and handleKey
                    // goes back to parsing hidden digits.
                    active = false;
                    break;
                }
                else {
                    // Select on the top button confirms the direct URL; with selectedButton 2
                    // nothing happens.
                    if ((pendingKeys & 4144) != 0) {
                        if (selectedButton == 0) {
                            targetUrl = directUrls[selectedIndex];
                            leftLabel = texts[7];
                            rightLabel = texts[8];
                            state = STATE_CONFIRM;
                        }
                        else if (selectedButton == 1) {
                            // Static mode, or wapstatic without a category URL, shows the info
                            // text instead of offering a URL.
                            if (mode == TYPE_STATIC 
                                || (mode == TYPE_WAPSTATIC 
                                    && (catUrls[selectedIndex] == null 
                                        || catUrls[selectedIndex].compareTo("") == 0))
                              ) {
                                leftLabel = null;
                                rightLabel = texts[6];
                                state = STATE_INFO;
                                break;
                            }
                            
                            leftLabel = texts[7];
                            rightLabel = texts[8];
                            targetUrl = catUrls[selectedIndex];
                            state = STATE_CONFIRM;
                            break;
                        }
                    }
                }
                break;
            }
            case STATE_INFO: {
                if ((pendingKeys & 524352) != 0) {
                    leftLabel = texts[5];
                    rightLabel = texts[6];
                    state = STATE_LIST;
                }
                break;
            }
        }
        // Keys not handled by the current screen are dropped, not carried into the next frame.
        pendingKeys = 0;
    }
    
    /**
     * Draws the background, then the current screen, then the soft-key labels along the bottom
     * edge.
     */
    public final void paint(Graphics gc) {
        // The caller's color becomes the default text color, restored after each colored fill.
        textColor = gc.getColor();
        
        gc.setClip(0, 0, screenWidth, screenHeight);
        gc.setColor(backgroundColor);
        gc.fillRect(0, 0, screenWidth, screenHeight);
        GameEngine.getInstance().drawBackdrop(gc, false);
        gc.setColor(textColor);
        switch (state) {
            case STATE_LIST: {
                // The arrows animate only while the list is shown.
                arrowPhase--;
                if (arrowPhase < 0) arrowPhase = spinSteps;
                if (hasBanner) {
                    gc.setColor(highlightColor);
                    AppUtil.applyTheme(fonts[4]);
                    gc.fillRect(0, 0, screenWidth, bannerHeight);
                    gc.setColor(textColor);
                    useFont(4, gc);
                    AppUtil.drawText(texts[9], screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
                }
                if (logoImage != null) {
                    gc.drawImage(logoImage, screenWidth >> 1, logoY, Graphics.HCENTER | Graphics.TOP);
                    if (productIndexes.length > 1) {
                        // (screenWidth - logo width) / 4 is the middle of each side margin; half
                        // the arrow size is subtracted so the arrow body centers there, for
                        // example at 16..24 px for a 176 px screen and 96 px logo.
                        drawLeftArrow(gc, ((screenWidth - logoImage.getWidth()) >> 2) - (arrowSize >> 1), arrowY);
                        drawRightArrow(gc, screenWidth - ((screenWidth - logoImage.getWidth()) >> 2) + (arrowSize >> 1), arrowY);
                    }
                    useFont(0, gc);
                    AppUtil.applyTheme(fonts[0]);
                    AppUtil.drawWrappedLines(descriptionText, descriptionLines, 1, descriptionLines[0], screenWidth >> 1, labelY, Graphics.HCENTER | Graphics.TOP);
                }
                else {
                    useFont(0, gc);
                    AppUtil.drawText(nameText, screenWidth >> 1, logoY, Graphics.HCENTER | Graphics.TOP);
                    AppUtil.drawWrappedLines(descriptionText, descriptionLines, 1, descriptionLines[0], screenWidth >> 1, labelY, Graphics.HCENTER | Graphics.TOP);
                    if (productIndexes.length > 1) {
                        drawLeftArrow(gc, 1, arrowY);
                        drawRightArrow(gc, screenWidth - 1, arrowY);
                    }
                }
                if (showTopRow) {
                    drawButton(gc, topRowY, buttonWidth, texts[10], selectedButton == 0); // top button
                }
                if (showBottomRow) {
                    drawButton(gc, bottomRowY, buttonWidth, bottomRowText, selectedButton == 1); // bottom button
                }
                break;
            }
            
            case STATE_CONFIRM: {
                useFont(0,gc);
                AppUtil.applyTheme(fonts[0]);
                // Confirm and info text are centered in the height above the soft-key strip.
                AppUtil.drawWrappedLines(texts[4], confirmLines, 1, confirmLines[0], screenWidth >> 1, ((screenHeight - titleHeight) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            
            case STATE_INFO: {
                useFont(0,gc);
                AppUtil.drawWrappedLines(texts[0], infoLines, 1, infoLines[0], screenWidth >> 1, ((screenHeight - titleHeight) >> 1), Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
        }
        
        if (showHeader) {
            useFont(3, gc);
            if (leftLabel != null) {
                // Adding the baseline offset and anchoring at BOTTOM puts the labels 2 px above
                // the bottom edge.
                AppUtil.drawText(leftLabel, 2, screenHeight + AppUtil.getBaselineOffset() - 2, Graphics.LEFT | Graphics.BOTTOM);
            }
            if (rightLabel != null) {
                AppUtil.drawText(rightLabel, screenWidth - 2, screenHeight + AppUtil.getBaselineOffset() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                return;
            }
        }
    }
    
    // Loads the texts and buttons for the product at the given list position
    private void selectItem(int index) {
        // Sets the image, texts, visible rows and default button for this position, and ends with
        // layout so positions match the new content.
        selectedTarget = productIndexes[index];
        if (selectedTarget != -1) {
            logoImage = loadImage(imageNames[selectedTarget]);
            descriptionText = AppUtil.loadText(descriptionTextIds[selectedTarget], null);
            bottomRowText = AppUtil.loadText(bottomRowTextIds[selectedTarget], null);
            nameText = AppUtil.loadText(nameTextIds[selectedTarget], null);
            // Static shows only the bottom (info) button. Wap shows each button only if its URL is
            // non-empty and prefers the top one. Wapstatic always shows the bottom button and adds
            // the top one when a direct URL exists.
            switch (mode) {
                case TYPE_STATIC:
                    showTopRow = false;
                    showBottomRow = true;
                    selectedButton = 1;
                    break;
                case TYPE_WAP:
                    showTopRow = directUrls[index] != null && directUrls[index].compareTo("") != 0;
                    showBottomRow = catUrls[index] != null && catUrls[index].compareTo("") != 0;
                    if (showTopRow) {
                        selectedButton = 0;
                        break;
                    }
                    if (showBottomRow) {
                        selectedButton = 1;
                        break;
                    }
                    // Neither URL exists, so no button is selectable and the left soft label is
                    // hidden below.
                    selectedButton = 2;
                    break;
                case TYPE_WAPSTATIC:
                    showBottomRow = true;
                    if (directUrls[index] != null && directUrls[index].compareTo("") != 0) {
                        showTopRow = true;
                        selectedButton = 0;
                        break;
                    }
                    showTopRow = false;
                    selectedButton = 1;
                    break;
                default:
                    break;
            }
        }
        else {
            // The "LOG" entry uses fixed texts 1 to 3 and never has a top button; in wap mode its
            // bottom button needs a category URL.
            logoImage = loadImage("LOG");
            descriptionText = texts[1];
            bottomRowText = texts[2];
            nameText = texts[3];
            showTopRow = false;
            if (mode == TYPE_WAP && (catUrls[index] == null || catUrls[index].compareTo("") == 0)) {
                showBottomRow = false;
                selectedButton = 2;
            }
            else {
                showBottomRow = true;
                selectedButton = 1;
            }
        }
        // The left label (select) appears only when some button can be chosen; the right label
        // (back) is always shown.
        if (selectedButton != 2) {
            leftLabel = texts[5];
        }
        else {
            leftLabel = null;
        }
        rightLabel = texts[6];
        layout();
    }
}
