package unnamed;

public final class ContinueHandler implements EventListener {

	@Override
	public final void onEvent(int event, String[] parameters) {
		if (event == 1 && (Logger) SaveManager.getHandler(1) != null) {
			Logger.restart();
		}
	}
}
