/*
 * Maps a card number from 0 to 10 to a fixed pair of drift direction and ozone layer value. The
 * pair is set once in the constructor and read through getters, and toString joins it with a
 * space, so card 3 prints "2 11".
 */
package unnamed;

public class EnvironmentCard {

	private int driftDirection;
	private int ozoneLayer;

	public EnvironmentCard( int no ) {
		switch ( no ) {
		case ( 0 ): {
			this.driftDirection = 1;
			this.ozoneLayer = 12;
			break;
		}
		case ( 1 ): {
			this.driftDirection = 1;
			this.ozoneLayer = 9;
			break;
		}
		case ( 2 ): {
			this.driftDirection = 1;
			this.ozoneLayer = 6;
			break;
		}
		case ( 3 ): {
			this.driftDirection = 2;
			this.ozoneLayer = 11;
			break;
		}
		case ( 4 ): {
			this.driftDirection = 2;
			this.ozoneLayer = 9;
			break;
		}
		case ( 5 ): {
			this.driftDirection = 3;
			this.ozoneLayer = 8;
			break;
		}
		case ( 6 ): {
			this.driftDirection = 3;
			this.ozoneLayer = 10;
			break;
		}
		// Cards 6 and 7 hold identical values, so the values alone cannot tell them apart.
		case ( 7 ): {
			this.driftDirection = 3;
			this.ozoneLayer = 10;
			break;
		}
		case ( 8 ): {
			this.driftDirection = 4;
			this.ozoneLayer = 10;
			break;
		}
		case ( 9 ): {
			this.driftDirection = 4;
			this.ozoneLayer = 13;
			break;
		}
		case ( 10 ): {
			this.driftDirection = 5;
			this.ozoneLayer = 14;
			break;
		}
		// Any number outside 0 to 10, negatives included, makes construction fail with an
		// unchecked RuntimeException naming that number.
		default: {
			throw new RuntimeException( "Diese Umweltkarte " + no + " gibt es nicht." );
		}
		}
	}

	public int getDriftDirection() {
		return driftDirection;
	}

	public int getOzoneLayer() {
		return ozoneLayer;
	}

	public String toString() {
		return "" + driftDirection + ' ' + ozoneLayer;
	}
}
