/*
 * On event 0 whose first parameter parses to 1, queues the notes record's screen, or a fresh one,
 * set to the saved notes or to empty text.
 */
package unnamed;

public final class NotesHandler implements EventListener {

	@Override
	public final void onEvent(int event, String[] parameters) {
		if (event == 0) {
			if (SaveRecord.parseInt(parameters[0]) == 1) {
				NotesRecord notesRecord = (NotesRecord) SaveManager
						.getRecord(4);
				Screen screen = notesRecord.getScreen();
				if (screen == null) {
					screen = new Screen();
				}
				String notes;
				if (notesRecord.notes == null) {
					notes = new String("");
				} else {
					notes = notesRecord.notes;
				}
				screen.setMessage(notes);
				TaskQueue.enqueue(screen);
			}
		}
	}
}
