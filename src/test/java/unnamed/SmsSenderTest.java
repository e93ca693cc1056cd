/*
 * Checks that SmsSender aborts a purchase when the emulator gives no SMS number. A MicroEmulator
 * proxy that answers null to every call is installed, and the test polls the sender's confirmed
 * field and its static aborted flag.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class SmsSenderTest {

    @Test
    public void purchaseAbortsWithoutAnSmsChannel() throws Exception {
        // an emulator without JAD properties, so no SMS number either
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> null));
        MIDlet midlet = new MIDlet() {
            protected void startApp() {
            }

            protected void pauseApp() {
            }

            protected void destroyApp(boolean unconditional) {
            }
        };
        SmsSender sms = new SmsSender(midlet);
        sms.startSms(2, "01", "01");
        // At most 100 polls of 20 ms, about 2 s. Either flag ends the wait early, and the asserts
        // then tell which one was set.
        for (int i = 0; i < 100 && !sms.confirmed && !SmsSender.aborted; i++) {
            Thread.sleep(20);
        }
        assertTrue(SmsSender.aborted);
        assertFalse(sms.confirmed);
    }
}
