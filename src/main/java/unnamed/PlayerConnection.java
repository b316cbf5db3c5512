package unnamed;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class PlayerConnection implements Runnable {

	// Wir wollen ein wenig loggen
	private static Logger log = Logger.getLogger(PlayerConnection.class);

	private int bioPoints;				// Biopunkte
	private Piece amoebas[]; 			// Spielfiguren
	private boolean genes[]; 			// Genausstattung (20 Gene)

	private Game game;
	private Socket socket;				// Netzwerkverbindung der Spielerin
	private boolean stopped = false;  	// Verbindung der Spielerin abgebrochen
	private boolean terminated = false;	// Spielerin hat Verbindung geregulaer geschlossen
	private int playerId;				// Spielernummer
	private String name;				// Vom Spieler gewaehlter Name
	private int turnPhase = 0;			// Phase in der sich der Zug befindet
	private int position; 				// Spielstartposition

	private int diceA;					// Augenzahl des ersten Wuerfels
	private int diceB;					// Augenzahl des zweiten Wuerfels

	private int currentAmoeba;				// Amoebe, um die es gerade geht (z.B. abwehrende Amoebe)

	private int lastSelection = -1;

	// Hier wird der letzte Angreifer vermerkt
	private int attackerId = -1;
	private int attackerAmoeba = -1;
	// Zeigt den zweiten Bewegungsversuch an
	private boolean moveRetry = false;

	private PlayerCommandHandler commandHandler;

	// Ausgabe an den Client
	private PrintWriter out;

	private boolean interrupted = false;	// Unterbrechung
	private Thread timeoutThread; 			// Reagiert auf Timeouts
	private TimeoutTimer timeoutTask; 		// Eigentliche Implementierung des Timeout-Verhaltens
	private int points;						// Punktestand

	private boolean rolled;					// Gibt an ob gewuerfelt wurde
	private boolean defenseSuccess;			// Verteidigung erfolgreich?
	private boolean pendingFeed;

	private boolean tentacleChosen;		// Naehrstoffe fuer TENTAKEL gewaehlt? Fuer Bewegung.

	private boolean passed;
	private int remainingMoves;
	private Position targetPosition;
	private boolean extraTurn;

	private boolean clamped[];

	// Enthaelt, wie viele Naehrstoffe die Spielerin von der i-ten
	// Spielerin empfangen will.
	private int feedAmounts[];
	private boolean disconnectNotified;

	private boolean gameEndSent;

	public PlayerConnection(Game gameReference, Socket socket, PrintWriter out) {
		this.game = gameReference;
		this.socket = socket;

		this.out = out;

		bioPoints = 4;
		points = 0;

		// Wir haben 20 Gene, zu Beginn ist keines vorhanden
		genes = new boolean[20];
		Arrays.fill(genes, false);

		resetDice();

		// Das Spielende wurde noch nicht gesendet
		this.gameEndSent = false;
	}

	/**
	 * Call after setPlayerId, because each Piece takes the current playerId. Until then getAmoeba
	 * returns null, and anyAmoebaReady and hasAmoebaAt fail.
	 */
	public void createAmoebas() {
		amoebas = new Piece [7];
		clamped = new boolean [7];

		// Erzeuge 7 Spielfiguren mit individuellen Identifier
		for (int x = 0; x < amoebas.length; x++) {
			amoebas[x] = new Piece (this.playerId, x);
			clamped[x] = false;
		}
	}

	public void run() {
		if (this.commandHandler == null) {
			this.commandHandler = new PlayerCommandHandler(this);
		}

		// Fuehre die Hauptschleife aus. Sie enthält alle Phasen des Spieles.
		while (!this.interrupted && !this.terminated && !this.stopped) {
			commandHandler.processMessage();
		}

		// Anything but a regular close counts as a lost player. Setting stopped makes every later
		// request skip the client and fall back to the server's automatic action.
		if (!terminated) {
			log.info("Wir haben vor Spielende eine Spielerin verloren :(");
			this.stopped = true;
		}

		// Socket schliessen, falls noch offen
		if (!this.socket.isClosed()) {
			try {
				this.socket.close();
			} catch (IOException e) {
				log.error("Kann den Spielerinnensocket nicht schliessen ...");
			}
		}
	}

	/**
	 * Marks the connection stopped even if no timer runs, so every later sendAndWait skips
	 * sending. A second call returns at once.
	 */
	protected void cancelTimeout() {
		if (this.stopped) {
			return;
		}

		this.stopped = true;

		if (timeoutThread == null) {
			// Timeout ist gar nicht gesetzt
			return;
		}

		if (this.timeoutThread.isAlive()) {
			synchronized (this.timeoutThread) {
				log.debug("Stoppe Timeout");
				this.timeoutThread.interrupt();
			}
		}
	}

	/**
	 * Startet den Timeout fuer ZUG_BEREIT und sendet die Aufforderung an den Client,
	 * ohne auf die Antwort zu warten.
	 */
	public Thread startReadyTimeout() {
		// The ready prompt allows three times the normal timeout.
		int timeoutValue = this.game.getTimeout() * 3;
		timeoutTask = new TimeoutTimer (timeoutValue);
		timeoutThread = new Thread (timeoutTask);

		String timeoutMessage = "ZUG_BEREIT";

		int fromState = 21;
		int toState = 22;

		if (!this.stopped) {
			synchronized (this.timeoutThread) {
				this.timeoutThread.setName("Timeout_" + this.game.getGameName() + "_" + this.getPlayerId() + "_" + this.getName());
				log.debug("Starte Timeout (" + timeoutValue + "ms) fuer: " + timeoutMessage + " (" + fromState + "," + toState + ")");
				this.timeoutThread.start();
			}

			this.setTurnPhase( fromState );
			this.sendLine( timeoutMessage );

			return timeoutThread;
		} else {
			if (!disconnectNotified) {
				game.broadcast("NACHRICHT " + this.playerId + " Server teilt mit: Spielerin spielt ab sofort nicht mehr mit.");
				disconnectNotified = true;
			}
			return null;
		}
	}

	/*
	 * Die Spielerin soll eine Startposition waehlen. Antwortet sie nicht rechtzeitig,
	 * wird zufaellig eine der auf false gesetzten Positionen gewaehlt.
	 */
	public int choosePosition(boolean[] freePositions) {
		// Erzeuge Bitstring mit Wahrheitswerten, die anzeigen, ob eine
		// Position schon gewaehlt wurde
		String positionOccupied ="";
		for (int x = 0; x < freePositions.length; x++) {
			positionOccupied += (freePositions[x] ?"1":"0");
		}

		String cmd = "ZUG_POSITION " + positionOccupied;

		// Der Client soll auf ZUG_POSITION antworten
		sendAndWait(cmd, 19, 20);

		// Keine Antwort: Wert zufaellig setzen
		if (this.getTurnPhase() != 20) {
			setPosition(Game.randomRoll(freePositions.length) - 1);
			// Neu wuerfeln, solange die Position belegt ist
			while (freePositions[position]) {
				setPosition( Game.randomRoll(freePositions.length) - 1 );
			}

			sendLine(ServerConstants.errorMessageWithText(29, "ZUG_POSITION"));
		}

		// Neutraler Zustand (Nichts anliegend)
		this.setTurnPhase(0);

		return this.position;
	}

	/*
	 * Fordert die Spielerin auf, eine Amoebe zu setzen.
	 * Setzt sie nicht, setzt der Server eine zufaellige Amoebe auf eine zufaellige freie Position.
	 */
	public void placeAmoeba( boolean setFree ) {
		// Phase 6 marks a free placement, 4 a normal one; both wait for phase 5.
		int currentPhase = 4;

		if (setFree) {
			currentPhase = 6;
		}

		sendAndWait( "ZUG_AMOEBE_SETZEN", currentPhase, 5 );

		if (this.getTurnPhase() != 5) {
			sendLine(ServerConstants.errorMessageWithText(29, "ZUG_AMOEBE_SETZEN"));

			// Setze eine zufaellige Amoebe auf eine zufaellige Position im Labor
			Position pos = game.randomFreeCell();
			int amoebaId = Game.randomRoll(7) - 1;
			// Assumes at least one amoebe is still off the board; otherwise this loop never ends.
			while (this.getAmoeba(amoebaId).isOnBoard()) {
				amoebaId = Game.randomRoll(7) - 1;
			}

			this.game.getBoard().moveAmoeba(this.getPlayerId(), amoebaId, pos);
			// Setze Kommentar
			game.broadcastComment("AMOEBE_SETZEN " + this.getPlayerId() + " " + amoebaId + " " + pos.getX() + " " + pos.getY(), "Der Server hat die folgende Amoebe automatisch gesetzt:");

			game.broadcast("AMOEBE_SETZEN_ENDE " + this.getPlayerId());

			// Bei mehr als 3 Spielern wird die Amoebe beschaedigt, sofern nicht frei gesetzt wurde.
			if (game.getMaxPlayers() > 3 && !setFree) {
				game.damageAmoeba(this.getPlayerId(), amoebaId);
			}
		}

		// Neutraler Zustand (nichts anliegend)
		this.setTurnPhase(0);
	}

	/*
	 * Fordert die Spielerin auf, eine Amoebe zu bewegen
	 */
	public void moveAmoeba( int amoebaIndex ) {

		// Setzt alle Informationen ueber letzte Bewegung zurueck
		resetDice();
		setTentacleChosen(false);

		// Sende Move-Kommando mit Parameter
		String moveMessage = "ZUG_BEWEGEN " + amoebaIndex;
		sendAndWait( moveMessage, 7, 8 );

		int direction;

		if (this.getTurnPhase() != 8) {
			// Ohne Wurf waehlt der Server eine Richtung, sonst gilt der Wurf.
			if (!getRolled()) {
				direction = game.chooseDirection(this.getAmoeba(amoebaIndex).getPosition());
			} else {
				direction = game.checkDirection(this.getAmoeba(amoebaIndex).getPosition(), diceA);
			}

			sendLine(ServerConstants.errorMessageWithText(29, "ZUG_BEWEGEN" + (getRolled()?" nach Wuerfeln":"")));

			Position oldPosition = this.getAmoeba(amoebaIndex).getPosition();

			// Erst die Richtung anwenden, danach werden die geklammerten Amoeben mitbewegt.
			try {
				this.applyDirection(amoebaIndex, direction);
			} catch (InvalidDirectionException ex) {
				log.error("Server hat falsche Richtung berechnet :(");
			}

			// Erzeuge eine Nachricht, die Bewegung mitteilt
			String moveInfo = "";

			Piece movedAmoeba = this.getAmoeba(amoebaIndex);

			// One zero per player, joined by colons. For 4 players this is "0:0:0:0".
			String nullMols = "0";
			for (int x = 1; x < game.getMaxPlayers(); x++) {
				nullMols += ":0";
			}
			// offerClamping may mark amoebes of any player as clamped. The loop below moves each
			// of them one step in the same direction and clears the mark, so no clamp carries over
			// into a later move.
			game.offerClamping(this, movedAmoeba, oldPosition, direction, nullMols);

			// Geklammerte Amoeben mitnehmen
			boolean transmittedClamp = false;

			for (int x = 0; x < game.getMaxPlayers(); x++) {
				PlayerConnection tempPlayer = game.getPlayer(x);
				for (int y = 0; y < 7; y++) {
					if (tempPlayer.isClamped(y)) {
						transmittedClamp = true;
						// markiere geklammerte Amoebe als nicht mehr geklammert
						tempPlayer.unclamp(y);
						// Bewege geklammerte Amoebe in selbe Richtung
						try {
							game.moveAmoeba(x, y, direction);
						} catch (InvalidDirectionException ex) {
							log.error("Warum auch immer: UngueltigeRichtungException im Klammern");
						}

						moveInfo += "KLAMMERN " + tempPlayer.getPlayerId() + " " + y + "\n";
					}
				}
				// Clears passed for every player, not only for those with clamped amoebes.
				tempPlayer.setPassed(false);
			}

			game.broadcastComment(game.buildMoveMessage(this.getPlayerId(), amoebaIndex, direction, false, false, null, transmittedClamp, moveInfo), "Der Server hat folgende Bewegung automatisch ausgefuehrt:");
		}

		// Sonderbehandlung: mit Gen 3 oder 16 darf die Spielerin nach einem Wurf
		// einen zweiten Versuch starten
		if (hasGene(3) || hasGene(16)) {
			// This is true after a roll, whether the client moved itself or the server moved
			// automatically above. The dice are cleared again, so the second automatic move
			// happens only if the player rolls again during the retry request.
			if (getRolled()) {
				resetDice();
				// Exposed through getMoveRetry so the handler can tell the second attempt apart
				// from the first.
				moveRetry = true;
				sendAndWait( moveMessage, 7, 8 );

				// Ohne Antwort wird nur nach einem Wurf automatisch bewegt
				if (this.getTurnPhase() != 8 && getRolled()) {
					// Server fuehrt den Zug automatisch aus
					direction = game.checkDirection(this.getAmoeba(amoebaIndex).getPosition(), diceA);

					sendLine(ServerConstants.errorMessageWithText(29, "ZUG_BEWEGEN nach Wuerfeln"));
					Position oldPosition = this.getAmoeba(amoebaIndex).getPosition();

					// Erst die Richtung anwenden, danach werden die geklammerten Amoeben mitbewegt.
					try {
						this.applyDirection(amoebaIndex, direction);
					} catch (InvalidDirectionException ex) {
						log.error("Server hat falsche Richtung berechnet :(");
					}

					// Erzeuge eine Nachricht, die Bewegung mitteilt
					String moveInfo = "";

					Piece movedAmoeba = this.getAmoeba(amoebaIndex);

					String nullMols = "0";
					for (int x = 1; x < game.getMaxPlayers(); x++) {
						nullMols += ":0";
					}
					game.offerClamping(this, movedAmoeba, oldPosition, direction, nullMols);

					// Geklammerte Amoeben mitnehmen
					boolean transmittedClamp = false;

					for (int x = 0; x < game.getMaxPlayers(); x++) {
						PlayerConnection tempPlayer = game.getPlayer(x);
						for (int y = 0; y < 7; y++) {
							if (tempPlayer.isClamped(y)) {
								transmittedClamp = true;
								// markiere geklammerte Amoebe als nicht mehr geklammert
								tempPlayer.unclamp(y);
								// Bewege geklammerte Amoebe in selbe Richtung
								try {
									game.moveAmoeba(x, y, direction);
								} catch (InvalidDirectionException ex) {
									log.error("Warum auch immer: UngueltigeRichtungException im Klammern");
								}

								moveInfo += "KLAMMERN " + tempPlayer.getPlayerId() + " " + y + "\n";
							}
						}
						tempPlayer.setPassed(false);
					}

					game.broadcastComment(game.buildMoveMessage(this.getPlayerId(), amoebaIndex, direction, false, false, null, transmittedClamp, moveInfo), "Der Server hat folgende Bewegung automatisch ausgefuehrt:");
				}
			}
		}

		// neutraler Zustand
		moveRetry = false;
		this.setTurnPhase( 0 );
	}

	/*
	 * Neutralisiert die alten Wuerfe
	 */
	public void resetDice() {
		// -1 means no roll was made.
		this.diceA = -1;
		this.diceB = -1;
		rolled  = false;
	}

	/*
	 * Gibt an, ob die Spielerin gewuerfelt hat oder nicht
	 */
	public boolean getRolled() {
		return rolled;
	}

	public void sendClamp( int amoebaIndex, Piece amoeba, int direction, String playerInfo ) {

		sendAndWait( "ZUG_KLAMMERN " + amoebaIndex + " " + amoeba.getColor() + " " + amoeba.getNumber() + " " + direction + " " + playerInfo, 15, 16 );

		this.setTurnPhase( 0 );
	}

	public void feed(int amoebaIndex) {

		// FRESSEN
		this.setLastSelection(-1);
		sendAndWait( "ZUG_FRESSEN " + amoebaIndex, 11, 12 );

		// This local array shadows the feedAmounts field. The field holds the client's own choice;
		// this array is used only for the automatic meal.
		int[] feedAmounts;

		if (this.getTurnPhase() != 12) {
			boolean starved = false;
			sendLine(ServerConstants.errorMessageWithText(29, "ZUG_FRESSEN"));

			// Die Spielerin hat nicht geantwortet, also fressen wir automatisch.

			Position pos = this.getAmoeba(amoebaIndex).getPosition();

			int playerCount = game.getMaxPlayers();
			feedAmounts = new int[playerCount];

			// Bei 3 Spielern werden zwei Verteilungen probiert.
			if (playerCount == 3) {
				// Two molecules of the next color and one of the color after it. For playerId 1
				// this gives "1:0:2".
				feedAmounts[this.playerId] = 0;
				feedAmounts[(this.playerId + 1) % playerCount] = 2;
				feedAmounts[(this.playerId + 2) % playerCount] = 1;
				// Versuche diese Verteilung
				if (game.getBoard().hasEnoughNutrients(pos.getX(), pos.getY(), feedAmounts)) {
					// Hat geklappt, kein weiteres Handeln noetig! :)
				} else {
					// Fail, probiere Alternative
					feedAmounts[this.playerId] = 0;
					feedAmounts[(this.playerId + 1) % playerCount] = 1;
					feedAmounts[(this.playerId + 2) % playerCount] = 2;
					if (game.getBoard().hasEnoughNutrients(pos.getX(), pos.getY(), feedAmounts)) {
						// Hat geklappt, kein weiteres Handeln noetig! :)
					} else {
						// Fail zweimal, jetzt aber hungern
						feedAmounts[2] = 0;
						feedAmounts[1] = 0;
						feedAmounts[0] = 0;

						starved = true;
					}
				}
			}

			// Bei 4 Spielern je ein Molekuel von jeder anderen Farbe.
			if (playerCount == 4) {
				// One molecule of every other color. For playerId 2 this gives "1:1:0:1".
				for( int j = 0; j < feedAmounts.length; ++j )
					feedAmounts[ j ] = (j == this.playerId) ? 0 : 1;

				if( game.getBoard().hasEnoughNutrients(pos.getX(), pos.getY(), feedAmounts) )
				{

				}
				else
				{
					feedAmounts[3] = 0;
					feedAmounts[2] = 0;
					feedAmounts[1] = 0;
					feedAmounts[0] = 0;

					starved = true;
				}
			}

			String feedAmount = feedAmounts[0] + "";
			for (int k = 1; k < feedAmounts.length; k++) {
				feedAmount += ":" + feedAmounts[k];
			}

			// Nun wird auf dem Board gefressen und kommentiert
			game.getBoard().removeNutrientMix(pos.getX(), pos.getY(), feedAmounts);
			game.broadcastComment("FRESSEN " + this.getPlayerId() + " " + amoebaIndex + " " + feedAmount, "Der Server hat automatisch fressen/hungern lassen:");

			if (starved) {
				// Verhungert: Amoebe wird beschaedigt
				game.damageAmoeba(this.getPlayerId(), amoebaIndex);
			} else {

				int amount = 0;

				// Bis zu zwei Naehrstoffe automatisch aufnehmen
				try {
					for (int k = 0; k < 2; k++) {
						game.getBoard().addNutrients(pos.getX(), pos.getY(), this.getPlayerId(), 1);
						amount++;
					}
				} catch (InvalidMoveException ex) { }

				game.broadcast("NAEHRSTOFF " + this.getPlayerId() + " " + amount + " " + pos.getX() + " " + pos.getY());
			}
		}

		// Zustand neutral
		this.setTurnPhase(0);
	}

	// Gendefekte ausgleichen
	public void balanceDefects() {

		// Keine Gendefekte, dann ist kein Ausgleich noetig
		if (getGeneSensitivity() - game.getEnvironmentCard().getOzoneLayer() <= 0) {
			return;
		}

		sendAndWait( "ZUG_GENDEFEKTE", 13, 14 );

		if (this.getTurnPhase() != 14) {
			sendLine(ServerConstants.errorMessageWithText(29, "ZUG_GENDEFEKTE"));

			int defects = getGeneSensitivity() - game.getEnvironmentCard().getOzoneLayer();
			if (defects > 0) {
				game.sendComment("Server hat automatisch Gendefekte ausgeglichen:");

				// Hoechstens 2/3 der Defekte, aber nicht mehr als die
				// vorhandenen Biopunkte, werden mit Biopunkten bezahlt.
				int payable = defects * 2 / 3;
				if (payable > this.bioPoints) {
					payable = this.bioPoints;
				}

				boolean discardedGenes[] = new boolean[20];
				Arrays.fill(discardedGenes, false);

				// Zufaellig Gene abgeben, bis der Rest bezahlbar ist
				while (defects > payable) {
					int j = Game.randomRoll(20) - 1;
					if (hasGene(j) && !discardedGenes[j]) {
						defects -= GeneCatalog.getGene(j).getCompensation();
						discardedGenes[j] = true;
					}
				}

				// Nun noch verbliebene Kosten in Biopunkten verrechnen:
				if (defects > 0) {
					try {
						this.removeBioPoints(defects);
					} catch (InvalidInputException ex) {
						log.error("Biopunkt reichen angeblich nicht. Kann nicht sein. Bug suchen.");
					}
				}

				StringBuffer moveInfo = new StringBuffer();

				// Genes are removed only after the cost is settled. removeGene also hands each
				// gene back to the game.
				for (int d = 0; d < discardedGenes.length; d++) {
					if (discardedGenes[d]) {
						this.removeGene(d);
						moveInfo.append("ABGEBEN");
						moveInfo.append(" ");
						moveInfo.append(d);
						moveInfo.append("\n");
					}
				}
				game.broadcast("DEFEKT_AUSGLEICHEN " + this.getPlayerId() + "\n" + moveInfo.toString() + "DEFEKT_AUSGLEICHEN_ENDE" + " " + this.getPlayerId());
			}
		}

		// Neutral und gut:
		this.setTurnPhase( 0 );
	}

	/*
	 * Fordert die Spielerin zum Ende der Einnistungsphase auf. Antwortet sie nicht,
	 * meldet der Server das Ende der Einnistung an alle.
	 */
	public void endPlacement() {
		// Same message as placeAmoeba, but sent from phase 3, which ends the placement phase.
		sendAndWait( "ZUG_AMOEBE_SETZEN", 3, 5 );

		if (this.getTurnPhase() == 5) {
		} else {
			sendLine(ServerConstants.errorMessageWithText(29, "ZUG_AMOEBE_SETZEN"));

			// Broadcasten, dass die Einnistungsphase beendet ist.
			game.broadcast("AMOEBE_SETZEN_ENDE " + this.getPlayerId());
		}

		// Neutraler Zustand (nichts anliegend)
		this.setTurnPhase(0);
	}

	/*
	 * Fordert die Spielerin zum Genkauf auf. Antwortet sie nicht, wird ein Kauf ohne Gene gemeldet.
	 */
	public void buyGenes() {
		sendAndWait( "ZUG_GEN_KAUFEN", 17, 18 );

		// Spielerin leistet sich NICHTS (!)
		if (this.getTurnPhase() != 18) {
			sendLine(ServerConstants.errorMessageWithText(29, "ZUG_GEN_KAUFEN"));
			// Zeige an, dass die Spielerin NICHTS gekauft hat
			game.broadcast("GEN_KAUFEN " + this.getPlayerId() + "\n" + "GEN_KAUFEN_ENDE" + " " + this.getPlayerId());
		}

		// Neutraler Zustand (nichts anliegend)
		this.setTurnPhase(0);
	}

	public void defend( int amoebaIndex, int attackerId, int attackerAmoeba ) {
		// Angreifer merken
		this.attackerId = attackerId;
		this.attackerAmoeba = attackerAmoeba;
		defenseSuccess = false;
		pendingFeed = false;
		setRemainingMoves( 0 );
		setExtraTurn( false );

		// Position merken, um spaeter pruefen zu koennen,
		// ob die Amoebe auf diesem Feld geblieben ist.
		targetPosition = getAmoeba( amoebaIndex ).getPosition();

		// Aktuellen Zustand sichern
		int oldTurnPhase = getTurnPhase();
		resetDice();
		int lastSave = getCurrentAmoeba();

		// Ausweichen moeglich: Gen 5 und Biopunkte oder Gen 8
		boolean canEscape = hasGene( 5 ) && ( getBioPoints() > 0 || hasGene( 8 ) );

		// Verteidigung moeglich: Gen 4 und Biopunkte
		boolean canDefend = hasGene( 4 ) && ( getBioPoints() > 0 );

		if( canEscape || canDefend )
		{
			setCurrentAmoeba( amoebaIndex );
			int answerType;

			// Nur Ausweichen
			if( canEscape && !canDefend )
			{
				answerType = 0;
			}
			else
			{
				// Nur Verteidigung
				if( !canEscape && canDefend )
				{
					answerType = 1;
				}
				else
				{
					// Beides vorhanden.
					answerType = 2;
				}
			}

			game.broadcast( "ABWEHR " + this.getPlayerId() + " " + amoebaIndex );

			sendAndWait( "ZUG_ABWEHR " + amoebaIndex + " " + attackerId + " " + attackerAmoeba + " " + answerType, 9, 10 );

			if( !( this.getTurnPhase() == 10 ) )
			{
				sendLine(ServerConstants.errorMessageWithText(29, "ZUG_ABWEHR"));

				// Nach einem Wurf wird die Ausweichbewegung automatisch ausgefuehrt
				if( canEscape && getRolled() )
				{
					int destination = game.checkDirection( this.getAmoeba( amoebaIndex ).getPosition(), diceA );

					Position oldPosition = this.getAmoeba( amoebaIndex).getPosition();
					// Erst die Richtung anwenden, danach werden die geklammerten Amoeben mitbewegt.
					try
					{
						this.applyDirection( amoebaIndex, destination );
					}
					catch( InvalidDirectionException ex )
					{
						log.error( "Server hat falsche Richtung berechnet :(" );
					}

					// Erzeuge eine Nachricht, die Bewegung mitteilt
					String moveInfo = "";

					Piece movedAmoeba = this.getAmoeba( amoebaIndex );

					String nullMols = "0";
					for (int x = 1; x < game.getMaxPlayers(); x++) {
						nullMols += ":0";
					}
					game.offerClamping(this, movedAmoeba, oldPosition, destination, nullMols);

					// Geklammerte Amoeben mitnehmen
					boolean transmittedClamp = false;

					for (int x = 0; x < game.getMaxPlayers(); x++) {
						PlayerConnection tempPlayer = game.getPlayer(x);
						for (int y = 0; y < 7; y++) {
							if (tempPlayer.isClamped(y)) {
								transmittedClamp = true;
								// markiere geklammerte Amoebe als nicht mehr geklammert
								tempPlayer.unclamp(y);
								// Bewege geklammerte Amoebe in selbe Richtung
								try {
									game.moveAmoeba(x, y, destination);
								} catch (InvalidDirectionException ex) {
									log.error("Warum auch immer: UngueltigeRichtungException im Klammern");
								}

								moveInfo += "KLAMMERN " + tempPlayer.getPlayerId() + " " + y + "\n";
							}
						}
						tempPlayer.setPassed(false);
					}

					game.broadcastComment(game.buildMoveMessage(this.getPlayerId(), amoebaIndex, destination, true, false, null, transmittedClamp, moveInfo), "Der Server hat folgende Bewegung automatisch ausgefuehrt:");
				}
			}

			// Hat die Amoebe das Feld verlassen?
			this.pendingFeed = !getAmoeba( amoebaIndex ).getPosition().isAt( targetPosition );

			if( canDefend )
			{
				// defenseSuccess is set through markDefenseSuccess by the handler while the
				// request is pending.
				if( defenseSuccess )
				{
					game.broadcast( "VERTEIDIGUNG_ERFOLGREICH " + this.getPlayerId() + " " + amoebaIndex );
				}
				else
				{
					game.broadcast( "VERTEIDIGUNG_ERFOLGLOS " + this.getPlayerId() + " " + amoebaIndex );
				}
			}
		}

		// A successful defense or escape leaves the attacker without food: it eats zero of every
		// color and is damaged. Otherwise the defender's amoebe is removed.
		if( defenseSuccess || pendingFeed )
		{
			int playerCount = game.getMaxPlayers();
			String nullMols = "0";
			for (int x = 1; x < playerCount; x++) {
				nullMols += ":0";
			}
			// Angreifer frisst nichts
			game.broadcast("FRESSEN " + attackerId + " " + attackerAmoeba + " " + nullMols);

			game.damageAmoeba(attackerId, attackerAmoeba);
		}
		else
		{
			game.removeAmoebaRepeatedly( this.getPlayerId(), amoebaIndex, true, 1 );
		}

		defenseSuccess = false;
		pendingFeed = false;
		// Reset so that later position checks cannot match the old field.
		targetPosition = ServerConstants.INVALID_POSITION;
		// Nun setzen wir den Status wieder so her, wie er vor dem Angriff war.
		this.attackerAmoeba = -1;
		this.attackerId = -1;
		setCurrentAmoeba( lastSave );
		setTurnPhase( oldTurnPhase );
	}

	public void attack() {
		sendAndWait( "ZUG_AGGRESSION", 1, 2 );

		if (this.getTurnPhase() != 2) {
			sendLine(ServerConstants.errorMessageWithText(29, "ZUG_AGGRESSION"));
		}

		// Neutraler Zustand
		this.setTurnPhase( 0 );
	}

	public void pauseTimer() {
		// timeoutTask exists only after a request has started a timer. Before that, these calls
		// fail with a NullPointerException.
		synchronized (this.timeoutTask) {
			this.timeoutTask.extend(this.game.getTimeout());
		}
	}

	public void resumeTimer() {
		synchronized (this.timeoutTask) {
			this.timeoutTask.setRemainingMillis(this.game.getTimeout());
		}
	}

	/**
	 * Sendet einen Befehl an den Client, startet einen Timer und wartet,
	 * bis die Zielphase erreicht oder der Timer abgelaufen ist.
	 *
	 * @param line Befehl, der an den Client gesendet wird
	 * @param from Phase, die beim Senden gesetzt wird
	 * @param to Phase, auf die gewartet wird
	 */
	private void sendAndWait( String line, int from, int to ) {
		// Konstruiere Timer-Task
		int timeoutValue = this.game.getTimeout();
		timeoutTask = new TimeoutTimer( timeoutValue );

		// Konstruiere Timer-Thread, welcher die Task enthaelt
		timeoutThread = new Thread( timeoutTask );

		// When stopped, nothing is sent and the phase is left as it is, so it never equals 'to'.
		// Every caller therefore falls through to its automatic server action. The disconnect
		// notice is broadcast only once per player.
		if (!this.stopped) {
			// Synchronisieren, weil notifyAll() vorkommt
			synchronized (this.timeoutThread) {
				this.timeoutThread.setName("Timeout_" + this.game.getGameName() + "_" + this.getPlayerId() + "_" + this.getName());
				log.debug("Starte Timeout (" + timeoutValue + "ms) fuer: " + line + " (" + from + "," + to + ")");
				this.timeoutThread.start();
			}

			this.setTurnPhase(from);

			// Befehl absenden
			this.sendLine(line);

			// Bis zum Timeout haengen wir hier nun rum!
			while ((this.getTurnPhase() != to) && timeoutThread.isAlive()) {
				try {
					synchronized (this.timeoutThread) {
						// Unter der Sperre pruefen: das Ende des Timers benachrichtigt erst danach
						if (this.timeoutThread.isAlive()) {
							this.timeoutThread.wait();
						}
					}
				} catch (InterruptedException ex) {
					log.error("Timeout interrupted.");
				}
			}

			// Laeuft der Timeout-Thread noch, wird er gestoppt
			if (this.timeoutThread.isAlive()) {
				synchronized (this.timeoutThread) {
					log.debug("Stoppe Timeout");
					this.timeoutThread.interrupt();
				}
			}
		} else {
			if (!disconnectNotified) {
				game.broadcast("NACHRICHT " + this.playerId + " Server teilt mit: Spielerin spielt ab sofort nicht mehr mit.");
				disconnectNotified = true;
			}
		}
	}

	/**
	 * Uebertraegt eine Nachricht an den Client.
	 *
	 * @param line Die Nachricht an den Client
	 */
	public synchronized void sendLine(String line) {
		// Synchronisiert, damit zu einer Zeit nur ein Befehl rausgeht.
		this.out.println(line);
		this.out.flush();
	}

	/**
	 * Bewegt eine Amoebe der Spielerin in die angegebene Richtung.
	 *
	 * @param amoebaIndex Amoebe, die bewegt werden soll
	 * @param directionNumber Richtung, in die bewegt werden soll
	 */
	public void applyDirection(int amoebaIndex, int directionNumber) throws InvalidDirectionException {
		game.moveAmoeba(this.getPlayerId(), amoebaIndex, directionNumber);
	}

	public void finish(boolean interrupted) {
		// Cancelling first keeps any later request from being sent and interrupts a timer that is
		// still running.
		this.cancelTimeout();
		this.terminated = true;
		this.interrupted = interrupted;

		// Game-Ende zu senden, wenn es noch nicht gesendet ist
		if (!interrupted && !this.gameEndSent) {
			this.sendLine("SPIEL_BEENDET");

			// Mitteilung wurde verschickt
			gameEndSent = true;
		}

		game.removePlayer(this);

		try {
			this.socket.close();
		} catch (IOException e) {
			log.error("Konnte Socket nicht schliessen.");
		}
	}

	public boolean getStopped() {
		return this.stopped;
	}

	public int getPlayerId() {
		return this.playerId;
	}

	public void setPlayerId(int id) {
		this.playerId = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String pName) {
		this.name = pName;
	}

	public Socket getSocket() {
		return this.socket;
	}

	public Piece getAmoeba( int amoebaIndex ) {
		if( amoebas == null ) {
			return null;
		} else {
			// Nimmt als "Identifier" die ArrayPosition.
			return amoebas[ amoebaIndex ];
		}
	}

	public Game getGame() {
		return this.game;
	}

	public String toString() {
		return this.playerId + " " + this.name;
	}

	public synchronized void setPosition(int position) {
		log.debug("Setze Position fuer Spielerin " + getPlayerId() + " auf " + position);
		this.position = position;
	}

	public int getBioPoints() {
		return bioPoints;
	}

	public void addBioPoints(int points) {
		if( points == 0 ) return;

		int oldPoints = this.getBioPoints();
		// Broadcasts the change, not the new total.
		bioPoints += points;
		// Veraenderung der Biopunkte an alle senden
		game.broadcast("BIOPUNKTE " + this.getPlayerId() + " " + (this.getBioPoints() - oldPoints));
	}

	/**
	 * removeBioPoints: Entzieht Biopunkte
	 *
	 * @param points Entzogene Biopunkte
	 */
	public void removeBioPoints(int points) throws InvalidInputException {
		// A zero change is neither applied nor broadcast. If the points do not suffice, nothing is
		// changed and the exception is thrown.
		if( points == 0 ) return;

		if (bioPoints - points >= 0) {
			bioPoints -= points;
			// Biopunkte versenden, mit Minuszeichen
			game.broadcast("BIOPUNKTE " + this.getPlayerId() + " -" + points);
		} else {
			// Nicht genug Biopunkte
			throw new InvalidInputException("Die Spielerin hat nicht mehr genuegend Biopunkte.");
		}
	}

	public int getPoints() {
		return points;
	}

	/**
	 * Only the game updates the score. This object's points field is not changed here; it is set
	 * through setPoints.
	 */
	public void addPoints( int addition ) {
		log.debug("Erhoehe Punktzahl der Farbe " + this.getPlayerId() + " (" + this.getPoints() + "P.) um " + addition + " P.");
		// Das Spiel fuehrt die Erhoehung durch
		game.addScore(this.playerId, addition);
	}

	protected void setPoints( int value ) {
		this.points = value;
	}

	/**
	 * Ein neuer zufaelliger Wurf.
	 * Ruft intern Game.rollSixSidedDie() fuer Zufallswert auf
	 */
	public void rollDice() {
		diceA = Game.rollSixSidedDie();
		diceB = Game.rollSixSidedDie();
		rolled = true;
	}

	public int getDiceA() {
		return diceA;
	}

	public int getDiceB() {
		return diceB;
	}

	public synchronized int getTurnPhase() {
		return this.turnPhase;
	}

	public synchronized void setTurnPhase(int value) {
		log.debug("zugAbgabe := " + value);
		this.turnPhase = value;
		// No request has created a timer yet, so there is nobody to wake.
		if (this.timeoutThread == null) {
			return;
		}
		// Wakes a sendAndWait blocked in timeoutThread.wait(), so a client answer ends the wait
		// before the timeout. Locking on the same thread object as the waiter keeps the phase
		// check and the wait from missing this notify.
		synchronized (this.timeoutThread) {
			this.timeoutThread.notifyAll();
		}
	}

	/**
	 * Valid gene numbers are 0 to 19, matching the 20-element array.
	 */
	public boolean hasGene(int number) {
		return genes[number];
	}

	/**
	 * Every name is followed by a space, including the last one; with no genes the result is
	 * empty.
	 */
	public String describeGenes() {
		String genesInfo = "";
		// Namen aller vorhandenen Gene, durch Leerzeichen getrennt
		for (int x = 0; x < 20; x++) {
			if (hasGene(x)) {
				genesInfo += GeneCatalog.getGene(x).getName() + " ";
			}
		}
		return genesInfo;
	}

	/**
	 * Erteilung eines Gens.
	 *
	 * @param geneNumber Genbezeichner
	 */
	public void addGene( int geneNumber ) {
		genes[geneNumber] = true;
	}

	public void removeGene( int geneNumber ) {
		genes[geneNumber] = false;
		game.addGene( geneNumber );
	}

	/**
	 * Sum over all held genes. balanceDefects compares this sum with the ozone layer to find the
	 * defects.
	 */
	public int getGeneSensitivity() {
		int sensitivity = 0;
		for( int i = 0; i < 20; ++i )
			if( genes[i] )
				sensitivity += GeneCatalog.getGene( i ).getSensitivity();
		return sensitivity;
	}

	public boolean anyAmoebaReady() {
		for (int i = 0; i < amoebas.length; i++) {
			if (amoebas[i].isOnBoard()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unlike anyAmoebaReady, this tolerates amoebes that have not been created yet and returns 0.
	 */
	public int countReadyAmoebas() {
		if( amoebas == null ) return 0;

		int readyCount = 0;
		for( int x = 0; x < amoebas.length; x++ ) {
			if( amoebas[x].isOnBoard() ) {
				readyCount++;
			}
		}
		return readyCount;
	}

	public int getCurrentAmoeba() {
		return this.currentAmoeba;
	}

	public void setCurrentAmoeba(int amoebaIndex) {
		this.currentAmoeba = amoebaIndex;
	}

	public boolean hasAmoebaAt( Position checked ) {
		for( int i = 0; i < amoebas.length; ++i )
			if( amoebas[i].getPosition().isAt( checked ) )
				return true;
		return false;
	}

	public boolean isAmoebaAt( Position checked, int amoebaIndex ) {
		return amoebas[amoebaIndex].getPosition().isAt( checked );
	}

	public void setLastSelection( int lastSelection ) {
		this.lastSelection = lastSelection;
	}

	public int getLastSelection() {
		return this.lastSelection;
	}

	public boolean getMoveRetry() {
		return moveRetry;
	}

	public int getAttackerId() {
		return attackerId;
	}

	public int getAttackerAmoeba() {
		return attackerAmoeba;
	}

	public void markDefenseSuccess() {
		defenseSuccess = true;
	}

	public int countGenes()
	{
		int genesAmount = 0;
		for (int x = 0; x < genes.length; x++) {
			if (genes[x]) {
				genesAmount++;
			}
		}

		return genesAmount;
	}

	public int[] getFeedAmounts() {
		return feedAmounts;
	}

	public void setFeedAmounts( int[] feedAmounts ) {
		this.feedAmounts = feedAmounts;
	}

	public boolean getTentacleChosen() {
		return tentacleChosen;
	}

	public void setTentacleChosen( boolean value ) {
		tentacleChosen = value;
	}

	public void setPassed( boolean passed ) {
		this.passed = passed;
	}

	public boolean isClamped(int k) {
		return clamped[k];
	}

	public void clamp(int k) {
		clamped[k] = true;
	}

	public void unclamp(int k) {
		clamped[k] = false;
	}

	public void setRemainingMoves( int value ) {
		remainingMoves = value;
	}

	public int getRemainingMoves() {
		return remainingMoves;
	}

	public boolean getExtraTurn() {
		return extraTurn;
	}

	public void setExtraTurn( boolean value ) {
		extraTurn = value;
	}

	public Position getTargetPosition() {
		return targetPosition;
	}

	public boolean getGameEndSent() {
		return gameEndSent;
	}

	public void setGameEndSent(boolean value) {
		gameEndSent = value;
	}
}
