/*
 * Plays whole games over sockets against the server that Client.connect starts once in this JVM,
 * so each test uses its own game name. In the first test nobody answers and the server carries the
 * game to its end while a spectator watches; in the second, three Bot threads answer the prompts
 * of round 1 and sign off at RUNDE 2. Every Client keeps the lines it has read in seen, and the
 * assertions inspect that record afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Ganze Spiele ueber Sockets: vom Server selbst gespielt und von den Spielerinnen gespielt.
 */
public class GameTest {

	@Test
	public void serverPlaysForSilentPlayers() throws Exception {
		Client[] c = { Client.connect(), Client.connect(), Client.connect() };
		c[0].create("still", 3, 100);
		c[1].join("still", "p1");
		Client s = Client.connect();
		// Waiting for SPIELFELD_ENDE ensures the spectator is registered before the third join
		// fills the game.
		s.send("ZUSCHAUEN still", "NAME zoe").expect("SPIELFELD_ENDE");
		c[2].join("still", "p2");
		// die Zuschauerin erfaehrt das Ende, solange die Spielerinnen noch verbunden sind
		assertTrue(s.until("SPIEL_BEENDET").toString().contains("PUNKTE 2 "));
		assertEquals(null, s.line());
		for (int i = 0; i < 3; i++) {
			String lines = c[i].until("SPIEL_BEENDET").toString();
			assertTrue(lines.contains("SPIEL_BEGINNT"));
			// The clients never answer, yet round 1 and an environment card must still follow
			// these FEHLER 29 lines.
			assertTrue(lines.contains("FEHLER 29 \"ZUG_BEREIT\""));
			assertTrue(lines.contains("RUNDE 1,"));
			assertTrue(lines.contains("UMWELTKARTE "));
			assertTrue(lines.contains("FEHLER 29 \"ZUG_FRESSEN\""));
			assertTrue(lines.contains("PUNKTE " + i));
			// ausgetragen wird sie genau einmal
			lines = c[i].send("PING").until("PONG").toString();
			assertEquals(lines.indexOf("ZUSCHAUERIN_ABGEMELDET zoe"), lines.lastIndexOf("ZUSCHAUERIN_ABGEMELDET zoe"));
			assertTrue(lines.contains("ZUSCHAUERIN_ABGEMELDET zoe"));
			c[i].close();
		}
	}

	/** Eine Spielerin, die ihre Zuege in der ersten Runde selbst macht. */
	static class Bot extends Thread {
		final Client c;
		final int id;
		String card;
		/**
		 * rolled limits die rolls to the first movement prompt; started flips at RUNDE 1 and makes
		 * place look next to own amoebas instead of for empty cells.
		 */
		boolean rolled, started;

		Bot(Client c, int id) {
			this.c = c;
			this.id = id;
		}

		public void run() {
			try {
				for (String l = c.line(); l != null && !l.equals("RUNDE 2"); l = c.line()) {
					if (l.startsWith("UMWELTKARTE ")) {
						card = l;
					} else if (l.equals("RUNDE 1")) {
						started = true;
					} else if (l.equals("ZUG_BEREIT")) {
						c.send("BEWEGEN 0 1", "BEREIT");
					} else if (l.startsWith("ZUG_POSITION ")) {
						// Sends the character index of the first '0' after the 13-character
						// prefix: a rest of 1101 gives POSITION 2.
						c.send("POSITION " + l.substring(13).indexOf('0'));
					} else if (l.equals("ZUG_AMOEBE_SETZEN")) {
						place();
					} else if (l.startsWith("ZUG_BEWEGEN ")) {
						move(l.substring(12));
					} else if (l.startsWith("ZUG_FRESSEN ")) {
						// Index id always stays 0; for id 0 the first mix is 0:2:1 and, on FEHLER,
						// 0:1:2, whose result is not checked.
						String k = l.substring(12);
						int[] mix = new int[3];
						mix[(id + 1) % 3] = 2;
						mix[(id + 2) % 3] = 1;
						if (!tryUntil("FRESSEN " + k + " " + mix[0] + ":" + mix[1] + ":" + mix[2], "FRESSEN " + id)) {
							mix[(id + 1) % 3] = 1;
							mix[(id + 2) % 3] = 2;
							tryUntil("FRESSEN " + k + " " + mix[0] + ":" + mix[1] + ":" + mix[2], "FRESSEN " + id);
						}
					} else if (l.equals("ZUG_GEN_KAUFEN")) {
						c.send("GEN_KAUFEN", "GEN " + id, "GEN_KAUFEN_ENDE");
					}
				}
				c.send("ABMELDEN");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/** sendet line und liest bis success; false bei einem FEHLER */
		private boolean tryUntil(String line, String success) throws Exception {
			c.send(line);
			for (String l = c.line(); ; l = c.line()) {
				if (l.startsWith("FEHLER")) {
					return false;
				}
				if (l.startsWith(success)) {
					return true;
				}
			}
		}

		private void move(String k) throws Exception {
			String[] dirs = { card.split(" ")[1], "5" };
			if (!rolled) {
				rolled = true;
				c.send("WUERFELN");
				String die = c.expect("WUERFEL " + id).split(" ")[2];
				// A 6 allows directions 1 to 5 in turn; a roll of 3 tries BEWEGEN k 3 and, on
				// FEHLER, BEWEGEN k 5.
				dirs = die.equals("6") ? new String[] { "1", "2", "3", "4", "5" } : new String[] { die, "5" };
			}
			// Each FEHLER moves on to the next direction until this player's BEWEGUNG_ENDE
			// arrives.
			for (int i = 0; !tryUntil("BEWEGEN " + k + " " + dirs[i], "BEWEGUNG_ENDE " + id); i++) {
			}
		}

		/** setzt eine Amoebe: vor dem Spiel auf ein leeres Feld, danach neben eine eigene */
		private void place() throws Exception {
			c.send("SPIELFELD");
			c.expect("SPIELFELD 5 5");
			String[][] cells = new String[5][5];
			List<Integer> mine = new ArrayList<Integer>();
			for (String l = c.line(); !l.equals("SPIELFELD_ENDE"); l = c.line()) {
				String[] f = l.split(" ");
				int x = Integer.parseInt(f[1]), y = Integer.parseInt(f[2]);
				// Invalid cells become null; others keep the text from the first player field on,
				// so FELDCHEN 1 4 -:2 -:2 -:2 stores -:2 -:2 -:2, and token id of that text is
				// this player's field.
				cells[x][y] = f[3].equals("UNGUELTIG") ? null : l.substring(l.indexOf(f[3]));
				if (cells[x][y] != null && !f[3 + id].startsWith("-")) {
					String[] own = f[3 + id].split(":")[0].split(",");
					for (int i = 0; i < own.length; i++) {
						mine.add(Integer.valueOf(own[i]));
					}
				}
			}
			// Smallest amoeba number not on the board: with mine holding 0, 1 and 3 it is 2.
			int amoeba = 0;
			while (mine.contains(Integer.valueOf(amoeba))) {
				amoeba++;
			}
			for (int x = 0; x < 5; x++) {
				for (int y = 0; y < 5; y++) {
					// Before RUNDE 1 a cell counts as empty when no digit stands right before a
					// ':'; the first fitting cell in x, then y order wins.
					if (cells[x][y] != null && (started ? nextToOwn(cells, x, y) : !cells[x][y].matches(".*\\d:.*"))) {
						c.send("AMOEBE_SETZEN " + amoeba + " " + x + " " + y);
						if (started) {
							c.expect("AMOEBE_SETZEN " + id + " " + amoeba);
							c.send("AMOEBE_SETZEN_ENDE");
						}
						return;
					}
				}
			}
		}

		private boolean nextToOwn(String[][] cells, int x, int y) {
			if (own(cells, x, y)) {
				return false;
			}
			return own(cells, x - 1, y) || own(cells, x + 1, y) || own(cells, x, y - 1) || own(cells, x, y + 1);
		}

		private boolean own(String[][] cells, int x, int y) {
			return x >= 0 && y >= 0 && x < 5 && y < 5 && cells[x][y] != null
					&& !cells[x][y].split(" ")[id].startsWith("-");
		}
	}

	@Test
	public void playersPlayARound() throws Exception {
		Bot[] bots = new Bot[3];
		for (int i = 0; i < 3; i++) {
			Client c = Client.connect();
			if (i == 0) {
				c.send("NEU 3", "NAME selbst", "PASSWORT pw", "TIMEOUT 5000");
				c.expect("SPIEL_ANGEMELDET");
			}
			c.send("TEILNEHMEN selbst", "PASSWORT pw", "NAME p" + i);
			// Players are numbered in join order, so i is also the bot's id.
			c.expect("SPIELERIN_AKZEPTIERT " + i);
			bots[i] = new Bot(c, i);
			bots[i].start();
		}
		for (int i = 0; i < 3; i++) {
			bots[i].join(120000);
			String lines = bots[i].c.seen.toString();
			assertFalse(lines, lines.contains("FEHLER 29"));
			assertTrue(lines.contains("FEHLER 17"));
			assertTrue(lines.contains("BEREIT " + i + ","));
			assertTrue(lines.contains("POSITION " + i + " "));
			assertTrue(lines.contains("WUERFEL " + i + " "));
			assertTrue(lines.contains("BEWEGUNG " + i + " "));
			assertTrue(lines.contains("FRESSEN " + i + " "));
			assertTrue(lines.contains("GEN_KAUFEN " + i + ", GEN " + i + ", GEN_KAUFEN_ENDE " + i));
			assertTrue(lines.contains("BIOPUNKTE " + i + " -6"));
			assertTrue(lines.contains("AMOEBE_SETZEN_ENDE " + i));
		}
		assertEquals(3, countPrefix(bots[0].c.seen, "AMOEBE_SETZEN 0 "));
	}

	private static int countPrefix(List<String> lines, String prefix) {
		int n = 0;
		for (String l : lines) {
			if (l.startsWith(prefix)) {
				n++;
			}
		}
		return n;
	}
}
