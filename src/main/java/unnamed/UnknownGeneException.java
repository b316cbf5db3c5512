/*
 * Checked exception whose fixed German message says the gene is gone.
 */
package unnamed;

public class UnknownGeneException extends Exception {
     public UnknownGeneException() {
         super("Dieses Gen ist nicht mehr vorhanden.");
     }
 }
