/*
 * Runs one game session: fills a fixed number of player slots, records spectators, and on its own
 * thread plays the game from the start-up phase through the rounds to the final ranking. run()
 * waits for each player's ready timer, rolls a track order, lets players pick positions and place
 * starting amoebas, then repeats the round phases until a final score is reached or the card index
 * hits 10. The order array (player ids by track position), the board, the gene supply and the
 * environment card index are shared by every phase. Each message goes through broadcast, which in
 * tournament mode also appends it to a lazily opened archive file.
 */
package unnamed;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.apache.log4j.Logger;

import valnerel.server.UrServer;

/**
 * <p>
 * Diese Klasse koordiniert den Ablauf eines Spiels und haelt den Spielstand: Spielfeld, Spielerinnen, Zuschauerinnen und
 * Umweltkarten.
 * </p>
 * <p>
 * Das Spiel startet, sobald alle Slots besetzt sind, spielt Runde um Runde und endet mit der Abschlusswertung.
 * </p>
 */
public class Game implements Runnable {

	public static String version = "1.17";

	private static Logger log = Logger.getLogger(Game.class);
	/**
	 * Produces a timestamp with no colons, so it can sit inside the tournament file name built in
	 * openTournamentFile.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss");
	private Board board;
	private EnvironmentCard[] environmentCards;
	/**
	 * Index of the visible card in environmentCards. It starts at 0 and updateEnvironment raises
	 * it once per round; isGameOver stops the loop at 10, the last index of the 11 cards.
	 */
	private int cardIndex;
	private int playerCount;
	private PlayerConnection[] players;
	private Vector spectators;
	private int[] counters; // Naehrstoffvorrat je Spielerin
	/**
	 * Remaining supply per gene id 0..19, seeded from the catalog for the player count; useGene
	 * takes one, addGene puts one back.
	 */
	private int[] geneCounts; // Einzelne Gene
	private int timeout = ServerConstants.SHORT_TIMEOUT;
	private int pendingMove = -1;
	private int round = 0;
	private boolean running = false;
	private boolean finished = false;
	/**
	 * Created only in assignPositions; before that isPositionTaken has no array to read.
	 */
	private boolean[] positionTaken;
	private PrintWriter tournamentWriter;
	private File tournamentFile;
	private FileOutputStream tournamentStream;
	private String gameName, password;
	/**
	 * One generator shared by all games, created on the first randomRoll that needs it.
	 */
	private static Random random;
	private Comparator scoreComparator;
	/**
	 * Player ids indexed by track position. shuffleOrder fills it with a random order,
	 * assignPositions rewrites it by chosen position, and sortOrder re-sorts it each round. Phases
	 * walk it forwards or backwards.
	 */
	private Integer[] order;
	/**
	 * Describe the amoeba being offered for clamping; offerClamping sets both and resets them to
	 * -1 afterwards. Before the first offer both hold the int default 0.
	 */
	private int excludedColor, lastAmoeba;
	/**
	 * Created in the constructor but not started here; getGameThread hands it out only once every
	 * slot is taken.
	 */
	private Thread gameThread;

	/**
	 * Legt ein neues Spiel mit dem gegebenen Namen an.
	 */
	public Game(int numberPlayers, String name, String password, int timeout) {
		gameName = name;
		this.password = password;
		this.timeout = timeout;
		// Every player's nutrient supply starts at 55, the same figure buildStatus reports as
		// ANZAHL_NAEHRSTOFFE.
		counters = new int[numberPlayers];
		for (int i = 0; i < counters.length; i++) {
			counters[i] = 55;
		}
		geneCounts = new int[20];
		for (int i = 0; i < geneCounts.length; i++) {
			geneCounts[i] = GeneCatalog.getGene(i).getCopies(numberPlayers);
		}
		players = new PlayerConnection[numberPlayers];
		spectators = new Vector();
		order = new Integer[numberPlayers];
		board = new Board(this);
		scoreComparator = new ScoreComparator(this);
		// Cards are shuffled here rather than in run(), because buildStatus reads
		// getEnvironmentCard before the game starts.
		shuffleEnvironmentCards();
		gameThread = new Thread(this, name);
		log.debug("Spiel angelegt: Name \"" + name + "\" Anzahl Spielerinnen: " + numberPlayers
				+ " Timeout (ms): " + timeout);
	}

	/**
	 * Wenn alle Slots besetzt sind, wird der Spiel-Thread zurueckgegeben.
	 */
	public Thread getGameThread() {
		if (!isFull()) {
			return null;
		} else {
			return gameThread;
		}
	}

	/**
	 * Weist einen freien Slot einer Spielerin zu.
	 * 
	 * @throws EmptyResultException
	 *           , wenn alle Slots bereits belegt sind.
	 */
	public synchronized void addPlayer(PlayerConnection player) throws EmptyResultException {
		// The first free slot's index becomes the player id. The newcomer gets the acceptance
		// line. Its own announcement is broadcast to everyone, including itself and spectators.
		// Each earlier player is announced only to the newcomer, so it learns who is already
		// seated.
		if (isFull()) {
			throw new EmptyResultException();
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i] == null) {
				players[i] = player;
				player.setPlayerId(i);
				incrementPlayerCount();
				player.sendLine(ServerConstants.acceptedMessage + " " + player);
				for (int n = 0; n < players.length; n++) {
					if (players[n] != null) {
						if (i == n) {
							broadcast("SPIELERIN_ANGEMELDET " + player);
						} else {
							player.sendLine("SPIELERIN_ANGEMELDET " + players[n]);
						}
					}
				}
				log.info("Die Spielerin " + player.getName() + " hat sich angemeldet");
				return;
			}
		}
	}

	public synchronized void addSpectator(SpectatorHandler sp) {
		// Added before the broadcast, so the new spectator also receives its own announcement.
		spectators.add(sp);
		broadcast("ZUSCHAUERIN_ANGEMELDET " + sp.getSpectatorName());
		log.info("Die Zuschauerin " + sp.getSpectatorName() + " hat sich angemeldet");
	}

	/**
	 * Builds a random permutation of card numbers 0..10 by redrawing until an unused number comes
	 * up. With 11 slots and 11 numbers the loop always finishes, but late draws may retry several
	 * times.
	 */
	private void shuffleEnvironmentCards() {
		boolean[] used = new boolean[11];
		for (int i = 0; i < used.length; i++) {
			used[i] = false;
		}
		environmentCards = new EnvironmentCard[11];
		// randomRoll returns 1..11, so subtracting 1 gives a valid index 0..10.
		int n = randomRoll(environmentCards.length) - 1;
		for (int i = 0; i < environmentCards.length; i++) {
			while (used[n]) {
				n = randomRoll(environmentCards.length) - 1;
			}
			environmentCards[i] = new EnvironmentCard(n);
			used[n] = true;
		}
		cardIndex = 0;
	}

	public void nextEnvironmentCard() {
		cardIndex++;
	}

	public EnvironmentCard getEnvironmentCard() {
		return environmentCards[cardIndex];
	}

	/**
	 * Re-sorts the player ids with ScoreComparator, so every phase of a round and the final
	 * ranking read the order from the current scores.
	 */
	private void sortOrder() {
		Arrays.sort(order, scoreComparator);
	}

	private synchronized boolean isFull() {
		return playerCount == players.length;
	}

	public boolean checkPassword(String code) {
		return password.equals(code);
	}

	/**
	 * Schreibt die Nachricht ins Archiv, aber nicht ueber das Netz.
	 */
	public synchronized void sendComment(String msg) {
		writeToFile("# " + msg);
	}

	/**
	 * The archive receives two lines: the file text prefixed with "# ", then msg itself, because
	 * broadcast also writes to the file.
	 */
	public synchronized void broadcastComment(String msg, String fileMsg) {
		writeToFile("# " + fileMsg);
		broadcast(msg);
	}

	/**
	 * Schickt jede Nachricht an alle Zuschauerinnen und an alle Spielerinnen, die noch nicht fertig sind. Auch ins Archiv.
	 */
	public synchronized void broadcast(String msg) {
		log.debug("Sende an alle: \n" + msg);
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					// Stopped players are skipped; spectators always receive the message, and it
					// is archived either way.
					if (!players[i].getStopped()) {
						players[i].sendLine(msg);
					}
				}
			}
		}
		for (int i = 0; i < spectators.size(); i++) {
			((SpectatorHandler) spectators.elementAt(i)).sendLine(msg);
		}
		writeToFile(msg);
	}

	/**
	 * Der Hauptspielfluss. In jeder Schleifeniteration wird <b>eine</b> Runde gespielt.
	 */
	public void run() {
		// The thread may be started before the table is full; in that case it ends at once without
		// marking the game running.
		if (!isFull()) {
			return;
		}
		log.info("Das Spiel " + gameName + " wurde gestartet.");
		running = true;
		broadcast("SPIEL_BEGINNT");
		// The board dimensions 5 5 precede the board text, and SPIELFELD_ENDE terminates the
		// block.
		broadcast("SPIELFELD 5 5\n" + board.toString() + "SPIELFELD_ENDE");
		broadcast(buildStatus());
		waitForPlayers();
		shuffleOrder();
		assignPositions();
		placeStartAmoebas();
		// Set before the loop so updateEnvironment can skip defect balancing in the first round.
		round = 1;
		// The card index starts at 0 and rises by one each round, so at most 10 rounds are played.
		while (!isGameOver()) {
			sortOrder();
			broadcast("RUNDE " + round);
			moveAndFeed();
			updateEnvironment();
			buyGenes();
			divideCells();
			removeAmoebas();
			scorePlayers();
			round++;
		}
		sortOrder();
		String msg = "\nAbschlusswertung: ";
		// Reads the sorted order from the last position down, so the ranking text lists order[n-1]
		// first.
		for (int i = getMaxPlayers() - 1; i >= 0; i--) {
			int pid = order[i];
			PlayerConnection pc = players[pid];
			msg += padLine("\nSpielerin #" + pc.getPlayerId() + " (" + pc.getName() + "): ", " " + pc.getPoints() + " Punkte");
		}
		log.info(msg);
		for (int i = 0; i < players.length; i++) {
			PlayerConnection pc = players[i];
			// The flag prevents a second SPIEL_BEENDET to a player who already got one.
			if (!pc.getStopped() && !pc.getGameEndSent()) {
				pc.sendLine("SPIEL_BEENDET");
				pc.setGameEndSent(true);
			}
		}
		disconnectSpectators();
		// Outside tournament mode, endGame is delayed by LONG_TIMEOUT while any player is still
		// active; otherwise the game ends immediately.
		if (!UrServer.isTournamentMode() && !allPlayersStopped()) {
			try {
				Thread.sleep(ServerConstants.LONG_TIMEOUT);
			} catch (InterruptedException ex) {
				log.error("Schlusstimeout unterbrochen.");
			}
		}
		endGame();
		log.info("Das Spiel ist beendet.");
	}

	private boolean allPlayersStopped() {
		for (int i = 0; i < players.length; i++) {
			if (!players[i].getStopped()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Blocks until every player with a timer is either in turn phase 22 or its timer thread has
	 * ended. Players whose startReadyTimeout returned null are neither waited for nor sent an
	 * error.
	 */
	private void waitForPlayers() {
		Thread[] threads = new Thread[players.length];
		for (int i = 0; i < players.length; i++) {
			threads[i] = players[i].startReadyTimeout();
		}
		// This local shadows the field of the same name; it only controls the polling loop.
		boolean finished = false;
		while (!finished) {
			finished = true;
			for (int i = 0; i < threads.length; i++) {
				Thread t = threads[i];
				if (t != null && getPlayer(i).getTurnPhase() != 22 && t.isAlive()) {
					finished = false;
					try {
						synchronized (t) {
							// Unter der Sperre pruefen: das Ende des Timers benachrichtigt erst danach
							if (t.isAlive()) {
								// A thread that terminates calls notifyAll on itself, so this wait
								// returns at the latest when the timer ends. Every pass then
								// rechecks all players.
								t.wait();
							}
						}
					} catch (InterruptedException ex) {
						log.error("Timeout interrupted.");
					}
				}
			}
		}
		for (int i = 0; i < threads.length; i++) {
			Thread t = threads[i];
			if (t != null) {
				if (t.isAlive()) {
					synchronized (t) {
						log.debug("Stoppe Timeout");
						// Timers of players that became ready early are interrupted so they stop.
						t.interrupt();
					}
				}
				// Players still not in phase 22 after their timer ended receive error 29 for
				// ZUG_BEREIT.
				if (getPlayer(i).getTurnPhase() != 22) {
					getPlayer(i).sendLine(
							ServerConstants.errorMessageWithText(29, "ZUG_BEREIT"));
				}
			}
		}
	}

	/**
	 * Fills the gap with dots so begin plus dots plus end totals 50 characters. For example, 30 +
	 * 10 characters gets 10 dots. If the parts already reach 50, no dots are added.
	 */
	private String padLine(String begin, String end) {
		StringBuffer buffer = new StringBuffer(begin);
		for (int i = begin.length() + end.length(); i < 50; i++) {
			buffer.append(".");
		}
		buffer.append(end);
		return (buffer.toString());
	}

	/**
	 * Baut die Statusnachricht mit Spielparametern, Spielerinnen und Zuschauerinnen.
	 */
	public synchronized String buildStatus() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("STATUS");
		buffer.append(" ");
		buffer.append(getGameName());
		buffer.append("\n");
		buffer.append("TIMEOUT");
		buffer.append(" ");
		buffer.append(getTimeout());
		buffer.append("\n");
		buffer.append("ANZAHL_SPIELERINNEN");
		buffer.append(" ");
		buffer.append(getPlayerCount());
		buffer.append(" ");
		buffer.append(getMaxPlayers());
		buffer.append("\n");
		buffer.append("ANZAHL_NAEHRSTOFFE");
		buffer.append(" ");
		// Same literal as the starting nutrients set in the constructor; 7 below matches the seven
		// amoeba slots that other loops scan.
		buffer.append(55);
		buffer.append("\n");
		buffer.append("ANZAHL_AMOEBEN");
		buffer.append(" ");
		buffer.append(7);
		buffer.append("\n");
		buffer.append("LAENGE_LAUFBAHN");
		buffer.append(" ");
		buffer.append(51);
		buffer.append("\n");
		buffer.append("LAENGE_ZIELZONE");
		buffer.append(" ");
		buffer.append(10);
		buffer.append("\n");
		buffer.append("UMWELTKARTE");
		buffer.append(" ");
		buffer.append(getEnvironmentCard());
		buffer.append("\n");
		for (int pid = 0; pid < getMaxPlayers(); pid++) {
			PlayerConnection pc = getPlayer(pid);
			buffer.append("SPIELERIN");
			buffer.append(" ");
			buffer.append(pid);
			buffer.append("\n");
			if (pc != null) {
				buffer.append("NAME");
				buffer.append(" ");
				buffer.append(pc.getName());
				buffer.append("\n");
				buffer.append("PUNKTE");
				buffer.append(" ");
				buffer.append(pc.getPoints());
				buffer.append("\n");
				buffer.append("BIOPUNKTE");
				buffer.append(" ");
				buffer.append(pc.getBioPoints());
				buffer.append("\n");
				buffer.append("AMOEBEN");
				buffer.append(" ");
				buffer.append(pc.countReadyAmoebas());
				buffer.append("\n");
				for (int i = 0; i < 7; i++) {
					if (pc.getAmoeba(i) != null && pc.getAmoeba(i).isOnBoard()) {
						buffer.append("AMOEBE");
						buffer.append(" ");
						buffer.append(i);
						buffer.append(" ");
						buffer.append(pc.getAmoeba(i).getDamage());
						buffer.append("\n");
					}
				}
				buffer.append("GENE");
				buffer.append(" ");
				buffer.append(pc.countGenes());
				buffer.append("\n");
				for (int gene = 0; gene < 20; gene++) {
					if (pc.hasGene(gene)) {
						buffer.append("GEN");
						buffer.append(" ");
						buffer.append(gene);
						buffer.append("\n");
					}
				}
			}
		}
		if (spectators != null) {
			for (int i = 0; i < spectators.size(); i++) {
				buffer.append("ZUSCHAUERIN");
				buffer.append(" ");
				buffer.append(((SpectatorHandler) spectators.elementAt(i)).getSpectatorName());
				buffer.append("\n");
			}
		}
		buffer.append("STATUS_ENDE");
		buffer.append(" ");
		buffer.append(getGameName());
		return buffer.toString();
	}

	/**
	 * Human-readable counterpart of buildStatus. Amoebas are numbered from 1 here (i + 1), and a
	 * newline separates players but does not follow the last.
	 */
	public synchronized String describePlayers() {
		String msg = "";
		for (int id = 0; id < getMaxPlayers(); id++) {
			PlayerConnection pc = players[id];
			if (pc != null) {
				msg += "Spielerin " + pc;
				msg += " hat " + pc.getPoints() + " Punkte, ";
				msg += pc.countReadyAmoebas() + " Amoeben im Spielfeld, ";
				for (int i = 0; i < 7; i++) {
					Piece temp = pc.getAmoeba(i);
					if (temp != null && temp.isOnBoard()) {
						msg += "die Amoebe " + (i + 1) + " hat ";
						msg += temp.getDamage() + " SP, ";
					}
				}
				msg += players[id].getBioPoints() + " Biopunkte und folgende Gene: ";
				msg += players[id].describeGenes();
			} else {
				msg += "Spielerin " + id + " gibt es noch nicht.";
			}
			if (id + 1 < getMaxPlayers()) {
				msg += "\n";
			}
		}
		return msg;
	}

	/**
	 * Laesst jede Spielerin zweimal Amoeben setzen: zuerst in Laufbahnreihenfolge, danach in umgekehrter Reihenfolge.
	 */
	private void placeStartAmoebas() {
		for (int i = 0; i < getMaxPlayers(); i++) {
			int pid = order[i];
			players[pid].placeAmoeba(false);
		}
		for (int i = order.length - 1; i >= 0; i--) {
			int pid = order[i];
			players[pid].placeAmoeba(true);
		}
	}

	/**
	 * The game ends as soon as any player's points count as final by ServerConstants, or after the
	 * card at index 10 has been shown.
	 */
	private boolean isGameOver() {
		for (int i = 0; i < players.length; i++) {
			if (ServerConstants.isFinalScore(players[i].getPoints())) {
				return true;
			}
		}
		return cardIndex == 10;
	}

	/**
	 * Jede Spielerin bewegt und fuettert ihre Amoeben, die noch im Spiel sind.
	 */
	private void moveAndFeed() {
		// Runs in track order. Each amoeba on the board is marked as current, moved and fed, then
		// current is reset to -1. All seven amoebas must exist, which createAmoebas in
		// assignPositions provides.
		for (int i = 0; i < getMaxPlayers(); i++) {
			int pid = order[i];
			PlayerConnection pc = players[pid];
			for (int k = 0; k < 7; k++) {
				if (pc.getAmoeba(k).isOnBoard()) {
					pc.setCurrentAmoeba(k);
					pc.moveAmoeba(k);
					pc.feed(k);
					pc.setCurrentAmoeba(-1);
				}
			}
		}
	}

	/**
	 * Bewegt eine Amoebe um ein Feld in die gegebene Richtung.
	 * 
	 * @param playerId
	 *          Nummer der Spielerin (und Farbe).
	 * @param pieceId
	 *          Nummer der Amoebe.
	 * @param direction
	 *          Richtung (1 bis 4, 5 bleibt stehen).
	 * @throws InvalidDirectionException
	 *           wenn die Position nicht gueltig ist.
	 */
	public void moveAmoeba(int playerId, int pieceId, int direction) throws InvalidDirectionException {
		Position pos = board.getPosition(playerId, pieceId);
		switch (direction) {
		case 1:
			if (board.hasCell(pos.getX() - 1, pos.getY())) {
				board.moveAmoebaTo(playerId, pieceId, pos.getX() - 1, pos.getY());
			} else {
				throw new InvalidDirectionException();
			}
			break;
		case 2:
			if (board.hasCell(pos.getX(), pos.getY() + 1)) {
				board.moveAmoebaTo(playerId, pieceId, pos.getX(), pos.getY() + 1);
			} else {
				throw new InvalidDirectionException();
			}
			break;
		case 3:
			if (board.hasCell(pos.getX() + 1, pos.getY())) {
				board.moveAmoebaTo(playerId, pieceId, pos.getX() + 1, pos.getY());
			} else {
				throw new InvalidDirectionException();
			}
			break;
		case 4:
			if (board.hasCell(pos.getX(), pos.getY() - 1)) {
				board.moveAmoebaTo(playerId, pieceId, pos.getX(), pos.getY() - 1);
			} else {
				throw new InvalidDirectionException();
			}
			break;
		case 5:
			board.moveAmoebaTo(playerId, pieceId, pos.getX(), pos.getY());
			break;
		}
	}

	/**
	 * Nach einer Bewegung duerfen andere Spielerinnen mit dem Gen KLAMMERN, deren Amoeben auf derselben Position stehen, darauf
	 * reagieren.
	 * 
	 * @param player
	 *          Spielerin, deren Amoebe sich bewegt hat.
	 * @param piece
	 *          die bewegte Amoebe.
	 * @param pos
	 *          die Position, auf der die Amoebe steht.
	 * @param direction
	 *          die Richtung der Bewegung; bei 5 passiert nichts.
	 * @param details
	 *          weitere Angaben zur Bewegung.
	 */
	public void offerClamping(PlayerConnection player, Piece piece, Position pos, int direction, String details) {
		// Staying in place offers no clamping and leaves excludedColor and lastAmoeba untouched.
		if (direction == 5) {
			return;
		}
		// Published via the getters while the sendClamp calls run, then cleared to -1 after the
		// loop.
		setLastAmoeba(piece.getNumber());
		setExcludedColor(piece.getColor());
		for (int i = 0; i < getMaxPlayers(); i++) {
			PlayerConnection clinging = players[order[i]];
			// The passed flag is cleared for every player, including those that get no offer.
			clinging.setPassed(false);
			// A player's id equals its color, so the mover never clamps its own amoeba. Only gene
			// 10 holders with an amoeba on the same cell get an offer, and the mover's timer is
			// paused before each one.
			if (clinging.getPlayerId() != excludedColor && clinging.hasGene(10)) {
				for (int id = 0; id < 7; id++) {
					if (clinging.getAmoeba(id).getPosition().isAt(pos)) {
						player.pauseTimer();
						clinging.setCurrentAmoeba(id);
						clinging.sendClamp(id, piece, direction, details);
						clinging.setCurrentAmoeba(-1);
					}
				}
			}
		}
		lastAmoeba = -1;
		excludedColor = -1;
	}

	/**
	 * Deckt die naechste Umweltkarte auf. Ab der zweiten Runde gleichen die Spielerinnen danach ihre Defekte aus.
	 */
	private void updateEnvironment() {
		nextEnvironmentCard();
		broadcast("UMWELTKARTE " + getEnvironmentCard().toString());
		if (round == 1) {
			return;
		}
		for (int i = getMaxPlayers() - 1; i >= 0; i--) {
			int pid = order[i];
			players[pid].balanceDefects();
		}
	}

	/**
	 * Die Spielerinnen kaufen Gene, beginnend mit der letzten Position der Laufbahn.
	 */
	private void buyGenes() {
		for (int i = order.length - 1; i >= 0; i--) {
			int pid = order[i];
			PlayerConnection player = players[pid];
			player.buyGenes();
		}
	}

	private void divideCells() {
		for (int i = order.length - 1; i >= 0; i--) {
			int pid = order[i];
			// Each player gains 10 bio points per round before endPlacement runs, in reverse track
			// order.
			getPlayer(pid).addBioPoints(10);
			getPlayer(pid).endPlacement();
		}
	}

	private void removeAmoebas() {
		// The last gene 18 holder the backward loop meets wins, so only the lowest-positioned
		// holder attacks. The attack comes after all removals.
		int id = -1;
		for (int i = order.length - 1; i >= 0; i--) {
			int pid = order[i];
			PlayerConnection pc = players[pid];
			if (pc.hasGene(18)) {
				id = pid;
			}
			for (int n = 0; n < 7; n++) {
				if (pc.getAmoeba(n).isOnBoard()) {
					removeAmoeba(pid, n, false);
				}
			}
		}
		if (id != -1) {
			getPlayer(id).attack();
		}
	}

	/**
	 * Entfernt die Amoebe vom Spielfeld und legt auf ihrem Feld Naehrstoffe fuer jede Spielerin ab.
	 */
	public synchronized void removeAmoeba(int playerId, int pieceId, boolean force) {
		removeAmoebaRepeatedly(playerId, pieceId, force, 2);
	}

	public synchronized void removeAmoebaRepeatedly(int playerId, int pieceId, boolean force, int parts) {
		PlayerConnection player = getPlayer(playerId);
		// Without force, damage below 2 keeps the amoeba, and a gene 11 holder also survives
		// damage exactly 2, so it needs 3. Force skips both checks.
		if (player.getAmoeba(pieceId).getDamage() < 2 && !force) {
			return;
		} else if (player.hasGene(11) && player.getAmoeba(pieceId).getDamage() == 2 && !force) {
			return;
		}
		// The cell is read before the amoeba is moved to INVALID_POSITION, so the nutrients land
		// where it stood.
		Position pos = player.getAmoeba(pieceId).getPosition();
		board.moveAmoeba(playerId, pieceId, ServerConstants.INVALID_POSITION);
		broadcast("AMOEBE_ENTFERNT " + playerId + " " + pieceId);
		for (int to = 0; to < getMaxPlayers(); to++) {
			int amount = 0;
			try {
				// Adds one nutrient at a time; the first InvalidMoveException stops this player's
				// share. The broadcast amount is what actually landed. With parts 2 and the second
				// add failing, the message is NAEHRSTOFF to 1 x y, and 0 is sent as well.
				for (int i = 0; i < parts; i++) {
					board.addNutrients(pos.getX(), pos.getY(), to, 1);
					amount++;
				}
			} catch (InvalidMoveException ex) {
				// Abbruch beim ersten Fehlschlag
			}
			broadcast("NAEHRSTOFF " + to + " " + amount + " " + pos.getX() + " " + pos.getY());
		}
	}

	/**
	 * Vergibt Punkte nach der Zahl der Amoeben im Spielfeld und nach der Zahl der Gene.
	 */
	private void scorePlayers() {
		for (int i = order.length - 1; i >= 0; i--) {
			int pid = order[i];
			PlayerConnection pc = players[pid];
			// Amoebas on the board give 0-2 → 0, 3 → 1, 4 → 2, 5 → 4, 6 → 5 and 7 → 6 points.
			switch (pc.countReadyAmoebas()) {
			case 0:
			case 1:
			case 2:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "0-2 Amoeben");
				pc.addPoints(0);
				break;
			case 3:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "3 Amoeben");
				pc.addPoints(1);
				break;
			case 4:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "4 Amoeben");
				pc.addPoints(2);
				break;
			case 5:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "5 Amoeben");
				pc.addPoints(4);
				break;
			case 6:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "6 Amoeben");
				pc.addPoints(5);
				break;
			case 7:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "7 Amoeben");
				pc.addPoints(6);
				break;
			}
			int count = 0;
			// Each owned gene except id 7 counts once, and a higher gene counts once more. Owning
			// higher gene 3 plus genes 7 and 12 gives 2 + 0 + 1 = 3, worth 1 point (gene 7 adds 1
			// only if it is higher).
			for (int n = 0; n < 20; n++) {
				if (pc.hasGene(n)) {
					if (GeneCatalog.getGene(n).isHigherGene()) {
						log.debug("Farbe " + pc.getPlayerId() + ": " + "Hoeheres Gen");
						count++;
					}
					if (n != 7) {
						count++;
						log.debug("Farbe " + pc.getPlayerId() + ": " + count);
					}
				}
			}
			switch (count) {
			case 0:
			case 1:
			case 2:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "0-2 Gene");
				pc.addPoints(0);
				break;
			case 3:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "3 Gene");
				pc.addPoints(1);
				break;
			case 4:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "4 Gene");
				pc.addPoints(2);
				break;
			case 5:
				log.debug("Farbe " + pc.getPlayerId() + ": " + "5 Gene");
				pc.addPoints(3);
				break;
			default:
				log.debug("Farbe " + pc.getPlayerId() + ": " + ">=6 Gene");
				pc.addPoints(4);
				break;
			}
			broadcast("PUNKTE " + pc.getPlayerId() + " " + pc.getPoints());
			log.info("Punkte fuer Spielerin #" + pc.getPlayerId() + " (" + pc.getName() + "): " + pc.getPoints());
		}
	}

	/**
	 * Jede Spielerin waehlt in der ausgewuerfelten Reihenfolge eine freie Position auf der Laufbahn; die Punktzahl wird daran
	 * angepasst.
	 */
	private void assignPositions() {
		// Positions run 0..n-1 with one flag each; choosePosition is given the flags and must
		// return an untaken index.
		positionTaken = new boolean[getMaxPlayers()];
		for (int i = 0; i < positionTaken.length; i++) {
			positionTaken[i] = false;
		}
		// The rolled order is copied, because order is overwritten by chosen position inside the
		// loop.
		Integer[] playerIds = new Integer[getMaxPlayers()];
		for (int i = 0; i < playerIds.length; i++) {
			playerIds[i] = new Integer(order[i].intValue());
		}
		for (int id = 0; id < getMaxPlayers(); id++) {
			int pid = playerIds[id];
			PlayerConnection pc = players[pid];
			int position = pc.choosePosition(positionTaken);
			broadcast("POSITION " + pid + " " + position);
			log.info("Spielerin " + pid + " hat Position " + position + " gewaehlt.");
			positionTaken[position] = true;
			order[position] = new Integer(pid);
			// The starting score is the position plus one, so position 0 starts with 1 point.
			// Amoebas are created only after the position is fixed.
			setScore(pid, position + 1);
			broadcast("PUNKTE " + pid + " " + players[pid].getPoints());
			pc.createAmoebas();
		}
	}

	/**
	 * Draws a distinct slot among max(6, n) numbers for each player, then keeps only the filled
	 * slots in ascending order. With 3 players drawing slots 4, 0 and 2, assigned becomes
	 * [1,-,2,-,0,-] and order becomes [1,2,0].
	 */
	private void shuffleOrder() {
		int minPlayersCount = 6;
		int count = Math.max(minPlayersCount, getMaxPlayers());
		boolean[] used = new boolean[count];
		for (int i = 0; i < used.length; i++) {
			used[i] = false;
		}
		int[] assigned = new int[count];
		for (int i = 0; i < assigned.length; i++) {
			assigned[i] = -1;
		}
		int n = randomRoll(count) - 1;
		for (int i = 0; i < getMaxPlayers(); i++) {
			while (used[n]) {
				n = randomRoll(count) - 1;
			}
			used[n] = true;
			assigned[n] = i;
		}
		int pos = 0;
		for (int i = 0; i < assigned.length; i++) {
			if (assigned[i] != -1) {
				log.debug("wuerfeln: laufbahn[" + pos + "] := " + players[assigned[i]]);
				order[pos++] = new Integer(assigned[i]);
			}
		}
	}

	/**
	 * Prueft die Naehrstoffe auf dem Feld der Amoebe gegen feste Verteilungen fuer drei und vier Spielerinnen.
	 * 
	 * @return <code>false</code>, wenn eine der geprueften Verteilungen auf dem Feld vorliegt, sonst <code>true</code>.
	 */
	public synchronized boolean lacksNutrients(int playerId, int pieceId) {
		Position pos = getPlayer(playerId).getAmoeba(pieceId).getPosition();
		int playerCount = getMaxPlayers();
		int[] needed = new int[playerCount];
		if (playerCount == 3) {
			needed[playerId] = 0;
			needed[(playerId + 1) % playerCount] = 2;
			needed[(playerId + 2) % playerCount] = 1;
			if (board.hasEnoughNutrients(pos.getX(), pos.getY(), needed)) {
				return false;
			}
			needed[playerId] = 0;
			needed[(playerId + 1) % playerCount] = 1;
			needed[(playerId + 2) % playerCount] = 2;
			if (board.hasEnoughNutrients(pos.getX(), pos.getY(), needed)) {
				return false;
			}
		}
		if (playerCount == 4) {
			for (int i = 0; i < needed.length; i++) {
				needed[i] = (i == playerId) ? 0 : 1;
			}
			if (board.hasEnoughNutrients(pos.getX(), pos.getY(), needed)) {
				return false;
			}
			return true;
		}
		return true;
	}

	/*
	 * Beendet das Spiel, meldet alle Spielerinnen ab, schliesst die Turnierdatei und traegt das Spiel beim Server aus.
	 */
	public void endGame() {
		// Players get finish(false), spectators are disconnected, and the archive is closed before
		// the server drops the game by name.
		log.info("Beende Spiel.");
		running = false;
		finished = true;
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				players[i].finish(false);
			}
		}
		disconnectSpectators();
		closeTournamentFile();
		UrServer.removeGame(getGameName());
	}

	private void openTournamentFile() {
		try {
			String time = dateFormat.format(new Date());
			// Uses a relative path, so the file lands in the process's working directory as
			// <name>-<timestamp>-turnier.ur.
			tournamentFile = new File(fileNamePart(gameName) + "-" + time + "-" + "turnier.ur");
			tournamentStream = new FileOutputStream(tournamentFile);
			tournamentWriter = new PrintWriter(tournamentStream);
			log.info("Turnierdatei erfolgreich angelegt.");
		} catch (FileNotFoundException ex) {
			// On failure the writer stays null; writeToFile then drops the line and tries to open
			// the file again on the next call.
			log.error("Konnte die Turnierdatei nicht oeffnen!");
		}
	}

	/**
	 * Replaces path and drive separators so the game name yields one file name. For example,
	 * "a/b:c" becomes "a_b_c".
	 */
	private static String fileNamePart(String name) {
		return name.replace('/', '_').replace('\\', '_').replace(':', '_');
	}

	private void closeTournamentFile() {
		if (!UrServer.isTournamentMode() || tournamentWriter == null) {
			return;
		}
		try {
			log.info("Schliesse Turnierdatei.");
			tournamentWriter.close();
			tournamentStream.close();
		} catch (IOException ex) {
			log.error("Konnte die Turnierdatei nicht schliessen!");
		}
	}

	private void writeToFile(String line) {
		if (!UrServer.isTournamentMode()) {
			return;
		}
		if (tournamentWriter == null) {
			log.debug("Lege Turnierdatei an.");
			openTournamentFile();
		}
		if (tournamentWriter == null) {
			// Turnierdatei konnte nicht angelegt werden
			return;
		}
		// Flushed after every line, so the archive is current up to the last message even if the
		// game stops abruptly.
		tournamentWriter.println(line);
		tournamentWriter.flush();
	}

	/**
	 * Schickt allen Zuschauerinnen SPIEL_BEENDET und meldet sie ab; von hinten, da disconnect sie aus dem Vektor entfernt.
	 */
	private synchronized void disconnectSpectators() {
		for (int i = spectators.size() - 1; i >= 0; i--) {
			((SpectatorHandler) spectators.elementAt(i)).disconnect(false);
		}
	}

	public synchronized void removeSpectator(SpectatorHandler sp) {
		// Removed before the broadcast, so the leaving spectator does not get its own departure.
		spectators.remove(sp);
		broadcast("ZUSCHAUERIN_ABGEMELDET " + sp.getSpectatorName());
	}

	public synchronized void removePlayer(PlayerConnection pc) {
		// Slots are freed and recounted only before the table fills up. Afterwards the slot keeps
		// its connection and only the departure is announced.
		if (!isFull()) {
			players[pc.getPlayerId()] = null;
			decrementPlayerCount();
		}
		broadcast("SPIELERIN_ABGEMELDET " + pc.getPlayerId());
	}

	public static int rollSixSidedDie() {
		return randomRoll(6);
	}

	/**
	 * Returns 1..sides; for fewer than 2 sides, including 0 or negatives, it returns 1 without
	 * using the generator.
	 */
	public static int randomRoll(int sides) {
		if (sides < 2) {
			return 1;
		}
		if (random == null) {
			random = new Random();
		}
		return random.nextInt(sides) + 1;
	}

	public synchronized void useGene(int playerId, int geneId) {
		// When the supply is empty the request is ignored and the player gets nothing.
		if (geneCounts[geneId] == 0) {
			return;
		}
		getPlayer(playerId).addGene(geneId);
		geneCounts[geneId]--;
	}

	public synchronized void addGene(int geneId) {
		geneCounts[geneId]++;
	}

	public synchronized boolean hasGene(int geneId) {
		return geneCounts[geneId] > 0;
	}

	public synchronized Board getBoard() {
		return board;
	}

	public synchronized PlayerConnection getPlayer(int position) {
		return players[position];
	}

	public synchronized int getTimeout() {
		return timeout;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized String getGameName() {
		return gameName;
	}

	public synchronized String getPassword() {
		return password;
	}

	public synchronized boolean isFinished() {
		return finished;
	}

	public synchronized int getMaxPlayers() {
		return players.length;
	}

	public synchronized boolean isPositionTaken(int pos) {
		return positionTaken[pos];
	}

	public synchronized int getScore(int playerId) {
		return getPlayer(playerId).getPoints();
	}

	private synchronized void setScore(int playerId, int score) {
		log.debug("Setze Punktzahl fuer Farbe " + playerId + " auf " + score);
		getPlayer(playerId).setPoints(score);
	}

	/**
	 * Adds points one step at a time, and each step skips every score another player holds. A
	 * player on 3 with others on 4 and 5 gains 1 and lands on 6.
	 */
	public synchronized void addScore(int playerId, int points) {
		for (int i = 0; i < points; i++) {
			incrementScore(playerId);
		}
	}

	private synchronized void incrementScore(int playerId) {
		int oldScore = getScore(playerId);
		while (isScoreTaken(oldScore + 1, playerId)) {
			oldScore++;
		}
		setScore(playerId, oldScore + 1);
	}

	private synchronized boolean isScoreTaken(int score, int excludePlayerId) {
		// Every slot must hold a player, because each one's points are read.
		for (int i = 0; i < players.length; i++) {
			if (i != excludePlayerId && players[i].getPoints() == score) {
				return true;
			}
		}
		return false;
	}

	public synchronized int chooseDirection(Position pos) {
		// The drift of the current card is applied only if the target cell exists; otherwise the
		// amoeba stays (5).
		return checkDirection(pos, getEnvironmentCard().getDriftDirection());
	}

	/**
	 * Uses the same offsets as moveAmoeba but never throws. An off-board target or an unknown
	 * direction yields 5.
	 */
	public synchronized int checkDirection(Position pos, int direction) {
		switch (direction) {
		case 1:
			if (board.hasCell(pos.getX() - 1, pos.getY())) {
				return 1;
			}
			break;
		case 2:
			if (board.hasCell(pos.getX(), pos.getY() + 1)) {
				return 2;
			}
			break;
		case 3:
			if (board.hasCell(pos.getX() + 1, pos.getY())) {
				return 3;
			}
			break;
		case 4:
			if (board.hasCell(pos.getX(), pos.getY() - 1)) {
				return 4;
			}
			break;
		}
		return 5;
	}

	/**
	 * Redraws random cells of the 5x5 grid until board.isFree accepts one, so at least one free
	 * cell must exist for the draw to end.
	 */
	public synchronized Position randomFreeCell() {
		int col = randomRoll(5) - 1;
		int row = randomRoll(5) - 1;
		while (!board.isFree(col, row)) {
			col = randomRoll(5) - 1;
			row = randomRoll(5) - 1;
		}
		return new Position(col, row);
	}

	/**
	 * Uses no game state. increaseData is appended verbatim, so it must end with its own newline
	 * for BEWEGUNG_ENDE to start a new line. The closing line repeats the target and piece ids.
	 */
	public String buildMoveMessage(int to, int pid, int direction, boolean isClamped, boolean hasTentacle, String data,
			boolean isClamping, String increaseData) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("BEWEGUNG");
		buffer.append(" ");
		buffer.append(to);
		buffer.append(" ");
		buffer.append(pid);
		buffer.append(" ");
		buffer.append(direction);
		buffer.append("\n");
		if (isClamped) {
			buffer.append("FLUCHT");
			buffer.append("\n");
		}
		if (hasTentacle) {
			buffer.append("TENTAKEL");
			buffer.append(" ");
			buffer.append(data);
			buffer.append("\n");
		}
		if (isClamping) {
			buffer.append(increaseData);
		}
		buffer.append("BEWEGUNG_ENDE");
		buffer.append(" ");
		buffer.append(to);
		buffer.append(" ");
		buffer.append(pid);
		return buffer.toString();
	}

	public synchronized void damageAmoeba(int playerId, int pid) {
		getPlayer(playerId).getAmoeba(pid).damage();
		broadcast("AMOEBE_SCHADEN " + playerId + " " + pid);
	}

	public synchronized int getPlayerCount() {
		return playerCount;
	}

	public synchronized void incrementPlayerCount() {
		playerCount++;
	}

	public synchronized void decrementPlayerCount() {
		playerCount--;
	}

	public synchronized boolean isSlotFilled(int playerId) {
		// The range check comes first, so out-of-range ids return false instead of indexing
		// outside the array.
		return (playerId >= 0 && playerId < getMaxPlayers()) && (players[playerId] != null);
	}

	/**
	 * Hold meaningful values only while offerClamping runs; otherwise they are -1, or 0 before the
	 * first offer.
	 */
	public synchronized int getExcludedColor() {
		return excludedColor;
	}

	public synchronized int getLastAmoeba() {
		return lastAmoeba;
	}

	public synchronized void setExcludedColor(int number) {
		excludedColor = number;
	}

	public synchronized void setLastAmoeba(int number) {
		lastAmoeba = number;
	}

	public synchronized String toString() {
		return gameName;
	}

}
