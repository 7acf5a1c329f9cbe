/*
 * Serves, for one element path on GET, the line regions of code changed after a baseline. Process
 * artifact paths get an empty list at once, and architecture paths have their prefix stripped. The
 * baseline timestamp and history option are then resolved from the query, and the change index and
 * content index are read at that same history point. Both results, together with the element text,
 * are handed to CodeChangeUtils, and the regions it builds are serialized as the response.
 */
package com.melnevo.service.resource;

import com.melnevo.index.baseline.BaseliningUtils;
import com.melnevo.index.code_change.ChangeRegions;
import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.code_change.CodeChangeUtils;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns information on code changes for an element.
 */
@ASolmeRioService(id = "code-changes", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Returns information on code changes, i.e. regions of last changed code. ")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "ChangeRegions", description = "Returns regions with timestamp of last change. Regions are line-based starting at 1 with both bounds being inclusive.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp " +
				"giving the time (in milliseconds since 1970) for which the data should be provided. " +
				"This can optionally be prefixed by the name of the branch, followed by a colon. " +
				"This can be used to get a historic view on the changes."),
		@ASolmeRioServiceParameterDoc(name = "baseline", description = "The baseline name " +
				"or baseline timestamp. Only changes that happened after this baseline are returned.", required = true)
})
public class CodeChangeService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		String uniformPath = query.getTarget();

		// Process artifact paths have no change data here, so they get an empty list without any
		// index being opened.
		if (ExternalProcessStepInfo.isProcessArtifactPath(uniformPath)) {
			return serializeObjectToHttp(CollectionUtils.<Object>emptyList(), query);
		}
		// The prefix is stripped only when the path is an architecture path, so both index lookups
		// below use the plain element path.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}

		// The baseline is resolved before the indexes are opened; the service docs mark it as
		// required, and it feeds the final conversion step.
		long baselineTimestamp = BaseliningUtils.getBaselineTimestamp(query, getProjectStorageSystem());
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// Both indexes are opened with the same history option, so the change regions and the text
		// they are mapped onto reflect the same historic view.
		TokenElementIndex contentIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		CodeChangeIndex codeChangeIndex = openProjectIndex(CodeChangeIndex.class, historyAccessOption);
		ChangeRegions changes = codeChangeIndex.getValue(uniformPath);
		TokenElementInfo elementInfo = contentIndex.getValue(uniformPath);

		// A missing entry in either index yields an empty list rather than null, the same answer
		// as for process artifacts.
		if (changes == null || elementInfo == null) {
			return serializeObjectToHttp(CollectionUtils.<Object>emptyList(), query);
		}

		// The element text is passed in because the method doc promises line-based regions,
		// 1-based with inclusive bounds, and the baseline timestamp is passed along to limit which
		// changes are kept.
		return serializeObjectToHttp(CodeChangeUtils
				.filterAndConvertToLineRegions(changes, elementInfo.getText(), baselineTimestamp), query);
	}
}
