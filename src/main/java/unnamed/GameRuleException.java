/*
 * Checked exception with an optional message and no default text.
 */
package unnamed;

public class GameRuleException extends Exception {
    
    public GameRuleException() {
        super();
    }
    
    public GameRuleException(String msg) {
        super(msg);
    }
    
}
