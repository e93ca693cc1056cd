package unnamed;

// The game server sync: the records sent, the server's address (the MIDlet's "Sync-URL" property)
// and how long a request may go without progress before it is cancelled (ms)
public interface SyncSettings {
    int[] recordTypes = {0, 1, 2, 4};
    /**
     * Read when the interface is first initialized, so AppUtil.midlet must be set by then.
     */
    String saveUrl = AppUtil.midlet.getAppProperty("Sync-URL");
    long requestTimeout = 30000L;
}
