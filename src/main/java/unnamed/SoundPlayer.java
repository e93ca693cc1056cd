package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The sound player. play() queues a sound and the next update() starts it; it plays its file once.
// The file of each sound is SoundTable.soundFiles (a MIDI resource); a sound that cannot be played is skipped.
public final class SoundPlayer {
    private ResourceCache resources;
    private Player[] players;
    private boolean[] queued;
    private boolean enabled = true;
    private boolean paused;

    public SoundPlayer(ResourceCache resources) {
        this.resources = resources;
        int count = SoundTable.soundFiles.length;
        players = new Player[count];
        queued = new boolean[count];
    }

    public final synchronized void play(int sound) {
        // A sound whose table entry is -1 is never queued.
        if (SoundTable.soundFiles[sound] >= 0) {
            queued[sound] = true;
        }
    }

    // Stops a sound; the next play() starts it from the beginning
    public final synchronized void stop(int sound) {
        queued[sound] = false;
        // The player is halted before it is rewound; a failed rewind is ignored.
        halt(sound);
        try {
            if (players[sound] != null) {
                players[sound].setMediaTime(0);
            }
        } catch (Throwable t) {
        }
    }

    public final synchronized void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stop(i);
        }
    }

    // Stops what is playing now; the next update() goes on with it
    public final synchronized void silence() {
        for (int i = 0; i < players.length; i++) {
            // Only started players are queued again, so a sound that has already ended does not
            // restart.
            if (players[i] != null && players[i].getState() == Player.STARTED) {
                halt(i);
                queued[i] = true;
            }
        }
    }

    public final synchronized void pause() {
        silence();
        paused = true;
    }

    public final synchronized void resume() {
        paused = false;
    }

    public final synchronized void update(int elapsed) {
        // The queue is kept while paused or disabled, so queued sounds start once both allow it.
        if (paused || !enabled) {
            return;
        }
        for (int i = 0; i < players.length; i++) {
            if (queued[i]) {
                // Cleared before start, so a sound that fails to start is dropped, not tried again
                // on every update.
                queued[i] = false;
                start(i);
            }
        }
    }

    // Stops a sound and frees its player
    public final synchronized void release(int sound) {
        stop(sound);
        if (players[sound] != null) {
            // Closed and dropped, so the next play creates a new player.
            players[sound].close();
            players[sound] = null;
        }
    }

    public final synchronized void shutdown() {
        for (int i = 0; i < players.length; i++) {
            release(i);
        }
    }

    public final synchronized boolean isEnabled() {
        return enabled;
    }

    public final synchronized void setEnabled(boolean on) {
        enabled = on;
        if (!on) {
            silence();
        }
    }

    private void start(int sound) {
        try {
            Player player = players[sound];
            if (player == null) {
                player = Manager.createPlayer(resources.getResourceStream(SoundTable.soundFiles[sound]), "audio/midi");
                // kept before prefetch, so that a player that fails there is used again and closed at shutdown
                players[sound] = player;
                player.prefetch();
            }
            // An existing player goes on from its media time: stop rewinds it, silence does not.
            player.start();
        } catch (Throwable t) {
        }
    }

    private void halt(int sound) {
        try {
            if (players[sound] != null) {
                players[sound].stop();
            }
        } catch (Throwable t) {
        }
    }
}
