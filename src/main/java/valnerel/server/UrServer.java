package valnerel.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import unnamed.ClientHandler;
import unnamed.ControlHandler;
import unnamed.Game;
import unnamed.ServerConstants;

/**
 * Mit dem UrServer koennen mehrere Spiele auf einem Server durchgefuehrt werden.
 * Der UrServer nimmt Nachrichten von Verbindungsaufbauenden Clients entgegen und
 * leitet diese an entsprechende Spielkonstrukte weiter.
 * 
 * Der UrServer startet einen Server Socket auf einem beliebigen Port. Verbindungen
 * auf diesem Port werden vom Server akzeptiert. Der ClientHandler kann diese
 * weitere Daten erwarten. 
 * 
 * @see unnamed.ClientHandler
 * @see java.lang.Thread
 */
public class UrServer implements Runnable {
	/** dieser Logger wird zur Ausgabe von Ereignissen verwendet */
	private static final Logger log = Logger.getLogger(UrServer.class);

	/** Port Nummer, auf der der Server lauscht */
	private static ServerSocket serverSocket;

	/** Port Nummer, auf der fuer die Steuerung gelauscht wird */
	private static ServerSocket controlSocket;

	/** Port, auf dem der UrServer auf Verbindungen lauschen soll */
	private static int port = 14195;

	/** Port fuer Steuerungsverbindungen */
	private static int controlPort = port + 1;

	/** Variable, die angibt, ob im Turniermodus gespielt wird */
	private static boolean tournamentMode = false;

	/** steuert, ob sich der Server ueber Socket steuern laesst */
	private static boolean controlEnabled = true;

	/** steuert, ob der UrServer die Verbindungen annimmt */
	private static boolean running = true;

	/** alle laufenden Spiele als Hashtabelle */
	private static Hashtable games = new Hashtable();

	/** 
	 * Indikator, ob es nooch Platz fuer neue Spiele gibt.
	 * 
	 * @return 		<code>true</code>, wenn es noch Spieloptionen gibt
	 */
	public static boolean hasFreeSlots() {
		// The limit of 20 counts every entry in the table, the default game "spiel" included.
		return games.size() != 20;
	}

	/**
	 * Startet den UrServer. Es wird ein Serverport erstellt und an diesem wird
	 * gelauscht. Bei einer Verbindungsanfrage wird ein ClientHandler erstellt.
	 * 
	 * @see unnamed.ClientHandler
	 */
	public static void startServer() {
		try {
			// A bind failure returns before the control thread is started.
			serverSocket = new ServerSocket(port);
		} catch (IOException ioEx) {
			log.info("Serverport (" + port + ") bereits belegt.");
			log.info("Pruefen sie, ob bereits ein Server laeuft\n" +
					" oder ein anderes Programm diesen Port verwendet.");
			return;
		}
		
		log.info("UrServer auf Port " + serverSocket.getLocalPort() + " " + "gestartet");

		// Einen Kontrollthread erzeugen, der Verbindungen an einem weiteren
		// Port erwaret, durch die der Nutzer den Server Stoppen und neu
		// starten kann
		if (controlEnabled) {
			try {
				// controlPort is port + 1, recomputed in main when "port=" is given.
				controlSocket = new ServerSocket(controlPort);
				ControlHandler controlHandler = new ControlHandler(
						controlSocket);
				Thread controlThread = new Thread(controlHandler);
				controlThread.setName("SteuerungsVerarbeiter");
				controlThread.start();
			} catch (IOException ioEx) {
				log.info("Port fuer die Steuerung (" + controlPort
						+ ") bereits belegt.");
				log.info("pruefen sie, ob bereits ein Server laeuft\n"
						+ " oder ein anderes Programm diesen Port verwendet");
			}
		}
		
		// controlSocket is null when control is disabled or its port was taken.
		if (controlSocket == null) {
			log.info("Kein Steuerungssocket gestartet");
		} else {
			log.info("Steuerungssocket auf Port " + controlSocket.getLocalPort()
				+ " gestartet");
		}

		// Warte auf Verbindungen so lange, bis der Server beendet wird
		while (running) {
			// Immer sicherstellen, dass das Default Spiel vorhanden ist
			createDefaultGame();

			Socket connectionSocket = null;

			// Verbindung entgegennehmen
			try {
				connectionSocket = serverSocket.accept();
				log.info("Verbindung angenommen auf " + connectionSocket);
			} catch (IOException ioEx) {
				log.fatal("Konnte Verbindung auf Socket nicht annehmnen.");
				// A failed accept is logged and the loop waits again instead of stopping the
				// server.
				continue;
			}

			// Verbindung verarbeiten
			new ClientHandler(connectionSocket);
		}
	}

	/**
	 * falls nicht vorhanden oder bereits beendet, wird ein Spiel mit dem
	 * Namen "spiel" angelegt
	 */
	private static void createDefaultGame() {
		if (!games.containsKey("spiel")
				|| ((Game) games.get("spiel")).isFinished()) {
			// Reads ServerConstants.timeout each time, so a "timeout=" argument applies to every
			// recreated default game.
			Game defaultGame = new Game(4, "spiel", "passwd",
					ServerConstants.timeout);
			// The key comes from getGameName and must equal "spiel" for the check above to find
			// it.
			games.put(defaultGame.getGameName(), defaultGame);
		}
	}

	/**
	 * Main-Methode des Servers.
	 * 
	 * @param args Argumente der Kommandozeile
	 */
	public static void main(String[] args) {
		Initializer.initLogging();
		String check;

		// Arguments apply in order; "version", "hilfe" or an unknown argument returns before the
		// server starts, and a later "port=" overrides an earlier one.
		for (int i = 0; i < args.length; i++) {

			if (args[i].equalsIgnoreCase("turnier")) {
				// Enable tournamentmode
				tournamentMode = true;
				log.info("Turniermodus aktiviert!");
				continue;
			}

			if (args[i].equalsIgnoreCase("debug")) {
				// Loggerlevel auf Debug setzen
				Logger.getRootLogger().setLevel(Level.DEBUG);
				log.info("Debugmeldungen aktiviert!");
				continue;
			}

			// Die Timeout-Zeit fuer das Spiel mit dem Namen "spiel" veraendern
			if (args[i].toLowerCase().startsWith("timeout")) {
				int value;
				// "timeout=250" gives "250". Without '=', indexOf returns -1 and the whole
				// argument is parsed, which fails.
				check = args[i].substring(args[i].indexOf('=') + 1);

				try {
					value = Integer.parseInt(check);
					// Values below 100 get the same message as non-numbers.
					if (value < 100) {
						throw new NumberFormatException();
					}
				} catch (NumberFormatException nfEx) {
					System.err.println("Timeout muss eine Zahl groessergleich"
									+ " 100 sein.");
					return;
				}

				ServerConstants.timeout = value;
				log.info("Timeout fuer das Spiel \"spiel\" auf " + value
									+ " gesetzt.");
				continue;
			}

			// Den Steuerungssocket deaktivieren
			if (args[i].equalsIgnoreCase("steuerung_aus")) {
				controlEnabled = false;
				log.info("Steuersocket deaktiviert!");
				continue;
			}

			// Die Versionsnummer ausgeben
			if (args[i].equalsIgnoreCase("version")) {
				System.out.println("Dies ist der UrServer\nVersion: "
									+ Game.version);
				return;
			}

			// Die Hilfe ausgeben
			if (args[i].equalsIgnoreCase("hilfe")) {
				System.out.println(ServerConstants.HELP_TEXT);
				return;
			}

			// Den Port des Servers setzen
			if (args[i].toLowerCase().startsWith("port=")) {
				// "port=5000" sets port 5000 and control port 5001; the range is not checked here.
				check = args[i].substring(args[i].indexOf('=') + 1);

				try {
					port = Integer.parseInt(check);
				} catch (NumberFormatException nfEx) {
					System.err.println("Port muss eine Zahl sein.");
					return;
				}

				controlPort = port + 1;
				continue;
			}

			// Unbekanntes Kommando melden und Hilfe ausgeben
			System.err.println("Unbekanntes Kommando: " + args[i]);
			System.err.println(ServerConstants.HELP_TEXT);
			return;
		}

		log.info("\nMit dem Kommandozeilenparameter \"hilfe\" kann eine ...\n" +
				" ... ja!, eine Hilfe ausgegeben werden.");

		startServer();
	}

	/**
	 * Gibt an, ob der UrServer Verbindungen annimmt.
	 * 
	 * @return 	<code>true</code>, wenn der UrServer auf Verbindungen lauscht
	 */
	public static boolean isRunning() {
		return running;
	}

	/**
	 * Hilfsmethode, um den aktuellen Spielmodus feststellen zu koennen.
	 * 
	 * @return 	<code>true</code>, wenn der Turniermodus aktiv ist 
	 */
	public static boolean isTournamentMode() {
		return tournamentMode;
	}

	/**
	 * Die Verbindungsannahme des Servers wird beendet und in allen Spielen
	 * wird der Spielleiter beendet. Alle Verbindungen werden abgebrochen.
	 */
	public static void shutdown() {
		// Cleared first; accept loops notice it only after their next accept returns.
		running = false;

		// Stoppe alle Spiele und beende die jeweiligen Spielleiter
		for (Enumeration e = games.elements(); e.hasMoreElements();) {
			Game game = (Game) e.nextElement();
			game.endGame();
			log.info(game + " beendet.");
		}

		try {
			log.info("UrServer auf Port " + serverSocket.getLocalPort() + " beendet.");
			// Ends every thread, including the control handler and all games.
			System.exit(0);
		} catch (SecurityException secEx) {
			// Reached only when exit is refused; running stays false, but the sockets stay open.
			log.info("UrServer nicht beendet. SecurityException");
		}
	}

	/**
	 * Alle laufenden Spiele werden beendet.
	 */
	public static void stopAllGames() {
		// Stoppe alle Spiele und beende die jeweiligen Spielleiter
		for (Enumeration e = games.elements(); e.hasMoreElements();) {
			Game game = (Game) e.nextElement();
			// Ended games stay in the table; only removeGame takes entries out.
			game.endGame();
			log.info(game + " beendet.");
		}
	}


	/**
	 * hier wird der Server gestartet.
	 */
	public void run() {
		// Uses the same static state, so a second start fails at the port bind.
		startServer();
	}

	
	/**
	 * Zurueckgeben des Spiels mit einem bestimmten Namen
	 * 
	 * @param name	Name des Spiels
	 * @return		Spiel mit dem Namen
	 */
	public static Game getGame(String name) {
		return (Game) games.get(name);
	}

	
	/**
	 * Anzahl der aktiven Spiele
	 * 
	 * @return Anzahl der Spiele
	 */
	public static int gameCount() {
		return games.size();
	}

	
	/**
	 * Prueft, ob ein Spiel mit einem bestimmten Namen schon existiert
	 * 
	 * @param name	Name des Spiels
	 * @return		<code>true</code>, Spiel existiert schon
	 */
	public static boolean hasGame(String name) {
		return games.containsKey(name);
	}

	
	/**
	 * Neues Spiel dem Spielserver bekannt machen
	 * 
	 * @param nameGiven	Name des Spiels
	 * @param game		Spiel
	 */
	public static void putGame(String nameGiven, Game game) {
		games.put(nameGiven, game);
	}

	
	/**
	 * Spiel mit dem gegebenen Namen vom Spielserver entfernen
	 * 
	 * @param nameGiven	Name des Spiels
	 */
	public static void removeGame(String nameGiven) {
		games.remove(nameGiven);
	}

	
	/**
	 * Namen aller Spiele geben
	 * 
	 * @return Aufzaehlung der Spielnamen
	 */
	public static Enumeration getGameNames() {
		return games.keys();
	}
}
