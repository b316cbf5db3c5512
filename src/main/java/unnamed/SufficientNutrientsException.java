/*
 * Checked exception whose default message says nutrients suffice, so the player may not starve.
 */
package unnamed;

public class SufficientNutrientsException extends Exception {
     public SufficientNutrientsException() {
         super("Es gibt genuegend Naehrstoffe. Du darfst nicht hungern.");
     }
     
     public SufficientNutrientsException(String s) {
         super(s);
     }
 }
