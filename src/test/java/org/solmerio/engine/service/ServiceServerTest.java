/*
 * Starts the launcher in a child JVM with this test's class path, running ServiceServer on RocksDB
 * storage in a temporary folder. Closing the child's standard input must end it within 60 seconds,
 * with the shutdown message in its log.
 */
package org.solmerio.engine.service;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.driver.SolmeRioLauncher;
import org.solmerio.engine.persistence.store.rocksdb.RocksDBStorageSystem;

/** Runs the service server as a process of its own, as the launcher starts it. */
public class ServiceServerTest {

	/** Holds the store and the log. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Without --daemon, the process ends at the end of its input. */
	@Test
	public void testEndsAtEndOfInput() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// child can bind it.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File log = new File(folder.getRoot(), "server.log");
		// The -s argument joins the storage class name, the store directory and 64 with colons.
		List<String> command = List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-Dserver.port=" + port, "-cp", System.getProperty(
						"java.class.path"), SolmeRioLauncher.class.getName(), ServiceServer.class.getName(), "-s",
				RocksDBStorageSystem.class.getName() + ":" + folder.newFolder("store") + ":64");
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
		// Closing standard input gives the child the end of input that, without --daemon, shuts it
		// down.
		process.getOutputStream().close();
		boolean ended = process.waitFor(60, TimeUnit.SECONDS);
		// Runs whether or not the child ended, so a hung child does not outlive the test; the
		// assertion then reports it.
		process.destroyForcibly();
		assertTrue("process still running", ended);
		// Output and errors both go to the log, so the message is found whichever stream carries
		// it.
		String output = Files.readString(log.toPath());
		assertTrue(output, output.contains("Performing shut down of ServiceServer"));
	}
}
