package unnamed;

/**
 * Hilfsklasse für eine Spielfigur.
 */
public class Piece {

	/** Anzahl bisher gemachter Schritte */
	private int steps;

	/** Position als Matrix-Eintrag */
	private Position position;

	/** Identifikationsnummer */
	private int number;

	/** Spielfarbe der Figur */
	private int color;

	/**
	 * Konstruktor.
	 * 
	 * @param number Identifikation
	 * @param color Spielfarbe
	 */
	public Piece(int number, int color) {
		this.number = number;
		this.color  = color;
		this.reset();
	}

	/**
	 * Setzt Spielfigur zurück.
	 */
	public void reset() {
		position = new Position(ServerConstants.INVALID_POSITION);
		steps    = 0;
	}

	/**
	 * Stellt fest, ob die gegebene relative Position im Intervall [0;6] liegt.
     * 
	 * @param field relative Position
	 * @return true, wenn field im Intervall [0;6] liegt
	 */
    public static boolean isValidField(int field) {
        return (field >= 0 && field < 7);
    }

    public int getSteps() {
        return steps;
    }
    
    public void advance() {
        steps++;
    }
    
    public Position getPosition() {
        return position;
    }
    
    public void setPosition(Position position) {
        this.position = position;
    }
    
    public int getNumber() {
        return number;
    }
    
    public int getColor() {
        return color;
    }
    
    /**
     * Prüft, ob die Position der Spielfigur von der ungültigen Position abweicht.
     * 
     * @return true, wenn die Figur nicht auf der ungültigen Position steht, ansonsten false
     */
    public boolean isNotAtGoal() {
        return !this.position.isAt(ServerConstants.INVALID_POSITION);
    }
}
