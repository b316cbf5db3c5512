package unnamed;

/**
 * Exception, die mitteilt, dass dieser Spieler schon gewuerfelt hat.
 */

public class AlreadyRolledException extends Exception {

	/**
	 * Erstellt eine <code>AlreadyRolledException</code> ohne spezielle
	 * Nachricht.
	 */
	public AlreadyRolledException() {
		// Default message, worded to the player in the second person; the String constructor lets
		// callers use other wording.
		super("Du hast schon gewuerfelt.");
	}

	/**
	 * Erstellt eine <code>AlreadyRolledException</code> mit einer speziellen
	 * Nachricht.
	 * 
	 * @param message
	 *            Nachricht, die dem Exceptionkonstrukt mitgegeben wird.
	 */
	public AlreadyRolledException(String message) {
		super(message);
	}

}
