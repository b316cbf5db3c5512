/*
 * Checked exception whose message always comes from the caller; it has no default.
 */
package unnamed;

public class FormatException extends Exception {
     public FormatException(String s) {
         super(s);
     }
 }
