/*
 * Runs the server as its own process in a temporary working folder, reaching games on port p and
 * control commands on p+1. One test restarts, quits and kills through the control port; the other
 * checks that tournament mode writes a game record and keeps going without it. Each test destroys
 * the process in finally, so a failing assertion does not leave it running.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Auftraege, die den Server als eigenen Prozess brauchen: Steuerung und Turniermodus.
 */
public class ProcessTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void controlPort() throws Exception {
		int port = Client.freePorts();
		Process server = Client.startProcess(dir.getRoot(), "port=" + port);
		try {
			Client player = Client.connectTo(port);
			player.create("weg", 3, 0);
			Client spectator = Client.connectTo(port);
			spectator.send("ZUSCHAUEN weg", "NAME sina").expect("SPIELFELD_ENDE");
			Client control = Client.connectTo(port + 1);
			control.expect("  QUIT");
			control.send("WHOAREYOU", "UNSINN");
			control.expect("> CGUI");
			control.expect("FEHLER NACHRICHT UNBEKANNT: \"UNSINN\"");
			// RESTART ends the open game: player and spectator get SPIEL_BEENDET and then end of
			// stream.
			control.send("RESTART");
			control.expect("> Starte Server neu");
			player.expect("SPIEL_BEENDET");
			assertEquals(null, player.line());
			spectator.expect("SPIEL_BEENDET");
			assertEquals(null, spectator.line());
			// The first connection's list is read and dropped; only a second connection's list is
			// checked.
			ServerTest.games(Client.connectTo(port).send("LISTE"));
			List<String> games = ServerTest.games(Client.connectTo(port).send("LISTE"));
			assertFalse(games.toString().contains("weg"));
			assertTrue(games.toString().contains("SPIEL spiel 0 0 0 4"));
			// QUIT closes only this control connection; the server stays up, so a new one can
			// connect below.
			control.send("QUIT");
			control.expect("> Bye!");
			assertEquals(null, control.line());
			control = Client.connectTo(port + 1);
			control.send("KILL");
			control.expect("> Stoppe Server");
			// KILL must end the process within 30 seconds with exit status 0.
			assertTrue(server.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, server.exitValue());
		} finally {
			server.destroy();
		}
	}

	@Test
	public void tournamentModeWritesTheGame() throws Exception {
		int port = Client.freePorts();
		File work = dir.newFolder("arbeit");
		Process server = Client.startProcess(work, "port=" + port, "turnier");
		try {
			Client[] c = { Client.connectTo(port), Client.connectTo(port), Client.connectTo(port) };
			c[0].create("turn", 3, 100);
			c[1].join("turn", "p1");
			c[2].join("turn", "p2");
			for (int i = 0; i < 3; i++) {
				c[i].expect("SPIEL_BEENDET");
			}
			File[] files = work.listFiles();
			File log = null;
			for (int i = 0; i < files.length; i++) {
				// The record is named after the game, a digit-group timestamp with a T, and
				// -turnier.ur; if several files match, the last one listed wins.
				if (files[i].getName().matches("turn-\\d{4}-\\d\\d-\\d\\dT\\d{6}-turnier\\.ur")) {
					log = files[i];
				}
			}
			String content = new String(Files.readAllBytes(log.toPath()), "UTF-8");
			assertTrue(content.contains("SPIEL_BEGINNT"));
			assertTrue(content.contains("SPIELERIN_ANGEMELDET 2 p2"));
			assertTrue(content.contains("RUNDE 1\n"));
			assertTrue(content.contains("# Der Server hat automatisch fressen/hungern lassen:"));
			// ohne Turnierdatei laeuft das naechste Spiel trotzdem bis zum Ende
			for (int i = 0; i < files.length; i++) {
				files[i].delete();
			}
			// The folder goes after its files, server.log among them; no delete result is checked.
			work.delete();
			c = new Client[] { Client.connectTo(port), Client.connectTo(port), Client.connectTo(port) };
			c[0].create("turn2", 3, 100);
			c[1].join("turn2", "p1");
			c[2].join("turn2", "p2");
			for (int i = 0; i < 3; i++) {
				c[i].expect("SPIEL_BEENDET");
			}
		} finally {
			server.destroy();
		}
	}
}
