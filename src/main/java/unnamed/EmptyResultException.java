/*
 * Checked exception without a message; ClientHandler answers it with error 28.
 */
package unnamed;

public class EmptyResultException extends Exception {
     public EmptyResultException() {
         super();
     }
 }
