package unnamed;

// The PNG sheets of the sprites, by image slot: column 0 of the region table (resource 24) holds the slot.
// The ids of GameEngine.resourceList in its order; the last three slots are unused (-1).
public interface ImageIds {
    /**
     * The slot number indexes this array; a -1 entry names no sheet.
     */
    short[] IMAGE_IDS = {
        38, 32, 67, 66, 34, 35, 36, 43, 60, 61, 33, 64, 65, 27, 62, 23,
        1, 68, 39, 46, 7, 28, 2, 3, 29, 30, 25, -1, -1, -1
    };
}
