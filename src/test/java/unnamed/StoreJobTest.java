/*
 * Drives the store by key presses and reads the game's fields by reflection to check what each
 * purchase grants. The SMS Connection class has static fields that the tests set and read: tries
 * counts send attempts, sent records the addresses, and paid lets a send through. mainMenu resets
 * the count and waits for state 6, and unpaid clears the flag and the list, so each test starts
 * from the main menu with nothing sent. Menu keys go through key, which waits for a still screen,
 * and SMS keys go through sms, which waits for the SMS canvas.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.cldc.sms.Connection;

// The game store offers virtual currency, the secret car and three super abilities, the main menu the full
// game; each is asked for by SMS, which the emulator refuses, so nothing is granted. A purchase the test's own SMS
// connection lets through grants that item alone.
@RunWith(GameHarness.class)
public class StoreJobTest {
    private GameEngine game;

    @Before
    public void mainMenu() {
        // Counts send attempts across the test; six are expected, from the five store items and
        // the full game.
        Connection.tries = 0;
        waitFor("main menu", 150, new Until() {
            public boolean done() {
                return GameScreen.state == 6;
            }
        });
        game = GameEngine.getInstance();
    }

    @After
    public void unpaid() {
        Connection.paid = false;
        Connection.sent.clear();
    }

    @Test
    public void eachItemOfferedSentAndAnsweredUnpaid() {
        // Six steps down from Career (114) reach the store entry, 272.
        key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(272, GameEngine.getSelectedItem(menu()));
        key(FIRE);
        // The store's own menu lives in the unlock scene's saveData field, not in GameScreen's
        // menu.
        short[] store = (short[]) read(read(game, "unlockScene"), "saveData");
        assertEquals(273, GameEngine.getSelectedItem(store));
        key(FIRE);
        refused(1);
        key(DOWN);
        assertEquals(274, GameEngine.getSelectedItem(store));
        key(FIRE, SOFT_LEFT);
        refused(2);
        key(SOFT_RIGHT, DOWN);
        assertEquals(275, GameEngine.getSelectedItem(store));
        key(FIRE);
        for (int i = 0; i < 3; i++) {
            key(FIRE);
            refused(3 + i);
            key(DOWN);
        }
        // Two backs leave the abilities list and the store, and one more DOWN selects the full
        // game, 117.
        key(SOFT_RIGHT, SOFT_RIGHT, DOWN);
        assertEquals(117, GameEngine.getSelectedItem(menu()));
        key(FIRE, SOFT_LEFT);
        // the full game goes by SmsSender: it reports the failure with dialog 310
        waitFor("send failed", 200, new Until() {
            public boolean done() {
                // Unlock scene state 6 is where SmsSender's failure dialog shows.
                return ((Integer) read(read(game, "unlockScene"), "state")).intValue() == 6;
            }
        });
        key(SOFT_RIGHT);
        assertTrue(read(game, "currentScreen") instanceof GameScreen);
        assertEquals(6, Connection.tries);
        // Cash stays at the new game's 2000, and the six refused sends granted no car, unlock or
        // tier.
        assertEquals(2000, GameEngine.getCash());
        assertFalse(GameEngine.hasCar((byte) 7) || UnlockScene.isPorscheUnlocked() || UnlockScene.isUnlockPurchased());
        for (int i = 0; i < 6; i++) {
            assertFalse(SmsUnlockCanvas.isTierUnlocked(i));
        }
        assertArrayEquals(new boolean[3], UnlockScene.carUnlocked);
        assertEquals(117, GameEngine.getSelectedItem(menu()));
    }

    @Test
    public void paidPurchaseGrantsThatItemOnly() {
        // Snapshot of the owned cars before the purchase, so that only slot 7 may change.
        boolean[] cars = cars();
        Connection.paid = true;
        // Goes to the store, down to the secret car and into its SMS screen, the same path the
        // refused test takes for product 2.
        key(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, SOFT_LEFT);
        // the secret car takes two messages
        for (int i = 1; i <= 2; i++) {
            final int sent = i;
            sms(SOFT_LEFT);
            waitFor("sent", 200, new Until() {
                public boolean done() {
                    // Each round waits until the i-th message is recorded and the canvas has left
                    // state 2 before the next press.
                    return Connection.sent.size() == sent && ((Integer) read(game.smsCanvas, "screenState")).intValue() != 2;
                }
            });
        }
        assertEquals(3, read(game.smsCanvas, "screenState")); // all sent
        sms(SOFT_LEFT);
        waitFor("the car", 200, new Until() {
            public boolean done() {
                return UnlockScene.isPorscheUnlocked();
            }
        });
        // Both messages go to the same address with the same text.
        assertEquals(Arrays.asList(new String[] {"sms://10000 PAY13200200000", "sms://10000 PAY13200200000"}),
                Connection.sent);
        cars[7] = true;
        assertArrayEquals(cars, cars());
        // The selected slot moves to the new car, 7.
        assertEquals(7, game.getSelectedSlot());
        assertEquals(2000, GameEngine.getCash());
        for (int i = 0; i < 6; i++) {
            // Only tier 2 opens, the number the secret car's screen showed as unlockNo in the
            // refused test.
            assertEquals(i == 2, SmsUnlockCanvas.isTierUnlocked(i));
        }
        assertArrayEquals(new boolean[3], UnlockScene.carUnlocked);
        assertFalse(UnlockScene.isUnlockPurchased());
    }

    // the SMS screen of product id: sending fails, the screen says so; back to the game
    private void refused(final int id) {
        sms(SOFT_LEFT);
        // The canvas must show the product asked for: 1 the currency, 2 the secret car, 3 to 5 the
        // three abilities.
        assertEquals(id, SmsUnlockCanvas.unlockNo);
        waitFor("send failed", 200, new Until() {
            public boolean done() {
                // State 4 is the send-failed message.
                return ((Integer) read(game.smsCanvas, "screenState")).intValue() == 4;
            }
        });
        press(SOFT_LEFT, SOFT_RIGHT);
        // Waits until the game canvas is the current display again, so that the next key reaches
        // the store.
        waitFor("the game", 200, new Until() {
            public boolean done() {
                return current() == game;
            }
        });
    }

    private void sms(int key) {
        // The canvas must be current and out of state 2, the state the paid test waits out after
        // each send, before the key is pressed.
        waitFor("SMS screen", 200, new Until() {
            public boolean done() {
                return current() == game.smsCanvas && ((Integer) read(game.smsCanvas, "screenState")).intValue() != 2;
            }
        });
        press(key);
    }

    // presses each key once the screen has stopped moving (keys are not taken before)
    private static void key(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            waitFor("still screen", 200, new Until() {
                public boolean done() {
                    // Keys are held back while the engine's transition runs or the unlock scene's
                    // transition is in phase 0 or 2.
                    byte phase = ((Byte) read(UnlockScene.class, "transitionPhase")).byteValue();
                    return GameEngine.isTransitionDone() && phase != 0 && phase != 2;
                }
            });
            press(keys[i]);
        }
    }

    private static short[] menu() {
        return (short[]) read(GameScreen.instance, "menu");
    }

    private static boolean[] cars() {
        // Slots 0 to 7; the secret car is slot 7.
        boolean[] cars = new boolean[8];
        for (int i = 0; i < cars.length; i++) {
            cars[i] = GameEngine.hasCar((byte) i);
        }
        return cars;
    }
}
