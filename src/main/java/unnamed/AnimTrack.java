/*
 * Plays a sub-range of an M3G animation timeline. setFrame picks a clip from the ClipTable, turns
 * its frame bounds into timeline units and starts playback. Each advance call then moves position
 * by a speed-scaled step, clamping or wrapping at the bounds, and passes the new time to the
 * target node through animate. A flags bitmask that all methods share gates playback. getFrame,
 * getSegmentIndex and getEventMask read the current frame back and match it against the clip's
 * event ranges in the table.
 */
package unnamed;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;

public final class AnimTrack {
    /**
     * Starts as 1, so advance does nothing until setFrame sets the playing bit; stop clears only
     * that bit.
     */
    private int flags;
    /**
     * Timeline time in units of frameSize per frame, kept between start and end while playing.
     */
    public int position;
    public int start;
    private int end;
    public int scale;         // fixed-point playback speed (default 128)
    public int frameIndex;    // -1 = none
    private int frameSize;
    private ClipTable table;
    public Node target;

    protected AnimTrack(ClipTable clipTable) {
        frameIndex = -1;
        table = clipTable;
        frameSize = 40;
        scale = 128;
        flags = 1; // enabled
    }

    public final void advance(int dt) {
        // Bit 0: has data
        if ((flags & 1) == 0) return;
        // Bit 1: playing
        if ((flags & 2) == 0) return;

        // scale is 7-bit fixed point, so 128 gives step = dt; e.g. dt 50 at scale 64 gives a step
        // of 25.
        int step = dt * scale >> 7;
        // flags: bit0=has data, bit1=playing, bit2=loop, bit3=reverse
        if ((flags & 8) != 0) {
            // Reverse mode
            if (position - step < start) {
                // Without the loop bit, playback clamps to start, clears playing and still updates
                // the target once before returning.
                if ((flags & 4) == 0) {
                    position = start;
                    flags &= ~2; // stop
                    if (target != null) ((Object3D) target).animate(position);
                    return;
                }
                // Loop wrap
                position = step < end - start
                    ? position - step + end - start
                    : end;
            } else {
                position -= step;
            }
        } else {
            // Forward mode
            if (position + step > end) {
                // Same as reverse: without looping, playback stops exactly on end and the target
                // gets that final time.
                if ((flags & 4) == 0) {
                    position = end;
                    flags &= ~2; // stop
                    if (target != null) ((Object3D) target).animate(position);
                    return;
                }
                // Loop wrap
                if (step < end - start) {
                    // E.g. start 0, end 400, position 390 and step 20 wrap to 10.
                    position = position + step - end + start;
                } else {
                    // A step covering the whole clip or more would wrap past start again, so it
                    // pins to end.
                    position = end;
                }
            } else {
                position = position + step;
            }
        }

        // With no target, position still advances; only the scene update is skipped.
        if (target != null) {
            ((Object3D) target).animate(position);
        }
    }

    public final void setFrame(int frameIdx, boolean playForward, boolean looping) {
        if ((flags & 1) == 0) return;   // no animation data
        if (frameIdx >= table.clipStarts.length) return;
        if (frameIdx < 0) return;

        frameIndex = (short) frameIdx;
        // Table entries are frame numbers, and multiplying by 40 gives timeline units, e.g. clip
        // 5..10 becomes 200..400.
        int startVal = table.clipStarts[frameIdx] * frameSize;
        int endVal = table.clipEnds[frameIdx] * frameSize;
        start = startVal;
        end = endVal;
        position = (flags & 8) != 0 ? endVal : startVal; // reverse playback starts at end
        // Sets has-data and playing, plus loop when requested, and keeps only the reverse bit from
        // the old flags.
        flags = (looping ? 7 : 3) | (flags & 8);
        if (target != null) {
            ((Object3D) target).animate(position);
        }
    }

    public final boolean isPlaying() {
        return (flags & 2) != 0;
    }

    public final int getFrame() {
        // Integer division truncates, e.g. position 230 gives frame 5.
        return position / frameSize;
    }

    /**
     * Returns the first event of the current clip whose inclusive frame range holds the current
     * frame, or -1 when none does or there is no data.
     */
    public final int getSegmentIndex() {
        if ((flags & 1) == 0) return -1;
        int curFrame = position / frameSize;
        int subCount = table.getEventCount(frameIndex);
        for (int i = 0; i < subCount; i++) {
            int subStart = table.getEventStart(frameIndex, i);
            int subEnd = table.getEventEnd(frameIndex, i);
            if (curFrame >= subStart && curFrame <= subEnd) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike getSegmentIndex, ORs the flags of every matching event; no data gives -1 and no match
     * gives 0.
     */
    public final int getEventMask() {
        if ((flags & 1) == 0) return -1;
        int result = 0;
        int curFrame = position / frameSize;
        int subCount = table.getEventCount(frameIndex);
        for (int i = 0; i < subCount; i++) {
            int subStart = table.getEventStart(frameIndex, i);
            int subEnd = table.getEventEnd(frameIndex, i);
            if (curFrame >= subStart && curFrame <= subEnd) {
                result |= table.getEventFlags(frameIndex, i);
            }
        }
        return result;
    }

    public final void stop() {
        // Keeps position, so the target stays at its last time.
        flags &= ~2;
    }

    public final void reset() {
        // Rewinds to timeline 0, not to start, and leaves flags unchanged.
        position = 0;
        if (target != null) {
            ((Object3D) target).animate(0);
        }
    }
}
