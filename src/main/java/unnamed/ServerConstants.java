package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Enthält die im Server benutzten Konstanten und einige Hilfsmethoden.
 */
public class ServerConstants {
	
	private static final Logger log = Logger.getLogger(ServerConstants.class);
	public static final String HELP_TEXT = "Dies ist der UrServer\n" +
	"Version: " + Game.version+"\n" +
	"\n" +
	"Folgende Kommandozeilenparameter sind vorhanden:\n"+
	"debug:          Startet den Server im Debugmodus. Das bedeutet, dass\n"+
	"                alle vorhandenen Debugmeldungen ausgegeben werden.\n"+
	"turnier:        Startet den Server im Turniermodus. Dies bedeutet, dass\n"+
    "                eine Datei <spielname>-turnier.tor angelegt wird, in der\n"+
    "                alle Aktionen dieses Spiels gespeichert sind.\n" +
    "timeout=n:      Setzt den Timeout fuer das \"immerSpiel\"\n" +
	"port=n:         Startet den Server auf Port n. Standardmaessig ist dies der\n"+
	"                Port 14195. Der Steuerungssocket wird immer auf Port (port+1)\n"+
	"                gestartet.\n"+
	"steuerung_aus:  Damit wird der Server ohne Steuerungssocket gestartet.\n"+
    "version:        Gibt die Version des Servers aus.\n"+
    "hilfe:          Gibt diese Hilfe aus.\n"+
	"\n"+
    "Fehler im Server und Verbesserungsvorschlaege bitte an\n"+
    "kontakt@urserver.example schicken.";
	
	public static String errorMessage(int code) {
		// Code 26 gives FEHLER 26; the text variant below gives FEHLER 26 "text".
		return "FEHLER " + code;
	}
	
	public static String errorMessageWithText(int code, String text) {
		return "FEHLER " + code + " \"" + text + "\"";
	}

	/**
	 * Rechnet Minuten in Millisekunden um.
	 */
	private static int minutesToMillis(int minutes) {
		// Uses int arithmetic: 30 minutes give 1,800,000 ms, and above 35,791 minutes the result
		// overflows.
		return minutes*60*1000;
	}
	
	public static final int SHORT_TIMEOUT = minutesToMillis(3);
	
	public static final int MEDIUM_TIMEOUT = minutesToMillis(15);
	
	/**
	 * Not final, unlike the other timeouts: it is 600,000 ms by default and can be changed at
	 * runtime.
	 */
	public static int timeout = minutesToMillis(10);
	
	public static final int LONG_TIMEOUT = minutesToMillis(30);
	
	// Maske der gültigen Spielfeldzellen. Die erste Zeile ist die oberste Reihe,
	// das Board greift deshalb mit [4-y][x] darauf zu.
	public static final boolean[][] BOARD_MASK =
			new boolean[][]
			            {
				{false,	true,	false,	false,	false},
				{true,	true,	true,	true,	true},
				{true,	true,	false,	true,	true},
				{true,	true,	true,	true,	true},
				{true,	true,	true,	true,	false}
			};
	/**
	 * -1 lies outside 0 to 4, so hasCell rejects this position. Board compares against it with
	 * isAt to mean off the board.
	 */
	public static final Position INVALID_POSITION = new Position(-1, -1);
	private static final String[] MESSAGE_PREFIXES =
		{
			"BEFEHL", "MELDUNG",
		};
	private static Vector forbiddenPrefixes = null;
	public static String acceptedMessage = "SPIELERIN_AKZEPTIERT";
	

	
	/**
	 * Gibt für jedes der 20 Gene an, ob es aktiviert ist.
	 */
	public static final boolean[] GENE_ENABLED =
	{
		/* 0*/true,
		/* 1*/true,		
		/* 2*/true,
		/* 3*/true,
		/* 4*/true,
		/* 5*/true,
		/* 6*/true,
		/* 7*/true,
		/* 8*/true,
		/* 9*/true,
		/*10*/true,
		/*11*/true,
		/*12*/true,
		/*13*/true,
		/*14*/true,
		/*15*/true,
		/*16*/true,		
		/*17*/true,
		/*18*/true,
		/*19*/true
	};
	
	/**
	 * Diese Funktion prüft das übergebene Wort: Es darf nicht mit einem verbotenen Präfix beginnen.
	 * Verboten sind die Werte aller öffentlichen String-Konstanten dieser Klasse, deren Name mit
	 * einem der Nachrichtenpräfixe beginnt.
	 * @param word Das eingegebene Wort, welches geprüft werden soll.
	 * @exception ForbiddenInputException Wird ausgelöst, wenn das übergebene Wort mit einem verbotenen Präfix beginnt.
	 */
	public static void checkNotForbidden(String word) throws ForbiddenInputException {
		// The list is built once on the first call and reused for every later call.
		if(ServerConstants.forbiddenPrefixes == null) {
			ServerConstants.forbiddenPrefixes = new Vector();

			// Per Reflection alle passenden Konstanten suchen.
			Field[] fields = ServerConstants.class.getFields();
			
			// Class.getFields returns only public fields, so only public String constants whose
			// names start with BEFEHL or MELDUNG count. Adding such a constant forbids its trimmed
			// value as an input prefix.
			stopfound:
				for(int i = 0; i < fields.length; i++) { // Alle Attribute durchgehen.
					Field f = fields[i];
					
					// Gucken ob das Feld (ein Attribut) einem 
					// Nachrichtentyp, also Präfix entspricht.
					for(int j = 0; j < MESSAGE_PREFIXES.length; j++) {
						String s = MESSAGE_PREFIXES[j];
						
						// Feldname und Präfix OK UND es ist ein String.
						if((f.getName().startsWith(s)) && (f.getType().getName().equals("java.lang.String"))) {
							// Field.get ignores its argument for static fields.
							try {
								// Entfernen der eventuell vorhandenen Leerzeichen am String
								forbiddenPrefixes.add(f.get(ServerConstants.class).toString().trim());
							} catch (IllegalArgumentException e) {
								ServerConstants.log.error(e);
							} catch (IllegalAccessException e) {
								ServerConstants.log.error(e);
							}
							// A field is stored at most once, even if several prefixes match.
							continue stopfound;
						}
					}
				}
		}
		
		for(int i = 0; i < forbiddenPrefixes.size(); i++) {
			// A trimmed value that is empty would match every word.
			if(word.startsWith((String) forbiddenPrefixes.elementAt(i))) {
				throw new ForbiddenInputException("Verbotener String");
			}
		}
	}
	
	/**
	 * Prüft, ob der übergebene Wert größer als 41 ist.
	 * @param value The value to check
	 * @return true, wenn der Wert größer als 41 ist
	 */
	public static boolean isFinalScore(int value)
	{
	    // The comparison is strictly greater: 41 is not final, 42 is.
	    return value > 41;
	}
	
	public static int getRequiredColors(int playercount)
	{
		// Only 3 and 4 players are covered; any other count gives -1.
		switch(playercount)
        {
            case 3: return 2;
            case 4: return 3;
		}
		return -1;
	}
	
    public static int getMaxTentacleNutrients(int playercount)
    {
        // Same player counts as above; -1 means the count is not supported.
        switch(playercount)
        {
            case 3: return 2;
            case 4: return 3;
        }
        return -1;
    }
    
    public static int getRequiredNutrients(int playercount)
    {
        // Both supported player counts need 3 nutrients; -1 for any other count.
        switch(playercount)
        {
            case 3: return 3;
            case 4: return 3;
        }
        return -1;
    }
}
