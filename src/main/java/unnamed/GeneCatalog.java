/*
 * Builds a fixed table of twenty gene descriptions once, in the static initializer at class load,
 * and hands them out by index through getGene. Every slot is filled before the first lookup can
 * happen. The array index is the gene's identity elsewhere: Board.canSpread asks hasGene(2), which
 * is the SPOREN entry here, and ServerConstants.GENE_ENABLED keeps one flag per slot in the same
 * order. Reordering entries would therefore change which rule each index triggers.
 */
package unnamed;

/**
 * Enthält die Beschreibungen der einzelnen Gene.
 */
public class GeneCatalog {

	// Das Array enthält alle Gene.
	private static GameInfo[] genes = new GameInfo[20];

	static {
		// Slot 0: its text gives the gene no effect during play beyond counting toward progress.
		genes[0] = new GameInfo(
				2,
				3,
				"INTELLIGENZ",
				1,
				2,
				"In der Ursuppe leider wirkungslos. Hilft aber beim Fortschritt.",
				false);
		
		// Slot 1: like every entry up to slot 15 it passes false as the last argument, while slots
		// 16 to 19 pass true. Its text is the one that slot 17 says must be handed in on purchase.
		genes[1] = new GameInfo(
				3,
				2, 
				"BEWEGUNG1",
				2,
				2,
				"In Phase 1 kann beim Bewegen statt mit 1 Wuerfel mit 2 Wuerfeln gewuerfelt werden und dann eine von beiden Richtungen gewaehlt werden. Die Bewegungskosten aendern sich nicht.",
				false); 
		
		// Slot 2 is the index Board.canSpread tests with hasGene(2). With it, any valid cell
		// without an own amoeba passes there without the neighbour check, which matches this text.
		genes[2] = new GameInfo(
				3,
				3,
				"SPOREN",
				1,
				1,
				"Bei der Zellteilung in Phase 4 duerfen neue Amoeben auf beliebige Felder ohne eigene Amoebe gesetzt werden.",
				false); 
		
		// Slot 3 is the gene that slot 16 extends, and slot 16's text requires handing it in when
		// buying.
		genes[3] = new GameInfo(
				4,
				3,
				"GESCHWINDIGKEIT",
				1,
				2,
				"In Phase 1 darf sich jede Amoebe statt einmal auch 2 Mal bewegen. " +
				"Die zweite Bewegung beginnt dort, wo die erste geendet hatte. " +
				"Fuer sie wird eine neue Richtung bestimmt. " +
				"Ein zweites mal Treiben ist nicht moeglich. " +
				"Ebensowenig das Mischen von Treiben und Bewegung. " +
				"Fuer das zweite Bewegen sind keine zusaetzlichen BP zu zahlen. " +
				"Gefressen wird nur ein Mal auf dem Endfeld."
				,false); 
		
		// Slots 4 and 5 name each other in their texts. Slot 19 requires handing in one of them.
		genes[4] = new GameInfo(
				4,
				4,
				"VERTEIDIGUNG",
				1,
				1,
				"Angriffe durch UEBERLEBENSKAMPF oder AGGRESSION koennen gegen Zahlung " +
				"von 1BP in einen Kampf verwandelt werden: Angreiferin und Verteidigerin " +
				"wuerfeln. Die hoehere Zahl gewinnt, bei Gleichstand wird nocheinmal gewuerfelt. " +
				"Gewinnt die Angreiferin, so verspeist sie die Verteidigerin. Gewinnt die Verteidigerin, " +
				"so ueberlebt sie und die Angreiferin hungert. " +
				"Hat eine Spielerin FLUCHT und VERTEIDIGUNG, so kann sie beide bei einem Angriff " +
				"in beliebiger Reihenfolge einsetzen, aber nur je einmal.",false);
		
		// The movement genes listed as usable while fleeing are slots 1, 17, 3, 8 and 9 of this
		// table.
		genes[5] = new GameInfo(
				4,
				4, 
				"FLUCHT",
				1,
				2,
				"Amoeben koennen versuchen, einem Angriff durch UEBERLEBENSKAMPF oder AGGRESSION " +
				"mit einer Bewegung ausser der Reihe auszuweichen. Diese Bewegung kostet ein BP. Auf der Flucht kann " +
				"die Amoebe alle ihre Gene (BEWEGUNG 1/2, GESCHWINDIGKEIT, STROMLINIENFORM, TENTAKEL) einzusetzen. " +
				"Hat eine Spielerin FLUCHT und VERTEIDIGUNG, so kann sie beide bei einem Angriff " +
				"in beliebiger Reihenfolge einsetzen, aber nur je einmal."
				,false);
		
		// Worked example with ServerConstants.getRequiredColors: 4 players need 3 colours (1:1:1)
		// and 3 players need 2 (2:1). This gene drops one colour in exchange for one extra
		// nutrient, giving (2:2:0) or (4:0).
		genes[6] = new GameInfo(
				4,
				4, 
				"ERSATZKOST",
				1,
				1,
				"In Phase 1 koennen Amoeben sich auch ernaehren, indem sie eine beliebige " +
				"fremde Farbe weniger essen, dafuer insgesamt 1 Naehrstoff mehr: d.h. bei 4 " +
				"Spielerinnen frisst die Amoebe statt drei verschiedener Farben (1:1:1) " +
				"nur noch zwei Farben - (2:2:0) oder (3:1:0). Bei 3 Spielerinnen frisst eine " +
				"Amoebe (4:0)-Naehrstoffe statt (2:1). Die Ausscheidung bleibt bei 2 Naehrstoffen."
				,false);
		
		// Slot 7 alone passes eight arguments, so it goes through a different GameInfo constructor
		// than the other nineteen entries. The \\n escapes put a literal backslash followed by n
		// into the string, not a line break.
		genes[7] = new GameInfo(
				5,
				-2,
				4,
				"STRAHLENSCHUTZ",
				1,
				2,
				"Schuetzt in Phase 2 doppelt gegen Genschaden: \\n "  + 
				"1. Durch seine negative (Mutations-) Empfindlichkeit. \\n " + 
				"2. Zusaetzlich zahlt der STRAHLENSCHUTZ im Fall von Gendefekten eine Differenz von 4 ab, wenn er abgegeben wird. " +
				"Fuer die Fortschrittsberechnung zaehlt der Strahlenschutz nicht als Gen.",
				false);
		
		// Slot 8 is one of the movement genes that slot 5's text says can be used while fleeing.
		genes[8] = new GameInfo(
				5,
				4, 
				"STROMLINIENFORM",
				1,
				1,
				"Bewegungen (Zappeln, auch mit FLUCHT, BEWEGUNG1 und BEWEGUNG2) kosten keine BP mehr.",
				false);
		
		// The limits in this text, 2 nutrients with 3 players and 3 with 4, are the values
		// ServerConstants.getMaxTentacleNutrients returns.
		genes[9] = new GameInfo(
				5,
				4,
				"TENTAKEL",
				1,
				2,
				"Werden Amoeben versetzt (durch Treiben, Bewegen oder FLUCHT), " +
				"so koennen sie aus dem Feld, aus dem sie kommen, gratis bis zu 3 Naehrstoffe " +
				"(bei 3 Spielerinnen nur 2) mitnehmen."
				,false);
		
		// Slot 10 also uses \\n escapes, so its text holds literal backslash-n sequences.
		genes[10] = new GameInfo(
				5,
				4,
				"KLAMMERN",
				1,
				1,
				"Hat zwei Funktionen. Beide sind kostenlos: \\n" +
				"1. In Phase 1 kann statt treiben oder bewegen auch in einem Feld " +
				"stehengeblieben werden. \\n" +
				" 2. Verlaesst eine gegnerisch eAmoebe das Feld einer eigenen " +
				" Amoebe, so kann sich diese eigene Amoebe festklammern und mitbewegen. " +
				"Ob man klammern will, muss erst angesagt werden, nachdem die Richtung der " + 
				"Bewegung feststeht und klar ist, welche Naehrstoffe mit TENTAKEL bewegt werden." 
				,false);
		
		// Slot 11: a plain rule text with no references to other slots.
		genes[11] = new GameInfo(
				5,
				5,
				"LEBENSERWARTUNG",
				1,
				2,
				"In Phase 5 ereilt jede Amoebe erst mit 3 BP der Tod.",
				false);
		
		// Among the seven-argument entries, slots 12 and 14 are the only ones passing 0 as the
		// fourth argument.
		genes[12] = new GameInfo(
				6,
				5,
				"GENUEGSAMKEIT",
				0,
				1,
				"In Phase 1 brauchen Amoeben einen Naehrstoff weniger. " +
				"Welcher Naehrstoff nicht gegessen wird, ist von Fall zu Fall beliebig. " +
				"Eine Amoebe ohne ERSATZKOST benoetigt durch GENUEGSAMKEIT eine Naehrstoffarbe " +
				"weniger. Die Ausscheidung bleibt gleich.",
				false);
		
		// Slot 13 is the attack gene that slot 18 replaces on purchase. Its text names slots 4, 5
		// and 19 as the ones that stop the attack.
		genes[13] = new GameInfo(
				6,
				4,
				"UEBERLEBENSKAMPF",
				2,
				2,
				"In Phase 1 darf jede Amoebe, wenn sie hungern muesste, " +
				"einmal versuchen, eine andere Amoebe auf demselben Feld anzugreifen. " +
				"Der Angriff kostet 1 BP und gelingt immer, wenn die andere nicht VERTEIDIGUNG, " +
				"FLUCHT oder PANZERUNG besitzt. Ist der Angriff erfolgreich, wird die angegriffene " +
				"Amoebe entfernt (verspeist), die Angreiferin hungert nicht. Ferner kommt von jeder " +
				"Farbe 1 Naehrstoff in das Feld, aber keine weiteren Ausscheidungen der Angreiferin. " +
				"Ernaehrungsgene muessen nicht eingesetzt werden, um " +
				"Hunger zu vermeiden. Jede Amoebe hat nur einen Angriffsversuch. " +
				"Es duerfen auch eigene Amoeben angegriffen werden.",
				false);
		
		// Slot 14: its text says the owner of the targeted amoeba must pay 1 BP.
		genes[14] = new GameInfo(
				6,
				5,
				"PARASITISMUS",
				0,
				1,
				"In Phase 1 darf sich jede Amoebe mit 1 Naehrstoff weniger ernaehren, wenn eine " +
				"fremde Amoebe in dem Feld ist, deren Besitzerin noch BP hat. Die betroffene Besitzerin " +
				"muss 1 BP an die Bank abgeben. Amoeben ohne BPs koennen nicht angesaugt werden. Gegen " +
				"PARASITISMUS gibt es keinen Schutz. Es muss kein Naehrstoffmangel herrschen. Gibt es " +
				"mehrere fremde Amoeben, so ist eine auszuwaehlen. Kann nicht angewendet werden, wenn " +
				"man nicht frisst.",
				false);
		
		// Slot 15 is the last entry whose final argument is false.
		genes[15] = new GameInfo(
				6,
				5,
				"TEILUNGSRATE",
				1,
				2,
				"In Phase 4 kostet die neue Amoebe nur noch 4 BP.",
				false);
		
		// From here through slot 19 the final argument is true, and each of these texts names a
		// gene that has to be handed in on purchase.
		genes[16] = new GameInfo(
				4,
				4,
				"GEN_AUSDAUER",
				1,
				1,
				"Wie GESCHWINDIGKEIT. Zusaetzlich hat eine Amoebe bei folgenden Aktionen immer noch einen " +
				"zweiten Versuch, wenn der erste misslingt: UEBERLEBENSKAMPF, VERTEIDIGUNG, AGGRESSION. " +
				"Die zweite Aktion kostet nichts extra. Beim Kauf GESCHWINDIGKEIT abgeben."
				,true);
		
		// Slot 17 replaces slot 1.
		genes[17] = new GameInfo(
				5,
				5,
				"BEWEGUNG2",
				1,
				2,
				"In Phase 1 kann man beim Bewegen in die gewuenschte Richtung ziehen oder stehen bleiben. " +
				"Beim Kauf BEWEGUNG1 abgeben.",
				true);
		
		// Slot 18 replaces slot 13.
		genes[18] = new GameInfo(
				5,
				5,
				"AGGRESSION",
				1,
				1,
				"Wie UEBERLEBENSKAMPF. Zusaetzlich kann in Phase 5 nach allen natuerlichen Todesfaellen " +
				"eine fremde Amoebe, die bei einer eigenen steht, getoetet werden. Das Toeten kostet die " +
				"Angreiferin 1 BP. Die tote Amoebe wird durch je zwei Naehrstoffe jeder Farbe ersetzt. Amoeben " +
				"mit Panzerung erleiden bei einem Angriff nur Schaden. Der Angriff in Phase 5 ist die einzige " +
				"Faehigkeit, die nur einmal pro Runde gegen 1 Amoebe eingesetzt werden kann. Beim Kauf " +
				"UEBERLEBENSKAMPF abgeben.",
				true);
		
		// Slot 19 replaces slot 4 or 5. It fills the last element of the 20-element array, so 19
		// is the highest valid index.
		genes[19] = new GameInfo(
				6,
				6,
				"PANZERUNG",
				1,
				1,
				"Schuetzt in den Phasen 1 und 5 gegen Angriffe durch gegnerische Amoeben von " +
				"Spielerinnen, die UEBERLEBENSKAMPF oder AGGRESSION besitzen. In Phase 1 sind gepanzerte Amoeben " +
				"unangreifbar. Die Verteidigung gegen eine AGGRESSION in Phase 5 klappt mit PANZERUNG immer, " +
				"kostet aber die Verteidigerin 1 SP; die Amoebe stirbt noch, wenn sie durch den Angriff " +
				"zuviele SP bekommt. Beim Kauf VERTEIDIGUNG oder FLUCHT abgeben.",
				true);

	}

	/**
	 * Diese Funktion gibt ein Gen aus dem Katalog mittels Index zurück.
	 * 
	 * @param index Der Index des gesuchten Gens.
	 * @return GameInfo Die Beschreibung des Gens.
	 */
	public static GameInfo getGene(int index) {
		// There is no range check here: an index below 0 or above 19 throws
		// ArrayIndexOutOfBoundsException. Callers receive the instance stored in the table, not a
		// new one.
		return genes[index];
	}
}
