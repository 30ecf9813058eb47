/*
 * Exercises the launcher end to end against a local HTTP server that serves a per-test copy of a
 * generated site, capturing what main prints. The server handler reads the static `site` and
 * `forbidden` fields on every request, so each test can swap the files or force refusals before
 * calling `launch`. Other tests drive the console window directly, or start main in a child JVM to
 * check usage output and a run under a virtual display.
 */
package si.welrovel.apps.jnlp_launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import si.welrovel.apps.jnlp_launcher.gui.JnlpLauncherGUI;

/**
 * Runs the launcher on the site that stubs/make-site.sh makes, served by a server in the test.
 * Each run stays under 10 s, since a longer one makes main call System.exit.
 */
class JnlpLauncherTest
{
	/**
	 * Built once per class by the script in makeSite and copied into a fresh temp dir before each
	 * test, so edits never reach it.
	 */
	private static final Path TEMPLATE = Path.of("target", "test-site");
	private static HttpServer server;
	private static Path site;
	/**
	 * When true, the handler answers every request with 403 and an empty body, whether or not the
	 * file exists.
	 */
	private static boolean forbidden;
	/** The log that the last run of main printed, kept also when it throws. */
	private static String lastLog;

	@BeforeAll
	static void makeSite() throws Exception
	{
		// Port 0 lets the system pick a free port; the real one is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Dropping the leading slash maps "/app.jnlp" to site/app.jnlp; `site` is read per
			// request, so the current test's copy is served.
			Path file = site.resolve(ex.getRequestURI().getPath().substring(1));
			byte[] body = forbidden || !Files.isRegularFile(file) ? new byte[0] : Files.readAllBytes(file);
			// Forbidden gives 403; otherwise a non-empty body gives 200 and -1 means no body, so a
			// missing or empty file gives 404.
			ex.sendResponseHeaders(forbidden ? 403 : body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		int port = server.getAddress().getPort();
		// The script gets the template path and the bound port and must exit with 0, or the whole
		// class fails before any test.
		assertEquals(0, new ProcessBuilder("stubs/make-site.sh", TEMPLATE.toString(), "" + port).inheritIO().start().waitFor());
	}

	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}

	@BeforeEach
	void copySite(@TempDir Path dir) throws Exception
	{
		site = dir;
		// Static state outlives a test, so the flag is reset here after
		// forbiddenDownloadAsksToLogIn sets it.
		forbidden = false;
		for( String name : new String[] { "app.jnlp", "hello.jar", "hello.3p.jar", "keystore.jks" } )
			Files.copy(TEMPLATE.resolve(name), dir.resolve(name));
	}

	private static String[] args(String... more)
	{
		// The three positional arguments are the JNLP file, the keystore and the java path;
		// args(jfx) adds a fourth.
		List<String> args = new ArrayList<>(List.of(site.resolve("app.jnlp").toString(), site.resolve("keystore.jks").toString(), "stubs/bin/"));
		args.addAll(List.of(more));
		return args.toArray(new String[0]);
	}

	private static String launch(String... args) throws Throwable
	{
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush with UTF-8 keeps the captured text complete and readable with the same charset
		// below.
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try
		{
			JnlpLauncher.main(args);
		}
		finally
		{
			// Restoring in finally keeps later output out of the buffer, and `lastLog` is set even
			// when main throws.
			System.setOut(out);
			lastLog = buf.toString(StandardCharsets.UTF_8);
		}
		return lastLog;
	}

	private static void assertAppRan(String log)
	{
		assertTrue(log.contains("hello.greeting=zdravo"), log);
		// Hello prints one "arg: " line per argument, so the full "with space" line between first
		// and last shows the spaced argument kept its order and was not split.
		int first = log.indexOf("arg: first"), space = log.indexOf("arg: with space\n"), last = log.indexOf("arg: last");
		assertTrue(first >= 0 && first < space && space < last, log);
		// Hello writes this to standard error, yet it appears in the captured standard output log.
		assertTrue(log.contains("Hello on standard error"), log);
		assertTrue(log.contains("Exited with 0"), log);
	}

	@Test
	void launchRunsTheSignedApplication(@TempDir Path jfx) throws Throwable
	{
		assertAppRan(launch(args()));
		String log = launch(args(jfx.toString()));
		assertAppRan(log);
		assertTrue(log.contains("--module-path " + jfx + " -Xmx128m -jar"), log);
	}

	@Test
	void unsignedJarIsRefused() throws Throwable
	{
		// Overwrites the third-party jar with the main jar's bytes, so its signature check fails
		// and main throws before the app prints anything.
		Files.copy(site.resolve("hello.jar"), site.resolve("hello.3p.jar"), StandardCopyOption.REPLACE_EXISTING);
		RuntimeException e = assertThrows(RuntimeException.class, () -> launch(args()));
		assertEquals("Signature not valid", e.getMessage());
		assertFalse(lastLog.contains("hello.greeting"), lastLog);
	}

	@Test
	void forbiddenDownloadAsksToLogIn()
	{
		forbidden = true;
		RuntimeException e = assertThrows(RuntimeException.class, () -> launch(args()));
		assertTrue(e.getMessage().startsWith("Niste prijavljeni v VOPI"), e.getMessage());
	}

	@Test
	void heldLockStopsSingletonAndMovesOthersAside() throws Throwable
	{
		File home = new File(System.getProperty("java.io.tmpdir") + "/.Acme/");
		home.mkdirs();
		// The Python child takes an exclusive lock on the lock file, prints "locked" and blocks
		// reading stdin until destroyed.
		Process holder = new ProcessBuilder("python3", "-c",
				"import fcntl,sys;f=open(sys.argv[1],'a');fcntl.lockf(f,fcntl.LOCK_EX);print('locked',flush=True);sys.stdin.read()",
				home.getAbsolutePath() + "\\hello.3p.jar.lock").start();
		try
		{
			// Waiting for this line ensures the lock is held before main runs.
			assertEquals("locked", new BufferedReader(new InputStreamReader(holder.getInputStream())).readLine());
			RuntimeException e = assertThrows(RuntimeException.class, () -> launch(args()));
			assertEquals("Program se že izvaja v drugem oknu", e.getMessage());

			Path jnlp = site.resolve("app.jnlp");
			// Without the singleton argument, the held lock makes the launcher run a copy with the
			// _1 suffix instead of failing.
			Files.writeString(jnlp, Files.readString(jnlp).replace("<argument>$3P_ARG=singleton</argument>", ""));
			String log = launch(args());
			assertTrue(log.contains("-jar " + home.getAbsolutePath() + "\\hello.3p.jar_1 first"), log);
			assertTrue(log.contains("Exited with 0"), log);
		}
		finally
		{
			// Killing the holder releases the lock for later tests.
			holder.destroy();
		}
	}

	@Test
	void consoleHidesIntoTrayAndOpensFromIt() throws Exception
	{
		JnlpLauncherGUI gui = new JnlpLauncherGUI("Test");
		gui.openFromTray();
		assertTrue(gui.isVisible());
		// The event that a window manager sends when the user minimises the window.
		gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_STATE_CHANGED, JFrame.NORMAL, JFrame.ICONIFIED));
		assertFalse(gui.isVisible());
		gui.openFromTray();
		assertTrue(gui.isVisible());
		gui.dispose();
	}

	/** Starts the launcher's main class in a child JVM, after the given command prefix. */
	private static Process child(List<String> prefix, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(prefix);
		// Runs the same JVM and class path as the test, after an optional prefix such as xvfb-run.
		cmd.addAll(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), JnlpLauncher.class.getName()));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	@Test
	void fewerThanThreeArgumentsPrintUsage() throws Exception
	{
		Process p = child(List.of(), "a.jnlp", "keystore.jks");
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(1, p.waitFor());
		assertEquals("Usage JnlpLauncher jnlp_file keystore_path java_path optional:jfx_path\n", out);
	}

	@Test
	@Timeout(60)
	void withoutTrayTheConsoleShowsTheLog() throws Exception
	{
		// xvfb-run -a gives the child a virtual display on a free server number.
		Process p = child(List.of("xvfb-run", "-a"), args());
		StringBuilder out = new StringBuilder();
		try( BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())) )
		{
			// Stops at the "Exited with" line rather than end of stream, since the child keeps
			// running afterwards.
			for( String line = r.readLine(); line != null && !line.startsWith("Exited with"); line = r.readLine() )
				out.append(line).append('\n');
		}
		finally
		{
			// Descendants go first, since destroying only the xvfb-run process may leave the
			// display server and JVM it started running.
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		}
		assertTrue(out.toString().contains("hello.greeting=zdravo"), out.toString());
		assertFalse(out.toString().contains("Exception"), out.toString());
	}
}
