/*
 * Checked exception whose default message says the player has already escaped.
 */
package unnamed;

public class EscapedException extends Exception {
     public EscapedException() {
         super("Du bist schon geflohen.");
     }
     
     public EscapedException(String s) {
         super( s );
     }
 }
