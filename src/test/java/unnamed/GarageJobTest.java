package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

// Buying a car at the dealer; upgrading it, the upgrade handed on to the career race; and the mistake:
// a car bought without the cash opens the store's "not enough money" offer
@RunWith(GameHarness.class)
public class GarageJobTest {
    /**
     * Each test starts in the garage: item 112 on the main menu (state 6) opens it as state 17.
     */
    @Before
    public void garage() {
        inState(6);
        choose(112);
        press(FIRE);
        inState(17);
        // a new game: 2000 in cash, no car, the first car (2000) shown
        assertEquals(2000, GameEngine.getCash());
        assertEquals(0, GameEngine.getCarCount());
    }

    @Test
    public void buyCar() {
        // each car's row has a box, empty while the car is not owned
        short[] cars = (short[]) read(GameScreen.instance, "menu");
        // The box word needs one set bit per car. The mask keeps a negative short from
        // sign-extending into sixteen more set bits.
        assertEquals(GameEngine.getItemCount(cars), Integer.bitCount(cars[2] & 0xFFFF));
        assertEquals(0, cars[3]);
        buyFirstCar();
        assertEquals(0, GameEngine.getCash());
        assertEquals(1, GameEngine.getCarCount());
        // A purchase leaves the garage open.
        assertEquals(17, GameScreen.state);
    }

    @Test
    public void carWithoutTheCashOpensStoreOffer() {
        choose(GameEngine.getInstance().getCarName(1)); // 8000
        press(FIRE);
        waitFor("the store", 50, new Until() {
            public boolean done() {
                return read(GameEngine.getInstance(), "currentScreen") instanceof UnlockScene;
            }
        });
        // The store opens on its own state 3. Neither the car list nor the cash changes.
        assertEquals(3, read(read(GameEngine.getInstance(), "currentScreen"), "state"));
        assertFalse(GameEngine.hasCar((byte) 1));
        assertEquals(2000, GameEngine.getCash());
    }

    @Test
    public void upgradeReachesCareerRace() {
        upgradeFirstCar();
        // row 0, top speed: level 1 costs 1500 for this car
        assertEquals(3500, GameEngine.getCash());
        // back to the main menu, then Career, the first chapter, its circuit race
        firstChapter();
        choose(125);
        press(FIRE);
        final GameEngine game = GameEngine.getInstance();
        // The race's "player" reads null until the race has built the car, so the speed table
        // can't be read before then.
        waitFor("the race's car", 200, new Until() {
            public boolean done() {
                Object race = read(game, "currentScreen");
                return race instanceof GameScene && read(race, "player") != null;
            }
        });
        int[] speeds = (int[]) read(read(read(game, "currentScreen"), "player"), "speedTable");
        int[] base = game.getCarSpeedTable(0);
        for (int i = 0; i < base.length; i++) {
            // Every entry is the base value times car 0's level-1 scale, in FixedMath, not just
            // the first one.
            assertEquals(FixedMath.mul(base[i], GameEngine.getScale(0, 1)), speeds[i]);
        }
        // The scale must raise the speed, not merely keep it.
        assertTrue(speeds[0] > base[0]);
    }

    // from the main menu: the first car bought in the garage, back in the main menu
    static void firstCar() {
        choose(112);
        press(FIRE);
        inState(17);
        buyFirstCar();
        // The right soft key backs out of the garage to the main menu.
        press(SOFT_RIGHT);
        inState(6);
    }

    // from the garage's upgrade page: back to the main menu, then Career's first chapter and its events
    static void firstChapter() {
        press(SOFT_RIGHT);
        inState(17);
        press(SOFT_RIGHT);
        inState(6);
        chapterEvents();
    }

    // from the main menu: Career, the first chapter's events
    static void chapterEvents() {
        // Item 114 is Career. The first FIRE opens the chapters (20), the second the first
        // chapter's events (21).
        choose(114);
        press(FIRE);
        inState(20);
        press(FIRE);
        inState(21);
    }

    // from the main menu: the first car bought, then a quick race's pre-race panel
    static void quickRace() {
        firstCar();
        choose(134);
        press(FIRE);
        inState(7);
        press(FIRE);
        inRace(2);
    }

    // in the garage: the first car bought, cash as a won event pays it, the car's top speed upgraded once
    static void upgradeFirstCar() {
        buyFirstCar();
        // The car took all 2000, so 5000 is added. After the 1500 level, 3500 is left.
        GameEngine.addCash(5000);
        // FIRE opens the upgrade page (18) and a second FIRE buys row 0. The level is only read
        // once the engine records it.
        press(FIRE);
        inState(18);
        press(FIRE);
        waitFor("the upgrade", 50, new Until() {
            public boolean done() {
                return GameEngine.getCarUpgrade(0, 0) == 1;
            }
        });
    }

    // in the garage
    static void buyFirstCar() {
        press(FIRE);
        waitFor("the car bought", 50, new Until() {
            public boolean done() {
                return GameEngine.hasCar((byte) 0);
            }
        });
    }

    // Moves down the menu on the screen (a menu page, or the race's pause or options page) to an item, waiting for
    // each move: two keys that reach the game in one frame make one move
    static void choose(int item) {
        // The item must be in the menu. The loop ends on it, or fails in waitFor once a press no
        // longer moves the selection.
        while (selectedItem() != item) {
            // The row is kept before the press, so each press is seen to move the selection before
            // the next one is sent.
            final int row = selectedItem();
            press(DOWN);
            waitFor("a move from " + row, 50, new Until() {
                public boolean done() {
                    return selectedItem() != row;
                }
            });
        }
    }

    private static int selectedItem() {
        Object screen = read(GameEngine.getInstance(), "currentScreen");
        if (screen instanceof GameScene) {
            // In a race the menu is the pause page's list, or the options list while overlay 4 is
            // open.
            short[] items = (short[]) read(screen, GameScene.openOverlay == 4 ? "optionsMenuItems" : "pauseMenuItems");
            return items[((Integer) read(screen, "selectedIndex")).intValue()];
        }
        return GameEngine.getSelectedItem((short[]) read(screen, "menu"));
    }

    static void inState(final int state) {
        waitFor("menu state " + state, 150, new Until() {
            public boolean done() {
                // GameScreen.state is static and can hold the wanted value while another screen is
                // current, so the screen type is checked too.
                return GameScreen.state == state && read(GameEngine.getInstance(), "currentScreen") instanceof GameScreen;
            }
        });
    }

    static void inRace(final int state) {
        waitFor("race state " + state, 200, new Until() {
            public boolean done() {
                Object race = read(GameEngine.getInstance(), "currentScreen");
                // The race state must match with no fade running.
                return race instanceof GameScene && ((Integer) read(race, "state")).intValue() == state && !GameEngine.isFadeActive();
            }
        });
    }
}
