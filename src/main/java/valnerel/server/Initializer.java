package valnerel.server;

import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Initializer {
	private static Logger logger;
	private static boolean initialized = false;
	private static Object lock = new Object();

	/**
	 * Diese Methode initialisiert das Log4J Loggingsystem. Falls die Datei
	 * log4j.config nicht gefunden werden kann, wird stattdessen der
	 * BasicConfigurator verwendet
	 * 
	 */
	public static void initLogging() {
		// Damit die initLogging() Methode nicht nochmals ausgefuehrt wird
		synchronized (lock) {
			// Later calls return at once, so the first configuration stays in effect.
			if (initialized) {
				return;
			}

			// Log4j initialisieren
			URL url = Initializer.class.getResource("log4j.config");

			if (url != null) {
				PropertyConfigurator.configure(url);
				logger = Logger.getLogger(Initializer.class);
				logger.info("Loggingsystem erfolgreich mit den Einstellungen"
						+ " aus log4j.config initialisiert.");
			} else {
				BasicConfigurator.configure();
				// Without a config file the level is INFO; the "debug" argument in main can lower
				// it afterwards.
				Logger.getRootLogger().setLevel(Level.INFO);
				logger = Logger.getLogger(Initializer.class);
				logger
						.info("Loggingsystem erfolgreich mit BasicConfigurator "
								+ "initialisiert.");
			}
			// Set only after configuring succeeds, so a call that throws leaves a retry possible.
			initialized = true;
		}
	}
}
