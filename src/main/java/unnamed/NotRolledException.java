package unnamed;

/**
 * Exception, die mitteilt, dass dieser Spieler nicht gewuerfelt hat.
 */

public class NotRolledException extends Exception {

	/**
	 * Erstellt eine <code>NotRolledException</code> ohne spezielle
	 * Nachricht.
	 */
	public NotRolledException() {
		// Default message, worded to the player; the String constructor lets callers use other
		// wording.
		super("Du hast nicht gewuerfelt.");
	}

	/**
	 * Erstellt eine <code>NotRolledException</code> mit einer speziellen
	 * Nachricht.
	 * 
	 * @param message
	 *            Nachricht, die dem Exceptionkonstrukt mitgegeben wird.
	 */
	public NotRolledException(String message) {
		super(message);
	}
}
