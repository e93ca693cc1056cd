package com.ea.nfsmw2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;

// The MIDlet: builds the game engine once, shows it and starts its thread
public class MonkeyApp extends MIDlet {
    private boolean started;

    protected void startApp() {
        // startApp runs again after every pause, so this flag keeps the engine from being set up
        // and its thread from being started twice.
        if (!started) {
            started = true;
            GameEngine.init(this);
            GameEngine engine = GameEngine.getInstance();
            engine.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(engine);
            engine.startGameThread();
        }
    }

    protected void pauseApp() {
        GameEngine engine = GameEngine.getInstance();
        if (engine != null) {
            engine.saveOnPause();
        }
    }

    // Saves and shuts the game down; its thread then ends
    protected void destroyApp(boolean unconditional) {
        GameEngine engine = GameEngine.getInstance();
        if (engine != null) {
            engine.exitGame();
        }
    }
}
