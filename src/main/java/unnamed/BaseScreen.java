package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class BaseScreen implements CodeLookup, GlyphLookup, Resettable, ResourceTable, KeyMap, Drawable, ModelIds, Tickable, Drawable2, Closeable {
  protected final GameCanvas game;
  protected int phase;

  public static boolean checkFlags(int state, int touched, int stateMask, int touchedMask) {
    if ((touched & touchedMask) == 0 && (state & stateMask) == 0) {
      return false;
    }
    GameCanvas.clearTouched();
    GameCanvas.clearHeld(stateMask);
    return true;
  }

  protected BaseScreen(GameCanvas game) {
    this.game = game;
  }

  public abstract void setPhase(int value);

  public abstract void reset();

  public abstract void update();

  public abstract void activate();

  public abstract void render(Graphics g);

  public abstract void onTouch(int x, int y);

  public abstract void onKey(int key);
}
