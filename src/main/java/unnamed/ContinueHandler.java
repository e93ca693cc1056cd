package unnamed;

public final class ContinueHandler implements EventListener {

	@Override
	public final void onEvent(int event, String[] parameters) {
		if (event == 1 && (Log) SaveManager.getHandler(1) != null) {
			Log.clearEvents();
		}
	}
}
