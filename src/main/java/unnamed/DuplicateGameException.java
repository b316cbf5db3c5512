package unnamed;

/**
 * Wird ausgelöst, wenn versucht wird, ein Spiel unter einem bereits vergebenen
 * Namen anzumelden.
 */
public class DuplicateGameException extends Exception {
}
