package unnamed;

/**
 * Hilfsklasse für eine Spielfigur.
 */
public class Piece {

	/** Anzahl bisher erlittener Schadenspunkte */
	private int damage;

	/** Position als Matrix-Eintrag */
	private Position position;

	/** Spielfarbe der Figur */
	private int color;

	/** Nummer der Figur */
	private int number;

	/**
	 * Konstruktor.
	 * 
	 * @param color Spielfarbe
	 * @param number Nummer der Figur
	 */
	public Piece(int color, int number) {
		this.color  = color;
		this.number = number;
		this.reset();
	}

	/**
	 * Setzt Spielfigur zurück.
	 */
	public void reset() {
		// Copies INVALID_POSITION, so changing this piece's position object never alters the
		// shared constant.
		position = new Position(ServerConstants.INVALID_POSITION);
		damage   = 0;
	}

	/**
	 * Stellt fest, ob die gegebene Nummer einer Figur im Intervall [0;6] liegt.
     * 
	 * @param number Nummer der Figur
	 * @return true, wenn number im Intervall [0;6] liegt
	 */
    public static boolean isValidNumber(int number) {
        // Accepts 0 to 6, seven numbers in all.
        return (number >= 0 && number < 7);
    }

    public int getDamage() {
        return damage;
    }
    
    public void damage() {
        // No upper limit; the count only grows until reset.
        damage++;
    }
    
    public Position getPosition() {
        return position;
    }
    
    public void setPosition(Position position) {
        // Stores the object itself, so later changes to it by the caller move this piece too.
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
     * @return true, wenn die Figur auf dem Spielfeld steht, ansonsten false
     */
    public boolean isOnBoard() {
        return !this.position.isAt(ServerConstants.INVALID_POSITION);
    }
}
