package org.solmerio.engine.commons.findings;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.solmerio.lib.commons.clone.DeepCloneException;

/** Root of the finding tree: a report consists of named finding categories. */
public class FindingReport {

	/** The categories by name. */
	private final Map<String, FindingCategory> categories = new LinkedHashMap<>();

	/** Returns the category of the given name, creating it if necessary. */
	public FindingCategory getOrCreateCategory(String name) {
		return categories.computeIfAbsent(name, FindingCategory::new);
	}

	/** Returns the categories of this report. */
	public Collection<FindingCategory> getCategories() {
		return categories.values();
	}

	/**
	 * Copies all categories, groups and findings of the source report into the
	 * target report. The findings are copied, so changing them in one report
	 * does not affect the other.
	 */
	public static void copyAll(FindingReport source, FindingReport target) throws DeepCloneException {
		// Categories and groups of the same name in the target are reused, and findings are
		// appended. Copying twice therefore duplicates them. Source and target must differ, since
		// appending to a list being iterated throws ConcurrentModificationException.
		for (FindingCategory category : source.getCategories()) {
			FindingCategory targetCategory = target.getOrCreateCategory(category.getName());
			for (FindingGroup group : category.getGroups()) {
				FindingGroup targetGroup = targetCategory.getOrCreateFindingGroup(group.getName());
				for (Finding finding : group.getFindings()) {
					// The copy's parent is the target group, not the source group.
					targetGroup.addFinding(new Finding(targetGroup, finding));
				}
			}
		}
	}
}
