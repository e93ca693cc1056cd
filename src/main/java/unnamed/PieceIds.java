package unnamed;

// Pool of the ids that resource 40 (piece types) names by index
public interface PieceIds {
    /**
     * Index 0 holds -1; any index past 26 throws out of bounds.
     */
    short[] pieceTypeIds = {
        -1, 8, 1287, 1294, 1289, 1298, 1305, 1299, 1296, 1297,
        1303, 1304, 1293, 1290, 1280, 1300, 1282, 1284, 1285, 1283,
        1281, 1291, 1292, 1288, 1295, 1286, 1301
    };
}
