package unnamed;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Ein Spiel ohne Spielleiter-Thread: Spielerinnen ueber lokale Sockets, deren
 * PlayerConnection wie im Server laeuft. Die Tests setzen Phasen und Amoeben selbst.
 */
class Table {

	final Game game;
	final Board board;
	final PlayerConnection[] pc;
	final Client[] c;
	/** Treibrichtung der aktuellen Umweltkarte (1 bis 4) */
	final int drift;

	Table(int players, int timeout) throws Exception {
		Game g;
		// Redraw until the drift is 1 to 4, because next() maps direction 5 to no offset and drift
		// tests need a real neighbour field.
		do {
			g = new Game(players, "regeln", "pw", timeout);
		} while (g.getEnvironmentCard().getDriftDirection() == 5);
		game = g;
		board = game.getBoard();
		drift = game.getEnvironmentCard().getDriftDirection();
		pc = new PlayerConnection[players];
		c = new Client[players];
		ServerSocket server = new ServerSocket(0);
		for (int i = 0; i < players; i++) {
			// Connect before accept, so c[i] and pc[i] are paired in order.
			c[i] = new Client(new Socket("127.0.0.1", server.getLocalPort()));
			Socket s = server.accept();
			pc[i] = new PlayerConnection(game, s, new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), true));
			pc[i].setName("p" + i);
			game.addPlayer(pc[i]);
		}
		server.close();
		// Only after every player is added, so the shuffle covers all of them.
		call("shuffleOrder");
		for (int i = 0; i < players; i++) {
			pc[i].createAmoebas();
			new Thread(pc[i]).start();
		}
		for (int i = 0; i < players; i++) {
			// Only after every connection thread answers does the constructor return.
			c[i].send("PING").expect("PONG");
		}
	}

	/** ruft eine private Methode des Spielleiters auf */
	Object call(String name) throws Exception {
		Method m = Game.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(game);
	}

	void put(int player, int amoeba, int x, int y) {
		board.moveAmoebaTo(player, amoeba, x, y);
	}

	/** Phase setzen, wie es der Spielleiter beim Auffordern tut */
	void phase(int player, int phase, int amoeba) {
		pc[player].setCurrentAmoeba(amoeba);
		pc[player].setTurnPhase(phase);
	}

	/** laesst den Spielleiter-Teil in einem eigenen Thread laufen */
	static Thread later(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	/** fordert die Spielerin wie der Spielleiter auf, eine Amoebe zu bewegen */
	Thread move(final int player, final int amoeba) {
		// Set before the thread starts, so moveAmoeba already sees it.
		pc[player].setCurrentAmoeba(amoeba);
		return later(new Runnable() {
			public void run() {
				pc[player].moveAmoeba(amoeba);
			}
		});
	}

	/** Feld neben (x,y) in Richtung dir */
	static Position next(int x, int y, int dir) {
		// Direction 2 from (3,3) gives (3,4); values outside 1 to 5 throw.
		int[][] d = { { -1, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 }, { 0, 0 } };
		return new Position(x + d[dir - 1][0], y + d[dir - 1][1]);
	}

	void close() throws Exception {
		for (int i = 0; i < c.length; i++) {
			c[i].close();
		}
	}
}
