// Test hook, in the test sources only: MicroEmulator's Connector opens "sms://..." through the class of this name. It
// gives an SMS channel only while a test's own call has set paid (a purchase then counts as paid); otherwise it fails as
// the plain emulator does, and every purchase stays unpaid. It counts the tries and keeps the messages sent.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * One class is both the connection and its message; newMessage returns a new instance that keeps
 * the address and text.
 */
public class Connection implements ClosedConnection, MessageConnection, TextMessage {
    public static volatile boolean paid;
    public static volatile int tries;
    /**
     * Filled on the SmsSender thread while its own lock is held; read it under that lock.
     */
    public static final List sent = new ArrayList();

    private String address;
    private String text;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // Counted before the paid check, so failed tries count too.
        tries++;
        if (!paid) {
            throw new IOException("SMS not available (stand-in: not paid)");
        }
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Connection();
    }

    public void send(Message message) {
        synchronized (sent) {
            // Each entry is the message's address and text, joined by one space.
            sent.add(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
        }
    }

    public void close() {
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }

    public String getPayloadText() {
        return text;
    }
}
