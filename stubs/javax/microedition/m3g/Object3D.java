// Stand-in for the phone's JSR-184 (M3G) renderer API: keeps what it is given, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public abstract class Object3D implements Cloneable {

    private int userID;
    private Vector tracks = new Vector();

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /**
     * Unlike M3G, no animation track is applied, and nothing changes.
     */
    public int animate(int time) {
        return 0;
    }

    public Object3D find(int userID) {
        return search(userID);
    }

    Object3D search(int userID) {
        return this.userID == userID ? this : null;
    }

    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.duplicated();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    // called on a fresh shallow copy: gives it its own copies of what must not be shared
    void duplicated() {
        tracks = (Vector) tracks.clone();
    }

    public void addAnimationTrack(AnimationTrack track) {
        tracks.addElement(track);
    }

    public AnimationTrack getAnimationTrack(int index) {
        return (AnimationTrack) tracks.elementAt(index);
    }

    public int getAnimationTrackCount() {
        return tracks.size();
    }
}
