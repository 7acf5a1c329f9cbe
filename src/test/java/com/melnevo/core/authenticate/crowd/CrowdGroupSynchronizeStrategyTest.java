/*
 * Builds a directory in which only the first of two users belongs to a group, while the stored
 * indexes list both users in that group. The membership is recorded on both the user and the group
 * side. A group synchronize strategy from CrowdProvider, for the option named "corp", then
 * synchronizes every stored group. The test checks the returned list of synchronized group names.
 * It also checks that the stale membership is removed from the stored group and from the departed
 * user, while the remaining member keeps the group.
 */
package com.melnevo.core.authenticate.crowd;

import static org.junit.Assert.assertEquals;

import com.atlassian.crowd.integration.rest.service.factory.RestCrowdClientFactory;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.service.client.InMemoryCrowdClient;
import com.melnevo.core.authenticate.base.AuthenticationToolUtils;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Synchronizes a Crowd group the way the manual synchronization trigger does. */
public class CrowdGroupSynchronizeStrategyTest {

	/** A member who left the group in the directory leaves the stored group, and the group leaves the user. */
	@Test
	public void testMemberLeavesGroup() throws Exception {
		InMemoryCrowdClient directory = new InMemoryCrowdClient("melnevo", "app-secret");
		directory.addUser(new User("ann", "Ann", "A", "ann@example.com", "c-1"), "x");
		directory.addUser(new User("bob", "Bob", "B", "bob@example.com", "c-2"), "x");
		// In the directory only the first user is a member of the group; the second user has an
		// account but no membership.
		directory.addGroup("devs", "ann");
		RestCrowdClientFactory.register("https://crowd.example.com", directory);

		IStorageSystem storage = new InMemoryStorageSystem(null);
		ServerOptionIndex options = new ServerOptionIndex(storage.openStore(ServerOptionIndex.INDEX_NAME));
		CrowdServerDescription server = new CrowdServerDescription();
		server.url = "https://crowd.example.com";
		server.applicationName = "melnevo";
		server.applicationPassword = "app-secret";
		server.userServer = "crowd:corp";
		ServerOptionRegistry.getInstance().putOption("server", CrowdServerDescription.OPTION_NAME, "corp", server,
				options);
		UserIndex users = new UserIndex(storage.openStore(UserIndex.INDEX_NAME));
		UserGroupIndex groups = new UserGroupIndex(storage.openStore(UserGroupIndex.INDEX_NAME));
		// The group is marked as a Crowd group, and its last argument matches the name the server
		// option is stored under.
		UserGroup devs = new UserGroup(ERole.DEVELOPER, "devs", EAuthenticationTool.CROWD, "devs", "corp");
		for (String name : new String[] { "ann", "bob" }) {
			org.solmerio.engine.service.shared.data.User user = new org.solmerio.engine.service.shared.data.User(name,
					null, null, null, AuthenticationToolUtils.buildAuthenticator(CrowdAuthenticator.IDENTIFIER, "corp"));
			// Membership is written on both the user and the group, so the assertions can check
			// that synchronization clears both sides.
			user.addGroup(devs);
			devs.addUser(user);
			users.setValue(user);
		}
		groups.setValue("devs", devs);

		assertEquals(List.of("devs"), new CrowdProvider().createGroupSynchronizeStrategy(options, "corp",
				new NoOpLogger()).synchronizeAllGroups(options, groups, users));

		assertEquals(Set.of("ann"), groups.getValue("devs").getUserNames());
		// This user had only this one group, so an empty set shows the group was removed from the
		// user as well.
		assertEquals(Set.of(), users.getValue("bob").getGroupIds());
		assertEquals(Set.of("devs"), users.getValue("ann").getGroupIds());
	}
}
