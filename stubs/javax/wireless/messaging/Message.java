// Stand-in for the phone's JSR-120 SMS API. MicroEmulator has no sms: connection, so Connector.open("sms://...")
// fails and every purchase stays unpaid.
package javax.wireless.messaging;

public interface Message {

    void setAddress(String address);

    String getAddress();
}
