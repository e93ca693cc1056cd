package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Sync record 2: the lottery. Received: the prize (item, 1..GameLotteryScreen.PRIZE_CASH.length, 0 = nothing),
// its quantity and the two soft-key labels of the popup; the result goes to the record's screen, and
// LotteryHandler shows that screen and pays the prize on the server's actions.
public final class DailyState extends SaveRecord {
    public static String leftLabel;
    public static String rightLabel;
    public static int selectedItem;
    public static int quantity;

    public DailyState() {
        setHandler(new LotteryHandler());
    }

    public final String getStoreName() {
        return "TELEM_LOTTERY";
    }

    final byte[] serialize() {
        DataOutputStream out = openWriter();
        try {
            // Only the tag goes out, with a size of 0: this record sends no payload.
            writeTagged(out, 2, 0);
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
            // The reply is read in this order: item and quantity as ints, then the left and right
            // labels as UTF strings.
            selectedItem = in.readInt();
            quantity = in.readInt();
            leftLabel = in.readUTF();
            rightLabel = in.readUTF();
            LotteryScreen screen = (LotteryScreen) getScreen();
            // The result reaches the screen before the server's actions are read. No screen means
            // nothing is shown here.
            if (screen != null) {
                screen.showResult(selectedItem, quantity);
            }
            readActions(in);
        } catch (IOException e) {
            ok = false;
        }
        closeReader();
        return ok;
    }
}
