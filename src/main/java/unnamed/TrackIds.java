package unnamed;

// Pool of the ids that resource 107 (track data) names by index: the level files, track models and their textures
public interface TrackIds {
  /**
   * Order matters: resource 107 names these ids by their position.
   */
  public static final short[] trackIds = {
      1024, 53, 73, 69, 70, 71, 72,
      1025, 74, 75, 76, 77, 78,
      79, 1027, 88, 89, 90, 91, 92,
      1026, 81, 82, 83, 84, 85,
      86, 87
  };
}
