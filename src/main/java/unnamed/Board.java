package unnamed;

import org.apache.log4j.Logger;

/**
 * The class representing the board.
 * Das Spielfeld ist 5x5, aber nicht alle Felder sind benutzt;
 * welche gültig sind, legt ServerConstants.BOARD_MASK fest.
 */
public class Board {
	
	private static Logger log = Logger.getLogger(Board.class);
	
	// we have a reference to our game.
	private Game game;
	
	// 5x5 array cells, which represent all the places there can be amoebas
	// or nutrients in. Ungültige Felder sind null.
	private FrameTable cells[][];
	
	/**
	 * Der Konstruktor legt für jedes gültige Feld ein FrameTable an
	 * und legt auf jedes davon 2 Nährstoffe jeder Spielerin.
	 * 
	 * @param game Das Spiel, um das es geht.
	 */
	public Board(Game game) {
		// Erst mal referenzieren
		this.game = game;
        
		// Da es 5 Zeilen sind:
        cells = new FrameTable[5][5];
        
        // Gehen wir jetzt mal alle Felder durch und setzen sie:
        for(int x = 0; x < 5; x++) {
            // cells is indexed [x][y] with y=0 as the bottom row, while the mask lists the top row
            // first, hence [4-y][x]. Example: x=1, y=4 reads mask row 0, whose only true entry is
            // there. x=2, y=2 hits the false centre, so cells[2][2] stays null. 19 cells are valid
            // in all.
            for(int y = 0; y < 5; y++) {
            	// Es wird nur für die Elemente der Maske, 
            	// bei denen WAHR steht, ein Feld angelegt.
            	
            	// Jetzt muss man ein wenig Rechnen, damit es
            	// draussen genauso aussieht...
                if(ServerConstants.BOARD_MASK[4-y][x]) { // Die Zeilen von oben nach unten, uns ist aber mehr um X gelegen.
                	// Für jedes Element der Maske kommt ein echtes Feldobjekt.
                    cells[x][y] = new FrameTable(this, game.getMaxPlayers());
                    // Every valid cell starts with 2 nutrients per player, e.g. 8 in total with 4
                    // players.
                    for(int i = 0; i < game.getMaxPlayers(); i++) {
                    	try { // Initialisierungsphase
                    		addNutrients(x, y, i, 2);
                    	} catch(InvalidMoveException e) {
                    		// This is only logged: the cell keeps fewer starting nutrients and the
                    		// constructor still completes.
                    		log.error("Vor Beginn des Spieles nicht genuegend Naehrstoffe vorhanden?! :(");
                    	}
                    }
                }
            }
        }
	}

	/**
	 * Fügt einem Feld eine bestimmte Anzahl Nahrungsmoleküle hinzu.
	 * 
	 * @param x Die x-Koordinate des Feldes.
	 * @param y Die y-Koordinate des Feldes.
	 * @param i Der Spieler, dem das Molekül gutgeschrieben wird.
	 * @param anzahl Die Anzahl an Molekülen, um die die Anzahl erhöht wird.
	 */
	public void addNutrients(int x, int y, int i, int anzahl) throws InvalidMoveException {
		// Adds one at a time, so anzahl of 0 or less changes nothing. If incrementCount throws
		// part way, earlier increments stay. An invalid cell is null and throws
		// NullPointerException.
		for(int j = 0; j < anzahl; j++) {
			cells[x][y].incrementCount(i);
		}
	}

	/**
	 * Entfernt von einem Feld eine bestimmte Anzahl Nahrungsmoleküle.
	 * 
	 * @param x Die x-Koordinate des Feldes.
	 * @param y Die y-Koordinate des Feldes.
	 * @param i Der Spieler, dem das Molekül abgezogen wird.
	 * @param anzahl Die Anzahl an Molekülen, um die die Anzahl verringert wird.
	 */
	public void removeNutrients(int x, int y, int i, int anzahl) {
		// No count check here. anzahl of 0 or less does nothing, and an invalid cell throws
		// NullPointerException.
		for(int j = 0; j < anzahl; j++) {
			cells[x][y].decrementCount(i);
		}
	}

	/**
	 * Entfernt von einem Feld eine bestimmte Menge an Nahrungsmolekülen
	 * jeder Farbe.
	 * 
	 * @param x Die x-Koordinate des Feldes.
	 * @param y Die y-Koordinate des Feldes.
	 * @param naehrstoffe Ein Array, das die Anzahl der von jedem Spieler zu entfernenden Nährstoffe enthält.
	 */
	public void removeNutrientMix(int x, int y, int[] naehrstoffe) {
		// Index i is the player number, so naehrstoffe[i] is taken from player i's count. Unlike
		// hasEnoughNutrients, the array length is not checked against the player count.
		for(int i = 0; i < naehrstoffe.length; i++) {
			removeNutrients(x, y, i, naehrstoffe[i]);
		}
	}
	
	/**
	 * Testet, ob das adressierte Feld zumindest so viele Elemente jeder Farbe hat wie die übergebenen.
	 * 
	 * @param x Die x-Koordinate des Feldes.
	 * @param y Die y-Koordinate des Feldes.
	 * @param naehrstoffe Das Array mit den Soll-Nährstoffwerten.
	 * @return true/false, wenn ein bestimmtes Feld genug Nahrungsmoleküle jeder Farbe enthält.
	 */
	public boolean hasEnoughNutrients(int x, int y, int[] naehrstoffe) {
		// A length mismatch counts as not enough rather than being compared partially.
		if(naehrstoffe.length != game.getMaxPlayers()) {
			log.error("sollNaehrstoffe.length != Anzahl Spielerinnen");
			return false;
		}
		
		// Example: wanted {1,1,0,0} against counts {2,0,3,1} fails at player 1.
		for(int i = 0; i < naehrstoffe.length; i++) {
			if(cells[x][y].getCount(i) < naehrstoffe[i]) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Testet das übergebene Feld auf Nahrungsmoleküle und leitet diesen Wunsch an
	 * hasEnoughNutrients(x, y, naehrstoffe) weiter. Es konvertiert also nur die Position.
	 *
	 * @param p Das Feld, auf dem getestet werden soll.
	 * @param naehrstoffe Diejenige Anzahl an Nahrungsmolekülen.
	 * @return true/false, ob das Feld genug Nahrungsmoleküle jeder Farbe enthält.
	 */
	public boolean hasEnoughNutrientsAt(Position p, int[] naehrstoffe) {
		return hasEnoughNutrients(p.getX(), p.getY(), naehrstoffe);
	}

	/**
	 * Gibt die Position einer Amöbe zurück.
	 * 
	 * @param spielerNr Die Spielernummer.
	 * @param index Der Index des Objektes.
	 * @return Position Die Position der Amöbe.
	 */
	public Position getPosition(int spielerNr, int index) {
		return game.getPlayer(spielerNr).getAmoeba(index).getPosition();
	}
	
	/**
	 * Prüft das Nachbarfeld einer Amöbe in einer bestimmten Richtung.
	 * 
	 * @param spielerNr Die Spielernummer.
	 * @param index Der Index der Amöbe.
	 * @param richtung Die Richtung (1 bis 4).
	 * @return boolean true, wenn in dieser Richtung kein gültiges Feld liegt.
	 */
	public boolean isBlocked(int spielerNr, int index, int richtung) {
		// Erst die Postition auslesen
		int px = getPosition(spielerNr, index).getX();
		int py = getPosition(spielerNr, index).getY();
		
		// Jetzt je nach Richtung die Position ausrechnen:
		// 1 = x-1, 2 = y+1, 3 = x+1, 4 = y-1.
		switch(richtung) {
			case 1: return !hasCell(px - 1, py);
			case 2: return !hasCell(px, py + 1);
			case 3: return !hasCell(px + 1, py);
			case 4: return !hasCell(px, py - 1);
		}
		// Directions other than 1 to 4 count as not blocked.
		return false;
	}
	
	/**
	 * Versetzt eine Amöbe auf eine neue Position.
	 * Es löscht die Amöbe auf der alten Position und fügt sie auf der neuen hinzu.
	 * 
	 * @param spielerNr Die Spielernummer.
	 * @param index Ein Identifikationswert, welcher die Amöbe bestimmt.
	 * @param p Die neue Position der Amöbe.
	 */
	public void moveAmoeba(int spielerNr, int index, Position p) {
		// The target is not checked with hasCell, so an invalid cell throws NullPointerException.
		Piece amoeba = game.getPlayer(spielerNr).getAmoeba(index);
		// Also covers an off-board amoeba sent off the board: both positions are INVALID_POSITION,
		// so nothing happens.
		if(p.isAt(amoeba.getPosition())) {
			// Amöbe bewegt sich nicht.
			return;
		}
		
		// Placing from off the board: there is no old cell to clear.
		if(amoeba.getPosition().isAt(ServerConstants.INVALID_POSITION)) {
			// Es gab kein altes Feld ---> einfach das neue besetzen und fertig.
			cells[p.getX()][p.getY()].addAmoeba(amoeba);
			amoeba.setPosition(p);
			return;
		} else if(p.isAt(ServerConstants.INVALID_POSITION)) {
			// Die Amöbe wird vom Spielfeld genommen, also den Eintrag entfernen.
			cells[amoeba.getPosition().getX()][amoeba.getPosition().getY()].removeAmoeba(amoeba);
			// reset() is used here instead of setPosition, since p is not a board cell.
			amoeba.reset();
			return;
		} else {
			// Vom alten Feld entfernen...
			cells[amoeba.getPosition().getX()][amoeba.getPosition().getY()].removeAmoeba(amoeba);
			// ...und auf das neue setzen.
			cells[p.getX()][p.getY()].addAmoeba(amoeba);
			// The position must be updated last, because the removals above find the old cell
			// through amoeba.getPosition().
			amoeba.setPosition(p);
		}
	}
	
	/**
	 * Setzt eine Amöbe auf ein bestimmtes Feld.
	 * 
	 * @param spielerNr Die Spielernummer.
	 * @param index Ein Identifikationswert, welcher die Amöbe eindeutig bestimmt.
	 * @param x Die Spaltenzahl des Zielfeldes der Amöbe.
	 * @param y Die Zeilenzahl des Zielfeldes der Amöbe.
	 */
	public void moveAmoebaTo(int spielerNr, int index, int x, int y) {
		moveAmoeba(spielerNr, index, new Position(x, y));
	}

	/**
	 * Wir prüfen auf eine Zelle, ob sie im Spielfeld verfügbar ist.
	 * Dazu suchen wir einfach im Array.
	 * 
	 * @param x Die x-Koordinate des zu prüfenden Feldes.
	 * @param y Die y-Koordinate des zu prüfenden Feldes.
	 * @return true, falls das übergebene Feld des Boards verfügbar ist, sonst false.
	 */
	public boolean hasCell(int x, int y) {
		// Ausserhalb des Arrays gibt es kein Feld
		if(x < 0 || y < 0 || x >= 5 || y >= 5) {
			// This check is needed because callers pass neighbour coordinates such as -1 or 5,
			// which would otherwise throw ArrayIndexOutOfBoundsException.
			return false;
		}

		return cells[x][y] != null;
	}
	
	/**
	 * Erstellt einen String, der jedes Feld als Zeile "FELDCHEN x y Inhalt" formatiert.
	 * Ungültige Felder werden als UNGUELTIG ausgegeben.
	 * 
	 * @return String alle Felder, je 1 per Zeile
	 */
	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    // Bottom row first with x inner, giving 25 lines, one per cell including invalid ones,
	    // each ending in a newline.
	    for(int y = 0; y < 5; y++) {
	        for(int x = 0; x < 5; x++) {
	            sb.append("FELDCHEN")
	              .append(" ")
	              .append(x)
	              .append(" ").append(y)
	              .append(" ");
	            FrameTable f = cells[x][y];
	            sb.append((f == null) ? "UNGUELTIG" : f.toString())
	              .append("\n");
	        }
	    }
	    return sb.toString();
	}

	/**
	 * Diese Funktion gibt das Spielfeld als Raster zurück,
	 * die oberste Zeile zuerst.
	 * 
	 * @return String ein kurzer String, welcher Auskunft über den Inhalt der Felder gibt.
	 */
	public String formatGrid() {
	    StringBuffer sb = new StringBuffer();
	    // Top row first (y=4), the reverse of toString, so the grid has the same layout as
	    // BOARD_MASK.
	    for(int y = 4; y >= 0; y--) {
	        for (int x = 0; x < 5; x++) {
	        	sb.append("(");
			    FrameTable f  = cells[x][y];
			    if(f == null) {
			    	sb.append("UNGUELTIG");
			    	// Ausgaben von ungültigen Feldern werden mit Leerzeichen
			    	// auf die Breite der übrigen Felder aufgefüllt.
			    	int padding = game.getMaxPlayers()*5+(game.getMaxPlayers()-1) - "UNGUELTIG".length();

			    	// The target width is 5 characters per player plus one between players. 4
			    	// players give 23, so 14 spaces follow UNGUELTIG; 3 players give 17 and 8
			    	// spaces. A negative value adds none.
			    	for(int i = 0; i < padding; i++) {
			    		sb.append(" ");
			    	}
			    } else {
		        	sb.append(f.summarize());
			    }
		        sb.append(") ");
		    }
	        sb.append("\n");
	    }
	    return sb.toString(); 
	}
	
	/**
	 * Prüft, ob das Feld gültig ist und sein FrameTable isEmpty() meldet.
	 * 
	 * @return boolean Das Ergebnis der Prüfung.
	 */
	public boolean isFree(int x, int y) {
		// Invalid cells give false instead of throwing, but x or y outside 0 to 4 still throw
		// ArrayIndexOutOfBoundsException.
		return (cells[x][y] != null && cells[x][y].isEmpty());
	}

	/**
	 * Gibt die Game-Referenz dieses Boards zurück.
	 * 
	 * @return Game Das Spiel, in dem dieses Board liegt.
	 */
	protected Game getGame() {
		return game;
	}



	
	/**
	 * Diese Methode sagt uns, ob eine neue Amöbe der Spielerin an den übergebenen 
	 * Koordinaten gesetzt werden darf.
	 * 
	 * Das Feld muss gültig sein. Ist anywhere gesetzt, genügt das.
	 * Sonst darf keine eigene Amöbe im Feld sein, und ohne singleAmoeba bzw. Gen 2
	 * muss ein Nachbarfeld eine eigene Amöbe enthalten.
	 * 
	 * @param x Die Spaltenzahl des Feldes.
	 * @param y Die Zeilenzahl des Feldes.
	 * @param player Die Spielernummer.
	 * @param anywhere Ob das Feld ohne weitere Prüfung erlaubt ist.
	 * @param singleAmoeba Ob die Nachbarschaftsprüfung entfällt.
	 * @return boolean true/false, ob eine Amöbe gesetzt werden darf
	 */
	public boolean canSpread(int x, int y, int player, boolean anywhere, boolean singleAmoeba) {

		// x and y must lie in 0 to 4, since there is no range check before this access.
		if (cells[x][y] == null)
		{
			return false;
		}
		
		// anywhere also skips the own-amoeba check below.
		if (anywhere)
		{
			return true;
		}
		if (cells[x][y].hasAmoebaOf(player)) 
		{
			return false;
		}
		
		
		// Mit Gen 2 ist jedes Feld ohne eigene Amöbe erlaubt:
		if(singleAmoeba || game.getPlayer(player).hasGene(2)) {
			// Gene 2 in GeneCatalog is SPOREN, whose text allows any field without an own amoeba.
			return true;
		}
		
		// Sonst muss in einem Nachbarfeld eine eigene Amöbe stehen.
		
		// Wir beginnen mit links
		if(x != 0) {
            // Each neighbour test is guarded against the board edge and against null invalid
            // cells. In the formatGrid layout, y+1 is the row above and y-1 the row below.
            if(cells[x-1][y]!=null && cells[x-1][y].hasAmoebaOf(player))
			    return true;
		}
		
		// jetzt zu den darunter liegenden
		if(y + 1 != 5) {
            if(cells[x][y+1]!=null && cells[x][y+1].hasAmoebaOf(player))
			    return true;
		}
		
		// jetzt zu den rechten
		if(x + 1 != 5) {
		    if(cells[x+1][y]!=null && cells[x+1][y].hasAmoebaOf(player))
		        return true;
		}
		
		// Ok, jetzt nur noch nach oben...
		if(y!=0) {
            if(cells[x][y-1]!=null && cells[x][y-1].hasAmoebaOf(player))
			    return true;
		}
		
		// No own amoeba in any of the four orthogonal neighbours; diagonals do not count.
		return false;
	}
}
