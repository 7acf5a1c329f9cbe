package com.melnevo.index;

import static org.junit.Assert.assertEquals;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Test helper: starts the server in the test JVM as the program does (shipped configuration on a free port with the
 * given extra settings and options) and calls services as the logged-in default user. The server runs until the test
 * JVM (forked per class) ends.
 */
public class MelnevoTestServer {

	/** The base URL of the server, ending with a slash. */
	private final String base;

	/** Client holding the session of the default user. */
	private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** Starts the server with the settings (lines of the properties file) and further options of MelnevoStarter. */
	public MelnevoTestServer(String settings, String... options) throws Exception {
		// Starts the server, then logs in through the port constructor.
		this(URI.create(start(new MelnevoStarter(), settings, options)).getPort());
	}

	/** Logs the default user in at the server running on the local port. */
	public MelnevoTestServer(int port) throws Exception {
		base = "http://localhost:" + port + "/";
		assertEquals("success", call("POST", "login/admin", "{\"username\":\"admin\",\"password\":\"admin\"}").body());
	}

	/**
	 * Runs the starter with the shipped configuration on a free port, the settings (lines of the properties file) and
	 * the further options; returns the base URL of the server, ending with a slash.
	 */
	public static String start(MelnevoStarter starter, String settings, String... options) throws Exception {
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again so the server can
		// bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path config = Files.createTempFile("melnevo", ".properties");
		// "(?m)" makes ^ and $ match per line, so only the first server.port line is replaced,
		// e.g. "server.port=8080" becomes "server.port=51234". The settings come after, on their
		// own lines, even when the file has no trailing newline.
		Files.writeString(config, Files.readString(Paths.get("config/melnevo.properties"))
				.replaceFirst("(?m)^server\\.port=.*$", "server.port=" + port) + "\n" + settings + "\n");
		// The "-c" option and the configuration path come first, then the caller's options in
		// their order.
		String[] arguments = new String[options.length + 2];
		arguments[0] = "-c";
		arguments[1] = config.toString();
		System.arraycopy(options, 0, arguments, 2, options.length);
		starter.run(arguments);
		// The URL assumes the server listens on localhost at the chosen port.
		return "http://localhost:" + port + "/";
	}

	/** Calls the service path (without leading slash) with JSON content (or none) accepting JSON. */
	public HttpResponse<String> call(String method, String path, String json) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Accept",
				"application/json");
		// Content-Type is only sent with a body.
		if (json != null) {
			request.header("Content-Type", "application/json");
		}
		// method() needs a body publisher even without content, so a call without JSON sends an
		// empty body.
		return client.send(request.method(method, json == null ? BodyPublishers.noBody() : BodyPublishers.ofString(
				json)).build(), BodyHandlers.ofString());
	}

	/** Calls the service path with GET, asserts status 200 and returns the body. */
	public String get(String path) throws Exception {
		HttpResponse<String> response = call("GET", path, null);
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}
}
