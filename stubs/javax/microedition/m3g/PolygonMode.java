// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    // the spec's WINDING_CCW
    private int winding = 168;
    private boolean perspectiveCorrection;

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    public void setWinding(int mode) {
        winding = mode;
    }
}
