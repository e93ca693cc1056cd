/*
 * Base for records persisted through the MIDP record store: each subclass names its store and
 * supplies serialize and deserialize. The buffers and streams are static and shared by every
 * subclass, so only one save or load can be in progress at a time. Saving runs openWriter,
 * writing, saveToStore, closeWriter; loading runs loadFromStore, openReader, reading, closeReader.
 * readActions decodes encoded actions and passes each to the shared ActionDispatcher and then to
 * the instance's own handler. getInstance keeps one lazily created object per slot.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public abstract class SaveRecord {
    static ByteArrayOutputStream writeBuffer = null;
    private static ByteArrayInputStream readBuffer = null;
    private static DataOutputStream writer = null;
    private static DataInputStream reader = null;

    private Screen screen;
    private static EventListener defaultHandler;
    private EventListener handler;
    
    private static SaveRecord[] instances = new SaveRecord[6];

    static {
        // Created once when the class loads and shared by every instance's readActions.
        defaultHandler = new ActionDispatcher();
    }
    
    public abstract String getStoreName();

    void store() {
    }

    public void load() {
    }

    abstract byte[] serialize();

    abstract boolean deserialize(byte[] data);

    public static final int parseInt(final String str) {
        return Integer.parseInt(str);
    }

    static void setReadBuffer(final byte[] data) {
        readBuffer = new ByteArrayInputStream(data);
    }

    /**
     * Replaces any previous buffer, so data written earlier and not yet saved is dropped.
     */
    static DataOutputStream openWriter() {
        writeBuffer = new ByteArrayOutputStream();
        writer = new DataOutputStream(writeBuffer);
        return writer;
    }

    static DataInputStream openReader() {
        reader = new DataInputStream(readBuffer);
        return reader;
    }

    /**
     * Close errors are ignored, and both fields are nulled in any case, so saveToStore needs a
     * fresh openWriter after this.
     */
    static void closeWriter() {
        try {
            if (writeBuffer != null) {
                writeBuffer.close();
            }
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
        } finally {
            writeBuffer = null;
            writer = null;
        }
    }

    static void closeReader() {
        try {
            if (readBuffer != null) {
                readBuffer.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (IOException e) {
        } finally {
            readBuffer = null;
            reader = null;
        }
    }

    /**
     * Needs a prior openWriter, because writeBuffer is read without a null check. A store with no
     * records gets the data through addRecord, which in a fresh store yields record ID 1; later
     * saves overwrite record 1. Record-store errors are swallowed, so a failed save is silent.
     */
    final void saveToStore() {
        final byte[] data = writeBuffer.toByteArray();

        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(getStoreName(), true);

            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
        
        // Closing sits in its own try so the store is released even when the write above failed.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Opens without creating, so a missing store or an unreadable record 1 leaves readBuffer null
     * and null is returned. On success, the same stream also stays in readBuffer for openReader.
     */
    final ByteArrayInputStream loadFromStore() {
        RecordStore store = null;
        readBuffer = null;
        try {
            store = RecordStore.openRecordStore(getStoreName(), false);
            final byte[] data = store.getRecord(1);
            readBuffer = new ByteArrayInputStream(data);
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        return readBuffer;
    }

    /**
     * Each tagged entry takes five bytes: the tag byte, then a big-endian four-byte int.
     */
    static void writeTagged(final DataOutputStream os, final int tag, final int value) throws IOException {
        os.writeByte(tag);
        os.writeInt(value);
    }

    /**
     * A single 0 byte ends a tagged list.
     */
    static void writeEnd(final DataOutputStream os) throws IOException {
        os.writeByte(0);
    }

    /**
     * The tag byte is discarded unchecked, so entries must be read in the order they were written.
     */
    static int readTagged(final DataInputStream is) throws IOException {
        is.readByte();
        return is.readInt();
    }
    
    /**
     * Stream layout: a signed count byte, then for each action an id byte, a short length and that
     * many bytes of text. A count of 0 returns without reading further.
     */
    public final void readActions(DataInputStream in) throws IOException {
        int count = in.readByte();
        if (count == 0) {
            return;
        }
        
        byte[][] actionData = new byte[count][];
        for (int i = 0; i < count; i++) {
            int action = in.readByte();
            int size = in.readShort();
            actionData[i] = new byte[size];
            in.read(actionData[i]);
            
            // arguments are separated by "|+]"
            String[] args;
            if (actionData[i] == null || actionData[i].length == 0) {
                args = new String[0];
            } else {
                // Bytes are decoded with the platform's default charset.
                String s = new String(actionData[i]);
                int pos = 0;
                Vector parts = new Vector();
                // "a|+]b" gives a and b, and "|+]a" gives an empty string then a. A trailing
                // separator adds no empty last argument, because the loop stops at the end of the
                // string.
                while (pos < s.length()) {
                    int nextSep = s.indexOf("|+]", pos);
                    String arg;
                    if (nextSep == -1) {
                        arg = s.substring(pos);
                        pos = s.length();
                    } else {
                        arg = s.substring(pos, nextSep);
                        pos = nextSep + "|+]".length();
                    }
                    parts.addElement(arg);
                }
                args = new String[parts.size()];
                for (int j = 0; j < args.length; j++) {
                    args[j] = (String) parts.elementAt(j);
                }
            }
            // The shared dispatcher sees each action before the optional instance handler.
            defaultHandler.onEvent(action, args);
            if (handler != null) {
                handler.onEvent(action, args);
            }
            // Each decoded action is echoed to standard output as Action<id>(arg, arg).
            System.out.print("Action" + action);
            System.out.print("(");
            for (int j = 0; j < args.length; j++) {
                System.out.print(args[j]);
                if (j != args.length - 1) {
                    System.out.print(", ");
                }
            }
            System.out.println(")");
        }
    }

    public final void setScreen(Screen s) {
        this.screen = s;
    }
    
    public final Screen getScreen() {
        return screen;
    }
    
    public final void setHandler(EventListener listener) {
        handler = listener;
    }
    
    /**
     * Creates the object on first request and returns the same one afterwards. Indexes 3 and 5
     * return null, and indexes outside 0..5 throw ArrayIndexOutOfBoundsException.
     */
    public static SaveRecord getInstance(int i) {
        if (instances[i] == null) {
            switch (i) {
                case 0:
                instances[i] = new Config();
                break;
                
                case 1:
                instances[i] = new Log();
                break;
                
                case 2:
                instances[i] = new DailyState();
                break;
                
                case 4:
                instances[i] = new NotesRecord();
                break;
            }
        }
        return instances[i];
    }
    
    
}
