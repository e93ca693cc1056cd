package unnamed;

public interface KeyMap {
  public static final short[] keyCodes = {
      1024, 53, 73, 69, 70, 71, 72,
      1025, 74, 75, 76, 77, 78,
      79, 1027, 88, 89, 90, 91, 92,
      1026, 81, 82, 83, 84, 85,
      86, 87
  };
}
