/*
 * Checks the byte format of two sync records against hand-written streams. The first is the Config
 * record's registration request and the reply that sets the account id. The second is the lottery
 * record's reply, whose one action is queued and shown only after a TaskQueue tick. Each message
 * starts with the record's type byte and an int length.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SyncRecordTest {

    @Test
    public void registrationSendsAccountAndVersionAndTakesTheServersId() throws Exception {
        Config config = (Config) SaveManager.getRecord(0);
        Config.accountId = -1L;
        Config.setVersion((byte) 1, (byte) 2, (byte) 3);
        // Length 11 covers the long account id (8) and three version bytes. The request carries
        // the -1 id set above, then version 1.2.3, which reads back as 0x010203.
        DataInputStream sent = new DataInputStream(new ByteArrayInputStream(config.serialize()));
        assertEquals(0, sent.readByte());
        assertEquals(11, sent.readInt());
        assertEquals(-1L, sent.readLong());
        assertEquals(0x010203, sent.readUnsignedByte() << 16 | sent.readUnsignedByte() << 8 | sent.readUnsignedByte());
        assertEquals(0, sent.readByte());

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeByte(0);
        // Length 8 is the long id alone; the byte after it is the action count.
        out.writeInt(8);
        out.writeLong(4711L);
        out.writeByte(0); // no actions
        assertTrue(config.deserialize(reply.toByteArray()));
        assertEquals(4711L, Config.accountId);
    }

    @Test
    public void lotteryResultIsShownOnTheRecordsScreen() throws Exception {
        SaveManager.textStyles = new Object[3];
        SaveRecord lottery = SaveManager.getRecord(2);
        LotteryScreen screen = new LotteryScreen();
        lottery.setScreen(screen);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(reply);
        out.writeByte(2);
        // Length 14 is two ints (8), writeUTF of "OK" (2 + 2) and writeUTF of the empty string
        // (2).
        out.writeInt(14);
        out.writeInt(1);
        out.writeInt(3);
        out.writeUTF("OK");
        out.writeUTF("");
        out.writeByte(1); // one action: 0 "2" = show the lottery screen
        // Each action is a type byte, a short length and that many bytes.
        out.writeByte(0);
        out.writeShort(1);
        out.writeByte('2');
        assertTrue(lottery.deserialize(reply.toByteArray()));
        assertEquals(1, DailyState.selectedItem);
        assertEquals(3, DailyState.quantity);
        // The action runs only on the queue's tick, which makes the screen current; its message is
        // built from item 1 and quantity 3.
        TaskQueue.tick();
        assertSame(screen, TaskQueue.current);
        assertEquals("Congratulations!|You got ITEM [1] x 3!", screen.message.toString());
    }
}
