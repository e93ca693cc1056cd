/*
 * Runs the game's Online sync against a SyncServer listening on the port of the MIDlet's Sync-URL.
 * Each test starts from the main menu with Online selected, then starts the server with options
 * that choose its reply. online() presses FIRE and waits until the game's queued network screens
 * settle. The tests check what the server received, which message screen appears, what is saved,
 * and how retries and cancels behave. The last two tests replace the server with bare sockets to
 * control when, or whether, a request is answered.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import syncserver.SyncServer;

// Syncing with the stand-in server, chosen by the main menu's Online item; the MIDlet's Sync-URL
// is a free port of this machine
@RunWith(GameHarness.class)
public class ServerSyncTest {

    private SyncServer server;

    @BeforeClass
    public static void syncUrl() throws Exception {
        // Binding port 0 gets a free port from the system. The socket is closed straight away so
        // that the server started later can bind to that port.
        ServerSocket free = new ServerSocket(0);
        properties.putValue("Sync-URL", "http://127.0.0.1:" + free.getLocalPort() + "/");
        free.close();
    }

    @AfterClass
    public static void noSyncUrl() {
        // Clearing the static properties after the class keeps other test classes from seeing this
        // Sync-URL.
        properties.clear();
    }

    @Before
    public void selectOnline() {
        waitFor("main menu", 150, new Until() {
            public boolean done() {
                return GameScreen.state == 6 && GameEngine.isTransitionDone();
            }
        });
        // Ten rows down from the menu's starting row is Online, text 116.
        for (int i = 0; i < 10; i++) {
            press(DOWN);
        }
        assertEquals(116, GameEngine.getSelectedItem((short[]) read(GameScreen.instance, "menu")));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer(String... options) throws Exception {
        // The port comes from SyncSettings.saveUrl, the address the game sends its requests to.
        server = new SyncServer(new URL(SyncSettings.saveUrl).getPort(), options);
    }

    // Chooses Online; returns the screen shown once the game's network screens have worked (null: none)
    private static Screen online() {
        press(FIRE);
        // FIRE only queues the network screens, so this first waits for the queue to have a
        // pending task.
        waitFor("network screen", 20, new Until() {
            public boolean done() {
                return TaskQueue.hasPending();
            }
        });
        return shown();
    }

    private static Screen shown() {
        frames(1);
        // Done when nothing is pending, or when a screen is up that is not a ConnectScreen still
        // working. A ConnectScreen whose exitCode is 1 counts as shown, and the unreachable-server
        // test relies on that. The result is null when no screen is left.
        waitFor("end of the network screens", 500, new Until() {
            public boolean done() {
                Screen current = TaskQueue.current;
                return !TaskQueue.hasPending() || current != null
                        && !(current instanceof ConnectScreen && current.exitCode != 1);
            }
        });
        return TaskQueue.current;
    }

    @Test
    public void uploadsTheTelemetryAndTheRecords() throws Exception {
        startServer();
        // Owning a car makes it one of the uploaded events. After the upload, the server must have
        // seen record types 0, 1, 2 and 4, and the game's event log must be empty.
        GameEngine.getInstance().ownCar((byte) 1, true);
        assertNull(online());
        assertNotEquals(-1L, Config.accountId);
        assertArrayEquals(new int[] {0, 1, 2, 4}, server.receivedTypes);
        assertTrue(Arrays.asList(server.receivedEvents).containsAll(Arrays.asList("1", "6 Nissan 350Z")));
        assertEquals(0, Log.events.size());
    }

    @Test
    public void showsTheServersMessageUntilClosed() throws Exception {
        startServer("--message", "News", "Race tonight");
        assertEquals("Race tonight", online().message.toString());
        // SOFT_LEFT closes the message, after which no screen remains.
        press(SOFT_LEFT);
        assertNull(shown());
    }

    @Test
    public void showsTheNotes() throws Exception {
        startServer("--notes", "New tracks soon");
        assertEquals("New tracks soon", online().message.toString());
        press(SOFT_LEFT);
        shown();
    }

    @Test
    public void showsPaysAndSavesTheLotteryPrize() throws Exception {
        startServer("--lottery", "1", "3");
        int cash = GameEngine.getCash();
        // The prize shows as text 301 followed by the amount; option 1 and 3 give 300.
        assertEquals(GameEngine.getText(301) + "300!", online().message.toString());
        press(SOFT_LEFT);
        shown();
        assertEquals(cash + 300, GameEngine.getCash());
        // the game's loader (as at its start) reads the cash saved
        GameEngine.addCash(-cash - 300);
        Method load = GameEngine.class.getDeclaredMethod("loadProgress");
        load.setAccessible(true);
        load.invoke(GameEngine.getInstance());
        assertEquals(cash + 300, GameEngine.getCash());
    }

    @Test
    public void offersARetryWhenTheServerIsUnreachable() throws Exception {
        // No server is running yet, so the request fails and the retry prompt appears.
        assertEquals("Action fail!|Do you want try again?", online().message.toString());
        startServer();
        // SOFT_LEFT retries, this time against the server just started, and the sync completes.
        press(SOFT_LEFT);
        assertNull(shown());
        assertNotNull(server.receivedTypes);
        server.stop();
        server = null;
        // Once the server has stopped, the next attempt stops on a ConnectScreen with exitCode 1,
        // and SOFT_RIGHT declines the retry.
        assertEquals(1, online().exitCode);
        press(SOFT_RIGHT);
        assertNull(shown());
    }

    @Test
    public void cancelsWhileConnecting() throws Exception {
        // a server that takes the request and never answers
        ServerSocket silent = new ServerSocket(new URL(SyncSettings.saveUrl).getPort(), 1, InetAddress.getLoopbackAddress());
        press(FIRE);
        waitFor("connecting", 20, new Until() {
            public boolean done() {
                return TaskQueue.current != null && TaskQueue.current.message != null;
            }
        });
        assertTrue(TaskQueue.current.message.toString().startsWith("Connecting"));
        // SOFT_RIGHT cancels while the game is still connecting, and no screen remains.
        press(SOFT_RIGHT);
        assertNull(shown());
        // the dropped request ends when its server goes
        silent.close();
        // Polls for up to about 5 s until the dropped request's state reaches 3 after its socket
        // closes.
        for (int i = 0; i < 500 && NetworkRequest.getState() != 3; i++) {
            Thread.sleep(10);
        }
    }

    @Test
    public void aCancelledRequestLeavesTheNextOneAlone() throws Exception {
        // a server that takes two requests and answers each when the test says
        final ServerSocket held = new ServerSocket(new URL(SyncSettings.saveUrl).getPort(), 2, InetAddress.getLoopbackAddress());
        final Socket[] taken = new Socket[2];
        new Thread() {
            public void run() {
                try {
                    taken[0] = held.accept();
                    taken[1] = held.accept();
                } catch (IOException e) {
                }
            }
        }.start();
        press(FIRE);
        waitFor("first request", 50, new Until() {
            public boolean done() {
                return taken[0] != null;
            }
        });
        // The worker thread is captured before the cancel, so the test can later wait for that
        // cancelled request to finish.
        Thread cancelled = (Thread) read(NetworkRequest.class, "worker");
        press(SOFT_RIGHT);
        assertNull(shown());
        press(FIRE);
        waitFor("second request", 50, new Until() {
            public boolean done() {
                return taken[1] != null;
            }
        });
        // the cancelled request fails while the second one waits
        answer(taken[0]);
        // Answering the first request ends only the cancelled worker: the state stays 1 and the
        // current screen's exitCode stays 0, so the second request is untouched.
        cancelled.join(5000);
        assertEquals(1, NetworkRequest.getState());
        assertEquals(0, TaskQueue.current.exitCode);
        answer(taken[1]);
        held.close();
        // The second request gets the same 500 reply and shows the retry prompt, which SOFT_RIGHT
        // declines.
        assertEquals("Action fail!|Do you want try again?", shown().message.toString());
        press(SOFT_RIGHT);
        assertNull(shown());
    }

    private static void answer(Socket request) throws IOException {
        // A status line and an empty body; shutting down the output ends the response so the
        // client stops reading.
        request.getOutputStream().write("HTTP/1.0 500 Error\r\n\r\n".getBytes());
        request.shutdownOutput();
    }
}
