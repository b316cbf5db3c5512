/*
 * Checked exception with an optional message and no default text.
 */
package unnamed;

public class SettingException extends Exception {
     public SettingException() {
         super();
     }
     
     public SettingException( String s ) {
         super( s );
     }
 }
