package unnamed;

/**
 * Reçoit les événements générés par certains composants de l'application.
 */
public interface EventListener {

	/**
	 * Gère un événement généré par le composant en question.
	 *
	 * @param event le type d'événement (ces évènements sont propre à chaque implémentation)
	 * @param param les paramètres associés à l'évènement (qui seront parsés si nécessaire par l'implémentation)
	 */
	void onEvent(int event, String[] param);

}
