/*
 * Orders Integer player indices of one game by ascending points, computing the first player's
 * points minus the second's, so 7 against 4 gives 3.
 */
package unnamed;

import java.util.Comparator;

public class ScoreComparator implements Comparator {

	private Game game;

	public ScoreComparator( Game game ) {
		this.game = game;
	}

	public int compare( Object o1, Object o2 ) {
		int i1 = ((Integer)o1).intValue();
		int i2 = ((Integer)o2).intValue();
		return game.getPlayer( i1 ).getPoints() - game.getPlayer( i2 ).getPoints();
	}
}
