package unnamed;

/**
 * Receives the events that some components of the application raise.
 */
public interface EventListener {

	/**
	 * Handles an event raised by the component.
	 *
	 * @param event the type of the event (each implementation has its own events)
	 * @param param the event's parameters (which the implementation parses where needed)
	 */
	void onEvent(int event, String[] param);

}
