/*
 * Checks single game rules on a Table of three or four players. The tests set genes, bio points
 * and amoeba positions directly on the server-side objects, call phase to hand a player the step
 * under test, send protocol lines through that player's client and check the replies. Where the
 * server waits for an answer inside a step, the step runs on a second thread from move or later
 * while the test answers the prompts and then joins it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * Die Spielregeln, ueber Game, Board, PlayerConnection und PlayerCommandHandler.
 */
public class RulesTest {

	/** sendet die Zeilen und liest alle Antworten, bis die Nachricht verarbeitet ist */
	private static List<String> say(Client c, String... lines) throws Exception {
		// Appending PING makes PONG a barrier: replies come in order, so all answers to lines,
		// plus any broadcasts in between, arrive before it, and until returns them together with
		// PONG.
		c.send(lines).send("PING");
		return c.until("PONG");
	}

	private static String find(List<String> lines, String prefix) {
		for (String l : lines) {
			if (l.startsWith(prefix)) {
				return l;
			}
		}
		return null;
	}

	private static boolean has(List<String> lines, String prefix) {
		return find(lines, prefix) != null;
	}

	@Test
	public void genePurchase() throws Exception {
		Table t = new Table(3, 100);
		t.phase(0, 17, -1);
		// List.contains needs an exact line, unlike has, which matches a prefix.
		assertTrue(say(t.c[0], "GEN_KAUFEN", "GEN 7", "GEN_KAUFEN_ENDE").contains("FEHLER 18"));
		List<String> bought = say(t.c[0], "GEN_KAUFEN", "GEN 1", "GEN_KAUFEN_ENDE");
		assertTrue(bought.toString(), bought.toString().contains("BIOPUNKTE 0 -3, GEN_KAUFEN 0, GEN 1, GEN_KAUFEN_ENDE 0"));
		// The 3 points paid leave 1 from a start of 4, the same start geneDefects computes with.
		assertEquals(1, t.pc[0].getBioPoints());
		t.phase(0, 17, -1);
		assertTrue(say(t.c[0], "GEN_KAUFEN", "GEN 1", "GEN_KAUFEN_ENDE").contains("FEHLER 6"));
		t.phase(1, 17, -1);
		say(t.c[1], "GEN_KAUFEN", "GEN 1", "GEN_KAUFEN_ENDE");
		t.phase(2, 17, -1);
		// After players 0 and 1 each bought gene 1, player 2's request for it is refused.
		assertTrue(say(t.c[2], "GEN_KAUFEN", "GEN 1", "GEN_KAUFEN_ENDE").contains("FEHLER 11"));
		// ein hoeheres Gen braucht sein niedrigeres und ersetzt es
		t.pc[1].addBioPoints(20);
		t.phase(1, 17, -1);
		assertTrue(has(say(t.c[1], "GEN_KAUFEN", "GEN 16", "GEN_KAUFEN_ENDE"), "FEHLER 10"));
		// Gene 3 is given directly; the purchase then hands it back, so the player loses it and
		// the game holds it again.
		t.pc[1].addGene(3);
		assertTrue(say(t.c[1], "GEN_KAUFEN", "GEN 16", "GEN_KAUFEN_ENDE").toString().contains("GEN 16, ABGEBEN 3, GEN_KAUFEN_ENDE 1"));
		assertFalse(t.pc[1].hasGene(3));
		assertTrue(t.game.hasGene(3));
		// PANZERUNG mit VERTEIDIGUNG und FLUCHT: die Spielerin waehlt, was sie abgibt
		t.pc[2].addGene(4);
		t.pc[2].addGene(5);
		t.pc[2].addBioPoints(20);
		t.phase(2, 17, -1);
		assertTrue(has(say(t.c[2], "GEN_KAUFEN", "GEN 19", "GEN_KAUFEN_ENDE"), "FEHLER 9"));
		// With two candidates to give up, GEN 19 needs the chosen one after it; naming 5 keeps 4.
		assertTrue(say(t.c[2], "GEN_KAUFEN", "GEN 19 5", "GEN_KAUFEN_ENDE").toString().contains("GEN 19, ABGEBEN 5, GEN_KAUFEN_ENDE 2"));
		assertTrue(t.pc[2].hasGene(4));
		// wer mitten im Kauf die Verbindung beendet, wird ausgetragen
		t.phase(0, 17, -1);
		// The 5 second timeout keeps the drain loop from hanging if the server never closes;
		// shutdownOutput ends the stream mid purchase and the loop reads until the server closes.
		t.c[0].socket.setSoTimeout(5000);
		t.c[0].send("GEN_KAUFEN", "GEN 3").socket.shutdownOutput();
		while (t.c[0].line() != null) {
		}
		t.close();
	}

	@Test
	public void geneDefects() throws Exception {
		Table t = new Table(3, 100);
		int ozone = t.game.getEnvironmentCard().getOzoneLayer();
		for (int p = 0; p < 3; p++) {
			t.pc[p].addGene(11);
			t.pc[p].addGene(12);
			t.pc[p].addGene(14);
			t.pc[p].addGene(15);
		}
		t.phase(0, 13, -1);
		assertTrue(has(say(t.c[0], "DEFEKT_AUSGLEICHEN"), "FEHLER 18"));
		assertTrue(has(say(t.c[0], "DEFEKT_AUSGLEICHEN 3"), "FEHLER 10"));
		assertTrue(has(say(t.c[0], "DEFEKT_AUSGLEICHEN 11 11"), "FEHLER 5"));
		assertTrue(say(t.c[0], "DEFEKT_AUSGLEICHEN 11 12").toString().contains("DEFEKT_AUSGLEICHEN 0, ABGEBEN 11, ABGEBEN 12, DEFEKT_AUSGLEICHEN_ENDE 0"));
		// The charge never goes below 0: with ozone 7 the player keeps 4 - 3 = 1, with ozone 12
		// all 4.
		assertEquals(4 - Math.max(0, 20 - 10 - ozone), t.pc[0].getBioPoints());
		assertFalse(t.pc[0].hasGene(11));
		// STRAHLENSCHUTZ: Empfindlichkeit -2, bei Abgabe zahlt er 4 ab
		t.pc[1].addGene(7);
		assertEquals(18, t.pc[1].getGeneSensitivity());
		t.pc[1].addBioPoints(10);
		t.phase(1, 13, -1);
		say(t.c[1], "DEFEKT_AUSGLEICHEN 7");
		// 4 + 10 = 14 points; with ozone 10 the charge is 18 - 4 - 10 = 4, leaving 10.
		assertEquals(14 - Math.max(0, 18 - 4 - ozone), t.pc[1].getBioPoints());
		// ohne Antwort gleicht der Server selbst aus
		t.pc[2].balanceDefects();
		List<String> auto = t.c[2].until("DEFEKT_AUSGLEICHEN_ENDE 2");
		assertTrue(auto.contains("FEHLER 29 \"ZUG_GENDEFEKTE\""));
		assertTrue(auto.toString().contains("ABGEBEN"));
		assertTrue(t.pc[2].countGenes() < 4);
		t.close();
	}

	@Test
	public void feeding() throws Exception {
		Table t = new Table(3, 100);
		t.put(0, 0, 1, 3);
		t.phase(0, 11, 0);
		assertTrue(has(say(t.c[0], "FRESSEN 0 1:1:1"), "FEHLER 7"));
		assertTrue(has(say(t.c[0], "FRESSEN 0 0:2:2"), "FEHLER 33"));
		assertTrue(has(say(t.c[0], "FRESSEN 0 0:0:0"), "FEHLER 12"));
		// 0:2:1 is the mix Bot tries first for player 0; afterwards the cell still has at least 4,
		// 0 and 1 of the three kinds but not one of the second.
		assertTrue(say(t.c[0], "FRESSEN 0 0:2:1").toString().contains("FRESSEN 0 0 0:2:1, NAEHRSTOFF 0 2 1 3"));
		assertTrue(t.board.hasEnoughNutrients(1, 3, new int[] { 4, 0, 1 }));
		assertFalse(t.board.hasEnoughNutrients(1, 3, new int[] { 0, 1, 0 }));
		// Hungern beschaedigt die Amoebe, der zweite Schaden entfernt sie
		for (int damage = 1; damage <= 2; damage++) {
			t.phase(0, 11, 0);
			assertTrue(say(t.c[0], "FRESSEN 0 0:0:0").toString().contains("FRESSEN 0 0 0:0:0, AMOEBE_SCHADEN 0 0"));
			// The amoeba must survive the first pass through removeAmoeba(0, 0, false) and be gone
			// after the second.
			t.game.removeAmoeba(0, 0, false);
			assertEquals(damage == 1, t.pc[0].getAmoeba(0).isOnBoard());
		}
		t.close();
		// With four players a mix has four parts.
		t = new Table(4, 100);
		t.put(1, 0, 1, 3);
		t.phase(1, 11, 0);
		assertTrue(has(say(t.c[1], "FRESSEN 0 2:0:1:0"), "FEHLER 12"));
		assertTrue(say(t.c[1], "FRESSEN 0 1:0:1:1").contains("FRESSEN 1 0 1:0:1:1"));
		t.close();
	}

	@Test
	public void movement() throws Exception {
		Table t = new Table(3, 5000);
		// A direction from 1 to 4 other than the drift: 1 becomes 2, 2 becomes 3, 3 becomes 4, 4
		// becomes 1.
		int other = t.drift % 4 + 1;
		// Treiben: nur in Richtung der Umweltkarte
		t.put(0, 0, 1, 3);
		t.phase(0, 7, 0);
		assertTrue(has(say(t.c[0], "BEWEGEN 0 " + other), "FEHLER 32"));
		assertTrue(say(t.c[0], "BEWEGEN 0 " + t.drift).contains("BEWEGUNG 0 0 " + t.drift));
		assertTrue(t.pc[0].getAmoeba(0).getPosition().isAt(Table.next(1, 3, t.drift)));
		// ist die Richtung versperrt, bleibt die Amoebe stehen
		int[][] blocked = { { 0, 3 }, { 1, 4 }, { 4, 3 }, { 0, 0 } };
		// One start cell per drift direction 1 to 4, indexed drift - 1; drift 1 uses (0,3).
		t.put(1, 0, blocked[t.drift - 1][0], blocked[t.drift - 1][1]);
		t.phase(1, 7, 0);
		assertTrue(has(say(t.c[1], "BEWEGEN 0 " + t.drift), "FEHLER 32"));
		assertTrue(say(t.c[1], "BEWEGEN 0 5").contains("BEWEGUNG 1 0 5"));
		// nach dem Wuerfeln gilt der Wurf
		t.put(2, 0, 1, 3);
		t.phase(2, 7, 0);
		String[] die = find(say(t.c[2], "WUERFELN"), "WUERFEL 2 ").split(" ");
		assertTrue(has(say(t.c[2], "WUERFELN"), "FEHLER 24"));
		int a = Integer.parseInt(die[2]);
		// For rolls 1 to 4, a % 4 + 1 is another direction, which must be refused.
		if (a < 5) {
			assertTrue(has(say(t.c[2], "BEWEGEN 0 " + (a % 4 + 1)), "FEHLER 32"));
		}
		// A roll of 6 is answered with direction 1, any other roll with itself.
		assertTrue(say(t.c[2], "BEWEGEN 0 " + (a == 6 ? 1 : a)).contains("BEWEGUNG 2 0 " + (a == 6 ? 1 : a)));
		// BEWEGUNG2: freie Wahl fuer 1 BP
		t.pc[0].addGene(17);
		t.put(0, 1, 1, 3);
		t.phase(0, 7, 1);
		assertTrue(say(t.c[0], "BEWEGEN 1 " + other).toString().contains("BIOPUNKTE 0 -1, BEWEGUNG 0 1 " + other));
		// GESCHWINDIGKEIT: nach dem Wurf eine zweite Bewegung, die man auslassen kann
		t.pc[1].addGene(3);
		t.put(1, 1, 1, 3);
		// move runs the movement on its own thread so this one can answer both prompts; that
		// thread must end within 10 seconds after the second move is declined.
		Thread move = t.move(1, 1);
		t.c[1].expect("ZUG_BEWEGEN 1");
		assertTrue(has(say(t.c[1], "KEINE_ZWEITE_BEWEGUNG 1"), "FEHLER 17"));
		a = Integer.parseInt(find(say(t.c[1], "WUERFELN"), "WUERFEL 1 ").split(" ")[2]);
		// Here a 6 is answered with direction 5.
		assertTrue(has(say(t.c[1], "BEWEGEN 1 " + (a == 6 ? 5 : a)), "BEWEGUNG 1 1 "));
		t.c[1].expect("ZUG_BEWEGEN 1");
		t.c[1].send("KEINE_ZWEITE_BEWEGUNG 1");
		move.join(10000);
		assertFalse(move.isAlive());
		// say with no lines sends only PING, catching any FEHLER the server sent after the move.
		assertFalse(say(t.c[1]).toString().contains("FEHLER"));
		t.close();
	}

	@Test
	public void tentacleAndClamp() throws Exception {
		Table t = new Table(3, 5000);
		// The neighbour of (1,3) in the drift direction, where both the tentacle and the clamp
		// moves end.
		Position target = Table.next(1, 3, t.drift);
		t.pc[2].addGene(9);
		t.put(2, 1, 1, 3);
		t.phase(2, 7, 1);
		assertTrue(has(say(t.c[2], "TENTAKEL 1 1:1:1"), "FEHLER 35"));
		assertTrue(say(t.c[2], "TENTAKEL 1 1:1:0", "BEWEGEN 1 " + t.drift).contains("TENTAKEL 1:1:0"));
		assertTrue(t.board.hasEnoughNutrients(target.getX(), target.getY(), new int[] { 3, 3, 2 }));
		assertFalse(t.board.hasEnoughNutrients(1, 3, new int[] { 2, 0, 0 }));
		// KLAMMERN: die Amoebe einer anderen Spielerin reist mit
		t.pc[1].addGene(10);
		t.put(1, 2, 1, 3);
		t.put(0, 2, 1, 3);
		// Player 0 moves amoeba 2 on another thread; player 1, holding gene 10 on the same cell,
		// is prompted with ZUG_KLAMMERN and must end on the target as well.
		Thread move = t.move(0, 2);
		t.c[0].expect("ZUG_BEWEGEN 2");
		t.c[0].send("BEWEGEN 2 " + t.drift);
		t.c[1].expect("ZUG_KLAMMERN 2 0 2 " + t.drift);
		t.c[1].send("KLAMMERN 2 0 2");
		assertFalse(t.c[0].until("KLAMMERN 1 2").toString().contains("FEHLER"));
		move.join(10000);
		assertTrue(t.pc[1].getAmoeba(2).getPosition().isAt(target));
		t.close();
	}

	/** greift im Spielleiter-Ablauf (ZUG_FRESSEN) mit Amoebe k der Spielerin 0 die Amoebe k der Spielerin 1 an */
	private static Thread attack(final Table t, final int k) throws Exception {
		// gefressene Amoeben hinterlassen Naehrstoffe: wieder abraeumen
		t.board.removeNutrients(1, 3, 1, 9);
		t.board.removeNutrients(1, 3, 2, 9);
		// Both amoebas k sit on (1,3); feed runs on a second thread that waits for the prompt
		// answered here and for the defender's reply, so each caller joins it.
		t.put(0, k, 1, 3);
		t.put(1, k, 1, 3);
		t.pc[0].setCurrentAmoeba(k);
		Thread fight = Table.later(new Runnable() {
			public void run() {
				t.pc[0].feed(k);
			}
		});
		t.c[0].expect("ZUG_FRESSEN " + k);
		// The attack targets player 1's amoeba with the same number k.
		t.c[0].send("UEBERLEBENSKAMPF " + k + " 1 " + k);
		return fight;
	}

	@Test
	public void survivalFight() throws Exception {
		Table t = new Table(3, 5000);
		t.pc[0].addGene(13);
		t.pc[0].addBioPoints(10);
		// auf (1,3) findet Spielerin 0 nichts zu fressen, auf (3,3) schon
		t.board.removeNutrients(1, 3, 1, 9);
		t.board.removeNutrients(1, 3, 2, 9);
		t.pc[2].addGene(19);
		t.put(2, 0, 1, 3);
		t.put(0, 0, 1, 3);
		t.phase(0, 11, 0);
		assertTrue(has(say(t.c[0], "UEBERLEBENSKAMPF 0 2 0"), "FEHLER 31"));
		t.put(0, 6, 3, 3);
		t.put(1, 6, 3, 3);
		t.phase(0, 11, 6);
		assertTrue(has(say(t.c[0], "UEBERLEBENSKAMPF 6 1 6"), "FEHLER 31"));
		// ohne Abwehr wird die Amoebe gefressen
		t.put(1, 0, 1, 3);
		t.phase(0, 11, 0);
		assertTrue(say(t.c[0], "UEBERLEBENSKAMPF 0 1 0").toString().contains("AMOEBE_ANGEGRIFFEN 1 0 0 0, AMOEBE_ENTFERNT 1 0"));
		assertFalse(t.pc[1].getAmoeba(0).isOnBoard());
		// VERTEIDIGUNG: verzichten oder kaempfen
		t.pc[1].addGene(4);
		Thread fight = attack(t, 1);
		t.c[1].expect("ZUG_ABWEHR 1 0 1 1");
		t.c[1].send("KEINE_VERTEIDIGUNG 1");
		assertTrue(t.c[0].until("AMOEBE_ENTFERNT 1 1").contains("VERTEIDIGUNG_ERFOLGLOS 1 1"));
		fight.join(10000);
		fight = attack(t, 2);
		t.c[1].expect("ZUG_ABWEHR 2 0 2 1");
		t.c[1].send("VERTEIDIGUNG 2");
		// The outcome is not fixed, so the test reads which result came and expects the matching
		// follow-up and board state.
		boolean won = t.c[0].expect("VERTEIDIGUNG_ERFOLG").startsWith("VERTEIDIGUNG_ERFOLGREICH 1 2");
		t.c[0].expect(won ? "AMOEBE_SCHADEN 0 2" : "AMOEBE_ENTFERNT 1 2");
		fight.join(10000);
		assertEquals(won, t.pc[1].getAmoeba(2).isOnBoard());
		// FLUCHT: wer entkommt, laesst die Angreiferin hungern
		t.pc[1].removeGene(4);
		t.pc[1].addGene(5);
		t.pc[1].addGene(17);
		fight = attack(t, 3);
		t.c[1].expect("ZUG_ABWEHR 3 0 3 0");
		t.c[1].send("FLUCHT 3 1");
		assertTrue(t.c[0].until("AMOEBE_SCHADEN 0 3").toString().contains("BEWEGUNG 1 3 1, FLUCHT, BEWEGUNG_ENDE 1 3, FRESSEN 0 3 0:0:0"));
		fight.join(10000);
		// Fleeing in direction 1 moved the amoeba from (1,3) to (0,3).
		assertTrue(t.pc[1].getAmoeba(3).getPosition().isAt(new Position(0, 3)));
		fight = attack(t, 4);
		t.c[1].expect("ZUG_ABWEHR 4 0 4 0");
		t.c[1].send("KEINE_FLUCHT 4");
		t.c[0].expect("AMOEBE_ENTFERNT 1 4");
		fight.join(10000);
		assertFalse(fight.isAlive());
		t.close();
	}

	@Test
	public void parasitismAndAggression() throws Exception {
		Table t = new Table(3, 100);
		t.pc[0].addGene(14);
		t.put(0, 0, 1, 3);
		t.put(1, 0, 1, 3);
		t.put(2, 0, 1, 3);
		t.phase(0, 11, 0);
		t.pc[2].removeBioPoints(4);
		assertTrue(has(say(t.c[0], "PARASITISMUS 0 2"), "FEHLER 18"));
		// Parasitism costs player 1 one bio point before player 0 feeds.
		assertTrue(say(t.c[0], "PARASITISMUS 0 1", "FRESSEN 0 0:2:0").toString().contains("BIOPUNKTE 1 -1, PARASITISMUS 0 0 1, FRESSEN 0 0 0:2:0"));
		// AGGRESSION in Phase 5: toetet, gegen PANZERUNG nur Schaden
		t.pc[0].addGene(18);
		t.pc[2].addGene(19);
		t.phase(0, 1, -1);
		assertTrue(say(t.c[0], "AGGRESSION 0 1 0").toString().contains("AGGRESSION 0 0 1 0, AMOEBE_ENTFERNT 1 0, NAEHRSTOFF 0 2 1 3"));
		t.phase(0, 1, -1);
		assertTrue(has(say(t.c[0], "AGGRESSION 0 2 0"), "AMOEBE_SCHADEN 2 0"));
		assertTrue(t.pc[2].getAmoeba(0).isOnBoard());
		assertFalse(t.pc[1].getAmoeba(0).isOnBoard());
		t.close();
	}

	@Test
	public void boardScoringAndEnd() throws Exception {
		Table t = new Table(3, 100);
		// (2,2) is an invalid cell, as the board dump in ServerTest shows, so canSpread refuses
		// it.
		assertFalse(t.board.canSpread(2, 2, 0, true, false));
		assertTrue(t.board.canSpread(3, 0, 0, true, false));
		t.put(0, 0, 1, 3);
		assertFalse(t.board.canSpread(1, 3, 0, false, false));
		assertTrue(t.board.canSpread(1, 4, 0, false, false));
		// Away from the own amoeba at (1,3), (3,0) is allowed only with the last flag set or,
		// below, with gene 2.
		assertFalse(t.board.canSpread(3, 0, 0, false, false));
		assertTrue(t.board.canSpread(3, 0, 0, false, true));
		t.pc[0].addGene(2);
		assertTrue(t.board.canSpread(3, 0, 0, false, false));
		// Punkte: 5 Amoeben 4, ein hoeheres Gen zaehlt doppelt, STRAHLENSCHUTZ nicht: 3 Gene 1
		for (int k = 1; k < 5; k++) {
			// Amoebas 1 to 4 go to (0,0) through (3,0), making five on the board together with
			// amoeba 0.
			t.put(0, k, k - 1, 0);
		}
		t.pc[0].addGene(16);
		t.pc[0].addGene(7);
		t.pc[1].setPoints(3);
		t.call("scorePlayers");
		// das besetzte Feld 3 der Laufbahn wird uebersprungen
		assertEquals(6, t.pc[0].getPoints());
		assertEquals(3, t.pc[1].getPoints());
		// Spielende nach mehr als 41 Punkten oder der zehnten Umweltkarte
		t.pc[0].setPoints(41);
		assertEquals(Boolean.FALSE, t.call("isGameOver"));
		t.pc[0].setPoints(42);
		assertEquals(Boolean.TRUE, t.call("isGameOver"));
		t.pc[0].setPoints(0);
		// isGameOver stays false before each of ten card changes and turns true after the tenth.
		for (int i = 0; i < 10; i++) {
			assertEquals(Boolean.FALSE, t.call("isGameOver"));
			t.game.nextEnvironmentCard();
		}
		assertEquals(Boolean.TRUE, t.call("isGameOver"));
		t.close();
	}
}
