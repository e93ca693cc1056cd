package unnamed;

// What the device offers. This build takes key input only (nothing handles pointer events), so the race
// shows its soft keys: the in-game store key and the "leave the game?" reminder
public interface Platform {
    /**
     * Compile-time constant: users inline it, so recompile them all after changing it.
     */
    boolean touchMode = false;
}
