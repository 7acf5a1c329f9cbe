/*
 * Logs in as admin with a cookie-keeping client. It builds a multipart body by hand with a single
 * avatar part holding a bundled PNG, posts it to admin's avatar URL, and expects status 200 with
 * the body "success".
 */
package com.melnevo.ui.user.avatar;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.MelnevoStarter;
import com.melnevo.index.MelnevoTestServer;

import java.io.ByteArrayOutputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Uploads an avatar through the server as a user does. */
public class UserAvatarServiceTest {

	/** An upload with only the avatar part, without the optional redirect flag, answers success. */
	@Test
	public void testUploadWithoutRedirectFlag() throws Exception {
		String base = MelnevoTestServer.start(new MelnevoStarter(), "");
		HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		client.send(HttpRequest.newBuilder(URI.create(base + "login/admin")).POST(BodyPublishers.ofString(
				"{\"username\":\"admin\",\"password\":\"admin\"}")).header("Content-Type", "application/json").build(),
				BodyHandlers.ofString());
		// The same boundary string has to appear in the body delimiters and in the Content-Type
		// header, or the parts cannot be split.
		String boundary = "----boundary";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The part headers end with an empty line (CRLF CRLF) before the image bytes begin.
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"a.png\"\r\n"
				+ "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		// If the resource is missing, getResourceAsStream returns null and this line throws.
		body.write(getClass().getResourceAsStream("/images/default_avatar_small.png").readAllBytes());
		// The closing delimiter ends in "--"; no part for the redirect flag follows the avatar.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base + "avatars/admin"))
				.header("Accept", "application/json").header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(BodyPublishers.ofByteArray(body.toByteArray())).build(), BodyHandlers.ofString());
		// The body is passed as the failure message so the server's answer shows when the status
		// differs.
		assertEquals(response.body(), 200, response.statusCode());
		assertEquals("success", response.body());
	}
}
