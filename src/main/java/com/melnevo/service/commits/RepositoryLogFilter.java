package com.melnevo.service.commits;

import com.melnevo.index.tracking.FindingChurnCount;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.base.ICommitFilter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.repository.RepositoryLogFileUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Filter the repository log entries according to revision, author, commit type, findings churn and data privacy
 * settings.
 */
public class RepositoryLogFilter implements ICommitFilter<RepositoryLogEntry> {

	private Set<String> filteredRevisions;
	private FindingChurnCountIndex findingChurnCountIndex;
	private final Set<String> users;
	private final Set<String> resolvedUsers;
	private UserAliasLookup aliasLookup;

	private boolean doFilterByArchitecturalUploads = false;
	private boolean doFilterCommitsWithoutFindings = false;
	private boolean doFilterExternalAnalysisCommits = false;
	private boolean doFilterByDataPrivacySettings = false;

	private SchemaAwareStorageSystem storageSystem;
	private ServicePermissions permissions;
	private User user;

	/** Constructor. */
	public RepositoryLogFilter(Set<String> filteredRevisions, FindingChurnCountIndex findingChurnCountIndex,
							   UserAliasLookup aliasLookup, Set<String> users) {
		this.filteredRevisions = filteredRevisions;
		this.findingChurnCountIndex = findingChurnCountIndex;
		this.aliasLookup = aliasLookup;
		this.users = users;
		// Aliases are resolved once here, so filterByAuthor only resolves the entry author per
		// call.
		resolvedUsers = this.users.stream().map(username -> aliasLookup.resolveAliasToFullName(username))
				.collect(Collectors.toSet());
	}

	/** Set the Boolean filtering options. */
	public void setFilteringOptions(boolean filterExternalAnalysisCommits, boolean filterCommitsWithoutFindings,
									boolean filterByArchitectureUploads) {
		this.doFilterExternalAnalysisCommits = filterExternalAnalysisCommits;
		this.doFilterCommitsWithoutFindings = filterCommitsWithoutFindings;
		this.doFilterByArchitecturalUploads = filterByArchitectureUploads;
	}

	/** Set information needed for filtering according to data privacy settings. */
	public void setPrivacyRelatedFilteringInfo(boolean filterByDataPrivacySettings,
											   SchemaAwareStorageSystem storageSystem, ServicePermissions permissions, User user) {
		this.doFilterByDataPrivacySettings = filterByDataPrivacySettings;
		this.storageSystem = storageSystem;
		this.permissions = permissions;
		this.user = user;
	}

	@Override
	public List<? extends RepositoryLogEntry> filter(List<? extends RepositoryLogEntry> logEntries)
			throws StorageException {
		List<RepositoryLogEntry> filtered = new ArrayList<>();
		for (RepositoryLogEntry entry : logEntries) {
			// check for performance reasons first non-storage conditions
			if (filterByRevision(entry) && filterByAuthor(entry) && filterExternalAnalysisCommits(entry)
					&& filterByArchitectureUploads(entry) && filterCommitsWithFindingsChurn(entry)
					&& filterByDataPrivacySettings(entry)) {
				filtered.add(entry);
			}
		}
		return filtered;
	}

	/**
	 * Returns true if the commit does not belong to the set of filtered revisions and false otherwise.
	 */
	private boolean filterByRevision(RepositoryLogEntry logEntry) {
		return !filteredRevisions.contains(Long.toString(logEntry.getTimestamp()));
	}

	/**
	 * Returns true if the author of the commit corresponds to one of the users or one of the user's aliases and false
	 * otherwise. If no user is provided, return true.
	 */
	private boolean filterByAuthor(RepositoryLogEntry logEntry) {
		if (users.isEmpty()) {
			return true;
		}
		String author = logEntry.getAuthor();
		// An exact alias match is tried before the regex scan, which compiles one pattern per user
		// for each entry.
		if (resolvedUsers.contains(aliasLookup.resolveAliasToFullName(author))) {
			return true;
		}

		for (String userRegex : this.users) {
			Pattern userPattern = Pattern.compile(userRegex, Pattern.CASE_INSENSITIVE);
			// find() matches anywhere in the author, so "ann" also matches "Joanna"; an invalid
			// regex throws PatternSyntaxException.
			if (userPattern.matcher(author).find()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the parameter flag is set and the commit is not created by an external analysis. It also returns
	 * true if the parameter flag is not set.
	 */
	private boolean filterExternalAnalysisCommits(RepositoryLogEntry logEntry) {
		if (!doFilterExternalAnalysisCommits) {
			return true;
		}
		// The repository identifier must be non-null here, or this comparison throws.
		return !logEntry.getRepositoryIdentifier().equals("external analysis");
	}

	/**
	 * Returns true if the parameter flag is set and the commit is not created by an architectural upload. It also
	 * returns true if the parameter flag is not set.
	 */
	private boolean filterByArchitectureUploads(RepositoryLogEntry logEntry) {
		if (!doFilterByArchitecturalUploads) {
			return true;
		}
		return !logEntry.getRepositoryIdentifier().equals("architecture upload");
	}

	/**
	 * Fetch the commit metadata from the commit data privacy index and apply the "custodian" data restriction strategy
	 * which will remove the repository log entry if the logged in user is not custodian for the particular repository
	 * (if so configured in the data privacy settings in admin UI).
	 */
	@SuppressWarnings("unchecked")
	private boolean filterByDataPrivacySettings(RepositoryLogEntry logEntry) throws StorageException {
		if (!doFilterByDataPrivacySettings) {
			return true;
		}
		// The entry is kept only if the privacy filter returns it in a one-element list, i.e. its
		// result is non-empty.
		return RepositoryLogFileUtils.applyDataPrivacyFilterToLog(Arrays.asList(logEntry), storageSystem, permissions,
				user, aliasLookup).size() > 0;
	}

	/**
	 * Get the findings churn count for the commit of the log entry from the findings churn count index.
	 * @param logEntry repository log entry to check
	 * @return True if the filter is not enabled or the commit churned findings, false otherwise.
	 */
	private boolean filterCommitsWithFindingsChurn(RepositoryLogEntry logEntry) throws StorageException {
		if (!doFilterCommitsWithoutFindings) {
			return true;
		}
		List<CommitDescriptor> commits = Arrays.asList(logEntry.getCommit());
		List<FindingChurnCount> findingChurnCounts = findingChurnCountIndex.getEntries(commits);

		// A missing or null churn count means the commit is treated as having no findings churn
		// and is dropped.
		return findingChurnCounts.size() > 0 && findingChurnCounts.get(0) != null
				&& findingChurnCounts.get(0).hasFindingsChurn();
	}
}
