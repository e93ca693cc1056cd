// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {

    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;

    /**
     * Unlike M3G, format, width and height are not validated.
     */
    public Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }

    // nothing is drawn, so the pixels are not kept
    public void set(int x, int y, int width, int height, byte[] image) {
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
