/*
 * Tree of 2D nodes, each drawing polylines and an optional square marker. applyTransform must run
 * before render. It composes each node's translation with its parent's transform, writes the
 * transformed points into per-node output buffers and recurses. render only draws those buffers
 * and passes null to the children. One static Transform2D is the composition target for every
 * node, so each node copies it into its own childTransform before recursing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneNode {
    private boolean visible;           // default true (set in constructor)
    private int translateX, translateY;
    /**
     * Scaling is applied in updateLocalTransform only when either value differs from 1.0.
     */
    private int scaleX, scaleY;        // 16.16 fixed-point (default 65536 = 1.0)
    private Transform2D transform;      // local transform (composed from translate/scale)
    private SceneNode parent;
    private Vector children;            // Vector<SceneNode>
    private short[][] polylines;        // all polyline point arrays
    private int[] polylineColors;       // per-polyline RGB colors (null = use node color)
    /**
     * Each buffer matches the length of its source polyline, as set in setPolylines.
     */
    private short[][] transformedPolylines; // pre-allocated output buffers (avoid per-frame alloc)
    private int color;                  // node RGB color
    /**
     * Created together with children in addChild; applyTransform uses it whenever children is set.
     */
    private Transform2D childTransform;  // lazily allocated; composed transform handed to children
    private boolean transformValid;     // true once transform has been composed from translate/scale
    /**
     * Shared by all nodes; its contents hold only until the next node's applyTransform.
     */
    private static Transform2D scratchTransform = new Transform2D();
    /**
     * Input polylines are copied here before transforming, so none may exceed 600 shorts (300
     * points).
     */
    private short[] scratch;            // 600 shorts, reused for all transforms
    private short[] markerPos;          // [x, y] of marker center after transform
    private short markerSize;           // marker size in pixels (0 = no marker)

    public SceneNode() {
        visible = true;
        scaleX = 0x10000; // 1.0 in 16.16
        scaleY = 0x10000;
        transform = new Transform2D();
        childTransform = null;
        transformValid = false;
        scratch = new short[600];
        color = 0xFF0000;
    }

    public final void setVisible(boolean v) {
        this.visible = v;
    }

    public final void setTranslation(int dx, int dy) {
        // Only a real change invalidates, so setting the same translation keeps the composed
        // transform.
        if (this.translateX != dx || this.translateY != dy) {
            this.translateX = dx;
            this.translateY = dy;
            this.transformValid = false; // mark for re-compose
        }
    }

    public final int getTranslationX() {
        return translateX;
    }

    public final int getTranslationY() {
        return translateY;
    }

    public final void setColor(int c) {
        this.color = c;
    }

    /**
     * Each polyline is flat x,y pairs; polys must be non-null, and a non-null colors array needs
     * one entry per polyline.
     */
    public final void setPolylines(short[][] polys, int[] colors) {
        this.polylines = polys;
        this.polylineColors = colors;
        this.transformedPolylines = new short[polys.length][];
        for (int i = 0; i < polys.length; i++) {
            this.transformedPolylines[i] = new short[polys[i].length];
        }
    }

    public final void setMarker() {
        // render draws a 3x3 square centred on markerPos, since 3 >> 1 gives an offset of 1.
        this.markerSize = 3;
        this.markerPos = new short[2];
    }

    public final void applyTransform(Transform2D parentTransform) {
        // Hidden nodes and their children keep their last transformed points.
        if (!visible) return;
        if (polylines == null && children == null && markerSize <= 0) return;

        Transform2D composed = scratchTransform;

        // Compose: parent * (translate * scale)
        if (parentTransform != null) {
            composed.set(parentTransform);
            // Rebuilt before the multiply so a changed translation takes effect.
            updateLocalTransform();
            composed.multiply(this.transform);
        } else {
            updateLocalTransform();
            composed.set(this.transform);
        }

        // Transform polylines
        if (polylines != null) {
            short[][] src = polylines;
            short[] tmp = scratch;
            short[][] dst = transformedPolylines;
            for (int i = 0; i < src.length; i++) {
                short[] poly = src[i];
                int pointCount = poly.length >> 1;
                // Source points stay untouched; only the copy is transformed and then stored in
                // the output buffer.
                System.arraycopy(poly, 0, tmp, 0, poly.length);
                composed.transformShorts(tmp, pointCount);
                for (int j = 0; j < poly.length; j++) {
                    dst[i][j] = tmp[j];
                }
            }
        }

        // Transform marker center point
        if (markerSize > 0) {
            short[] tmpPt = scratch;
            // The node's local origin is transformed, so the marker sits at the node's composed
            // position.
            tmpPt[0] = 0;
            tmpPt[1] = 0;
            composed.transformShorts(tmpPt, 1);
            markerPos[0] = tmpPt[0];
            markerPos[1] = tmpPt[1];
        }

        // Propagate to children using combined transform
        if (children != null) {
            // Copied out of the shared scratch transform, which each child overwrites during its
            // own call.
            childTransform.set(composed);
            int n = children.size();
            for (int i = 0; i < n; i++) {
                ((SceneNode) children.elementAt(i)).applyTransform(childTransform);
            }
        }
    }

    public final void render(Graphics g, Transform2D parentTransform) {
        if (!visible) return;
        if (polylines == null && children == null && markerSize <= 0) return;

        // Render polylines (transforms already applied in applyTransform)
        if (polylines != null) {
            // The node colour applies unless per-polyline colours are given, and each of those
            // stays set until the next polyline.
            g.setColor(color);
            short[][] polys = transformedPolylines;
            int[] colors = polylineColors;
            for (int i = 0; i < polys.length; i++) {
                if (colors != null) {
                    g.setColor(colors[i]);
                }
                short[] poly = polys[i];
                int pointCount = poly.length >> 1;
                // n points give n-1 connected segments; a polyline of one point draws nothing.
                for (int j = 0; j < pointCount - 1; j++) {
                    int off = j << 1;
                    g.drawLine(poly[off], poly[off + 1],
                             poly[off + 2], poly[off + 3]);
                }
            }
        }

        // Render marker
        if (markerSize > 0) {
            g.setColor(color);
            // The marker always uses the node colour, even when per-polyline colours are set.
            g.fillRect(markerPos[0] - (markerSize >> 1), markerPos[1] - (markerSize >> 1), markerSize, markerSize);
        }

        // Render children
        if (children != null) {
            int n = children.size();
            // Children are drawn after this node's lines and marker, so they appear over them.
            for (int i = 0; i < n; i++) {
                ((SceneNode) children.elementAt(i)).render(g, null);
            }
        }
    }

    // Rebuild local transform unless already composed: transform = translate * scale
    private void updateLocalTransform() {
        if (transformValid) return;
        Transform2D t = this.transform;
        // Cleared with reset, then translated, then scaled; each step is skipped when its values
        // are the defaults.
        t.reset();
        if (translateX != 0 || translateY != 0) {
            t.translate(translateX, translateY);
        }
        if (scaleX != 0x10000 || scaleY != 0x10000) {
            t.scale(scaleX, scaleY);
        }
        transformValid = true;
    }

    // Moves child if it already has a parent
    public final void addChild(SceneNode child) {
        // Detaching first keeps a node in at most one list, and adding an existing child again
        // moves it to the end.
        SceneNode oldParent = child.parent;
        if (oldParent != null && oldParent.children != null) {
            oldParent.children.removeElement(child);
        }
        if (children == null) {
            children = new Vector();
            childTransform = new Transform2D();
        }
        children.addElement(child);
        child.parent = this;
    }
}
