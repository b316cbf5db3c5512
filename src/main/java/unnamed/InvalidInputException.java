/*
 * Checked exception with an optional message and no default text.
 */
package unnamed;

public class InvalidInputException extends Exception {
     public InvalidInputException() {
         super();
     }
     
     public InvalidInputException( String s ) {
         super( s );
     }
 }
