// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

// renders nothing: a renderer is not rebuilt
public class Graphics3D {

    private static final Graphics3D instance = new Graphics3D();

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        return instance;
    }

    /**
     * No target checks, unlike M3G.
     */
    public void bindTarget(Object target) {
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void render(World world) {
    }

    public void releaseTarget() {
    }
}
