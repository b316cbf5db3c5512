/*
 * Checked exception whose default message says the amoeba already stands on the board.
 */
package unnamed;

public class AmoebaPresentException extends Exception {
     public AmoebaPresentException() {
         super("Die Amoebe steht schon auf dem Spielfeld");
     }
     
     public AmoebaPresentException(String s) {
         super(s);
     }
 }
