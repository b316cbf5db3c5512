/*
 * Checked exception carrying an optional message and no default text.
 */
package unnamed;

public class IllegalActionException extends Exception {
     public IllegalActionException() {
         super();
     }
     
     public IllegalActionException( String s ) {
         super( s );
     }
 }
