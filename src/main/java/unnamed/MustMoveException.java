/*
 * Checked exception whose default message says a player who rolled must move.
 */
package unnamed;

public class MustMoveException extends Exception {
     public MustMoveException() {
         super("Du hast gewuerfelt, also musst du dich bewegen.");
     }
     
     public MustMoveException(String s) {
         super(s);
     }
 }
