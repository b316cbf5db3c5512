package unnamed;

/**
 * Diese Exception wird geworfen, wenn man versucht ein Spiel herauszufinden, 
 * das gar nicht vorhanden ist.
 */
public class GameNotFoundException extends Exception {

	/**
	 * Default text; use the String constructor when a more specific message helps.
	 */
	public GameNotFoundException() {
		super("Dieses Spiel ist nicht vorhanden.");
	}
	
	public GameNotFoundException(String message) {
		super(message);
	}
}
