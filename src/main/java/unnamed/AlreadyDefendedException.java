package unnamed;

/**
 * Wird geworfen, wenn sich eine Spielerin schon verteidigt hat.
 */
public class AlreadyDefendedException extends Exception {
	
	public AlreadyDefendedException() {
		// Default text for the common case; the other constructor takes a custom message.
		super("Du hast dich schon verteidigt.");
	}
	
	public AlreadyDefendedException(String message) {
		super(message);
	}

}
