package unnamed;

/**
 * Einem Befehl fehlt der benötigte Parameter.<br>
 * 
 */
public class MissingParameterException extends Exception {

    /**
     * Delegates, so even the no-argument form carries a message.
     */
    public MissingParameterException() {
        this("Es fehlen Parameter");
    }
    
    public MissingParameterException(String msg) {
        super(msg);
    }
    
}
