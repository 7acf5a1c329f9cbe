package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.driver.SolmeRioLauncher;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.cassandra.CassandraStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.ServiceServer;
import org.solmerio.engine.service.user.UserUtils;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.config.DefaultDriverOption;
import com.datastax.oss.driver.api.core.config.DriverConfigLoader;

/**
 * Starts service server, scheduler and worker as three processes on one fresh Cassandra store (localhost, port of
 * the system property cassandra.port, default 9142), as the launcher starts them.
 */
public class IndexRunnableBaseTest {

	/** Holds the logs of the processes. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The processes share the store: the server lists all three and counts the worker. */
	@Test
	public void testThreeProcessesOnOneStore() throws Exception {
		int cassandraPort = Integer.getInteger("cassandra.port", 9142);
		// Opening and closing the storage system once before the truncate lets it set up its store
		// on a fresh Cassandra, so melnevo.stores is there to empty.
		new CassandraStorageSystem(cassandraPort).close();
		try (CqlSession session = CqlSession.builder().addContactPoint(new InetSocketAddress("127.0.0.1",
				cassandraPort)).withConfigLoader(DriverConfigLoader.programmaticBuilder().withString(
						DefaultDriverOption.LOAD_BALANCING_POLICY_CLASS, "DcInferringLoadBalancingPolicy").build())
				.build()) {
			// Emptying the store drops entries left by earlier runs, such as old workers, which
			// would otherwise make the worker count below differ from 1.
			session.execute("TRUNCATE melnevo.stores");
		}
		int port;
		// Port 0 lets the system pick a free port; the socket is closed at once so the server
		// process can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String store = CassandraStorageSystem.class.getName() + ":" + cassandraPort;
		List<Process> processes = new ArrayList<>();
		try {
			processes.add(start(Worker.class, store, "-Dengine.workers=1"));
			processes.add(start(Scheduler.class, store, "-Dengine.workers=1"));
			processes.add(start(ServiceServer.class, store, "-Dserver.port=" + port));
			// The cookie manager keeps the session cookie from the login, so the later requests
			// are sent as the logged-in user.
			HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
			String base = "http://localhost:" + port + "/";
			awaitServer(client, base, processes);

			CassandraStorageSystem storage = new CassandraStorageSystem(cassandraPort);
			// The default user is created only once the server answers; the login below relies on
			// its admin/admin credentials.
			UserUtils.createDefaultUser(IndexUtils.getGlobalPartition(new PartitionedStorageSystem(storage)));
			storage.close();
			assertEquals("success", client.send(HttpRequest.newBuilder(URI.create(base + "login/admin")).header(
					"Content-Type", "application/json").POST(BodyPublishers.ofString(
							"{\"username\":\"admin\",\"password\":\"admin\"}")).build(), BodyHandlers.ofString())
					.body());
			String systemInfo = "";
			// This polls at most 60 times, 500 ms apart, so about 30 seconds. "Worker " with its
			// trailing space matches the start of a worker's entry.
			for (int attempt = 0; attempt < 60 && !(systemInfo.contains("\"Scheduler\"") && systemInfo.contains(
					"\"Worker ") && systemInfo.contains("\"Service server\"")); attempt++) {
				Thread.sleep(500);
				systemInfo = client.send(HttpRequest.newBuilder(URI.create(base + "system-info/")).header("Accept",
						"application/json").build(), BodyHandlers.ofString()).body();
			}
			assertTrue(systemInfo, systemInfo.contains("\"Scheduler\""));
			assertTrue(systemInfo, systemInfo.contains("\"Worker "));
			assertTrue(systemInfo, systemInfo.contains("\"Service server\""));
			// the worker publishes its status every few seconds
			String metrics = "";
			// The trailing space matters: "workers.count 1 " does not match a count of 10 or 12.
			for (int attempt = 0; attempt < 60 && !metrics.contains("workers.count 1 "); attempt++) {
				Thread.sleep(500);
				metrics = client.send(HttpRequest.newBuilder(URI.create(base + "health-metrics")).build(),
						BodyHandlers.ofString()).body();
			}
			assertTrue(metrics, metrics.contains("workers.count 1 "));
		} finally {
			for (Process process : processes) {
				// Destroying the processes in finally stops the daemons even when an assertion
				// fails.
				process.destroy();
			}
		}
	}

	/** Starts the runnable as a daemon process on the store, as the launcher does. */
	private Process start(Class<?> runnable, String store, String property) throws Exception {
		// The child JVM uses the test's own Java home and class path, and opens the same packages
		// to unnamed modules, so it runs the same classes as the test.
		List<String> command = List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.io=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", property, "-cp", System.getProperty(
						"java.class.path"), SolmeRioLauncher.class.getName(), runnable.getName(), "-s", store,
				"--daemon");
		// Standard error is merged into standard output, giving one log per runnable in the
		// temporary folder, which is removed after the test.
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(folder.getRoot(),
				runnable.getSimpleName() + ".log")).start();
	}

	/** Waits until the server answers HTTP requests. */
	private static void awaitServer(HttpClient client, String base, List<Process> processes) throws Exception {
		// This tries at most 600 times with 100 ms between tries, so about 60 seconds. Liveness is
		// checked on every try, so a process that dies fails the test at once instead of after the
		// full wait.
		for (int attempt = 0; attempt < 600; attempt++) {
			for (Process process : processes) {
				assertTrue("a process stopped", process.isAlive());
			}
			try {
				// Any HTTP response counts as started, whatever its status. Only ConnectException
				// is retried; other I/O errors end the test.
				client.send(HttpRequest.newBuilder(URI.create(base)).build(), BodyHandlers.ofString());
				return;
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("Server did not start");
	}
}
