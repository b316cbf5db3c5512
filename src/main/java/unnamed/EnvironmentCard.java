package unnamed;

public class EnvironmentCard {

	private int severity;
	private int duration;

	public EnvironmentCard( int no ) {
		switch ( no ) {
		case ( 0 ): {
			this.severity = 1;
			this.duration = 12;
			break;
		}
		case ( 1 ): {
			this.severity = 1;
			this.duration = 9;
			break;
		}
		case ( 2 ): {
			this.severity = 1;
			this.duration = 6;
			break;
		}
		case ( 3 ): {
			this.severity = 2;
			this.duration = 11;
			break;
		}
		case ( 4 ): {
			this.severity = 2;
			this.duration = 9;
			break;
		}
		case ( 5 ): {
			this.severity = 3;
			this.duration = 8;
			break;
		}
		case ( 6 ): {
			this.severity = 3;
			this.duration = 10;
			break;
		}
		case ( 7 ): {
			this.severity = 3;
			this.duration = 10;
			break;
		}
		case ( 8 ): {
			this.severity = 4;
			this.duration = 10;
			break;
		}
		case ( 9 ): {
			this.severity = 4;
			this.duration = 13;
			break;
		}
		case ( 10 ): {
			this.severity = 5;
			this.duration = 14;
			break;
		}
		default: {
			throw new RuntimeException( "Diese Umweltkarte " + no + " gibt es nicht." );
		}
		}
	}

	public int getSeverity() {
		return severity;
	}

	public int getDuration() {
		return duration;
	}

	public String toString() {
		return "" + severity + ' ' + duration;
	}
}
