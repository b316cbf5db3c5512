package unnamed;

/**
 * Wird geworfen, wenn ein bereits verschenktes Gen nochmals abgegeben
 * werden soll.
 */
public class DuplicateGeneException2 extends Exception {
	
	/**
	 * This is the only constructor, so every instance carries this same fixed message.
	 */
	public DuplicateGeneException2() {
		super("Du kannst ein Gen nicht doppelt abgeben.");
	}
}
