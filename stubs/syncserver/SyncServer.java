// Stand-in for the game's server (the MIDlet's "Sync-URL"): a small HTTP server on this machine that reads the records
// the game posts (SaveManager.save) and answers in the format SaveManager.restore reads, with the actions it was given
// at its start (a message, notes, a lottery prize), each sent once, or none.
// Start: java -cp target/nfsmw2.jar syncserver.SyncServer <port, 0 = any free> [--message TITLE TEXT] [--notes TEXT]
//        [--lottery ITEM QUANTITY]
package syncserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SyncServer implements HttpHandler {

    private HttpServer http;
    private String[] message;
    private String notes;
    private int[] lottery;
    private long nextAccount = 1;

    // the last upload: its record types, in order, and the telemetry events of its record 1 ("type" or "type label")
    public volatile int[] receivedTypes;
    public volatile String[] receivedEvents;

    public SyncServer(int port, String[] options) throws IOException {
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals("--message")) {
                message = new String[] {options[++i], options[++i]};
            } else if (options[i].equals("--notes")) {
                notes = options[++i];
            } else if (options[i].equals("--lottery")) {
                lottery = new int[] {Integer.parseInt(options[++i]), Integer.parseInt(options[++i])};
            } else {
                throw new IllegalArgumentException("unknown option " + options[i]);
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        String[] options = new String[args.length - 1];
        System.arraycopy(args, 1, options, 0, options.length);
        SyncServer server = new SyncServer(Integer.parseInt(args[0]), options);
        System.out.println("Sync server: the game's Sync-URL is http://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        byte[] reply = answer(new DataInputStream(exchange.getRequestBody()));
        exchange.sendResponseHeaders(200, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    // Both ways: u8 0, u8 n, n x s32 record length, the n records. A record posted: u8 type, s32 length, payload, u8 0;
    // a record answered: u8 type, s32 length, payload, the actions (see writeRecord).
    private byte[] answer(DataInputStream in) throws IOException {
        in.readByte();
        int n = in.readUnsignedByte();
        for (int i = 0; i < n; i++) {
            in.readInt();
        }
        int[] types = new int[n];
        String[] events = new String[0];
        Vector replies = new Vector();
        for (int i = 0; i < n; i++) {
            types[i] = in.readByte();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            in.readByte();
            DataInputStream record = new DataInputStream(new ByteArrayInputStream(payload));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            switch (types[i]) {
            case 0:
                // Config: the account id (-1 = not registered: the server gives it one) and the version; the message
                long account = record.readLong();
                if (account == -1L) {
                    account = nextAccount++;
                }
                System.out.println("account " + account + ", version " + record.readByte() + "." + record.readByte()
                        + "." + record.readByte());
                out.writeLong(account);
                if (message != null) {
                    writeRecord(replies, 0, bytes, new int[] {0}, new String[] {"0|+]" + message[0] + "|+]" + message[1]});
                    message = null;
                } else {
                    writeRecord(replies, 0, bytes, new int[0], new String[0]);
                }
                break;
            case 1:
                // Log: the telemetry events (s16 count, each s16 type, s32 ms since start, s16 length, label);
                // action 1 tells the game they arrived, and it clears them
                events = new String[record.readShort()];
                for (int j = 0; j < events.length; j++) {
                    events[j] = "" + record.readShort();
                    record.readInt();
                    byte[] label = new byte[record.readShort()];
                    record.readFully(label);
                    if (label.length > 0) {
                        events[j] += " " + new String(label, "UTF-8");
                    }
                    System.out.println("event " + events[j]);
                }
                writeRecord(replies, 1, bytes, new int[] {1}, new String[] {""});
                break;
            case 2:
                // DailyState: the lottery prize (s32 item, s32 quantity, the popup's soft keys), shown by action 0 "2"
                // and paid by action 2
                if (lottery != null) {
                    out.writeInt(lottery[0]);
                    out.writeInt(lottery[1]);
                    out.writeUTF("OK");
                    out.writeUTF("");
                    writeRecord(replies, 2, bytes, new int[] {0, 2}, new String[] {"2", ""});
                    lottery = null;
                }
                break;
            case 4:
                // NotesRecord: the notes, shown by action 0 "1"
                if (notes != null) {
                    out.write(notes.getBytes("UTF-8"));
                    writeRecord(replies, 4, bytes, new int[] {0}, new String[] {"1"});
                    notes = null;
                }
                break;
            }
        }
        receivedTypes = types;
        receivedEvents = events;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(replies.size());
        for (int i = 0; i < replies.size(); i++) {
            out.writeInt(((byte[]) replies.elementAt(i)).length);
        }
        for (int i = 0; i < replies.size(); i++) {
            out.write((byte[]) replies.elementAt(i));
        }
        return bytes.toByteArray();
    }

    // An answered record: u8 type, s32 payload length, the payload, u8 action count, each action u8 action, s16 size,
    // its arguments joined by "|+]"
    private static void writeRecord(Vector replies, int type, ByteArrayOutputStream payload, int[] actions,
            String[] args) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(type);
        out.writeInt(payload.size());
        payload.writeTo(out);
        out.writeByte(actions.length);
        for (int i = 0; i < actions.length; i++) {
            byte[] arg = args[i].getBytes("UTF-8");
            out.writeByte(actions[i]);
            out.writeShort(arg.length);
            out.write(arg);
        }
        replies.addElement(bytes.toByteArray());
    }
}
