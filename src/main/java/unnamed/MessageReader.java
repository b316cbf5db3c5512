package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Überprüft Eingaben auf bestimmte Kommandos.
 */
public class MessageReader {

	private static Logger logger = Logger.getLogger(MessageReader.class);

	/** Reader-Objekt */
	private BufferedReader reader;
	
	/** Socket-Objekt */
	private Socket socket;
	
	/**
	 * Konstruktor.
	 * 
	 * @param socket Socket, von dem gelesen werden soll
	 */
	public MessageReader(Socket socket) {
		this.socket = socket;
		try {
			reader = new BufferedReader( new InputStreamReader(socket.getInputStream(), "UTF-8") );
		} catch (IOException e) {
			logger.error("Fehler beim Erstellen des BufferedReader.");
		}
	}

	/**
	 * Liest das erste Wort der nächsten Zeile, ohne die Zeile zu verbrauchen.
	 * Bei einem Lesefehler wird der Socket geschlossen.
	 * 
	 * @return Nachrichtenkommando oder null am Ende des Datenstroms bzw. bei Fehler
	 */
	public String readCommand() {
		try {
			// The mark lets the line be pushed back; a line over 16384 characters invalidates it,
			// reset then throws, and the socket is closed.
			reader.mark( 16384 );
			String s = reader.readLine();
			reader.reset();
            if (s == null) {
                // Ende des Datenstroms

                return null;
            }
			// The command is the text before the first space, e.g. "NEU 3" gives "NEU"; a line
			// without spaces is returned whole.
			if ( s.indexOf(' ') == -1 )
				return s;
			else
				return s.substring( 0, s.indexOf(' ') );
		} catch (IOException e) {
            logger.info("Der BufferedReader ist tot. Schliesse den Socket.");
            try {
                socket.close();
            } catch ( IOException e2 ) {
                logger.debug("Der Socket ist unsterblich. Weiss nicht mehr weiter!");
                // Ends the whole process with status 42 when the socket cannot be closed.
                System.exit(42);
            }
			return null;
		}
	}

	/**
	 * Liest eine Zeile, die mit <em>command</em> beginnen muss, und gibt die
	 * Zahl hinter dem ersten Leerzeichen zurück. Zu lange Zahlen werden gekürzt.
	 * Beginnt die Zeile nicht mit <em>command</em>, so wird der Reader auf den
	 * Zeilenanfang zurückgesetzt und eine ReadException geworfen.
	 * 
	 * @param command Begriffswort
	 * @return Wert des Begriffswortes, -1 bei einem Lesefehler
	 * @throws ReadException falls das Begriffswort nicht passt, keine Zahl folgt oder der Datenstrom zu Ende ist
	 */
	public int readInt(String command) throws ReadException {
		try {
			reader.mark( 16384 );
			String p = reader.readLine();
			// This is only a prefix test: "NEUX 3" also passes for "NEU".
			if ( p != null && p.startsWith(command) ) {
				if ( p.indexOf(' ') < 0 ) {
					throw new ReadException("Keine Zahl nach \"" + command + "\"");
				} else {
					String maxD = "" + Integer.MAX_VALUE;
					p = p.substring( p.indexOf(' ') ).trim();
					// Integer.MAX_VALUE has 10 digits, so text over 8 characters is cut to its
					// first 7 before parsing.
					if (p.length() > maxD.length()-2) {
						String p2 = p.substring( 0, maxD.length()-2-1 );
						logger.info( "Verkuerze \"" + p + "\" auf \"" + p2 + "\"." );
						p = p2;
					}
					return Integer.parseInt( p );
				}
			} else {
				// Pushes the line back so the caller can read it again.
				reader.reset();
				throw new ReadException("Erwartet: \"" + command + "\", gefunden: \"" + p + "\"");
			}
		} catch ( NumberFormatException nfe ) {
            throw new ReadException("Keine Zahl nach \"" + command + "\"");
        } catch ( IOException ioe ) {
			// Der BufferedReader ist wohl defekt!
			return -1;
		}
	}
	
	/**
	 * Liest eine Zeile, die mit <em>command</em> beginnen muss, und gibt den
	 * Rest hinter dem ersten Leerzeichen ohne umgebende Leerzeichen zurück.
	 * Beispiel: Für die Zeile "TEILNEHMEN peter esel" liefert
	 * readValue("TEILNEHMEN") den Wert "peter esel".<br>
	 * Beginnt die Zeile nicht mit <em>command</em>, so wird der Reader auf den
	 * Zeilenanfang zurückgesetzt und eine ReadException geworfen.
	 * 
	 * @param command Begriffswort
	 * @return Wert des Begriffswortes, Leerstring ohne Wert oder bei einem Lesefehler
	 * @throws ReadException falls das Begriffswort nicht passt oder der Datenstrom zu Ende ist
	 */
	public String readValue(String command) throws ReadException {
		try {
			reader.mark( 16384 );
			String p = reader.readLine();
			if ( p != null && p.startsWith(command) ) {
				// No space gives an empty value; otherwise everything after the first space,
				// trimmed.
				return (p.indexOf(' ') < 0) ? "" : p.substring( p.indexOf(' ')+1 ).trim();
			} else {
				reader.reset();
				throw new ReadException("Erwartet: \"" + command + "\", gefunden: \"" + p + "\"");
			}
		} catch ( IOException ioe ) {
			// Der BufferedReader ist wohl defekt!
			return "";
		}
	}
	
	/**
	 * Ueberprueft, ob die naechste Zeile mit dem gegebenen Kommando beginnt, und
	 * verbraucht sie. Weiterer Text auf der Zeile wird ignoriert.<br>
	 * Passt das Kommando nicht, so wird der Reader auf den Zeilenanfang
	 * zurückgesetzt.
	 * 
	 * @param command erwartete Nachricht
	 * @throws ReadException falls das Kommando nicht passt oder nicht gelesen werden kann
	 */
	public void expect(String command) throws ReadException {
		try {
			reader.mark( 16384 );
			String line = reader.readLine();
			// The rest of the line is dropped; a null line at end of stream counts as a mismatch.
			if ( line != null && line.startsWith(command) ) {
				return;
			} else {
				reader.reset();
				throw new ReadException("Erwartet: \"" + command + "\", gefunden: \"" + line + "\"");
			}
		} catch ( IOException ioe ) {
			// Der BufferedReader ist wohl defekt!
			throw new ReadException("Lesefehler: " + ioe.getMessage());
		}
	}

}
