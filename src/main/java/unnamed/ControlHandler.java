package unnamed;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

import valnerel.server.UrServer;

/**
 * Die Klasse dient dazu, den Sever reaktiv ueber einen Socket zu steuern.
 * Der Steuersocket des UrServer kann derzeit wahlweise deaktiviert werden.
 * 
 * @see unnamed.ClientHandler
 */
public class ControlHandler implements Runnable {
	/**
	 * In diesem Logger werden Ausgaben erzeugt. Dabei kann es sich um
	 * Debugnachrichten, Fehlermeldungen oder andere Nachrichten handeln.
	 */
	private static Logger log = Logger.getLogger(ControlHandler.class);

	/** Port Nummer, auf der der Server lauscht */
	private ServerSocket serverSocket;

	/**
	 * Dieser Konstruktor erstellt einen ClientHandler zur Steuerung.
	 * 
	 * @param serverSocket der Socket, auf dem die Verbindung verarbeitet wird
	 */
	public ControlHandler(ServerSocket serverSocket) {
		// The socket is only read from in run and is never closed by this class.
		this.serverSocket = serverSocket;
	}

	/**
	 * Implementation des Runnable-Interfaces.
	 * 
	 * @see java.lang.Runnable
	 */
	public void run() {
		// auf eingehende Verbindungen an Port lauschen
		while (UrServer.isRunning()) {
			// Verbindung entgegennehmen
			try {
				// isRunning is checked again only after accept returns, so clearing the running
				// flag does not free a thread blocked here.
				Socket connectionSocket = serverSocket.accept();
				log.debug("Verbindung angenommen auf " + connectionSocket);

				// createWriter returns null when the output stream cannot be opened, so every
				// write below is guarded.
				PrintWriter out = createWriter(connectionSocket);

				// Verbindungen von anderen Rechnern sind nicht erlaubt
				if (!connectionSocket.getInetAddress().equals(
						InetAddress.getByName("localhost"))) {
					if (out != null) {
						out.write("Sie duerfen diesen UrServer nicht"
								+ " steuern ...\n");
						out.flush();
					}

					// A refused client gets the refusal and then "Bye!" from closeConnection
					// before the socket is closed.
					closeConnection(connectionSocket);
					continue;
				}

				// The menu ends with "> " and no newline so the client sees a prompt.
				if (out != null) {
					// Den Verbindungsaufbauenden Rechnern mitteilen, was sie
					// auf diesem Bildschirm zu sehen bekommen
					out.write("Willkommen auf dem Steuerungsport "
							+ "dieses UrServers!\n");
					out.write("Vorhandene Befehle (Gross- und Kleinschreibung "
							+ "sind relevant!):\n");
					out.write("  KILL - stoppt den Server.\n");
					out.write("  RESTART - startet den Server neu.\n");
					out.write("  QUIT - beendet diese Verbindung.\n");
					out.write("\n> ");
					out.flush();
				}

				// Bearbeite die verbindungsaufbauenden Client Nachrichten
				processMessages(connectionSocket,
						new MessageReader(connectionSocket));
			} catch (IOException ioEx) {
				log.fatal("Konnte Socket nicht oeffnen.");
				// Any IOException in this block ends the whole JVM with exit code -27, not only
				// the control thread.
				System.exit(-27);
			}
		}
	}

	/**
	 * Diese Methode bearbeitet Nachrichten und ruft entsprechende Methoden auf.
	 * 
	 * @param s    Socket der Verbindung
	 * @param mr   zum Steuersocket gehoerender <code>MessageReader</code>
	 */
	private synchronized void processMessages(Socket s, MessageReader mr) {

		// Connections are served one after another on the run thread, so a second control client
		// waits until this method returns.
		log.debug("Bearbeite Nachrichten fuer: " + s);

		// isConnected stays true once connected, even after close, so the loop ends only through
		// the null check below.
		while (s.isConnected()) {
			// Read the commandmessage identifier
			String command = mr.readCommand();

			// Check the command, if connection is broken
			if (command == null) {
				log.info("Andere Seite ist tot ... beende Nachrichtenbearbeitung");
				// After QUIT the socket is already closed; this guard keeps "Bye!" from being
				// written a second time.
				if (!s.isClosed()) {
					closeConnection(s);
				}
				return;
			}

			// Commands match case-sensitively, as the menu tells the user.
			if (command.equals("KILL")) {
				// Each branch calls expect with the command to step past it before the next
				// readCommand.
				handleKill(s, mr);
				continue;
			}

			if (command.equals("RESTART")) {
				handleRestart(s, mr);
				continue;
			}

			if (command.equals("QUIT")) {
				handleQuit(s, mr);
				continue;
			}

			// ClientGUI-Verbindungen aufbauen
			if (command.equals("WHOAREYOU")) {
				try {
					mr.expect(command);
				} catch (ReadException rEx) {
					// nicht behandelt
				}

				PrintWriter out = createWriter(s);
				if (out != null) {
					// Reply without a "> " prompt, unlike the other answers.
					out.write("CGUI\n");
					out.flush();
				}

				continue;
			}

			// Send an error message if another message occured
			PrintWriter out = createWriter(s);
			if (out != null) {
				out.write("FEHLER NACHRICHT UNBEKANNT: \"" + command + "\"\n");
				out.write("> ");
				out.flush();
			}

			// Versuche, die unbekannte Nachricht zu ueberpringen um den
			// ClientHandler nicht zu stoeren.
			try {
				// Skipping the unknown command keeps the loop from reading the same command again.
				mr.expect(command);
			} catch (ReadException rEx) {
				// nicht behandelt
			}

			// Log unknown messages
			log.debug("Ignoriere unbekannte Nachricht: " + command);
		}
	}

	/**
	 * Diese Methode beendet den Server
	 * 
	 * @see valnerel.server.UrServer
	 * @param s     Socket der Verbindung
	 * @param mr    zum Steuersocket gehoerender <code>MessageReader</code>
	 */
	private synchronized void handleKill(Socket s, MessageReader mr) {
		try {
			mr.expect("KILL");
		} catch (ReadException rEx) {
			// nicht behandelt
		}

		PrintWriter out = createWriter(s);
		if (out != null) {
			out.write("Stoppe Server ...\n");
			out.flush();
		}

		// shutdown calls System.exit, so the close below runs only when exit is refused with a
		// SecurityException.
		UrServer.shutdown();

		closeConnection(s);
	}

	/**
	 * Diese Methode stoppt alle aktuellen Spiele.
	 * 
	 * @see valnerel.server.UrServer
	 * @param s     Socket der Verbindung
	 * @param mr    zum Steuersocket gehoerender <code>MessageReader</code>
	 */
	private synchronized void handleRestart(Socket s, MessageReader mr) {
		try {
			mr.expect("RESTART");
		} catch (ReadException rEx) {
			// nicht behandelt
		}

		PrintWriter out = createWriter(s);
		if (out != null) {
			out.write("Starte Server neu ...\n> ");
			out.flush();
		}

		// Only the games are ended; the listeners, the running flag and this connection stay as
		// they are.
		UrServer.stopAllGames();
	}


	/**
	 * Diese Methode beendet diese Verbindung ueber den Steuersocket.
	 * @see valnerel.server.UrServer
	 * @param s		Socket der verbindung
	 * @param mr	zum Steuersocket gehoerender <code>MessageReader</code> 
	 */
	private synchronized void handleQuit(Socket s, MessageReader mr) {
		try {
			mr.expect("QUIT");
		} catch (ReadException rEx) {
			//nicht behandelt
		}

		closeConnection(s);
	}

	/**
	 * Schliessen der Verbindung
	 * 
	 * @param connectionSocket    dieser Socket wird geschlossen
	 */
	private synchronized void closeConnection(Socket connectionSocket) {
		// "Bye!" is written before the close; a failed writer is skipped without notice.
		PrintWriter out = createWriter(connectionSocket);
		if (out != null) {
			out.write("Bye!\n");
			out.flush();
		}

		try {
			connectionSocket.close();
		} catch (IOException ioEx) {
			log.error("Konnte Socket nicht schliessen ", ioEx);
		}
	}


	/** 
	 * eine Hilfsmethode, um auf den Socket zu schreiben
	 * 
	 * @param s    Stroeme durch den Socket fuer den PrintWriter waehlen
	 * @return      Schreibkopf
	 */
	private static synchronized PrintWriter createWriter(Socket s) {
		PrintWriter writer = null;
		try {
			// Autoflush applies only to println, so callers flush after write. A new writer is
			// made per call and never closed, because closing it would close the socket.
			writer = new PrintWriter(new OutputStreamWriter(s
					.getOutputStream(), "UTF-8"), true);
		} catch (IOException ioEx) {
			log.error("Konnte PrintWriter nicht erstellen: " + ioEx);
		}
		return writer;
	}
}
