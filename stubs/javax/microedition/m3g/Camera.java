// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    // the spec's GENERIC, PARALLEL and PERSPECTIVE
    private static final int GENERIC = 48, PARALLEL = 49, PERSPECTIVE = 50;

    private int projection = GENERIC;
    private Transform matrix = new Transform();

    // fovy in degrees
    public void setPerspective(float fovy, float aspect, float near, float far) {
        float h = (float) Math.tan(Math.toRadians(fovy) / 2), w = aspect * h, d = far - near;
        matrix.set(new float[] {
                1 / w, 0, 0, 0,
                0, 1 / h, 0, 0,
                0, 0, -(near + far) / d, -2 * near * far / d,
                0, 0, -1, 0 });
        projection = PERSPECTIVE;
    }

    // fovy is the height of the view volume
    public void setParallel(float fovy, float aspect, float near, float far) {
        float w = aspect * fovy, d = far - near;
        matrix.set(new float[] {
                2 / w, 0, 0, 0,
                0, 2 / fovy, 0, 0,
                0, 0, -2 / d, -(near + far) / d,
                0, 0, 0, 1 });
        projection = PARALLEL;
    }

    public int getProjection(Transform transform) {
        if (transform != null) {
            transform.set(matrix);
        }
        return projection;
    }

    void duplicated() {
        super.duplicated();
        Transform own = new Transform();
        own.set(matrix);
        matrix = own;
    }
}
