package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import com.ea.nfsmw2.MonkeyApp;

import syncserver.SyncServer;

// The server jobs (J16-J18) against the stand-in server, in the game as MonkeyApp builds it, from its main menu
@RunWith(ServerSyncTest.InEmulator.class)
public class ServerSyncTest {

    private GameEngine engine;
    private SyncServer server;

    @Before
    public void startGame() {
        GameEngine.init(new MonkeyApp());
        engine = GameEngine.getInstance();
        GameEngine.setFlagsAndScreen(0, -1);
        engine.updateGame(20);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(String... options) throws Exception {
        server = new SyncServer(new URL(ResourceIds.saveUrl).getPort(), options);
    }

    // Runs the game's frames while its network screens work; returns the screen then shown (null: none)
    private Screen frames() throws InterruptedException {
        int i = 0;
        do {
            engine.updateGame(20);
            Thread.sleep(10);
        } while (++i < 500 && TaskQueue.hasPending() && (TaskQueue.current == null
                || TaskQueue.current instanceof ConnectScreen && TaskQueue.current.exitCode != 1));
        return TaskQueue.current;
    }

    @Test
    public void uploadsTheTelemetryAndTheRecords() throws Exception {
        startServer();
        engine.ownCar((byte) 1, true);
        engine.saveManager.save();
        assertNull(frames());
        assertNotEquals(-1L, Config.accountId);
        assertArrayEquals(new int[] {0, 1, 2, 4}, server.receivedTypes);
        assertTrue(Arrays.asList(server.receivedEvents).containsAll(Arrays.asList("1", "6 Nissan 350Z")));
        assertEquals(0, Log.events.size());
    }

    @Test
    public void showsTheServersMessageUntilClosed() throws Exception {
        startServer("--message", "News", "Race tonight");
        engine.saveManager.save();
        assertEquals("Race tonight", frames().message.toString());
        engine.keyPressed(-6);
        assertNull(frames());
    }

    @Test
    public void showsTheNotes() throws Exception {
        startServer("--notes", "New tracks soon");
        engine.saveManager.save();
        assertEquals("New tracks soon", frames().message.toString());
        engine.keyPressed(-6);
        frames();
    }

    @Test
    public void showsPaysAndSavesTheLotteryPrize() throws Exception {
        startServer("--lottery", "1", "3");
        int cash = GameEngine.getCash();
        engine.saveManager.save();
        assertEquals(GameEngine.getText(301) + "300!", frames().message.toString());
        engine.keyPressed(-6);
        frames();
        assertEquals(cash + 300, GameEngine.getCash());
        // a new start of the game reads the cash saved
        GameEngine.addCash(-cash - 300);
        startGame();
        assertEquals(cash + 300, GameEngine.getCash());
    }

    @Test
    public void offersARetryWhenTheServerIsUnreachable() throws Exception {
        engine.saveManager.save();
        assertEquals("Action fail!|Do you want try again?", frames().message.toString());
        startServer();
        engine.keyPressed(-6);
        assertNull(frames());
        assertNotNull(server.receivedTypes);
        server.stop();
        server = null;
        engine.saveManager.save();
        assertEquals(1, frames().exitCode);
        engine.keyPressed(-7);
        assertNull(frames());
    }

    @Test
    public void cancelsWhileConnecting() throws Exception {
        // a server that takes the request and never answers
        ServerSocket silent = new ServerSocket(new URL(ResourceIds.saveUrl).getPort(), 1, InetAddress.getLoopbackAddress());
        engine.saveManager.save();
        engine.updateGame(20);
        engine.updateGame(20);
        assertTrue(TaskQueue.current.message.toString().startsWith("Connecting"));
        engine.keyPressed(-7);
        assertNull(frames());
        // the dropped request ends when its server goes
        silent.close();
        for (int i = 0; i < 500 && NetworkRequest.getState() != 3; i++) {
            Thread.sleep(10);
        }
    }

    // Runs the tests on the game's classes as MicroEmulator loads a MIDlet's (instrumented, so that they read their
    // resources through the emulator), on its default device without a display, with RMS in memory and the
    // MIDlet's Sync-URL at a free port of this machine
    public static class InEmulator extends BlockJUnit4ClassRunner {
        private static Common emulator;

        public InEmulator(Class test) throws Exception {
            super(load(test));
        }

        private static Class load(Class test) throws Exception {
            ServerSocket free = new ServerSocket(0);
            final String url = "http://127.0.0.1:" + free.getLocalPort() + "/";
            free.close();
            final Object[] parts = {new NoUiDisplayComponent(), new J2SEInputMethod(), null, new J2SEFontManager()};
            EmulatorContext context = (EmulatorContext) Proxy.newProxyInstance(test.getClassLoader(),
                    new Class[] {EmulatorContext.class}, new InvocationHandler() {
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            int part = Arrays.asList("getDisplayComponent", "getDeviceInputMethod", "getDeviceDisplay",
                                    "getDeviceFontManager").indexOf(method.getName());
                            return part >= 0 ? parts[part] : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                        }
                    });
            parts[2] = new J2SEDeviceDisplay(context);
            emulator = new Common(context) {
                public String getAppProperty(String key) {
                    return key.equals("Sync-URL") ? url : super.getAppProperty(key);
                }
            };
            emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            // the MIDlet's classes (and these tests, which use them); the emulator's, JUnit's and the server's are
            // the parent's
            MIDletClassLoader loader = new MIDletClassLoader(test.getClassLoader()) {
                protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    if (!name.startsWith("unnamed.") && !name.startsWith("com.ea.")) {
                        return getParent().loadClass(name);
                    }
                    return super.loadClass(name, resolve);
                }
            };
            loader.addURL(test.getProtectionDomain().getCodeSource().getLocation());
            loader.addURL(GameEngine.class.getProtectionDomain().getCodeSource().getLocation());
            return loader.loadClass(test.getName());
        }

        // this emulator again, should other tests have started one since
        public void run(RunNotifier notifier) {
            MIDletBridge.setMicroEmulator(emulator);
            DeviceFactory.setDevice(emulator.getDevice());
            MIDletResourceLoader.classLoader = getTestClass().getJavaClass().getClassLoader();
            super.run(notifier);
        }
    }
}
