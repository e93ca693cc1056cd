/*
 * Abstract base for game screens that share one GameEngine; each subclass supplies its own phase
 * changes, pause, resume, close, drawing, pointer input and per-tick key handling.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class BaseScreen implements PieceIds, LevelIds, SoundTable, ResourceTable, TrackIds, ImageIds, ModelIds, UpgradeTextIds, CarDataIds, CareerIds {
  protected final GameEngine game;
  protected int phase;

  /**
   * Returns false when neither the touched bits nor the state bits match their masks; otherwise it
   * consumes the input by resetting the engine's key state and clearing the stateMask bits, so the
   * same press is not seen twice.
   */
  public static boolean checkFlags(int state, int touched, int stateMask, int touchedMask) {
    if ((touched & touchedMask) == 0 && (state & stateMask) == 0) {
      return false;
    }
    GameEngine.resetKeyState();
    GameEngine.clearKeyBits(stateMask);
    return true;
  }

  protected BaseScreen(GameEngine game) {
    this.game = game;
  }

  public abstract void setPhase(int value);

  public abstract void pause();

  public abstract void resume();

  public abstract void close();

  public abstract void render(Graphics g);

  public abstract void handleInput(int x, int y);

  public abstract void tick(int key);
}
