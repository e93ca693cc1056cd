// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

public class Texture2D extends Transformable {

    private Image2D image;
    private int blending = 227;

    /**
     * M3G rejects images whose sides are not powers of two; this stub does not.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    public void setImage(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        blending = func;
    }
}
