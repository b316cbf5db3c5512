package unnamed;

/**
 * Hilfsklasse für eine Position (x,y) auf dem Spielfeld.
 */
public class Position {

	/** Position in X-Richtung */
	private int x;

	/** Position in Y-Richtung */
	private int y;
	
	/**
	 * Konstruktor.
	 * 
	 * @param xPosition Position auf x-Achse
	 * @param yPosition Position auf y-Achse
	 */
	public Position(int xPosition, int yPosition) {
		setPosition(xPosition, yPosition);
	}

	/**
	 * Copy-Konstruktor.
	 * 
	 * @param pos Vorlage
	 */
	public Position(Position pos) {
		// Copies the coordinates, so later changes to pos leave this position unchanged.
		setPosition(pos.getX(), pos.getY());
	}

	/**
	 * X-Achse
	 * 
	 * @return Position auf x-Achse
	 */
	public int getX() {
		return x;
	}

	/**
	 * Y-Achse
	 * 
	 * @return Position auf Y-Achse
	 */
	public int getY() {
		return y;
	}

	/**
	 * Konvertiert diese Instanz in eine String-Darstellung der Form "(x,y)".
	 * @return String-Darstellung (Beispiel: "(4,2)")
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		sb.append(x);
		sb.append(",");
		sb.append(y);
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Stellt fest, ob die Position mit 
	 * der übergebenen Position übereinstimmt.
	 * @param otherPosition Position zum Vergleich
	 * @return Übereinstimmung der Position mit 
	 * <code>otherPosition</code>.
	 */
	public boolean isAt(Position otherPosition) {
		// Compares coordinates; equals is not overridden, so use this for value comparison.
		return (x == otherPosition.getX()) && (y == otherPosition.getY());
	}

	/**
	 * Setzt die aktuelle Position auf die angegebenen Werte x und y.
	 * @param x Neue X-Position.
	 * @param y Neue Y-Position.
	 */
	public void setPosition(int x, int y) {
		// Positions are mutable; every holder of the same object sees this change.
		this.x = x;
		this.y = y;
	}
}
