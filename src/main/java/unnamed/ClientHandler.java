package unnamed;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import valnerel.server.UrServer;

/**
 * Hilfsklasse für die Kommunikation mit der neuen Spielerin vor Aufruf der
 * join-Methoden.
 */
public class ClientHandler implements Runnable {

	private static Logger logger = Logger.getLogger(ClientHandler.class);

	private Socket socket;        // für den Socket, über den kommuniziert wird
	private PrintWriter writer;   // Schnittstelle für die Ausgabe
	private MessageReader reader; // Schnittstelle für die Eingabe
	/**
	 * Set to false on closing or on handing the socket to a player or spectator handler, which
	 * ends the loop.
	 */
	private boolean running;      // Nachrichtenverarbeiter am Leben?
	private Thread thread;        // Nachrichtenverarbeiter-Thread

	/**
	 * Konstruktor.
	 * 
	 * @param s Spielersocket
	 */
	public ClientHandler(Socket s) {
		this.running = true;
		this.socket  = s;
		// The thread starts inside the constructor; run builds reader and writer on that thread.
		thread = new Thread(this);
		thread.setName("NV_" + s.getInetAddress().getHostAddress() + ":" + s.getPort());
		thread.start();
	}

	/**
	 * Nachrichtenverarbeitung. Nach dem Erstanmeldung einer neuen Spielerin am
	 * Spielserver wird ein ClientHandler erstellt und gestartet.
	 */
	public void run() {
		reader = new MessageReader(socket);
		try {
			writer = new PrintWriter( new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
		} catch (IOException e) {
			logger.error("Konnte PrintWriter nicht erstellen. Beende mich.");
			closeSocket();
			// Without a writer nothing can be sent, so the loop below never runs.
			running = false;
		}
        // Nachrichten einlesen, solange die Verbindung besteht und der Verarbeiter laeuft.
		while ( socket.isConnected() && running ) {
			// Auf Nachricht von der neuen Spielerin warten
			String msg = reader.readCommand();
			if (msg == null) {
				logger.info("Andere Seite ist tot ... beende Nachrichtenbearbeitung");
				closeSocket();
				// isConnected stays true even after close, so the loop can stop only through
				// running.
				running = false;
				continue;
			}
			// readCommand only peeks at the line, so every branch must consume it or stop the
			// loop, or the same command repeats forever.
			if (msg.equals("PING")) {
				try {
					reader.expect("PING");
				} catch (ReadException e) {
					logger.error("Huch?! Die Nachricht war doch da!");
				}
				send("PONG");
			} else if (msg.equals("VERSION")) {
				try {
					reader.expect("VERSION");
				} catch (ReadException e) {
					logger.error("Huch?! Die Nachricht war doch da!");
				}
				send("VERSION " + Game.version);
			} else if (msg.equals("TEILNEHMEN")) {
				try {
					joinAsPlayer();
				} catch (ReadException le) {
					// Read failures go back to the client as error 13 with their text.
					send(ServerConstants.errorMessageWithText(13, le.getMessage()));
				} catch (EmptyResultException ere) {
					send(ServerConstants.errorMessage(28));
				} catch (Exception e) {
					// Die Fehlermeldung wurde bereits gesendet
				}
			} else if (msg.equals("ZUSCHAUEN")) {
				try {
					joinAsSpectator();
				} catch (ReadException le) {
					send(ServerConstants.errorMessageWithText(13, le.getMessage()));
				} catch (GameNotFoundException gnfe) {
					send(ServerConstants.errorMessage(27));
				} catch (FrameException fe) {
					send(ServerConstants.errorMessage(26));
				}
			} else if (msg.equals("NEU")) {
				createGame();
			} else if (msg.equals("LISTE")) {
				sendGameList();
			} else if (msg.equals("STATUS")) {
				try {
					sendStatus();
				} catch (GameNotFoundException gnfe) {
					send(ServerConstants.errorMessageWithText(27, gnfe.getMessage()));
				}
			} else if (msg.equals("ABMELDEN")) {
				closeSocket();
				running = false;
			} else {
				// Unerwartete Nachricht
			    try {
					reader.expect(msg);
					// A blank line matches expect("") and is consumed silently instead of drawing
					// error 30.
					if ( msg.trim().length() == 0 )
					    // Ignoriere Leerzeile.
					    continue;
                    send(ServerConstants.errorMessageWithText(30, msg));
					logger.debug("Ignoriere unbekannte Nachricht: " + msg);
			    } catch (ReadException re) {
			    	logger.warn( "Problem mit Nachricht :( " + re.getMessage() );
			    }
			}
		}
		logger.debug( "Beende Nachrichtenverarbeiter." );
	}

	/**
	 * Sendet den Status eines Spiels.
	 * 
	 * @throws GameNotFoundException falls das Spiel nicht existiert
	 */
	private void sendStatus() throws GameNotFoundException {
		logger.debug("Spielstatus angefordert.");
		String name = null;
		try {
			// The peeked line starts with STATUS, so this only yields the game name after it.
			name = reader.readValue("STATUS");
		} catch (ReadException re) {
			logger.error("Ach du Schreck. Was soll das denn??");
			return;
		}
		logger.debug("Spielstatus fuer Spiel \"" + name + "\"");
		if (!UrServer.hasGame(name)) {
			throw new GameNotFoundException();
		}
		Game g = UrServer.getGame(name);
		// Spielstatus erzeugen und absenden
		send( g.buildStatus() );
	}

	/**
	 * Antwortet mit existierenden Spielen.
	 */
	private void sendGameList() {
		try {
			reader.expect("LISTE");
		} catch (ReadException re) {
			// Ignore
		}
		// The count line comes first, then one SPIEL line per game: name, password flag, stage,
		// players, maximum.
		send("SPIELE " + UrServer.gameCount() );
		Enumeration names = UrServer.getGameNames();
        while (names.hasMoreElements()) {
			String gameName = (String) names.nextElement();
			Game g = UrServer.getGame(gameName);
			int   pw   = 0; // Kennzeichen, ob Spiel ein Passwort hat. 0 entspricht ja
			if ( g.getPassword().length() == 0 )
				pw = 1;
			int stage  = 0; // 0 bedeutet, dass noch nicht gestartet. 1 bedeutet gestartet, 2 bedeutet beendet.
			if ( g.isRunning() )
				stage  = 1;
			// A finished game reports stage 2 even if isRunning is still true.
			if ( g.isFinished() )
				stage  = 2;
			send("SPIEL " + g.getGameName() + " " + pw + " " + stage + " " + g.getPlayerCount() + " " + g.getMaxPlayers() );
		}
	}

	/**
	 * Erzeugt ein Spiel.
	 */
	private void createGame() {
		logger.debug("Neues Spiel beantragt.");
		try {
			// The error goes out first, then the NEU line is consumed so the main loop doesn't see
			// it again.
			if ( ! UrServer.hasFreeSlots() ) {
				logger.info( "Es darf kein weiteres Spiel angemeldet werden" );
				send(ServerConstants.errorMessage(15));
				reader.expect( "NEU" );
				return;
			}
			// Anzahl Spielerinnen erfragen
			int maxPlayers = reader.readInt( "NEU" );
			// Only 3 or 4 players are accepted; anything else ends the request with error 4.
			if ( (maxPlayers < 3) || (maxPlayers > 4) ) {
				send(ServerConstants.errorMessage(4));
				logger.debug("Anzahl Spielerinnen muss zwischen 3 und 4 liegen.");
				return;
			}
			// Spielname bekommen
			String gameName = null;
			try {
				gameName = reader.readValue( "NAME" );
			} catch (ReadException re) {
				// readValue left the mismatching line in place; discard it so the main loop
				// doesn't treat it as a new command.
				reader.expect(reader.readCommand());
				throw new ReadException("Unerwartete Nachricht");
			}
			// \w* lets an empty name through; it gets a generated name further down.
			if ( !gameName.matches("\\w*") ) {
				throw new ReadException("Name enthaelt ungueltige Zeichen");
			}
			ServerConstants.checkNotForbidden(gameName);
			if ( gameName.length() > 15 ) {
				String newName = gameName.substring( 0, 14 );
				logger.info( "Verkuerze \"" + gameName + "\" auf \"" + newName +"\"." );
				gameName = newName;
			}
			String password = null;
			try {
				password = reader.readValue( "PASSWORT" ).trim();
			} catch (ReadException re) {
				reader.expect(reader.readCommand());
				throw new ReadException("Unerwartete Nachricht");
			}
			if ( !password.matches("\\w*") ) {
				throw new ReadException("Passwort enthaelt ungueltige Zeichen");
			}
			ServerConstants.checkNotForbidden(password);
			if ( password.length() > 15 ) {
				String password2 = password.substring( 0, 14 );
				logger.info( "Verkuerze \"" + password + "\" auf \"" + password2 +"\"." );
				password = password2;
			}
			int nameNumber = 0;
			// An empty name becomes the first free one of unbenannt0, unbenannt1, and so on.
			if ( gameName.length() == 0 ) {
				// Der Spielname fehlte!
				gameName = "unbenannt" + nameNumber++;
				while (true) {
					if ( UrServer.hasGame(gameName) )
						gameName = "unbenannt" + nameNumber++;
					else
						break;
				}
				logger.info( "Namenloses Spiel, vergebe Namen: " + gameName );
			}
			int timeout = 0;
			try {
				timeout = reader.readInt( "TIMEOUT" );
			} catch ( ReadException re ) {
				reader.expect(reader.readCommand());
				throw new ReadException();
			}
			// 0 selects the default before clamping, so it doesn't become 100. The clamp then
			// keeps values between 100 and MEDIUM_TIMEOUT, e.g. 50 becomes 100.
			if ( timeout == 0 ) {
				timeout = ServerConstants.SHORT_TIMEOUT;
			}
			if ( timeout < 100 ) {
				timeout = 100;
			}
			if ( timeout > ServerConstants.MEDIUM_TIMEOUT ) {
				timeout = ServerConstants.MEDIUM_TIMEOUT;
			}
			try {
				registerGame( maxPlayers, gameName, password, timeout );
				logger.info( "Neues Spiel " + gameName + " erzeugt mit " + maxPlayers + " Spielern und Timeout " + timeout );
				send( "SPIEL_ANGEMELDET " + gameName );
			} catch ( DuplicateGameException de ) {
				logger.debug("Ein Spiel dieses Namens existiert bereits");
				send(ServerConstants.errorMessage(16));
			}
		} catch ( ReadException re ) {
			logger.debug( "Fehler in der Anmeldung: " + re.getMessage() );
			send(ServerConstants.errorMessageWithText(13, re.getMessage()));
		}
	}

	/**
	 * Erstellt ein neues Spiel und meldet es am Server an.
	 * 
	 * @param maxPlayers maximale Anzahl der Spielerinnen
	 * @param gameName Spielname
	 * @param password Spielpasswort
	 * @param timeout Timeout in Millisekunden
	 * @throws DuplicateGameException falls ein nicht beendetes Spiel dieses Namens existiert
	 */
	private static void registerGame( int maxPlayers, String gameName, String password, int timeout ) throws DuplicateGameException {
		// A finished game of the same name is overwritten. A game named exactly "spiel" is ended
		// first, so it can always be replaced.
		if ( UrServer.hasGame(gameName) ) {
			Game g2 = UrServer.getGame( gameName );
			if ( g2.getGameName().equals( "spiel" ) ) {
				g2.endGame();
			}
			if ( ! g2.isFinished() )
				throw new DuplicateGameException();
		}
		UrServer.putGame( gameName, new Game( maxPlayers, gameName, password, timeout ) );
	}

	/**
	 * Behandelt den Befehl <em>TEILNEHMEN</em>.
	 * Sendet einen Fehlercode, falls das Spiel nicht aufgefunden wird,
	 * schon beendet ist oder ein falsches Passwort angegeben wurde.
	 */
	private void joinAsPlayer() throws ReadException, EmptyResultException, Exception {
		logger.debug( "Neue Spielerin meldet sich an." );
		String gameName = reader.readValue( "TEILNEHMEN" );
		String password = reader.readValue( "PASSWORT" );
		if ( password.length() > 15 )
			password = password.substring( 0, 14 );
		Game g = UrServer.getGame(gameName);
		// Each failure sends its own error code and throws a bare Exception, which run catches
		// without sending again.
		if ( g == null ) {
			logger.debug( "Spiel " + gameName + " nicht vorhanden" );
			send(ServerConstants.errorMessage(27));
			throw new Exception();
		}
		if ( g.isFinished() ) {
			logger.debug( "Das Spiel ist schon beendet. Anmeldung unmoeglich." );
			send(ServerConstants.errorMessage(26));
			throw new Exception();
		}
		if (!g.checkPassword(password)) {
			logger.debug( "Falsches Passwort" );
			send(ServerConstants.errorMessage(8));
			throw new Exception();
		}
		String name = "";
		try {
			name = reader.readValue( "NAME" );
		} catch (ReadException re) {
			reader.expect(reader.readCommand());
			throw new ReadException("Unerwartete Nachricht");
		}
		// At least one character; only non-whitespace and plain spaces, so tabs are rejected.
		if(! name.matches("[\\S ]+")) {
			throw new ReadException("Name ist zu kurz oder enthaelt ungueltige Zeichen");
		}
		ServerConstants.checkNotForbidden(name);
		if ( name.length() > 15 ) {
			String newName = name.substring( 0, 14 );
			logger.info( "Verkuerze \"" + name + "\" auf \"" + newName + "\"." );
			name = newName;
		}
		// From here the player connection owns socket and writer; running=false stops this handler
		// from reading the socket.
		PlayerConnection player = new PlayerConnection( g, socket, writer );
		player.setName( name );
		g.addPlayer( player );
		running = false;
		new Thread( player, g.getGameName() + "_" + player.getPlayerId() + "_" + name ).start();
		// Spiellogik starten, falls noch nicht gestartet
		Thread t = g.getGameThread();
		if ( t != null )
			t.start();
	}

	/**
	 * Behandelt den Befehl <em>ZUSCHAUEN</em>.
	 * Wirft eine GameNotFoundException, falls ein nicht vorhandenes Spiel aufgerufen wird,
	 * und eine FrameException, wenn das Zuschauen bei einem abgeschlossenen Spiel beantragt wird.
	 */
	private void joinAsSpectator() throws ReadException, GameNotFoundException, FrameException {
		logger.debug( "Neue Zuschauerin meldet sich an." );
		String gameName = reader.readValue( "ZUSCHAUEN" );
		Game g = UrServer.getGame(gameName);
		if ( g == null ) {
			logger.debug( "Spiel " + gameName + " nicht vorhanden" );
			throw new GameNotFoundException();
		}
		if ( g.isFinished() ) {
			logger.debug( "Das Spiel ist schon beendet." );
			throw new FrameException();
		}
		String name = "";
		try {
			name = reader.readValue( "NAME" );
		} catch (ReadException re) {
			reader.expect(reader.readCommand());
			throw new ReadException("Unerwartete Nachricht");
		}
		if(! name.matches("[\\S ]+")) {
			throw new ReadException("Name ist zu kurz oder enthaelt ungueltige Zeichen");
		}
		ServerConstants.checkNotForbidden(name);
		if ( name.length() > 15 ) {
			String newName = name.substring( 0, 14 );
			logger.info( "Verkuerze \"" + name + "\" auf \"" + newName + "\"." );
			name = newName;
		}
		// Same hand-over as for players: the spectator handler takes socket and writer, and this
		// loop ends.
		SpectatorHandler sh = new SpectatorHandler( g, socket, writer );
		sh.setSpectatorName( name );
		g.addSpectator( sh );
		Thread t = new Thread(sh);
		t.setName("Zuschauerin_" + name);
		t.start();
		running = false;
		logger.debug( "Aus Zuschauerin anmelden raus." );
	}

	/** 
	 * Socket schließen.
	 */
	private void closeSocket() {
		try {
			socket.close();
		} catch (IOException e) {
			logger.error("Konnte Spielerinnensocket nicht schliessen!");
		}
	}

	/**
	 * Sendet einen über einen (Kontroll-) String spezifizierten Befehl an den Spielclient.
	 * 
	 * @param s String, der den Befehl repräsentiert
	 */
	private void send(String s) {
		writer.println(s);
		writer.flush();
	}
}
