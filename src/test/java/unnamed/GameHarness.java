package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Timer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.microedition.lcdui.Displayable;

import org.hamcrest.Matcher;
import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * Runs each test method beside the real MIDlet com.ea.nfsmw2.MonkeyApp, started as MicroEmulator's headless mode
 * (org.microemu.app.Headless) starts it: a 240x320 device, record stores in memory, the application properties of
 * nfsmw2.jad, the game loaded and instrumented by the emulator's MIDlet class loader. Each start has a new emulator and
 * class loader, so new statics, like a phone's new VM. The test class is loaded again by that class loader, so the test
 * reads the game's state (package-private too) directly. Test classes pass through the emulator's old ASM 3: no lambdas.
 */
public class GameHarness extends BlockJUnit4ClassRunner {
    /**
     * Negative key codes go straight to keyPressed; '0' to '9', '*' and '#' are their own
     * characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** A condition that waitFor tries once a frame. */
    public interface Until {
        boolean done();
    }

    /** Application properties over nfsmw2.jad's, for the starts of a test class (set in its @BeforeClass). */
    public static final Attributes properties = new Attributes();

    /**
     * False for the outer runner; true for the copy built inside the emulator, which runs the
     * method as JUnit does.
     */
    private final boolean inEmulator;

    public GameHarness(Class test) throws InitializationError {
        this(test, false);
    }

    private GameHarness(Class test, boolean inEmulator) throws InitializationError {
        super(test);
        this.inEmulator = inEmulator;
    }

    /**
     * Outer pass: each test method gets its own MIDlet start and runs on the test class as the
     * MIDlet's loader loaded it.
     */
    protected Statement methodBlock(final FrameworkMethod method) {
        if (inEmulator) {
            return super.methodBlock(method);
        }
        return new Statement() {
            public void evaluate() throws Throwable {
                // the emulator's log, the game's prints among it, without the emulator's class loading lines
                Logger.removeAllAppenders();
                Logger.addAppender(new LoggerAppender() {
                    public void append(LoggingEvent event) {
                        if (!String.valueOf(event.getMessage()).startsWith("Loading MIDlet class")) {
                            System.out.println(event.getMessage() + (event.hasData() ? " " + event.getFormatedData() : ""));
                            if (event.getThrowable() != null) {
                                event.getThrowable().printStackTrace(System.out);
                            }
                        }
                    }
                });
                // Started once per method, so no game state carries over from one test to the
                // next.
                Class test = start(getTestClass().getName(), null);
                try {
                    new GameHarness(test, true).methodBlock(new FrameworkMethod(test.getMethod(method.getName()))).evaluate();
                } finally {
                    // Always destroyed, even after a failure, so the next start finds no MIDlet
                    // running.
                    destroy();
                }
            }
        };
    }

    // Starts the MIDlet as Headless.main does and returns the test class as the MIDlet's class loader loads it
    private static Class start(String test, RecordStoreManager stores) throws Exception {
        Common emulator = (Common) field(new Headless(), Headless.class, "emulator");
        // Null on a first start; restart passes the stores of the MIDlet it ended.
        emulator.setRecordStoreManager(stores);
        // The root of the test classes, two levels above unnamed/GameHarness.class.
        File tests = new File(ClassLoader.getSystemResource("unnamed/GameHarness.class").toURI()).getParentFile().getParentFile();
        // the JAD: nfsmw2.jad, the test class's properties over its own
        File jad = File.createTempFile("nfsmw2", ".jad");
        jad.deleteOnExit();
        PrintWriter out = new PrintWriter(jad, "UTF-8");
        for (String line : Files.readAllLines(Paths.get("nfsmw2.jad"))) {
            // A line whose key the test class sets is dropped, and its value is written below; the
            // key is the text before the first ':'.
            if (properties.getValue(line.split(":")[0]) == null) {
                out.println(line);
            }
        }
        for (Object key : properties.keySet()) {
            out.println(key + ": " + properties.get(key));
        }
        out.close();
        // The delegating loader has the test classes on its classpath, so the loader that loads
        // the game also loads the tests.
        emulator.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--resizableDevice", "240", "320",
                "--appclassloader", "delegating", "--appclasspath", tests.getPath(),
                "--propertiesjad", jad.getPath(), "com.ea.nfsmw2.MonkeyApp")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        assertTrue("the MIDlet does not start", !ended());
        // the emulator's and JUnit's classes stay the parent's: only the game and the tests are the MIDlet loader's
        MIDletClassLoader loader = (MIDletClassLoader) MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        for (Class c : new Class[] {Common.class, Test.class, Matcher.class}) {
            JarFile jar = new JarFile(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()));
            for (Enumeration e = jar.entries(); e.hasMoreElements(); ) {
                String name = ((JarEntry) e.nextElement()).getName();
                if (name.endsWith(".class")) {
                    // The entry name without ".class", with '/' turned into '.', is the class
                    // name.
                    loader.disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
                }
            }
            jar.close();
        }
        // the tests' SMS hook: the one class the emulator's Connector finds (Class.forName), so the test's flag is its
        loader.disableClassPreporcessing("org.microemu.cldc.sms.Connection");
        // the tests' stand-in server, on the JDK's HTTP server, which the emulator's ASM cannot instrument
        loader.disableClassPreporcessing("syncserver.SyncServer");
        // Loaded by the MIDlet's loader, so the class returned sees the game's statics from this
        // start.
        return loader.loadClass(test);
    }

    // --- for the tests: the game as the player meets it ---

    private static int frames;
    private static BufferedImage screen;

    /** Presses and releases each key in turn, a frame apart (key codes: '0'..'9', '*', '#' or the constants above). */
    public static void press(int... keys) {
        // Two frames a key, so at most 200 ms a key while nothing is drawn.
        for (int i = 0; i < keys.length; i++) {
            hold(keys[i]);
            frames(1);
            release(keys[i]);
            frames(1);
        }
    }

    /** Puts a key down; it stays down until release. */
    public static void hold(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Lets the game draw n frames (40 ms each); waits at most 100 ms a frame while nothing is drawn. */
    public static synchronized void frames(int n) {
        listen();
        long end = System.currentTimeMillis() + 100L * n;
        // target is fixed on entry; only the repaint listener raises frames.
        for (int target = frames + n; frames < target && System.currentTimeMillis() < end; ) {
            try {
                // Waits of 20 ms, so the time limit is checked even when no repaint arrives; the
                // wait releases the class lock for the listener.
                GameHarness.class.wait(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits a frame at a time until the condition holds; fails the test after maxFrames frames. */
    public static void waitFor(String what, int maxFrames, Until until) {
        // Tried before the first frame, so a condition that already holds costs no frame.
        for (int i = 0; !until.done(); i++) {
            if (i == maxFrames) {
                fail("no " + what + " after " + maxFrames + " frames");
            }
            frames(1);
        }
    }

    /** The game's MIDlet has ended: it called notifyDestroyed and the emulator shows its launcher. */
    public static boolean ended() {
        return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
    }

    /** The Displayable on the device's screen. */
    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** The last frame drawn on the 240x320 screen. */
    public static synchronized BufferedImage image() {
        listen();
        return screen;
    }

    /**
     * Ends the MIDlet as the phone does (destroyApp) unless it has ended, starts it anew in a new emulator (new statics)
     * with the same record stores, and runs there the public method named then of a new instance of the test's class:
     * the rest of the test (call restart last).
     */
    public static void restart(Object test, String then) throws Exception {
        // Taken before destroy, so the new emulator opens the same records.
        RecordStoreManager stores = ((Common) MIDletBridge.getMicroEmulator()).getRecordStoreManager();
        destroy();
        Class type = start(test.getClass().getName(), stores);
        try {
            // A new instance of the newly loaded class: fields and statics set before the restart
            // are not seen.
            type.getMethod(then).invoke(type.getConstructor().newInstance());
        } catch (InvocationTargetException e) {
            // The cause is rethrown, so an assertion failure reports as itself and not wrapped.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** A field of the game, private or inherited ones too: of owner, or a static one when owner is a Class. */
    public static Object read(Object owner, String name) {
        // For a Class owner, field is given null as the instance and reads the static.
        return owner instanceof Class ? field(null, (Class) owner, name) : field(owner, owner.getClass(), name);
    }

    private static void destroy() throws Exception {
        // A MIDlet that has ended by itself is not destroyed a second time.
        if (!ended()) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        for (int i = 0; !ended(); i++) {
            // At most 500 tries of 20 ms, about 10 seconds.
            assertTrue("the MIDlet does not end", i < 500);
            Thread.sleep(20);
        }
        // the emulator's input thread and timer end with it
        InputMethod input = ((EmulatorContext) field(MIDletBridge.getMicroEmulator(), Common.class, "emulatorContext")).getDeviceInputMethod();
        input.dispose();
        ((Timer) field(input, J2SEInputMethod.class, "keyReleasedDelayTimer")).cancel();
    }

    private static void listen() {
        // screen also marks that the listener has been added, so it is added only once.
        if (screen != null) {
            return;
        }
        screen = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        EmulatorContext context = (EmulatorContext) field(MIDletBridge.getMicroEmulator(), Common.class, "emulatorContext");
        context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                // The same lock as frames() and image(), so the count, the copy and the notify
                // reach the waiting test together.
                synchronized (GameHarness.class) {
                    screen.getGraphics().drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
                    frames++;
                    GameHarness.class.notifyAll();
                }
            }
        });
    }

    private static Object field(Object owner, Class type, String name) {
        // Walks up the superclasses, so inherited private fields are found; the first match from
        // the subclass up wins.
        for (Class t = type; t != null; t = t.getSuperclass()) {
            for (Field field : t.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    try {
                        field.setAccessible(true);
                        return field.get(owner);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type);
    }
}
