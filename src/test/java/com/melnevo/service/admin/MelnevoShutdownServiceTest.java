package com.melnevo.service.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.driver.SolmeRioLauncher;

import com.melnevo.index.MelnevoStarter;
import com.melnevo.index.MelnevoTestServer;

/** Restarts a server on RocksDB storage, started as a process the way the program is, while it serves requests. */
public class MelnevoShutdownServiceTest {

	/** Holds the configuration and the RocksDB directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The restart answers, the process ends with the restart exit code and the store opens again. */
	@Test
	public void testRestartWhileServing() throws Exception {
		int port;
		// Port 0 picks a free port. The socket is closed again so the server process can bind that
		// port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path config = folder.newFile("melnevo.properties").toPath();
		File storage = folder.newFolder("storage");
		// The (?m) anchors match each key's own line. A key missing from config/melnevo.properties
		// would stay unchanged.
		Files.writeString(config, Files.readString(Paths.get("config/melnevo.properties"))
				.replaceFirst("(?m)^server\\.port=.*$", "server.port=" + port)
				.replaceFirst("(?m)^database\\.type=.*$", "database.type=ROCKSDB")
				.replaceFirst("(?m)^database\\.directory=.*$", "database.directory=" + storage.getAbsolutePath()));

		// The second run reopens the same RocksDB directory after the restart, so a store left
		// locked or broken fails here.
		for (int run = 0; run < 2; run++) {
			Process server = startServer(config);
			MelnevoTestServer client = awaitLogin(port, server);
			List<Thread> readers = new ArrayList<>();
			for (int i = 0; i < 4; i++) {
				// Readers keep requests in flight while the shutdown runs. Their failures are
				// expected once the server stops.
				Thread reader = new Thread(() -> {
					try {
						for (int call = 0; call < 200; call++) {
							client.call("GET", "projects/", null);
						}
					} catch (Exception e) {
						// the server has stopped serving
					}
				});
				reader.start();
				readers.add(reader);
			}
			// This gives the readers time to have requests in flight before the restart.
			Thread.sleep(300);
			String answer = client.call("GET", "shutdown?restart=true", null).body();
			assertEquals("success", answer);
			assertTrue(server.waitFor(60, TimeUnit.SECONDS));
			// 42 is the exit code the process ends with on restart.
			assertEquals(42, server.exitValue());
			for (Thread reader : readers) {
				reader.join();
			}
		}
	}

	/** Starts the server in its own process, as the README does. */
	private static Process startServer(Path config) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java")
				.toString(), "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens",
				"java.base/java.io=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp",
				System.getProperty("java.class.path"), SolmeRioLauncher.class.getName(), MelnevoStarter.class.getName(),
				"-c", config.toString()));
		// Output goes to a file, because an unread pipe could fill up and block the server
		// process.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(config.getParent()
				.toFile(), "server.log")).start();
	}

	/** Logs in as the default user once the server answers. */
	private static MelnevoTestServer awaitLogin(int port, Process server) throws Exception {
		// Up to 600 tries 100 ms apart allow about 60 s. The wait stops early if the process has
		// died.
		for (int attempt = 0; attempt < 600 && server.isAlive(); attempt++) {
			try {
				return new MelnevoTestServer(port);
			} catch (java.net.ConnectException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("Server did not start");
	}
}
