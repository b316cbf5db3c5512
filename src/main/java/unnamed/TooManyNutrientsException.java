/*
 * Checked exception whose default message says the player may not take that many nutrients.
 */
package unnamed;

public class TooManyNutrientsException extends Exception {
     public TooManyNutrientsException() {
         super("So viele Naehrstoffe darfst du nicht mitnehmen.");
     }
     
     public TooManyNutrientsException(String s) {
         super(s);
     }
 }
