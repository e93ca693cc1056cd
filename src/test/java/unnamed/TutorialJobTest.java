package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;
import static unnamed.GarageJobTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;

// Job 6: the tutorial (race mode 8), step by step: each step's hint shows, and the step after it comes when the player
// does what the hint asks. No menu and no event of the data starts mode 8 (the race takes its mode from the career
// table, resource 20, which has no mode 8 event), so the test makes the first career event a mode 8 one in the loaded
// table, as a tutorial row of the data would. Steps 1 to 5 are driven; steps 6 (a drift of over 200 points, then a
// rival to follow closely) and 7 (nitro) are not: the drift's points and the rival's place are too chancy to drive
@RunWith(GameHarness.class)
public class TutorialJobTest {
    @Test
    public void tutorialSteps() {
        inState(6);
        firstCar();
        ((byte[][]) read(GameEngine.getInstance(), "bodyCodes"))[0][0] = 8;
        choose(114);
        press(FIRE);
        inState(20);
        press(FIRE);
        inState(21);
        choose(133);
        press(FIRE);
        final GameScene race = (GameScene) waitForRace();
        // step 1 (hint 203, welcome) passes as soon as the car runs slowly: step 2 asks to steer
        step(race, 2, 204, 100);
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
        for (int i = 0; i < 20 && ((Number) read(race, "state")).intValue() != 6; i++) {
            press(FIRE);
            frames(4);
        }
        step(race, 4, 206, 50);
        // the speed-breaker on and off ends step 4; 5 s later step 5 asks for a drift
        press(FIRE);
        waitFor("the speed-breaker", 10, new Until() {
            public boolean done() {
                return ((Boolean) read(race, "crashing")).booleanValue();
            }
        });
        press(FIRE);
        step(race, 5, 207, 200);
        // step 5: a drift on a curve starts, and hint 208 (balance the drift) shows
        final Piece player = (Piece) read(race, "player");
        waitFor("a curve", 400, new Until() {
            public boolean done() {
                return player.curveDirection() != 0 && player.getSpeed() >= 163840;
            }
        });
        press(FIRE);
        assertTrue(((Boolean) read(race, "autoDrive")).booleanValue());
        waitFor("hint 208", 100, new Until() {
            public boolean done() {
                return ((Number) read(race, "currentTextId")).intValue() == 208;
            }
        });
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
