package unnamed;

/**
 * Wird geworfen, wenn die gelesene Zeile nicht das erwartete Kommando
 * oder nicht den erwarteten Wert enthaelt.
 */
public class ReadException extends ForbiddenInputException {
     public ReadException() {
         super();
     }
     
     public ReadException(String s) {
         super(s);
     }
 }
