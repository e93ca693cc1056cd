/*
 * On event 1, clears the log's events when save record 1 exists.
 */
package unnamed;

public final class ContinueHandler implements EventListener {

	@Override
	public final void onEvent(int event, String[] parameters) {
		if (event == 1 && (Log) SaveManager.getRecord(1) != null) {
			Log.clearEvents();
		}
	}
}
