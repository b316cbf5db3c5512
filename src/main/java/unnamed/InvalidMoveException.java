/*
 * Checked exception carrying an optional message and no default text.
 */
package unnamed;

public class InvalidMoveException extends Exception {
     public InvalidMoveException() {
         super();
     }
     
     public InvalidMoveException( String s ) {
         super( s );
     }
 }
