/*
 * Checked exception with one fixed German message against eating your own colour.
 */
package unnamed;

public class OwnColorEatException extends Exception {
     public OwnColorEatException() {
         super("Du darfst deine eigene Farbe nicht fressen.");
     }
 }
