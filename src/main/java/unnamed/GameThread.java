package unnamed;

// The game loop: updates the engine and repaints it while it runs; when the engine stops
// (exit or platform request), the MIDlet is ended.
final class GameThread extends Thread {
    /**
     * Target length of one frame in ms; the loop sleeps off whatever the frame did not use.
     */
    private static final int FRAME_MS = 40;

    private GameEngine engine;

    GameThread(GameEngine engine) {
        this.engine = engine;
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (GameEngine.isEngineRunning(engine)) {
            long now = System.currentTimeMillis();
            if (!GameEngine.isEnginePaused(engine)) {
                // The step is the real time since the previous pass, sleep included.
                engine.updateGame((int) (now - last));
                // The repaint is skipped while the last paint is still marked busy, so paints do
                // not pile up behind a slow frame.
                if (!GameEngine.isPaintBusy() && GameEngine.markPaintBusy()) {
                    engine.repaint();
                    engine.serviceRepaints();
                }
            }
            // Also moved on while paused, so resuming gives no huge first step.
            last = now;
            long wait = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                // Sleeps at least 1 ms even when the frame overran.
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
        // Reached only after the engine stops running.
        engine.app.notifyDestroyed();
    }
}
