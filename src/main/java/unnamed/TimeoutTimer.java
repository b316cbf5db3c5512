package unnamed;

import org.apache.log4j.Logger;

/**
 * Hilfsklasse, um Timeouts abzuarbeiten.
 */
public class TimeoutTimer implements Runnable {

	/** Logger für diese Klasse */
	private static Logger logger = Logger.getLogger(TimeoutTimer.class);

	/** Anzahl verbleibender Millisekunden */
	private volatile int remainingMillis;
	
	/** Ursprünglicher Timeout für die Logausgabe */
    private final int timeoutMillis;
	
	/**
	 * Konstruktor.
	 * 
	 * @param millis Wartezeit in Millisekunden (mindestens 100)
	 */
	public TimeoutTimer(int millis) {
		if (millis < 100)
			millis = 100;
		this.remainingMillis = millis;
		this.timeoutMillis   = millis;
	}

	/**
	 * Verlängert den Timer um die angegebene Anzahl Millisekunden.
	 * 
	 * @param millis Millisekunden
	 */
	public synchronized void extend(int millis) {
		this.remainingMillis += millis;
	}

	/**
	 * Setzt die verbleibenden Millisekunden neu.
	 * 
	 * @param millis Millisekunden
	 */
	public synchronized void setRemainingMillis(int millis) {
		this.remainingMillis = millis;
	}

	/**
	 * Wartet die gegebene Anzahl Millisekunde.
	 */
	public void run() {
		try {
			// Counts down in 10 ms steps until zero or below, e.g. 105 ms takes 11 sleeps.
			while (remainingMillis > 0) {
				Thread.sleep(10);
				synchronized (this) {
					// -= on a volatile field is not atomic, so it shares the lock with extend and
					// setRemainingMillis.
					remainingMillis -= 10;
				}
			}
			logger.debug("Timeout von " + timeoutMillis + "ms abgelaufen.");
		} catch (InterruptedException e) {
			synchronized (this) {
				// An interrupt wakes threads waiting on this timer and returns without the timeout
				// log.
				this.notifyAll();
			}
			return;
		}
		return;
	}
}
