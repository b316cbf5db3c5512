package unnamed;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Diese Klasse verwaltet eine Zuschauerin. Sie sendet ihr Status und Spielfeld
 * und beantwortet deren Anfragen danach.
 */
public class SpectatorHandler implements Runnable {
	
	/**
	 * Der Logger für diese Klasse.
	 */
	private static Logger log = Logger.getLogger(SpectatorHandler.class);

	/**
	 * Das Spiel, in dem der Zuschauer sitzt.
	 */
    private Game game;
    
    /**
     * Der Socket zum Zuschauer.
     */
    private Socket socket;
    
    /**
     * Der Name des Zuschauers. 
     */
    private String spectatorName;

    /**
     * Der MessageReader liest die vom Zuschauer empfangenen Kommandos.
     */
    private MessageReader reader;
    
    /**
     * Der PrintWriter wird benutzt, um zu senden.
     */
    private PrintWriter out;

    /**
     * Wir merken uns, ob der Socket schon geschlossen wurde.
     */
    private volatile boolean closed = false;

    /**
     * Wir merken uns, ob sich die Zuschauerin selbst abgemeldet hat, damit die Leseschleife endet.
     */
    private boolean signedOff = false;
    
    /**
     * Konstruktor der Klasse erzeugt einen neuen MessageReader auf Socket und speichert
     * die übergebenen Parameter in den Attributen.
     * 
     * @param game Das Spiel, in dem der Zuschauer sitzt.
     * @param socket Der Socket des Zuschauers.
     * @param out Der PrintWriter zum Senden.
     */
    public SpectatorHandler(Game game, Socket socket, PrintWriter out) {
    	this.socket = socket;
    	this.game = game;
    	this.out = out;
        
    	// The reader is bound to the socket here, while the PrintWriter comes from the caller.
    	// spectatorName stays null until setSpectatorName is called.
    	reader = new MessageReader(socket);
    }

    /**
     * @return String Der Zuschauername.
     */
    public String getSpectatorName() {
    	return spectatorName;
    }

    /**
     * Setzt den Namen dieses Zuschauers.
     * 
     * @param s Der neue Zuschauername.
     */
    public void setSpectatorName(String s) {
    	spectatorName = s;
    }

    /**
     * Gibt die übergebene Nachricht unverändert aus.
     * 
     * @param cmd Die zu sendende Nachricht.
     */
    public synchronized void sendLine(String cmd) {
        // Synchronized so lines from different threads do not interleave; the flush sends each
        // line right away.
        out.println(cmd);
        out.flush();
    }

    /**
     * Diese Methode schliesst den Socket des Zuschauers und benachrichtigt das Spiel.
     * 
     * @param signedOff true, wenn sich die Zuschauerin selbst abmeldet; sonst erhaelt sie SPIEL_BEENDET
     */
    public void disconnect(boolean signedOff) {
    	// Schon abgemeldet: nicht ein zweites Mal austragen.
    	synchronized(this) {
    		// Check and set happen under the lock, so only the first call goes on to remove the
    		// spectator and close the socket.
    		if(closed) {
    			return;
    		}
    		closed = true;
    	}
    	if(!signedOff) {
    		// Sent before the socket is closed below, and skipped when the spectator signed off
    		// itself.
    		out.println("SPIEL_BEENDET");
    	}
        this.signedOff = signedOff;
        game.removeSpectator(this);
        try {
        	socket.close();
        } catch(IOException e) {
        	log.error("Konnte den Zuschauerinsocket nicht schliessen.");
        }
    }

    /**
     * Diese Methode schickt zuerst den aktuellen Spielstand 
     * und das aktuelle Spielfeld an den Spectator.
     * Dann wartet die Methode darauf, dass Kommandos empfangen werden,
     * und bearbeitet diese.
     */
    public void run() {
    	try {
	        // Status goes before the board. sendBoard handles its own NullPointerException, so
	        // this catch covers sendStatus.
	        sendStatus();
	        sendBoard();
	    } catch(NullPointerException e) {
	    	log.debug("Spiel noch nicht erzeugt.");
	    }

	    // Die Leseschleife
	    try {
		    // Once the socket is closed, getInputStream throws IOException, which also ends the
		    // loop.
		    while(!signedOff && !closed && socket.getInputStream() != null) {
		        handleNextCommand();
		    }
		} catch(IOException e) {
		    log.debug("Der Socket ist jetzt ganz weg.");
		}
    	// Wurde die Verbindung nicht über disconnect beendet, aus dem Spiel austragen.
    	if(!closed) {
    		log.debug("Habe eine Zuschauerin verloren");
    		// Reached only when the loop ended without disconnect, e.g. on IOException; otherwise
    		// disconnect has already removed the spectator.
    		game.removeSpectator(this);
    	}
        log.debug("Beende mich.");
    }

    /**
     * Sendet eine Statusmeldung.
     */
    private void sendStatus() {
    	log.debug("Sende Status an: " + spectatorName);
        sendLine(game.buildStatus());
    }

    /**
     * Sendet die Grenzen sowie den Feldinhalt des Spielbretts an den Zuschauer.
     */
    private void sendBoard() {
        try {
        	log.debug("Sende Spielfeld an: " + spectatorName);
            // Board.toString ends every line in a newline, so SPIELFELD_ENDE starts its own line.
            sendLine("SPIELFELD 5 5\n" + game.getBoard().toString() + 
            		"SPIELFELD_ENDE");
        } catch(NullPointerException e) {
        	// Spiel noch nicht erzeugt.
        	log.debug("Spiel noch nicht erzeugt.");
        	// Wir senden fehler 26
        	sendLine(ServerConstants.errorMessage(26));
        }
    }

    /**
     * Verarbeitet den nächsten Befehl und sendet die Antwort.
     * Beginnt die Nachricht mit einem verbotenen Präfix, wird das nur geloggt.
     */
    public void handleNextCommand() {
    	String cmd = reader.readCommand();
    	// null means end of stream. disconnect(true) skips SPIEL_BEENDET and sets closed, so the
    	// loop ends.
    	if(cmd == null) {
    		// Ende des Datenstroms: wie beim Abmelden austragen, damit die Leseschleife endet
    		disconnect(true);
    		return;
    	}
        // Wir prüfen, ob die Nachricht mit einem verbotenen Präfix beginnt.
        try {
        	// A forbidden prefix is only logged; the command is still handled below.
        	reader.expect(cmd);
        } catch(ForbiddenInputException e) {
        	log.debug(e.toString());
        }
    	
        // These are exact, case-sensitive matches; any other command gets no reply.
        if(cmd.equals("ABMELDEN")) {
        	// Der Spectator meldet sich ab, also entfernen wir ihn aus dem Spiel
        	log.info("Melde mich am Server ab: " + spectatorName + ".");
            disconnect(true);
        } else if(cmd.equals("SPIELFELD")) {
        	sendBoard();
        } else if(cmd.equals("STATUS")) {
        	sendStatus();
        }
    }

}
