/*
 * Checked exception whose default message says the player may not eat too much.
 */
package unnamed;

public class OverEatingException extends Exception {
     public OverEatingException() {
         super("Du darfst nicht zuviel fressen!");
     }
     
     public OverEatingException(String s) {
         super(s);
     }
 }
