package unnamed;

/**
 * Wird geworfen, wenn eine Eingabe mit einem verbotenen Praefix beginnt
 * oder nicht die erwartete Nachricht ist.
 */
public class ForbiddenInputException extends RuntimeException {
     public ForbiddenInputException() {
         super();
     }
     
     public ForbiddenInputException(String s) {
         super(s);
     }
 }
