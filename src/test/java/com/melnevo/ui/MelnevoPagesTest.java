package com.melnevo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.melnevo.index.MelnevoStarter;
import com.melnevo.index.MelnevoTestServer;

/**
 * Starts the server as the program does and loads the login page and the dashboard as a browser does: each page and
 * the application script it loads answer, and the script provides every namespace it requires before its use.
 */
public class MelnevoPagesTest {

	/** Pattern of the script the page loads. */
	private static final Pattern SCRIPT_PATTERN = Pattern.compile("src=\"(solmerio-application/[^\"]+\\.js)\"");

	/** Pattern of the Closure statements declaring and requiring namespaces. */
	private static final Pattern NAMESPACE_PATTERN = Pattern
			.compile("goog\\.(provide|module|require)\\(\\s*['\"]([^'\"]+)['\"]\\s*\\)");

	/** Loads the login page, logs in, loads the dashboard and the avatar of a user who never uploaded one. */
	@Test
	public void loginPageAndPerspectiveLoadTheirScript() throws Exception {
		String base = MelnevoTestServer.start(new MelnevoStarter(), "", "-l", "config/example.tsanalysisprofile",
				"config/example.tsproject");
		// The cookie manager keeps the session of the login for the dashboard and avatar requests.
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

		String loginPage = get(browser, base + "login.html");
		assertTrue(loginPage, loginPage.contains("ts.login.MelnevoLoginService.start("));
		assertScriptResolves(browser, base, loginPage, "ts.login.MelnevoLoginService");

		// The dashboard and avatar are requested after this login in the same session.
		assertEquals("success", send(browser, HttpRequest.newBuilder(URI.create(base + "login/admin"))
				.header("Content-Type", "application/json")
				.POST(BodyPublishers.ofString("{\"username\":\"admin\",\"password\":\"admin\"}"))).body());
		String dashboard = get(browser, base + "dashboard.html");
		assertTrue(dashboard, dashboard.contains("ts.dashboard.MelnevoDashboardPerspective.start({\"currentUser\""));
		assertScriptResolves(browser, base, dashboard, "ts.dashboard.MelnevoDashboardPerspective");

		// Admin never uploaded an avatar, so a PNG image is still expected. The ASCII "PNG" of the
		// file signature survives decoding the body as text.
		HttpResponse<String> avatar = send(browser, HttpRequest.newBuilder(URI.create(base + "avatars/admin?size=small")));
		assertEquals(avatar.body(), 200, avatar.statusCode());
		assertTrue(avatar.body().contains("PNG"));
	}

	/**
	 * Loads the script of the page and checks that it starts with the Closure library, provides the page's main class
	 * and each namespace it requires before the require.
	 */
	private static void assertScriptResolves(HttpClient browser, String base, String page, String mainClass)
			throws Exception {
		Matcher scriptMatcher = SCRIPT_PATTERN.matcher(page);
		// Only the first matching script tag of the page is checked.
		assertTrue(page, scriptMatcher.find());
		String script = get(browser, base + scriptMatcher.group(1));
		assertTrue(script.substring(0, 200), script.startsWith("// base.js"));
		Set<String> provided = new HashSet<>();
		Matcher matcher = NAMESPACE_PATTERN.matcher(script);
		// Matches are visited in script order, so a require must come after the provide or module
		// of its namespace. A namespace provided only later fails.
		while (matcher.find()) {
			// goog.module counts as providing its namespace, like goog.provide.
			if (matcher.group(1).equals("require")) {
				assertTrue("unresolved " + matcher.group(2), provided.contains(matcher.group(2)));
			} else {
				provided.add(matcher.group(2));
			}
		}
		assertTrue(provided.contains(mainClass));
	}

	/** Returns the body of a GET, asserting status 200. */
	private static String get(HttpClient client, String url) throws Exception {
		HttpResponse<String> response = send(client, HttpRequest.newBuilder(URI.create(url)));
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}

	/** Sends the request. */
	private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), BodyHandlers.ofString());
	}
}
