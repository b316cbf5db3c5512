/*
 * Checked exception whose default message says the player already chose what to take along.
 */
package unnamed;

public class AlreadyChosenException extends Exception {
     public AlreadyChosenException() {
         super("Du hast schon gewaehlt, was du mitnehmen willst.");
     }
     
     public AlreadyChosenException(String s) {
         super(s);
     }
 }
