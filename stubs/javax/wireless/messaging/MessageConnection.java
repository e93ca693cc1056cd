// Stand-in for the phone's JSR-120 SMS API. MicroEmulator has no sms: connection, so Connector.open("sms://...")
// fails and every purchase stays unpaid.
package javax.wireless.messaging;

import java.io.IOException;
import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
