/*
 * Starts a server and uses the admin client to create bob, who has a stored password and no
 * groups. It logs bob in with his own cookie-keeping client and expects 200 for his own options
 * and 403 for the admin's options.
 */
package com.melnevo.service.user;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.MelnevoStarter;
import com.melnevo.index.MelnevoTestServer;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;

import org.junit.Test;

/** Reads user options through the server as a user does. */
public class UserOptionServiceTest {

	/** A user without user administration may read their own options but not those of another user. */
	@Test
	public void testOtherUsersOptionsNotReadable() throws Exception {
		String base = MelnevoTestServer.start(new MelnevoStarter(), "");
		MelnevoTestServer admin = new MelnevoTestServer(URI.create(base).getPort());
		assertEquals("success", admin.call("PUT", "users/bob", "{\"username\":\"bob\",\"firstName\":\"B\","
				+ "\"lastName\":\"B\",\"emailAddress\":\"bob@example.com\",\"authenticator\":\"HashedStored\","
				+ "\"newPassword\":\"bob\",\"groupIds\":[],\"aliases\":[]}").body());
		// The cookie manager keeps the session cookie set by the login, so the two later requests
		// are sent as bob.
		HttpClient bob = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		// The login response is not checked; the 200 below only holds if the login succeeded.
		bob.send(HttpRequest.newBuilder(URI.create(base + "login/bob")).POST(BodyPublishers.ofString(
				"{\"username\":\"bob\",\"password\":\"bob\"}")).header("Content-Type", "application/json").build(),
				BodyHandlers.ofString());
		assertEquals(200, bob.send(HttpRequest.newBuilder(URI.create(base + "user-options/bob")).header("Accept",
				"application/json").build(), BodyHandlers.ofString()).statusCode());
		// bob was created with an empty groupIds list, so he is expected to be refused another
		// user's options.
		assertEquals(403, bob.send(HttpRequest.newBuilder(URI.create(base + "user-options/admin")).header("Accept",
				"application/json").build(), BodyHandlers.ofString()).statusCode());
	}
}
