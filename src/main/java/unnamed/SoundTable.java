package unnamed;

// Resource id of each sound (a MIDI file), by sound id; -1 = the sound has no file
public interface SoundTable {
    /**
     * Twelve sounds, ids 0 to 11; every one has a file.
     */
    short[] soundFiles = {
        94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105
    };
}
