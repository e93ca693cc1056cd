/*
 * Loads the animation clip table from resource 0 and answers per-clip queries by clip index;
 * createTrack hands this table to each new AnimTrack. load has to succeed before any getter is
 * used, because the getters index arrays that stay null until then.
 */
package unnamed;

import java.io.DataInputStream;

// The animation clips (resource 0): per clip its start and end frame and its events, each a frame range with flags
public final class ClipTable
{
    /**
     * Start and end frame of each clip, indexed by clip id in file order; package-visible, unlike
     * the event arrays.
     */
    short[] clipStarts;
    short[] clipEnds;
    
    // Per clip: its events' start frames, end frames and flags
    private short[][] eventStarts;
    private short[][] eventEnds;
    private byte[][] eventFlags;
    
    /**
     * Stream layout: clip count (short), then per clip its start, end and event count (shorts),
     * then per event its start and end (shorts) and a flags byte.
     */
    public final boolean load(ResourceCache resources) {
        try {
            DataInputStream dis = new DataInputStream(resources.getResourceStream(0));
            short count = dis.readShort();
            short[] starts = new short[count];
            short[] ends = new short[count];
            short[][] evStarts = new short[count][];
            short[][] evEnds = new short[count][];
            byte[][] evFlags = new byte[count][];
            for (int i = 0; i < count; i++) {
                int events;
                starts[i] = dis.readShort();
                ends[i] = dis.readShort();
                // A zero or negative count leaves the clip's event arrays null, which
                // getEventCount reports as 0.
                events = dis.readShort();
                if (events > 0) {
                    evStarts[i] = new short[events];
                    evEnds[i] = new short[events];
                    evFlags[i] = new byte[events];
                    for (int j = 0; j < events; j++) {
                        evStarts[i][j] = dis.readShort();
                        evEnds[i][j] = dis.readShort();
                        evFlags[i][j] = dis.readByte();
                    }
                }
            }
            dis.close();
            // The fields are set only after the whole stream has been read, so a read that fails
            // part way returns false and keeps the previous tables.
            clipStarts = starts;
            clipEnds = ends;
            eventStarts = evStarts;
            eventFlags = evFlags;
            eventEnds = evEnds;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    public final AnimTrack createTrack() {
        return new AnimTrack(this);
    }
    
    public final int getEventCount(int clip) {
        // Clips without events have a null entry rather than an empty array.
        if (eventStarts[clip] == null) {
            return 0;
        }
        return eventStarts[clip].length;
    }
    
    public final int getEventStart(int clip, int index) {
        return eventStarts[clip][index];
    }
    
    public final int getEventEnd(int clip, int index) {
        return eventEnds[clip][index];
    }
    
    public final int getEventFlags(int clip, int index) {
        return eventFlags[clip][index];
    }
}
