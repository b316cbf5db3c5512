package unnamed;

/**
 * Info-Klasse fuer ein Spiel.
 */
public class GameInfo {

	/** Zaehler */
	private int count;

	/** Maximalzahl */
	private int limit;

	/** Verbleibende Anzahl, anfangs gleich dem Limit */
	private int remaining;

	/** Name */
	private String name;

	/** Wert zu Index 3 */
	private int firstValue;

	/** Wert zu Index 4 */
	private int secondValue;

	/** Passwort */
	private String password;

	/** Aktiviert-Flag */
	private boolean enabled;
	
	/**
	 * Konstruktor.
	 * 
	 * @param cnt Zaehler
	 * @param lim Maximalzahl
	 * @param gName Name
	 * @param val3 Wert zu Index 3
	 * @param val4 Wert zu Index 4
	 * @param pw Passwort
	 * @param isEnabled Aktiviert-Flag
	 */
	public GameInfo(int cnt, int lim, String gName, int val3, int val4, String pw, boolean isEnabled) {
		count        = cnt;
		limit        = lim;
		remaining    = lim;
		name         = gName;
		firstValue  = val3;
		secondValue = val4;
		password     = pw;
		enabled      = isEnabled;
	}

	/**
	 * Konstruktor.
	 * 
	 * @param cnt Zaehler
	 * @param lim Maximalzahl
	 * @param rem verbleibende Anzahl
	 * @param gName Name
	 * @param val3 Wert zu Index 3
	 * @param val4 Wert zu Index 4
	 * @param pw Passwort
	 * @param isEnabled Aktiviert-Flag
	 */
	public GameInfo(int cnt, int lim, int rem, String gName, int val3, int val4, String pw, boolean isEnabled) {
	    this(cnt, lim, gName, val3, val4, pw, isEnabled);
		remaining    = rem;
	}

	/**
	 * Maximalzahl
	 * 
	 * @return Limit
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * Aktiviert-Flag
	 * 
	 * @return true, wenn aktiviert
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Wert zu einem Index zurueckgeben.
	 * 
	 * @param index 3 oder 4
	 * @return Wert zum Index, sonst -1
	 */
	public int getValue(int index) {
		if (index == 3) {
			return firstValue;
		} else if (index == 4) {
			return secondValue;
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
		return (idx >= 0 && idx < 20) && ServerConstants.GENE_ENABLED[idx];
	}

	/**
	 * Zaehler zurueckgeben
	 * 
	 * @return Zaehler
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Passwort abrufen.
	 * 
	 * @return Passwort
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Verbleibende Anzahl zurueckgeben.
	 * 
	 * @return verbleibende Anzahl
	 */
	public int getRemaining() {
		return remaining;
	}

}
