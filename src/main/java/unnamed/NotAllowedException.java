/*
 * Checked exception carrying an optional message and no default text.
 */
package unnamed;

public class NotAllowedException extends Exception {
     public NotAllowedException() {
         super();
     }
     
     public NotAllowedException( String s ) {
         super( s );
     }
 }
