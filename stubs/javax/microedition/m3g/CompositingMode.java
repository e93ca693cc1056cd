// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    // the spec's REPLACE
    private int blending = 68;
    private float alphaThreshold;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    /**
     * Unlike M3G, a threshold outside 0 to 1 is not rejected.
     */
    public void setAlphaThreshold(float threshold) {
        alphaThreshold = threshold;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
