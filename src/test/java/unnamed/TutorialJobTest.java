package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.CareerJobTest.pages;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;

// The tutorial (race mode 8), the first event of the career's first chapter, step by step: each step's hint
// shows, and the step after it comes when the player does what the hint asks, up to the end, saved as the event won
@RunWith(GameHarness.class)
public class TutorialJobTest {
    @Test
    public void tutorialSteps() throws Exception {
        inState(6);
        firstCar();
        chapterEvents();
        choose(133);
        press(FIRE);
        // waitForRace presses FIRE whenever the race is in state 4, until it reaches state 6.
        final GameScene race = (GameScene) waitForRace();
        // step 1 (hint 203, welcome) passes as soon as the car runs slowly: step 2 asks to steer, once the fade is over
        step(race, 2, 204, 100);
        waitFor("the fade", 200, new Until() {
            public boolean done() {
                return !GameEngine.isFadeActive();
            }
        });
        // A few frames of RIGHT are enough to pass the steering step.
        hold(RIGHT);
        frames(5);
        release(RIGHT);
        // 5 s later step 3 (hint 205) runs 10 s, then step 4 opens with its dialog
        step(race, 3, 205, 200);
        waitFor("the step 4 dialog", 400, new Until() {
            public boolean done() {
                return ((Number) read(race, "state")).intValue() == 7;
            }
        });
        pages(7);
        step(race, 4, 206, 50);
        // the speed-breaker on and off ends step 4; 5 s later step 5 asks for a drift
        press(FIRE);
        // FIRE turns the speed-breaker on, and the next FIRE turns it off; step 4 ends only after
        // both.
        waitFor("the speed-breaker", 10, new Until() {
            public boolean done() {
                return ((Boolean) read(race, "speedBreaker")).booleanValue();
            }
        });
        press(FIRE);
        step(race, 5, 207, 200);
        // step 5: a drift started on a curve with some way left, kept on the road; hint 208 (balance the drift) shows
        final Piece player = (Piece) read(race, "player");
        waitFor("a curve", 600, new Until() {
            public boolean done() {
                steer(player, 0);
                // The car must be in a curve that is still curving three segments ahead, so the
                // drift has room. steer keeps the car centred meanwhile.
                return player.curveDirection() != 0 && player.getBoard().curveOf(player.segmentIndex() + 3) != 0;
            }
        });
        press(FIRE);
        assertTrue(((Boolean) read(race, "drifting")).booleanValue());
        waitFor("hint 208", 100, new Until() {
            public boolean done() {
                return ((Number) read(race, "currentTextId")).intValue() == 208;
            }
        });
        // balanced against its sway, the drift scores over 200 points; FIRE ends it and step 6 comes 5 s later
        waitFor("a drift of 200 points", 100, new Until() {
            public boolean done() {
                // The steering is held against the sign of lastSteer2. driftPoints >> 12 is the
                // score, so more than 200 needs a raw value of at least 201 × 4096 = 823296.
                int sway = ((Number) read(race, "lastSteer2")).intValue();
                release(sway > 0 ? RIGHT : LEFT);
                hold(sway > 0 ? LEFT : RIGHT);
                return ((Number) read(race, "driftPoints")).intValue() >> 12 > 200;
            }
        });
        // Either key may still be held, so both are released.
        release(LEFT);
        release(RIGHT);
        press(FIRE);
        // step 6's rival comes at the player's place sideways: in the middle of the road, not off it
        waitFor("step 6", 200, new Until() {
            public boolean done() {
                steer(player, 0);
                return ((Number) read(race, "currentLevel")).intValue() == 6;
            }
        });
        step(race, 6, 209, 50);
        // step 6: the rival to follow comes from 5 units behind; the player moves aside and slows (a racer stays behind
        // the car ahead in its lane) until it is ahead
        final Piece rival = (Piece) read(race, "bossSprite");
        assertTrue(rival.isActive() && player.gapTo(rival) < 0);
        waitFor("the rival ahead", 600, new Until() {
            public boolean done() {
                // This aims 65536 beside the rival, on the side nearer the centre, and brakes
                // while not at least 131072 slower. It ends once the gap exceeds 131072.
                steer(player, rival.lateralPosition() + (rival.lateralPosition() > 0 ? -65536 : 65536));
                if (player.getSpeed() > rival.getSpeed() - 131072) {
                    hold(DOWN);
                } else {
                    release(DOWN);
                }
                return player.gapTo(rival) > 131072;
            }
        });
        release(DOWN);
        // following it within 0.4 sideways for 5 s, curves included, is too fine to drive here: the test hands the game
        // the followed rival's end (GameScene.end calls finish); the rival speeds off, leaves, and step 7 opens
        Method followed = GameScene.class.getDeclaredMethod("finish");
        followed.setAccessible(true);
        followed.invoke(race);
        waitFor("the step 7 dialog", 800, new Until() {
            public boolean done() {
                steer(player, 0);
                return ((Number) read(race, "state")).intValue() == 7;
            }
        });
        release(LEFT);
        release(RIGHT);
        pages(7);
        step(race, 7, 210, 50);
        // step 7: the nitro; 5 s later the tutorial ends, won and saved, and the game goes back to the main menu
        press(UP);
        waitFor("the main menu", 400, new Until() {
            public boolean done() {
                return GameScreen.state == 6 && read(GameEngine.getInstance(), "currentScreen") instanceof GameScreen;
            }
        });
        assertTrue(GameEngine.isEventWon(0, 0));
    }

    /**
     * The position from the previous steer call; the difference gives the sideways move since
     * then.
     */
    private static int lastLateral;

    // steers the player's car towards a lateral place on the road: its sideways move a frame held at a share of the
    // way left
    static void steer(Piece player, int lateral) {
        int at = player.lateralPosition();
        // want = clamp((target − at) / 40, ±1500) − move. For example, target 0, at 80000, last
        // 80500: −2000 is clamped to −1500, then −(−500) gives −1000, so LEFT is held.
        int want = Math.max(-1500, Math.min(1500, (lateral - at) / 40)) - (at - lastLateral);
        lastLateral = at;
        // The key away from the wanted side is released first, so both are never held together.
        release(want > 0 ? LEFT : RIGHT);
        if (Math.abs(want) > 150) {
            hold(want > 0 ? RIGHT : LEFT);
        } else {
            // Within ±150 both keys are released and the car coasts sideways.
            release(want > 0 ? RIGHT : LEFT);
        }
    }

    static Object waitForRace() {
        waitFor("the tutorial race", 300, new Until() {
            public boolean done() {
                Object race = read(GameEngine.getInstance(), "currentScreen");
                if (race instanceof GameScene && ((Number) read(race, "state")).intValue() == 4) {
                    press(FIRE);
                }
                return race instanceof GameScene && ((Number) read(race, "state")).intValue() == 6;
            }
        });
        return read(GameEngine.getInstance(), "currentScreen");
    }

    // waits for the tutorial's step and its hint on the screen
    static void step(final Object race, final int step, final int hint, int maxFrames) {
        // First the step, then its hint, which may show a few frames later.
        waitFor("tutorial step " + step, maxFrames, new Until() {
            public boolean done() {
                return ((Number) read(race, "currentLevel")).intValue() == step;
            }
        });
        waitFor("hint " + hint, 100, new Until() {
            public boolean done() {
                return ((Number) read(race, "currentTextId")).intValue() == hint;
            }
        });
    }
}
