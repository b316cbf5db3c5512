/*
 * Checked exception with an optional message and no default text.
 */
package unnamed;

public class NoPlayersException extends Exception {
    
    public NoPlayersException( String s ) {
        super( s );
    }
    
    public NoPlayersException() {
        super();
    }
}
