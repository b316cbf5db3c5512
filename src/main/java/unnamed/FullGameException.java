/*
 * Checked exception carrying an optional message and no default text.
 */
package unnamed;

public class FullGameException extends Exception {
     public FullGameException() {
         super();
     }
     
     public FullGameException( String s ) {
         super( s );
     }
 }
