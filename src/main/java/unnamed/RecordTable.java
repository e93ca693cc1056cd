package unnamed;

import java.io.DataInputStream;

public final class RecordTable
{
    short[] entryKeys;
    short[] entryFlags;
    
    // Per entry: sub keys, sub flags and sub font bytes
    private short[][] resKeys;
    private short[][] resFlags;
    private byte[][] resFonts;
    
    public final boolean load(ResourceCache caches) {
        try {
            DataInputStream dis = new DataInputStream(caches.getResourceStream(0));
            short countA = dis.readShort();
            short[] keysA = new short[countA];
            short[] flagsA = new short[countA];
            short[][] keysB = new short[countA][];
            short[][] flagsB = new short[countA][];
            byte[][] fontsB = new byte[countA][];
            for (int i = 0; i < countA; i++) {
                int subCount;
                keysA[i] = dis.readShort();
                flagsA[i] = dis.readShort();
                subCount = dis.readShort();
                if (subCount > 0) {
                    keysB[i] = new short[subCount];
                    flagsB[i] = new short[subCount];
                    fontsB[i] = new byte[subCount];
                    for (int j = 0; j < subCount; j++) {
                        keysB[i][j] = dis.readShort();
                        flagsB[i][j] = dis.readShort();
                        fontsB[i][j] = dis.readByte();
                    }
                }
            }
            dis.close();
            entryKeys = keysA;
            entryFlags = flagsA;
            resKeys = keysB;
            resFonts = fontsB;
            resFlags = flagsB;
        }
        catch (Throwable ex) {
            ex.printStackTrace();
            return false;
        }
        return true;
    }
    
    public final AnimTrack createCursor() {
        return new AnimTrack(this);
    }
    
    public final int getSubCount(int key) {
        if (resKeys[key] == null) {
            return 0;
        }
        return resKeys[key].length;
    }
    
    public final int getSubKey(int key, int index) {
        return resKeys[key][index];
    }
    
    public final int getSubFlags(int key, int index) {
        return resFlags[key][index];
    }
    
    public final int getSubFonts(int key, int index) {
        return resFonts[key][index];
    }
}
