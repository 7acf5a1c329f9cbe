/*
 * Builds a semicolon-separated text table of every tracked finding in the latest unbranched state
 * of the project. Each row holds the finding's birth and death commits and a cause derived for
 * each. process checks read permission, writes the header row and walks all entries of the
 * tracked-findings-by-id index. It enriches each finding with diff information through
 * createFindingWithDiffInfo from the base class and appends the row with appendFinding.
 */
package com.melnevo.service.findings;

import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service returning a CSV with all details of all tracked findings. For debug purposes only!
 */
@ASolmeRioService(id = "debug-findings-list.csv", type = ESolmeRioServiceType.DEBUG, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "This service returns a CSV for all findings in a project. This is "
		+ "potentially very slow and should only be used for testing/debugging purposes. "
		+ "One application is to find interesting findings for demos and case studies.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Plain text containing CSV", description = "Returns all findings as CSV.")
public class DebugDetailedFindingsListService extends FindingsIntroductionRemovalServiceBase {

	/** Separator in the CSV. */
	private static final String SEPARATOR = ";";

	/** CSV headers. */
	private static final String[] HEADERS = { "id", "partition", "category", "group", "birth", "birth cause", "death",
			"death cause", "location", "message" };

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Read permission is checked before any index is opened.
		getPermissions().checkRead();

		StringBuilder builder = new StringBuilder();
		// The header has ten columns, matching the ten values appendFinding writes per finding, in
		// the same order.
		builder.append(StringUtils.concat(HEADERS, SEPARATOR) + "\n");
		// Reads the head of the unbranched history, so the table reflects the latest state only.
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class,
				HistoryAccessOption.readHeadUnbranched());

		// extractSecondList drops the keys of the index entries and keeps only the findings; each
		// one is enriched with diff info before it is written.
		for (TrackedFinding finding : index.getAllEntries().extractSecondList()) {
			appendFinding(createFindingWithDiffInfo(finding), builder);
		}

		// The whole table is built in memory and returned as plain text, not with a CSV MIME type.
		return new HttpResult(EMimeType.PLAIN, builder.toString());
	}

	/** Adds the information for the given finding to the builder. */
	private static void appendFinding(TrackedFindingWithDiffInfo finding, StringBuilder builder) {
		// Column order must match HEADERS; a null value is printed as the text null by
		// StringBuilder.append.
		builder.append(finding.getId());
		builder.append(SEPARATOR);
		builder.append(finding.getFindingIndexPartition());
		builder.append(SEPARATOR);
		builder.append(finding.getCategoryName());
		builder.append(SEPARATOR);
		builder.append(finding.getGroupName());
		builder.append(SEPARATOR);
		builder.append(finding.getBirthCommit());
		builder.append(SEPARATOR);
		builder.append(getBirthCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getDeathCommit());
		builder.append(SEPARATOR);
		builder.append(getDeathCause(finding));
		builder.append(SEPARATOR);
		builder.append(finding.getLocationString());
		builder.append(SEPARATOR);
		builder.append(finding.getMessage());
		builder.append("\n");
	}

	/** Gets the cause for the birth of the given finding. */
	private static String getBirthCause(TrackedFindingWithDiffInfo finding) {
		// Checked first, so a finding created by another file's change reports that even when a
		// creation diff exists; otherwise a missing creation diff means the finding appeared
		// together with its file.
		if (finding.isCreatedByOtherChange()) {
			return "change in other file";
		}
		if (finding.getCreationDiff() == null) {
			return "created with file";
		}
		return "change in affected file";
	}

	/** Gets the cause for the death of the given finding. */
	private static String getDeathCause(TrackedFindingWithDiffInfo finding) {
		// Alive findings get no death cause and skip the other checks; the rest mirrors
		// getBirthCause: another file's change first, then a missing removal diff meaning the file
		// was deleted, else a change to the file itself.
		if (finding.isAlive()) {
			return "still alive";
		}
		if (finding.isRemovedByOtherChange()) {
			return "change in other file";
		}
		if (finding.getRemovalDiff() == null) {
			return "deleted with file";
		}
		return "change to affected file";
	}

}
