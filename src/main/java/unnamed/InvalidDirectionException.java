/*
 * Checked exception; the no-argument constructor supplies a fixed German message refusing that
 * direction.
 */
package unnamed;

public class InvalidDirectionException extends Exception {
     public InvalidDirectionException() {
         super("In diese Richtung kannst du nicht gehen.");
     }
     
     public InvalidDirectionException(String s) {
         super(s);
     }
 }
