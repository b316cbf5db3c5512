/*
 * Checked exception carrying an optional message and no default text.
 */
package unnamed;

public class UnknownStateException extends Exception {
     public UnknownStateException() {
         super();
     }
     
     public UnknownStateException( String s ) {
         super( s );
     }
 }
