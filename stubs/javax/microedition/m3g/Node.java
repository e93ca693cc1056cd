// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

public abstract class Node extends Transformable {

    Node parent;
    private boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public boolean isRenderingEnabled() {
        return renderingEnabled;
    }

    // the transform from this node's space to the target's, through each one's chain of parents
    public boolean getTransformTo(Node target, Transform transform) {
        Transform toTarget = target.toRoot();
        toTarget.invert();
        toTarget.postMultiply(toRoot());
        transform.set(toTarget);
        return true;
    }

    private Transform toRoot() {
        Transform result = new Transform();
        Transform local = new Transform();
        for (Node node = this; node != null; node = node.parent) {
            node.getCompositeTransform(local);
            local.postMultiply(result);
            result.set(local);
        }
        return result;
    }

    void duplicated() {
        super.duplicated();
        parent = null;
    }
}
