package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import valnerel.server.UrServer;

/**
 * Zeilenclient fuer die Tests; startet auch den Server im Test-JVM oder als eigenen Prozess.
 */
public class Client {

	/**
	 * 0 means no server is running in this JVM yet; connect() starts one and keeps its port for
	 * every later test.
	 */
	private static int port;

	final Socket socket;
	private final BufferedReader in;
	private final PrintWriter out;
	/** alle bisher gelesenen Zeilen */
	final List<String> seen = new ArrayList<String>();

	Client(Socket socket) throws IOException {
		this.socket = socket;
		// A reply that never comes fails the test after 60 s instead of hanging it; readLine then
		// throws SocketTimeoutException.
		socket.setSoTimeout(60000);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
	}

	Client(int port) throws IOException {
		this(new Socket("127.0.0.1", port));
	}

	/** Verbindung zum Server im Test-JVM, der beim ersten Aufruf gestartet wird. */
	static synchronized Client connect() throws Exception {
		if (port == 0) {
			port = freePorts();
			final String[] args = { "port=" + port };
			Thread t = new Thread() {
				public void run() {
					UrServer.main(args);
				}
			};
			// Daemon, so the server thread does not keep the JVM alive after the tests.
			t.setDaemon(true);
			t.start();
		}
		return connectTo(port);
	}

	static Client connectTo(int port) throws Exception {
		// Retries while the server is still starting: up to 201 attempts 50 ms apart, about 10 s,
		// then the last IOException is rethrown.
		for (int i = 0; ; i++) {
			try {
				return new Client(port);
			} catch (IOException e) {
				if (i == 200) {
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}

	/** Ein freier Port p, bei dem auch p+1 (Steuerung) frei ist. */
	static int freePorts() throws IOException {
		while (true) {
			ServerSocket a = new ServerSocket(0);
			try {
				// The probe on p+1 is closed at once, so both ports could still be taken before
				// the server binds them.
				new ServerSocket(a.getLocalPort() + 1).close();
				return a.getLocalPort();
			} catch (IOException e) {
				// naechster Versuch
			} finally {
				// Also closed on success, so the server can bind p itself.
				a.close();
			}
		}
	}

	/** Startet den Server als eigenen Prozess im Verzeichnis dir. */
	static Process startProcess(File dir, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.add("-cp");
		// The child's classpath is only the code sources of the server classes and log4j.
		cmd.add(location(UrServer.class) + File.pathSeparator + location(Logger.class));
		cmd.add("valnerel.server.UrServer");
		for (int i = 0; i < args.length; i++) {
			cmd.add(args[i]);
		}
		return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "server.log")).start();
	}

	private static String location(Class c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	Client send(String... lines) {
		for (int i = 0; i < lines.length; i++) {
			// "\n" rather than println, so the line ending is the same on every platform;
			// autoflush would not act on print anyway.
			out.print(lines[i] + "\n");
		}
		out.flush();
		return this;
	}

	/** naechste Zeile, null am Ende des Datenstroms */
	String line() throws IOException {
		String l = in.readLine();
		if (l != null) {
			seen.add(l);
		}
		return l;
	}

	/** liest bis zur ersten Zeile, die mit prefix beginnt */
	String expect(String prefix) throws IOException {
		for (String l = line(); l != null; l = line()) {
			if (l.startsWith(prefix)) {
				return l;
			}
		}
		// Also reached when the stream ends first; every line read so far is listed to show what
		// came instead.
		throw new AssertionError("Nicht erhalten: " + prefix + " in " + seen);
	}

	/** liest bis zur Zeile prefix und gibt alle Zeilen bis dahin zurueck */
	List<String> until(String prefix) throws IOException {
		int from = seen.size();
		expect(prefix);
		// Copied because seen keeps growing; the result ends with the matching line.
		return new ArrayList<String>(seen.subList(from, seen.size()));
	}

	/** Spiel anlegen und beitreten; gibt die Nummer der Spielerin zurueck */
	int create(String game, int players, int timeout) throws IOException {
		send("NEU " + players, "NAME " + game, "PASSWORT pw", "TIMEOUT " + timeout);
		expect("SPIEL_ANGEMELDET " + game);
		return join(game, "p0");
	}

	int join(String game, String name) throws IOException {
		send("TEILNEHMEN " + game, "PASSWORT pw", "NAME " + name);
		// The second field of "SPIELERIN_AKZEPTIERT n" is the player's number.
		return Integer.parseInt(expect("SPIELERIN_AKZEPTIERT ").split(" ")[1]);
	}

	void close() throws IOException {
		socket.close();
	}
}
