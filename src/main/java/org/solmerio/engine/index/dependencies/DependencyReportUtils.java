package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Builds dependency reports from the dependency indexes: one finding per file (or type) whose message is its name and
 * whose value {@value #DEPENDENCIES_KEY} is the list of names it depends on.
 */
public class DependencyReportUtils {

	/** Key of the dependencies at the findings. */
	public static final String DEPENDENCIES_KEY = "dependencies";

	/** Name of the category and group of the report. */
	private static final String REPORT_GROUP_NAME = "Dependencies";

	/** Builds the report of the file dependencies. */
	public static FindingReport buildDependencyReport(DependencyListIndex pathDependencyIndex)
			throws StorageException {
		FindingReport report = new FindingReport();
		FindingGroup group = createGroup(report);
		PairList<String, ArrayList<String>> entries = pathDependencyIndex.getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			// In the file report, the path serves as both the finding name and its location.
			addFinding(group, entries.getFirst(i), entries.getFirst(i), entries.getSecond(i));
		}
		return report;
	}

	/** Builds the report of the type dependencies. */
	public static FindingReport buildDependencyReport(TypeDependencyIndex typeDependencyIndex)
			throws StorageException {
		FindingReport report = new FindingReport();
		FindingGroup group = createGroup(report);
		PairList<String, ArrayList<TypeDependencies>> entries = typeDependencyIndex.getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			for (TypeDependencies dependencies : entries.getSecond(i)) {
				// There is one finding per type, placed at its file. A file with several types
				// gets several findings at the same location, and a file with an empty list gets
				// none.
				addFinding(group, dependencies.getType(), entries.getFirst(i),
						new ArrayList<>(dependencies.getDependencies()));
			}
		}
		return report;
	}

	/** Creates the finding group of the report. */
	private static FindingGroup createGroup(FindingReport report) {
		return report.getOrCreateCategory(REPORT_GROUP_NAME).getOrCreateFindingGroup(REPORT_GROUP_NAME);
	}

	/** Adds the finding of one file or type. */
	private static void addFinding(FindingGroup group, String name, String uniformPath, List<String> dependencies) {
		Finding finding = group.createFinding(name, new ElementLocation(uniformPath, uniformPath));
		// The list is copied, so later changes to the index entry do not show up in the report.
		finding.setValue(DEPENDENCIES_KEY, new ArrayList<>(dependencies));
	}
}
