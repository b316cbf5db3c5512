package unnamed;

/**
 * Beschreibung eines Gens.
 */
public class GameInfo {

	/** Preis in Biopunkten */
	private int cost;

	/** Empfindlichkeit fuer Gendefekte */
	private int sensitivity;

	/** Ausgleich von Gendefekten beim Abgeben, anfangs gleich der Empfindlichkeit */
	private int compensation;

	/** Name */
	private String name;

	/** Anzahl bei 3 Spielerinnen */
	private int copiesForThree;

	/** Anzahl bei 4 Spielerinnen */
	private int copiesForFour;

	/** Beschreibung */
	private String description;

	/** Hoeheres Gen */
	private boolean higherGene;
	
	/**
	 * Konstruktor.
	 * 
	 * @param geneCost Preis in Biopunkten
	 * @param geneSensitivity Empfindlichkeit fuer Gendefekte
	 * @param gName Name
	 * @param copies3 Anzahl bei 3 Spielerinnen
	 * @param copies4 Anzahl bei 4 Spielerinnen
	 * @param text Beschreibung
	 * @param isHigherGene Hoeheres Gen
	 */
	public GameInfo(int geneCost, int geneSensitivity, String gName, int copies3, int copies4, String text, boolean isHigherGene) {
		cost         = geneCost;
		sensitivity  = geneSensitivity;
		// Compensation defaults to sensitivity; the eight-argument constructor overrides it
		// afterwards.
		compensation = geneSensitivity;
		name         = gName;
		copiesForThree = copies3;
		copiesForFour  = copies4;
		description  = text;
		higherGene   = isHigherGene;
	}

	/**
	 * Konstruktor.
	 * 
	 * @param geneCost Preis in Biopunkten
	 * @param geneSensitivity Empfindlichkeit fuer Gendefekte
	 * @param comp Ausgleich von Gendefekten beim Abgeben
	 * @param gName Name
	 * @param copies3 Anzahl bei 3 Spielerinnen
	 * @param copies4 Anzahl bei 4 Spielerinnen
	 * @param text Beschreibung
	 * @param isHigherGene Hoeheres Gen
	 */
	public GameInfo(int geneCost, int geneSensitivity, int comp, String gName, int copies3, int copies4, String text, boolean isHigherGene) {
	    this(geneCost, geneSensitivity, gName, copies3, copies4, text, isHigherGene);
		// Set after delegating, so this value replaces the default copied from sensitivity.
		compensation = comp;
	}

	/**
	 * Empfindlichkeit fuer Gendefekte
	 * 
	 * @return Empfindlichkeit
	 */
	public int getSensitivity() {
		return sensitivity;
	}

	/**
	 * Hoeheres Gen
	 * 
	 * @return true, wenn es ein hoeheres Gen ist
	 */
	public boolean isHigherGene() {
		return higherGene;
	}

	/**
	 * Anzahl des Gens fuer eine Spielerinnenzahl zurueckgeben.
	 * 
	 * @param playerCount 3 oder 4
	 * @return Anzahl, sonst -1
	 */
	public int getCopies(int playerCount) {
		// Any count other than 3 or 4 yields -1, which is not a usable number of copies.
		if (playerCount == 3) {
			return copiesForThree;
		} else if (playerCount == 4) {
			return copiesForFour;
		}
		return -1;
	}

	/**
	 * Name abrufen.
	 * 
	 * @return Name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Prueft, ob der Index im Intervall [0;20) liegt und als aktiviert markiert ist.
	 * 
	 * @param idx zu pruefender Index
	 * @return true, wenn idx gueltig und aktiviert ist
	 */
	public static boolean isEnabledIndex(int idx) {
		// The range test runs first, so GENE_ENABLED is never indexed out of bounds; it needs at
		// least 20 entries.
		return (idx >= 0 && idx < 20) && ServerConstants.GENE_ENABLED[idx];
	}

	/**
	 * Preis in Biopunkten zurueckgeben
	 * 
	 * @return Preis
	 */
	public int getCost() {
		return cost;
	}

	/**
	 * Beschreibung abrufen.
	 * 
	 * @return Beschreibung
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Ausgleich von Gendefekten beim Abgeben zurueckgeben.
	 * 
	 * @return Ausgleich
	 */
	public int getCompensation() {
		return compensation;
	}

}
