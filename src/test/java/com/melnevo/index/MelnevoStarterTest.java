package com.melnevo.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Starts the server as the program does (shipped configuration on a free port, loading the example profile and project) and reads
 * system info and projects over HTTP as the default user. The server keeps running until the test JVM (forked per class) ends.
 */
public class MelnevoStarterTest {

	/**
	 * Starts the server with the example project (file-system connector, core analyses), checks the bundle start order
	 * and reads system-info and projects after logging in.
	 */
	@Test
	public void startAndServeAsDefaultUser() throws Exception {
		List<String> startedBundles = new ArrayList<>();
		// The bundle ids are recorded after super.doRun, so the list holds the bundles the starter
		// set up, in its order.
		String base = MelnevoTestServer.start(new MelnevoStarter() {
			@Override
			protected void doRun() {
				super.doRun();
				bundleConfig.getBundles().forEach(bundle -> startedBundles.add(bundle.getId()));
			}
		}, "", "-l", "config/example.tsanalysisprofile", "config/example.tsproject");
		// The order is asserted, not just the set of bundles.
		assertEquals(Arrays.asList("org.solmerio.engine.index", "org.solmerio.engine.service", "com.melnevo.core",
				"com.melnevo.index", "com.melnevo.service", "com.melnevo.ui", "com.melnevo.landing"), startedBundles);

		// The cookie manager keeps the session from the login, so later requests run as the
		// logged-in user.
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		assertEquals("success", send(client, HttpRequest.newBuilder(URI.create(base + "login/admin"))
				.header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}"))));
		String systemInfo = send(client, HttpRequest.newBuilder(URI.create(base + "system-info/")));
		// System info reports the running JVM's Java version and the port picked for the server.
		assertTrue(systemInfo, systemInfo.contains("\"version\":\"" + System.getProperty("java.version") + "\""));
		assertTrue(systemInfo, systemInfo.contains("\"httpPort\":" + URI.create(base).getPort()));
		// The example project is the only one.
		assertEquals("[\"example\"]", send(client, HttpRequest.newBuilder(URI.create(base + "projects/"))));
	}

	/** Sends the request accepting JSON and returns the body, asserting status 200. */
	private static String send(HttpClient client, HttpRequest.Builder request) throws Exception {
		HttpResponse<String> response = client.send(request.header("Accept", "application/json").build(),
				BodyHandlers.ofString());
		// The body is the failure message, so a wrong status shows the server's answer.
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}
}
