package unnamed;

import java.util.Comparator;

public class ScoreComparator implements Comparator {

	private Game gameLogic;

	public ScoreComparator( Game gameLog ) {
		gameLogic = gameLog;
	}

	public int compare( Object o1, Object o2 ) {
		int i1 = ((Integer)o1).intValue();
		int i2 = ((Integer)o2).intValue();
		return gameLogic.getPlayer( i1 ).getPoints() - gameLogic.getPlayer( i2 ).getPoints();
	}
}
