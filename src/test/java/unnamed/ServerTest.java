/*
 * Tests the lobby and in-game questions over sockets against the server that Client.connect starts
 * in this JVM, each test with its own game names; run calls the server's main with one
 * command-line argument and returns what it printed. Replies arrive in order, so many checks read
 * them line by line. The last test holds a game's monitor to make two joins happen at the same
 * moment.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import valnerel.server.Initializer;
import valnerel.server.UrServer;

/**
 * Die Auftraege der Lobby ueber Sockets, gegen einen Server im Test-JVM.
 */
public class ServerTest {

	private static String run(String arg) {
		Initializer.initLogging();
		// Output and error go to the buffer while main runs and are restored in finally, even if
		// main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			UrServer.main(new String[] { arg });
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return buffer.toString();
	}

	@Test
	public void commandLine() {
		assertTrue(run("version").contains("Version: 1.17"));
		assertTrue(run("hilfe").contains("steuerung_aus:"));
		String unknown = run("egal");
		assertTrue(unknown.contains("Unbekanntes Kommando: egal"));
		assertTrue(unknown.contains("Folgende Kommandozeilenparameter"));
		assertTrue(run("timeout=50").contains("groessergleich 100"));
		assertTrue(run("port=abc").contains("Port muss eine Zahl sein."));
	}

	@Test
	public void lobby() throws Exception {
		Client c = Client.connect();
		c.send("PING", "VERSION", "LISTE");
		assertEquals("PONG", c.line());
		assertEquals("VERSION 1.17", c.line());
		// The list holds the game spiel, which ProcessTest also finds after a restart.
		assertTrue(games(c).toString().contains("SPIEL spiel 0 0 "));
		c.send("STATUS spiel");
		assertTrue(c.until("STATUS_ENDE spiel").contains("ANZAHL_SPIELERINNEN 0 4"));
		c.send("STATUS nix", "HALLO welt");
		assertTrue(c.line().startsWith("FEHLER 27"));
		assertEquals("FEHLER 30 \"HALLO\"", c.line());
		c.send("ABMELDEN");
		assertEquals(null, c.line());
	}

	/** liest die Antwort auf LISTE */
	static List<String> games(Client c) throws Exception {
		// SPIELE carries its count from character 7 on; SPIELE 3 means three game lines follow.
		int n = Integer.parseInt(c.expect("SPIELE ").substring(7));
		List<String> games = new ArrayList<String>();
		for (int i = 0; i < n; i++) {
			games.add(c.line());
		}
		return games;
	}

	@Test
	public void newGame() throws Exception {
		Client c = Client.connect();
		c.send("NEU 3", "NAME neu1", "PASSWORT pw", "TIMEOUT 0");
		assertEquals("SPIEL_ANGEMELDET neu1", c.line());
		c.send("LISTE");
		assertTrue(games(c).contains("SPIEL neu1 0 0 0 3"));
		// A refused NEU gets one error line at once, before any NAME is sent.
		c.send("NEU 5");
		assertEquals("FEHLER 4", c.line());
		c.send("NEU 3", "NAME a-b");
		assertTrue(c.line().startsWith("FEHLER 13"));
		c.send("NEU 4", "NAME neu1", "PASSWORT pw", "TIMEOUT 0");
		assertEquals("FEHLER 16", c.line());
		// Verbindungsende vor TIMEOUT: Fehler, kein Spiel, Verbindung geschlossen
		Client half = Client.connect();
		half.socket.setSoTimeout(5000);
		half.send("NEU 3", "NAME halb", "PASSWORT pw").socket.shutdownOutput();
		assertTrue(half.line().startsWith("FEHLER 13"));
		assertEquals(null, half.line());
		assertFalse(games(c.send("LISTE")).toString().contains("halb"));
	}

	@Test
	public void join() throws Exception {
		Client a = Client.connect(), b = Client.connect();
		assertEquals(0, a.create("mit", 3, 0));
		a.expect("SPIELERIN_ANGEMELDET 0 p0");
		assertEquals(1, b.join("mit", "bea"));
		// The new player receives earlier registrations, here player 0's, before its own.
		assertTrue(b.until("SPIELERIN_ANGEMELDET 1 bea").contains("SPIELERIN_ANGEMELDET 0 p0"));
		a.expect("SPIELERIN_ANGEMELDET 1 bea");
		Client c = Client.connect();
		c.send("TEILNEHMEN gibtsnicht", "PASSWORT pw");
		assertEquals("FEHLER 27", c.line());
		c.send("TEILNEHMEN mit", "PASSWORT falsch");
		assertEquals("FEHLER 8", c.line());
		// Verbindungsende vor NAME
		c.socket.setSoTimeout(5000);
		c.send("TEILNEHMEN mit", "PASSWORT pw").socket.shutdownOutput();
		assertTrue(c.line().startsWith("FEHLER 13"));
		assertEquals(null, c.line());
	}

	@Test
	public void watch() throws Exception {
		Client p = Client.connect(), s = Client.connect();
		p.send("NEU 3", "NAME schau", "PASSWORT pw", "TIMEOUT 0");
		p.expect("SPIEL_ANGEMELDET");
		s.send("ZUSCHAUEN gibtsnicht", "NAME s");
		assertEquals("FEHLER 27", s.line());
		s.send("ZUSCHAUEN schau", "NAME sina");
		// A new spectator gets the STATUS block, then the board.
		s.expect("STATUS schau");
		assertTrue(s.until("STATUS_ENDE schau").contains("ZUSCHAUERIN sina"));
		s.expect("SPIELFELD 5 5");
		s.expect("SPIELFELD_ENDE");
		p.join("schau", "pia");
		s.expect("SPIELERIN_ANGEMELDET 0 pia");
		s.send("SPIELFELD");
		// (2,2) is an invalid cell.
		assertTrue(s.until("SPIELFELD_ENDE").contains("FELDCHEN 2 2 UNGUELTIG"));
		s.send("STATUS");
		assertTrue(s.until("STATUS_ENDE schau").contains("NAME pia"));
		s.send("ABMELDEN");
		assertEquals(null, s.line());
		p.expect("ZUSCHAUERIN_ABGEMELDET sina");
		// wer die Verbindung einfach schliesst, wird ebenfalls ausgetragen
		Client gone = Client.connect();
		gone.send("ZUSCHAUEN schau", "NAME weg").expect("SPIELFELD_ENDE");
		// Closing the socket without ABMELDEN must still notify the player.
		gone.close();
		p.expect("ZUSCHAUERIN_ABGEMELDET weg");
	}

	@Test
	public void questionsDuringGame() throws Exception {
		Client a = Client.connect(), b = Client.connect();
		a.create("frage", 3, 0);
		b.join("frage", "bea");
		// Both requests are answered in order: the first as FELDCHEN lines, the second as a grid
		// where the same :2 values show zero padded.
		a.send("SPIELFELD", "SPIELFELD2");
		assertTrue(a.until("SPIELFELD_ENDE").contains("FELDCHEN 1 4 -:2 -:2 -:2"));
		List<String> grid = a.until("SPIELFELD_ENDE");
		assertTrue(grid.contains("(UNGUELTIG        ) (00:02 00:02 00:02) (UNGUELTIG        ) (UNGUELTIG        ) (UNGUELTIG        ) "));
		a.send("UMWELTKARTE");
		assertTrue(a.expect("UMWELTKARTE ").matches("UMWELTKARTE [1-5] \\d+"));
		a.send("STATUS");
		assertTrue(a.until("STATUS_ENDE frage").contains("NAME bea"));
		a.send("TELNET_STATUS");
		assertTrue(a.expect("Spielerin 0 p0 hat").contains("4 Biopunkte"));
		// Five requests, five answers in order: count of gene 19, FEHLER 22 for 20, description of
		// 17, FEHLER 22 for 20, FEHLER 14 for abc.
		a.send("GEN_ANZAHL 19", "GEN_ANZAHL 20", "GEN_BESCHREIBUNG 17", "GEN_BESCHREIBUNG 20", "GEN_BESCHREIBUNG abc");
		assertEquals("GEN_ANZAHL 19 1", a.expect("GEN_ANZAHL"));
		assertTrue(a.line().startsWith("FEHLER 22"));
		assertTrue(a.line().startsWith("GEN_BESCHREIBUNG 17 In Phase 1 kann man beim Bewegen"));
		assertTrue(a.line().startsWith("FEHLER 22"));
		assertTrue(a.line().startsWith("FEHLER 14"));
		// Broadcasts reach the sender as well; the private message to player 2, who has not
		// joined, is answered with FEHLER 22.
		a.send("NACHRICHT hallo alle", "PRIVAT_NACHRICHT 1 nur fuer dich", "PRIVAT_NACHRICHT 2 niemand");
		b.expect("NACHRICHT 0 hallo alle");
		a.expect("NACHRICHT 0 hallo alle");
		assertTrue(a.line().startsWith("FEHLER 22"));
		assertEquals("PRIVAT_NACHRICHT 0 nur fuer dich", b.expect("PRIVAT_NACHRICHT"));
	}

	/** Spielerinnen, die kurz nacheinander beitreten, erhalten ihre Spielnachrichten. */
	@Test
	public void playersJoiningTogetherKeepTheirMessages() throws Exception {
		// Three rounds repeat the race with fresh game names.
		for (int round = 0; round < 3; round++) {
			Client[] c = { Client.connect(), Client.connect(), Client.connect() };
			c[0].create("eilig" + round, 3, 1000);
			Game game = UrServer.getGame("eilig" + round);
			// Holding the game's monitor blocks the lobby handler threads that synchronize on it,
			// so both joins wait here and proceed together when the block ends.
			synchronized (game) {
				// beide Lobby-Verarbeiter warten auf das Spiel und treten dann gleichzeitig bei
				c[1].send("TEILNEHMEN eilig" + round, "PASSWORT pw", "NAME p1");
				c[2].send("TEILNEHMEN eilig" + round, "PASSWORT pw", "NAME p2");
				// Polls until two threads named NV_ are BLOCKED, that is both handlers wait for
				// the monitor.
				while (blockedLobbyThreads() < 2) {
					Thread.sleep(5);
				}
			}
			for (int i = 0; i < 3; i++) {
				c[i].expect("ZUG_BEREIT");
				c[i].send("BEREIT");
			}
			for (int i = 0; i < 3; i++) {
				// The player's id comes from SPIELERIN_AKZEPTIERT in seen; FEHLER 30 is the reply
				// the lobby test gets for the unknown HALLO, and it must not appear.
				String lines = c[i].until("POSITION ").toString();
				int id = -1;
				for (String l : c[i].seen) {
					if (l.startsWith("SPIELERIN_AKZEPTIERT ")) {
						id = Integer.parseInt(l.split(" ")[1]);
					}
				}
				assertTrue(lines, lines.contains("BEREIT " + id) && !lines.contains("FEHLER 30"));
				c[i].close();
			}
		}
	}

	private static int blockedLobbyThreads() {
		int n = 0;
		// Ten spare slots leave room for threads started between the two calls; enumerate returns
		// how many slots it filled.
		Thread[] all = new Thread[Thread.activeCount() + 10];
		int count = Thread.enumerate(all);
		for (int i = 0; i < count; i++) {
			if (all[i].getName().startsWith("NV_") && all[i].getState() == Thread.State.BLOCKED) {
				n++;
			}
		}
		return n;
	}
}
