/*
 * Serves one tracked finding, found by the ID in the request target and read at the history point
 * the query selects. When diff info is requested, the finding is read again at the branch head.
 * The inherited base methods compute creation and removal diffs from that head version, and the
 * result is merged onto the historical finding. The response is the serialized finding, the
 * diff-carrying subtype, or null when the ID is unknown.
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
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.Pair;

/**
 * A service that provides a finding by ID.
 */
@ASolmeRioService(id = "findings-by-id", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Service for accessing findings via their IDs.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TrackedFinding", description = "Returns the finding denoted by the ID provided after the slash.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "include-diff-info", description = "If this is true, the returned object is a "
		+ "TrackedFindingWithDiffInfo.")
public class FindingsByIdService extends FindingsIntroductionRemovalServiceBase {

	/** Name of the parameter used for setting whether the service should return diff info. */
	public static final String DIFF_PARAMETER_NAME = "include-diff-info";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkRead();

		// The chosen history option fixes the snapshot of the first lookup and also the branch
		// used for the head lookup below.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		TrackedFindingsByIdIndex index = openProjectIndex(TrackedFindingsByIdIndex.class, historyAccessOption);

		String targetFindingId = query.getTarget();
		TrackedFinding finding = index.getValue(targetFindingId);

		if (finding == null) {
			// An unknown ID yields a serialized null rather than an error.
			return serializeObjectToHttp(null, query);
		}

		// if delta info entry has to be compared, look up the newest version of
		// the finding
		if (query.getBooleanParameter(DIFF_PARAMETER_NAME)) {
			index = openProjectIndex(TrackedFindingsByIdIndex.class,
					HistoryAccessOption.readHead(historyAccessOption.getBranchName()));
			// The head version carries the latest death commit, which the removal diff is built
			// from.
			TrackedFinding headFinding = index.getValue(targetFindingId);

			TrackedFindingWithDiffInfo findingwithDiff = createFindingWithDiffInfo(headFinding);
			finding = mergeFindingsWithDiffInfo(findingwithDiff, finding);
		}

		// Without the diff parameter, this is the finding exactly as stored at the selected
		// history point.
		return serializeObjectToHttp(finding, query);
	}

	private static TrackedFinding mergeFindingsWithDiffInfo(TrackedFindingWithDiffInfo findingwithDiff,
			TrackedFinding finding) {
		// This changes the historical finding in place, so it takes the head's death commit before
		// the wrapper copies it. The result keeps the historical data but carries the head's
		// creation and removal pairs.
		finding.setDeathCommit(findingwithDiff.getDeathCommit());
		return new TrackedFindingWithDiffInfo(finding,
				new Pair<>(findingwithDiff.getCreationDiff(), findingwithDiff.isCreatedByOtherChange()),
				new Pair<>(findingwithDiff.getRemovalDiff(), findingwithDiff.isRemovedByOtherChange()));
	}

}
