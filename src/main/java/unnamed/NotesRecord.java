/*
 * Persistence record for a notes string under its own store name. The SaveRecord base supplies the
 * writer and reader buffers and the tagged read and write helpers used here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Stores notes
public final class NotesRecord extends SaveRecord {
    public String notes;

    public NotesRecord() {
        setHandler(new NotesHandler());
    }

    public final String getStoreName() {
        return "TELT_NOTES";
    }

    final byte[] serialize() {
        DataOutputStream dos = openWriter();
        try {
            writeTagged(dos, 4, 0);
            writeEnd(dos);
        } catch (IOException ignored) {}
        byte[] result = writeBuffer.toByteArray();
        closeWriter();
        return result;
    }

    final boolean deserialize(byte[] rawData) {
        setReadBuffer(rawData);
        boolean ok = true;
        DataInputStream dis = openReader();
        try {
            // readTagged yields the byte count of the notes text.
            int notesLen = readTagged(dis);
            byte[] buf = new byte[notesLen];
            int bytesRead = dis.read(buf);
            // At end of stream read gives -1, and then the whole zero-filled buffer is used; a
            // shorter read keeps only the bytes read.
            if (bytesRead == -1) {
                bytesRead = buf.length;
            }
            this.notes = new String(buf, 0, bytesRead);
            readActions(dis);
        } catch (IOException ignored) {
            // closeReader still runs after an IOException.
            ok = false;
        }
        closeReader();
        return ok;
    }
}
