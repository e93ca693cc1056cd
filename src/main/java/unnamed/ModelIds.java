package unnamed;

// Resource id of each M3G model file, by model file number (the high byte of a node id)
public interface ModelIds {
    /**
     * For example, model file 2 is resource 14; file numbers run 0 to 6.
     */
    short[] modelFiles = {
        63, 22, 14, 31, 17, 12, 10
    };
}
