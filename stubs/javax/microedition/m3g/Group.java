// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {

    private Vector children = new Vector();
    // set on the blank groups that Loader hands out in place of a 3D scene
    boolean placeholder;

    /**
     * M3G throws when the child already has a parent; this stub moves it here instead.
     */
    public void addChild(Node child) {
        if (child.parent != null) {
            ((Group) child.parent).removeChild(child);
        }
        child.parent = this;
        children.addElement(child);
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child)) {
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    // a placeholder scene answers an unknown user ID with a new empty child group
    public Object3D find(int userID) {
        Object3D found = search(userID);
        Group holder = found == null ? firstPlaceholder() : null;
        if (holder != null) {
            Group child = new Group();
            child.setUserID(userID);
            holder.addChild(child);
            found = child;
        }
        return found;
    }

    Object3D search(int userID) {
        Object3D found = super.search(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = ((Node) children.elementAt(i)).search(userID);
        }
        return found;
    }

    private Group firstPlaceholder() {
        if (placeholder) {
            return this;
        }
        Group found = null;
        for (int i = 0; found == null && i < children.size(); i++) {
            Object child = children.elementAt(i);
            found = child instanceof Group ? ((Group) child).firstPlaceholder() : null;
        }
        return found;
    }

    void duplicated() {
        super.duplicated();
        Vector source = children;
        children = new Vector();
        for (int i = 0; i < source.size(); i++) {
            addChild((Node) ((Node) source.elementAt(i)).duplicate());
        }
    }
}
