package unnamed;

/**
 * Gene werden doppelt besessen.
 */
public class DuplicateGeneException extends Exception {

    /**
     * Standardmeldung: 
     * "Du darfst Gene nicht doppelt besitzen."
     */
	public DuplicateGeneException() {
		super("Du darfst Gene nicht doppelt besitzen.");
	}

	/**
	 * mit eigener Meldung
	 * 
	 * @param message Meldung
	 */
	public DuplicateGeneException(String message) {
		// Replaces the default text when a more specific message is needed.
		super(message);
	}
}
