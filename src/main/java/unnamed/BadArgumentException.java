/*
 * Checked exception with an optional message and no default text.
 */
package unnamed;

public class BadArgumentException extends Exception {
     public BadArgumentException() {
         super();
     }
     
     public BadArgumentException( String s ) {
         super( s );
     }
 }
