/*
 * Supplies the three "more games" icons from sprite 19, choosing the frame by the key's position
 * in ICON_KEYS.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MoreGamesMenu extends ProductMenu implements ImageIds {
    private static final String[] ICON_KEYS = new String[]{"1URL", "2URL", "3URL"};

    public MoreGamesMenu(int width, int height) {
        super(width, height);
    }

    public final Image loadImage(String key) {
        // Searches from the last key backwards; an unknown key gives null, and a null key throws.
        int index = ICON_KEYS.length - 1;
        while (index != -1) {
            if (key.equals(ICON_KEYS[index])) {
                return SpriteData.getIconImage(19, index, 0);
            }
            --index;
        }
        return null;
    }
}
