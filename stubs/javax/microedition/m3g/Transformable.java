// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    private float tx, ty, tz;
    private float angle, ax, ay, az;
    private float sx = 1, sy = 1, sz = 1;
    private Transform matrix = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        this.tx = tx;
        this.ty = ty;
        this.tz = tz;
    }

    public void getTranslation(float[] xyz) {
        xyz[0] = tx;
        xyz[1] = ty;
        xyz[2] = tz;
    }

    /**
     * This stub keeps a zero axis with a nonzero angle without a check, and getCompositeTransform
     * later treats it as no rotation, where M3G throws IllegalArgumentException.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        this.angle = angle;
        this.ax = ax;
        this.ay = ay;
        this.az = az;
    }

    public void getOrientation(float[] angleAxis) {
        angleAxis[0] = angle;
        angleAxis[1] = ax;
        angleAxis[2] = ay;
        angleAxis[3] = az;
    }

    public void setScale(float sx, float sy, float sz) {
        this.sx = sx;
        this.sy = sy;
        this.sz = sz;
    }

    public void getScale(float[] xyz) {
        xyz[0] = sx;
        xyz[1] = sy;
        xyz[2] = sz;
    }

    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            matrix.set(transform);
        }
    }

    // T * R * S * M, as the spec composes them
    void getCompositeTransform(Transform result) {
        result.setIdentity();
        result.postTranslate(tx, ty, tz);
        result.postRotate(angle, ax, ay, az);
        result.postScale(sx, sy, sz);
        result.postMultiply(matrix);
    }

    void duplicated() {
        super.duplicated();
        Transform own = new Transform();
        own.set(matrix);
        matrix = own;
    }
}
