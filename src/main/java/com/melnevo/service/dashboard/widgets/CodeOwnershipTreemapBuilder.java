/*
 * Builds a treemap whose numeric value for each file is the number of distinct contributors
 * recorded in the code ownership index. Area and color settings go to the numeric treemap base
 * class, and this class only supplies the values for each path. Contributor names are picked by
 * the merge-commit setting, optionally stripped of the import author, and resolved through user
 * aliases before counting, so several aliases of one user count once.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipData;
import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.builder.NumericValueTreeMapBuilderBase;

import java.awt.Color;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Code ownership treemap builder that creates a treemap based on the number of
 * contributors for a file/directory.
 */
public class CodeOwnershipTreemapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	private final CodeOwnershipIndex ownershipIndex;
	private final boolean excludeMergeCommits;
	private final boolean excludeImportCommits;
	private final UserAliasLookup userLookup;

	protected CodeOwnershipTreemapBuilder(Pattern includePattern, Pattern excludePattern,
										  MetricDirectoryIndex metricDirectoryIndex, int areaMetricIndex,
										  Object colorMetricDefault, Color baseColor, ILogger logger,
										  CodeOwnershipIndex ownershipIndex, boolean excludeMergeCommits,
										  boolean excludeImportCommits, UserAliasLookup userLookup) {
		super(includePattern, excludePattern, metricDirectoryIndex, areaMetricIndex, colorMetricDefault, baseColor, logger);
		this.ownershipIndex = ownershipIndex;
		this.excludeMergeCommits = excludeMergeCommits;
		this.excludeImportCommits = excludeImportCommits;
		this.userLookup = userLookup;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) throws StorageException {
		// Each ownership entry whose path starts with the prefix is counted; when none match, the
		// result is an empty map.
		PairList<String, CodeOwnershipData> ownershipEntries = ownershipIndex.getEntriesStartingWith(pathPrefix);

		CounterSet<String> result = new CounterSet<>();
		// CounterSet adds the counts, so a path listed twice sums both entries; for example, three
		// author names of which two resolve to the same user give 2.
		ownershipEntries.forEach((uniformPath, ownershipData) -> result.inc(uniformPath, getUsernames(ownershipData).size()));
		return result.toMap();
	}

	private Set<String> getUsernames(CodeOwnershipData ownershipData) {
		Set<String> authors;
		// With merge commits excluded only committers count; otherwise mergers count as well.
		if (excludeMergeCommits) {
			authors = ownershipData.getCommitters();
		} else {
			authors = ownershipData.getCommittersAndMergers();
		}
		if (excludeImportCommits) {
			// The removal happens before alias resolution, so only this exact author name is
			// dropped.
			authors.remove("Melnevo import");
		}
		Set<String> resolvedUsers = new HashSet<>();
		authors.forEach(author -> resolvedUsers.add(userLookup.resolveAlias(author)));
		return resolvedUsers;
	}
}
