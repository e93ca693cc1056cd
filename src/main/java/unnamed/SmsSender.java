package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends the SMS of a purchase on its own thread. Every request ends with confirmed (the message went out)
// or aborted (it did not). The service number is the MIDlet's "SMS-Number" property; "SMS-Mode" 1 selects
// mode 1, where the message is the product number, else mode 0, where it is the product number and its code.
public final class SmsSender implements Runnable {
    public volatile boolean confirmed;
    /**
     * Static, so every sender shares it; a send on any sender clears it.
     */
    public static volatile boolean aborted;
    private MIDlet midlet;
    private int mode;
    private String message;

    public SmsSender(MIDlet midlet) {
        this.midlet = midlet;
        mode = "1".equals(midlet.getAppProperty("SMS-Mode")) ? 1 : 0;
    }

    public final int getMode() {
        return mode;
    }

    // Mode 0: price is what the caller charges for this message; it is not part of the message
    public final void startSms(int price, String product, String code) {
        send(product + code);
    }

    // Mode 1
    public final void startSms(int product) {
        send(String.valueOf(product));
    }

    private void send(String text) {
        // Both flags are cleared before the thread starts, so the caller sees neither until this
        // request ends.
        confirmed = false;
        aborted = false;
        message = text;
        new Thread(this).start();
    }

    public final void run() {
        String address = "sms://" + midlet.getAppProperty("SMS-Number");
        Connection c = null;
        try {
            MessageConnection connection = (MessageConnection) Connector.open(address);
            c = connection;
            TextMessage sms = (TextMessage) connection.newMessage("text");
            sms.setAddress(address);
            sms.setPayloadText(message);
            connection.send(sms);
            // Set only once send returns; any exception from open on sets aborted instead, so
            // exactly one flag ends up set.
            confirmed = true;
        } catch (Exception e) {
            aborted = true;
        } finally {
            // c stays null when open fails, so there is nothing to close; a failing close leaves
            // the outcome unchanged.
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
