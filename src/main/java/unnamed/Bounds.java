package unnamed;

/** The ground rectangle a track piece covers (world x and z, 16.16); findRegion looks points up in these. */
final class Bounds {
    public int minX;
    public int minZ;
    public int maxX;
    public int maxZ;
}
