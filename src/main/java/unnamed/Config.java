package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Sync record 0: the player's account on the game server and the game's version.
// Sent: account id (long), version (3 bytes). Received: the account id the server gives.
public final class Config extends SaveRecord {
    // -1 until the server has registered the player; until then only this record is sent
    public static long accountId = -1L;
    // When the game started; the events of Log are timed from it
    public static long startTime = System.currentTimeMillis();
    private static byte major;
    private static byte minor;
    private static byte patch;

    public static void setVersion(byte major, byte minor, byte patch) {
        Config.major = major;
        Config.minor = minor;
        Config.patch = patch;
    }

    public final String getStoreName() {
        return "TELEM_CONFIG";
    }

    // Keeps the account id from one run to the next
    final void store() {
        DataOutputStream out = openWriter();
        try {
            out.writeLong(accountId);
        } catch (IOException e) {
        }
        saveToStore();
        closeWriter();
    }

    public final void load() {
        if (loadFromStore() != null) {
            try {
                // Only the account id is kept across runs; the version always comes from
                // setVersion.
                accountId = openReader().readLong();
            } catch (IOException e) {
            }
            closeReader();
        }
    }

    final byte[] serialize() {
        DataOutputStream out = openWriter();
        try {
            // The 11 equals the bytes written after it: 8 for the account id and 3 for the
            // version.
            writeTagged(out, 0, 11);
            out.writeLong(accountId);
            out.writeByte(major);
            out.writeByte(minor);
            out.writeByte(patch);
            writeEnd(out);
        } catch (IOException e) {
        }
        byte[] result = writeBuffer.toByteArray();
        closeWriter();
        return result;
    }

    final boolean deserialize(byte[] data) {
        setReadBuffer(data);
        boolean ok = true;
        DataInputStream in = openReader();
        try {
            readTagged(in);
            // The id from the server replaces the local one. Only store() writes it into the
            // record store.
            accountId = in.readLong();
            readActions(in);
        } catch (IOException e) {
            // If readActions fails after the id was read, accountId keeps the new value even
            // though ok is false.
            ok = false;
        }
        closeReader();
        return ok;
    }
}
