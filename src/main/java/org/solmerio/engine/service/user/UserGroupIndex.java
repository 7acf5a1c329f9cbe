package org.solmerio.engine.service.user;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

/** Index of user groups (key group name, value group). */
@AIndex(name = UserGroupIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class UserGroupIndex extends SerializationBasedValueIndexBase<UserGroup> implements IGlobalIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "user-groups";

	/** Constructor. */
	public UserGroupIndex(IStore store) {
		super(store);
	}

	/** Stores the group under its name. */
	public void put(UserGroup group) throws StorageException {
		// The group name is the key, so a group with the same name replaces the stored one.
		setValue(group.getName(), group);
	}

	/** Returns the existing groups the user is a member of. */
	public List<UserGroup> getGroupsForUser(User user) throws StorageException {
		List<UserGroup> result = new ArrayList<>();
		// Null values are skipped, so the result may hold fewer groups than the user has group
		// ids.
		for (UserGroup group : getValues(new ArrayList<>(user.getGroupIds()))) {
			if (group != null) {
				result.add(group);
			}
		}
		return result;
	}
}
