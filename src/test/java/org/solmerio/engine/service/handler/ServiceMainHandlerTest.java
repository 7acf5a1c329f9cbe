/*
 * Sets up the index and service bundle contexts from the test's own class location, in-memory
 * storage with the global schema, a project "demo", a developer group "devs" on that project and a
 * user "alice" with a hashed password, then runs an embedded ServiceServer on a free port. Two
 * HTTP clients call it: a browser-like one whose cookie manager keeps the session of its login,
 * and a plain one without cookies that sends basic authentication. The order matters: the access
 * key is created and fetched through the logged-in browser before the plain client uses it. The
 * server is stopped in finally, so a failed assertion leaves no server running.
 */
package org.solmerio.engine.service.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.BundleContext;
import org.solmerio.engine.service.ServiceServer;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Runs a {@link ServiceServer} on in-memory storage with the services of the
 * service bundle and calls it over HTTP like the service clients do.
 */
public class ServiceMainHandlerTest {

	/**
	 * A global and a project service are found by prefix and answer after a
	 * password login (session cookie) or with an access key (basic
	 * authentication); unknown prefixes, missing or wrong credentials are
	 * refused.
	 */
	@Test
	public void testDispatchAndAuthentication() throws Exception {
		// The location of the compiled classes serves as both directories of both bundle infos.
		File classes = new File(BundleContext.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		new org.solmerio.engine.index.BundleContext(new BundleInfo("org.solmerio.engine.index", classes, classes));
		new BundleContext(new BundleInfo("org.solmerio.engine.service", classes, classes));

		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		// The schema goes into the global partition before getGlobalPartition wraps it and before
		// the project and user indexes are written.
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		SchemaAwareStorageSystem global = IndexUtils.getGlobalPartition(storage);
		ProjectCreationProxy project = new ProjectCreationProxy("demo");
		project.setFullName("Demo");
		project.createProject(storage, false);
		// The group gives the DEVELOPER role on "demo"; it is stored before the user that joins
		// it.
		UserGroup group = new UserGroup(ERole.DEVELOPER, "devs");
		group.setProjects(List.of("demo"));
		global.openGlobalIndex(UserGroupIndex.class, null).put(group);
		// The stored password is "HashedStored:" followed by the hash of "secret", so logging in
		// with "secret" succeeds and "wrong" gets 401.
		User user = new User("alice", "Alice", "Doe", null,
				"HashedStored:" + HashedStoredPasswordAuthenticator.hash("secret"));
		user.addGroup(group);
		global.openGlobalIndex(UserIndex.class, null).setValue(user);

		// Same free-port choice: bind port 0, read the port, close the socket.
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ServiceServer server = new ServiceServer(port, ServerConfiguration.defaultConfiguration());
		// The server runs on the same storage object, so the project, group and user written above
		// are what its services see.
		server.runEmbedded(new MelnevoSpecificationLoader(new BundlesConfiguration()), storage);
		String base = "http://localhost:" + port + "/";
		HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		HttpClient restClient = HttpClient.newHttpClient();
		try {
			// Before login both clients get 403: the browser has no session, and basic
			// authentication with the plain password is refused, as only an access key passes
			// below.
			assertEquals(403, call(browser, "GET", base + "service-api-info/", null).statusCode());
			assertEquals(403, call(restClient, "GET", base + "p/demo/dir/", null, "Authorization",
					basicAuth("alice", "secret")).statusCode());
			// A wrong password gives 401, unlike the 403 for missing credentials.
			assertEquals(401, call(browser, "POST", base + "login/alice", "wrong").statusCode());

			assertEquals(200, call(browser, "POST", base + "login/alice", "secret").statusCode());
			HttpResponse<String> apiInfo = call(browser, "GET", base + "service-api-info/", null);
			assertEquals(200, apiInfo.statusCode());
			assertTrue(apiInfo.body(), apiInfo.body().contains("<apiVersion>"));
			// Once logged in, an unknown service and an unknown project both give 404.
			assertEquals(404, call(browser, "GET", base + "no-such-service/", null).statusCode());
			assertEquals(404, call(browser, "GET", base + "p/unknown/dir/", null).statusCode());

			// the REST client authenticates with an access key created by the logged-in user
			assertEquals(200, call(browser, "PUT", base + "access-keys/alice", "").statusCode());
			// The JSON answer is a quoted string; with the quotes removed, the rest is used as the
			// key.
			String accessKey = call(browser, "GET", base + "access-keys/alice/", null, "Accept", "application/json")
					.body().replace("\"", "");
			HttpResponse<String> dir = call(restClient, "GET", base + "p/demo/dir/", null, "Authorization",
					basicAuth("alice", accessKey));
			assertEquals(200, dir.statusCode());
			// An empty uniform path is the listing of the project's root directory.
			assertTrue(dir.body(), dir.body().contains("<uniformPath></uniformPath>"));
		} finally {
			server.stopServer();
		}
	}

	/** Returns the header value for basic authentication. */
	private static String basicAuth(String username, String password) {
		// Example: "alice" and "secret" encode "alice:secret" to "Basic YWxpY2U6c2VjcmV0".
		return "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	/** Sends a request (with content if given) and the given header name/value pairs. */
	private static HttpResponse<String> call(HttpClient client, String method, String url, String content,
			String... headers) throws Exception {
		// Null content sends no body; an empty string, as in the access-key PUT, sends an empty
		// body.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).method(method,
				content == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(content));
		// Headers alternate name and value, as in the Authorization and Accept calls above.
		if (headers.length > 0) {
			request.headers(headers);
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
