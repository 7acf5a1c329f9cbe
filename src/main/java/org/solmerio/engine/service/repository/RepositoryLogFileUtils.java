package org.solmerio.engine.service.repository;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.shared.RepositoryLogFileHistoryEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Some static util methods to be used with classes representing
 *  a repository log of a file. */
public class RepositoryLogFileUtils {

	/**
	 * Augment a list of log file entries with timestamps for a given file path,
	 * mapped by element history across renaming.
	 */
	public static List<RepositoryLogFileHistoryEntry> augmentWithHistoryInformation(List<RepositoryLogFileEntry> entries,
			ElementHistoryIndex historyIndex) throws StorageException {

		List<String> uniformPaths = new ArrayList<>();

		for (RepositoryLogFileEntry entry : entries) {
			uniformPaths.add(entry.getUniformPath());
		}

		// The result is read by position, so it relies on getValues returning one entry per
		// requested path, in the same order as the input list.
		List<ElementHistoryEntry> historyEntries = historyIndex.getValues(uniformPaths, true);

		List<RepositoryLogFileHistoryEntry> result = new ArrayList<>();

		// Iterates the input size, so a shorter history list would throw IndexOutOfBoundsException
		// here; an empty input yields an empty result.
		for (int i = 0; i < entries.size(); i++) {
			result.add(new RepositoryLogFileHistoryEntry(uniformPaths.get(i), historyEntries.get(i)));
		}

		return result;
	}

	/**
	 * Apply data privacy filter to a repository log, using a user alias lookup
	 * created from the global storage system.
	 */
	public static List<RepositoryLogEntry> applyDataPrivacyFilterToLog(
			List<RepositoryLogEntry> entries, SchemaAwareStorageSystem globalStorageSystem,
			ServicePermissions permissions, User currentUser) throws StorageException {
		
		// A fresh alias lookup is built on every call; callers filtering several logs can pass one
		// in via the other overload.
		return applyDataPrivacyFilterToLog(entries, globalStorageSystem, permissions, currentUser,
				UserAliasLookup.createInstance(globalStorageSystem));
	}
	
	/**
	 * Apply data privacy filter to a repository log. If the data privacy option
	 * limits developers to their own commits and the user may not configure
	 * projects, only the entries authored by the current user are returned.
	 */
	public static List<RepositoryLogEntry> applyDataPrivacyFilterToLog(
			List<RepositoryLogEntry> entries, SchemaAwareStorageSystem globalStorageSystem, ServicePermissions permissions,
			User currentUser, UserAliasLookup userAliasLookup) throws StorageException {

		DataPrivacyOption dataPrivacyOption = DataPrivacyOption.getDataPrivacyOption(globalStorageSystem);
		// Users who may configure projects always see the full log, whatever the privacy option
		// says.
		if (dataPrivacyOption.limitDevelopersLogToOwnCommits && !permissions.mayConfigureProjects()) {
			// Authors are resolved through their aliases before comparison, so commits made under
			// another name of the same user are kept.
			return CollectionUtils.filter(entries,
					element -> currentUser.getUsername().equals(userAliasLookup.resolveAlias(element.getAuthor())));
		}
		// The same list instance is returned unfiltered, not a copy.
		return entries;
	}

}
