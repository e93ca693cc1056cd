package unnamed;

/**
 * The race track: the path points (entries) of the level's track pieces in driving order, as loadLevel adds
 * them, each with its track piece (section), that piece's flags and the curve level of the path there.
 * A position on the track is the distance along the path from the first entry (16.16, world units); a closed
 * track (setAllowWrap(true)) runs from the last entry back to the first.
 */
final class Board {
    private int count;
    /**
     * The arrays start with room for 64 entries and all double together when they are full.
     */
    private int[] xs = new int[64];
    private int[] ys = new int[64];
    private int[] zs = new int[64];
    private int[] curves = new int[64];
    private byte[] flags = new byte[64];
    private short[] sections = new short[64];
    private int[] positions = new int[64];
    private int length;
    private boolean allowWrap;

    public final void clear() {
        count = 0;
        length = 0;
        allowWrap = false;
    }

    public final void addEntry(int x, int y, int z, int curve, byte entryFlags, int section) {
        if (count == xs.length) {
            xs = grow(xs);
            ys = grow(ys);
            zs = grow(zs);
            curves = grow(curves);
            positions = grow(positions);
            byte[] newFlags = new byte[count << 1];
            System.arraycopy(flags, 0, newFlags, 0, count);
            flags = newFlags;
            short[] newSections = new short[count << 1];
            System.arraycopy(sections, 0, newSections, 0, count);
            sections = newSections;
        }
        xs[count] = x;
        ys[count] = y;
        zs[count] = z;
        curves[count] = curve;
        flags[count] = entryFlags;
        sections[count] = (short) section;
        // Positions add up only the horizontal (x, z) distance, so height changes never lengthen
        // the track.
        positions[count] = count == 0 ? 0 : positions[count - 1] + distance(x - xs[count - 1], z - zs[count - 1]);
        count++;
        updateLength();
    }

    private static int[] grow(int[] values) {
        int[] grown = new int[values.length << 1];
        System.arraycopy(values, 0, grown, 0, values.length);
        return grown;
    }

    /** Length of (dx, dz), halving both until the squares fit FixedMath's int range. */
    private static int distance(int dx, int dz) {
        int shift = 0;
        // 4194304 is 64.0 in 16.16. For example, dx = 200.0 is halved twice to 50.0, and the
        // result is shifted back by 2.
        while (Math.abs(dx) > 4194304 || Math.abs(dz) > 4194304) {
            dx >>= 1;
            dz >>= 1;
            shift++;
        }
        return FixedMath.length2(dx, dz) << shift;
    }

    public final void setAllowWrap(boolean wrap) {
        allowWrap = wrap;
        updateLength();
    }

    private void updateLength() {
        // There must be at least one entry; the length is the last entry's position, plus the
        // closing gap on a closed track.
        length = positions[count - 1];
        if (allowWrap) {
            length += distance(xs[0] - xs[count - 1], zs[0] - zs[count - 1]);
        }
    }

    public final int getCount() {
        return count;
    }

    /** Length of the whole track: the position at which a closed track starts again. */
    public final int getLength() {
        return length;
    }

    /** The position brought onto the track: wrapped round a closed track, else held between start and end. */
    public final int toTrack(int position) {
        if (allowWrap) {
            // On a closed track the length must not be zero.
            position %= length;
            // Java's % keeps the sign of the left side, so -5 on a track of length 100 gives -5,
            // which then becomes 95.
            if (position < 0) {
                position += length;
            }
            return position;
        }
        return Math.max(0, Math.min(length, position));
    }

    /** Signed way from one position to another: on a closed track the short way round. */
    public final int gap(int from, int to) {
        int gap = to - from;
        if (allowWrap) {
            // On a closed track of length 100, going from 90 to 10 gives 20 rather than -80.
            if (gap > length >> 1) {
                gap -= length;
            } else if (gap < -(length >> 1)) {
                gap += length;
            }
        }
        return gap;
    }

    /** Index of the entry at or last before the position. */
    public final int toIndex(int position) {
        position = toTrack(position);
        int low = 0;
        int high = count - 1;
        while (low < high) {
            // mid rounds up so that low = mid always moves forward. The result is the last entry
            // whose position is not past the given one.
            int mid = (low + high + 1) >> 1;
            if (positions[mid] <= position) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    public final int toSection(int index) {
        return sections[index];
    }

    public final int flagsOf(int index) {
        return flags[index];
    }

    public final int curveOf(int index) {
        return curves[index];
    }

    /** The first entry of the track piece the entry lies in. */
    public final int spawnIndex(int index) {
        int section = sections[index];
        while (index > 0 && sections[index - 1] == section) {
            index--;
        }
        return index;
    }

    public final int positionOf(int index) {
        return positions[index];
    }

    /**
     * The track at a position: point gets the world point (x, y, z), direction (if given) the path's direction
     * there (x, y, z, not normalized), side (if given) the unit vector to the driver's right (x, 0, z), the
     * direction in which a positive lateral offset lies.
     */
    public final void fill(int position, int[] point, int[] direction, int[] side) {
        position = toTrack(position);
        int from = toIndex(position);
        int to = from + 1;
        // An open track uses the segment before its last entry, so the end point is reached at t =
        // 1. A closed track uses the segment back to entry 0.
        if (to == count) {
            if (allowWrap) {
                to = 0;
            } else {
                to = from;
                from--;
            }
        }
        int dx = xs[to] - xs[from];
        int dy = ys[to] - ys[from];
        int dz = zs[to] - zs[from];
        int span = distance(dx, dz);
        // t runs from 0 to 1.0 (65536) along the horizontal span. For example, 1.0 into a segment
        // 4.0 long gives 16384.
        int t = span == 0 ? 0 : FixedMath.div(position - positions[from], span);
        point[0] = xs[from] + FixedMath.mul(dx, t);
        point[1] = ys[from] + FixedMath.mul(dy, t);
        point[2] = zs[from] + FixedMath.mul(dz, t);
        if (direction != null) {
            direction[0] = dx;
            direction[1] = dy;
            direction[2] = dz;
        }
        if (side != null) {
            // This is the direction turned a quarter turn in x-z and divided by the span, so it
            // has unit length. A zero-length segment gives 0.
            side[0] = span == 0 ? 0 : -FixedMath.div(dz, span);
            side[1] = 0;
            side[2] = span == 0 ? 0 : FixedMath.div(dx, span);
        }
    }

    /**
     * The track position nearest to the world point (x, z), looked for on the path of the given track piece
     * (any piece if it is negative): out[0] = the point's lateral offset from the path (positive to the
     * right), out[1] = its position along the track.
     */
    public final void resolvePosition(int[] out, int x, int z, byte section) {
        // out is left as it was when no segment belongs to the requested piece.
        long best = Long.MAX_VALUE;
        // An open track skips the segment from its last entry back to the first.
        int last = allowWrap ? count : count - 1;
        for (int i = 0; i < last; i++) {
            if (section >= 0 && sections[i] != section) {
                continue;
            }
            int next = i + 1 == count ? 0 : i + 1;
            int dx = xs[next] - xs[i];
            int dz = zs[next] - zs[i];
            int px = x - xs[i];
            int pz = z - zs[i];
            long span2 = (long) dx * dx + (long) dz * dz;
            int t = 0;
            if (span2 >> 16 > 0) {
                // A 32.32 dot product divided by the 16.16 squared length gives the projection in
                // 16.16. It is clamped to the segment's ends, and a very short segment keeps t =
                // 0.
                t = (int) Math.max(0L, Math.min(65536L, ((long) px * dx + (long) pz * dz) / (span2 >> 16)));
            }
            long ox = px - FixedMath.mul(dx, t);
            long oz = pz - FixedMath.mul(dz, t);
            // The squares are taken in long so that large offsets do not overflow.
            long distance2 = ox * ox + oz * oz;
            if (distance2 < best) {
                best = distance2;
                int span = distance(dx, dz);
                // The cross product divided by the span gives the signed distance from the
                // segment's line.
                out[0] = span == 0 ? 0 : (int) ((-(long) px * dz + (long) pz * dx) / span);
                out[1] = toTrack(positions[i] + FixedMath.mul(span, t));
            }
        }
    }
}
