package unnamed;

// The game mode's name in the log event of a lost race (Log.addEvent(4, mode + "." + stats)), by mode key:
// 0 arcade, 2 quick race, 3 career; the race does not use key 1
public interface Texts {
    /**
     * Key 1 holds an empty name so that the other keys index directly.
     */
    String[] modeKeys = {"Arcade", "", "Quick race", "Career"};
}
