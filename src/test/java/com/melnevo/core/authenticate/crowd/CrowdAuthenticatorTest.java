/*
 * Stores a Crowd server option and two users in in-memory indexes, links an in-memory Crowd client
 * to the option by registering it under the option's URL, and signs in through the
 * AuthenticationManager singleton. The first user's authenticator names the stored option, and the
 * user has an account in the directory. The second user's authenticator names an option that was
 * never stored. Three calls check that a correct password returns the stored user, and that a
 * wrong password or an unknown server gives null.
 */
package com.melnevo.core.authenticate.crowd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.service.client.InMemoryCrowdClient;
import com.melnevo.core.BundleContext;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserIndex;

/** Signs in through the Crowd authenticator, registered as the core bundle does, against the stand-in directory. */
public class CrowdAuthenticatorTest {

	/** Empty bundle folder (no classes to scan). */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A Crowd user signs in with the right password and is refused with a wrong one, or when the user's Crowd server is
	 * not configured.
	 */
	@Test
	public void testSignIn() throws Exception {
		// The application name and password here match those set on the server option below.
		InMemoryCrowdClient directory = new InMemoryCrowdClient("melnevo", "app-secret");
		directory.addUser(new com.atlassian.crowd.model.user.User("jdoe", "Jane", "Doe", "jane@example.com", "c-1"),
				"right");
		RestCrowdClientFactory.register("https://crowd.example.com", directory);
		// The context is built only for its side effects, since the object is not kept; the empty
		// folder leaves no classes to scan.
		new BundleContext(new BundleInfo("com.melnevo.core", folder.getRoot(), folder.getRoot()));

		IStorageSystem storage = new InMemoryStorageSystem(null);
		ServerOptionIndex options = new ServerOptionIndex(storage.openStore(ServerOptionIndex.INDEX_NAME));
		CrowdServerDescription server = new CrowdServerDescription();
		server.url = "https://crowd.example.com";
		server.applicationName = "melnevo";
		server.applicationPassword = "app-secret";
		// The option is stored under the name "corp", which is the name the first user's
		// authenticator refers to.
		server.userServer = "crowd:corp";
		assertNull(server.validate());
		ServerOptionRegistry.getInstance().putOption("server", CrowdServerDescription.OPTION_NAME, "corp", server,
				options);
		UserIndex users = new UserIndex(storage.openStore(UserIndex.INDEX_NAME));
		users.setValue(new User("jdoe", "Jane", "Doe", "jane@example.com",
				AuthenticationToolUtils.buildAuthenticator(CrowdAuthenticator.IDENTIFIER, "corp")));
		// No option named "removed" is stored and the directory has no such user, so this sign-in
		// must fail.
		users.setValue(new User("old", null, null, null,
				AuthenticationToolUtils.buildAuthenticator(CrowdAuthenticator.IDENTIFIER, "removed")));

		AuthenticationManager manager = AuthenticationManager.getInstance();
		assertEquals("jdoe", manager.authenticate("jdoe", "right", users, options).getUsername());
		assertNull(manager.authenticate("jdoe", "wrong", users, options));
		assertNull(manager.authenticate("old", "right", users, options));
	}
}
