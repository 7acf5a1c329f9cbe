/*
 * Builds an ownership treemap for a project path. loadTreemapParameters reads the base treemap
 * parameters plus two boolean flags into instance fields. computeTreemapNode later passes those
 * fields, the inherited include and exclude patterns, the area metric and color settings, two
 * opened indexes and a user alias lookup to a CodeOwnershipTreemapBuilder, and returns the tree it
 * builds for the path. The two flags are state shared between the overrides, so the parameters
 * must be loaded before the node is computed for the flags to take effect.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;

/**
 * Service for loading a treemap for a given path. The color indicates the owner.
 */
@ASolmeRioService(id = CodeOwnershipTreemapService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "TreeMapNode", description = "Returns an ownership treemap.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "area-metric", description = "The index for the metric used to determine the area of the displayed nodes.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_PARAMETER, description = CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_PARAMETER, description = CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_DESCRIPTION),
		@ASolmeRioServiceParameterDoc(name = "color", description = "The color used for numeric metrics as a 24 bit RGB int (e.g. 0x00ff00 is full green)."),
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "included-files-regexes", description = "Regular expressions the file paths have to match to be displayed."),
		@ASolmeRioServiceParameterDoc(name = "excluded-files-regexes", description = "Regular expressions the file paths may not match to be displayed.") })
public class CodeOwnershipTreemapService extends TreeMapServiceBase<TreeMapNode> {

	/** The service name. */
	public static final String SERVICE_NAME = "code-ownership-treemap";
	/** Indicates whether merge commits should be excluded. */
	public static final String EXCLUDE_MERGE_COMMITS_PARAMETER = "excludeMergeCommits";
	/** The description. */
	public static final String EXCLUDE_MERGE_COMMITS_DESCRIPTION = "Determines whether merge commits should be excluded.";
	/** Indicates whether commits created by a Melnevo import should be excluded. */
	public static final String EXCLUDE_IMPORT_COMMITS_PARAMETER = "excludeImportCommits";
	/** The description. */
	public static final String EXCLUDE_IMPORT_COMMITS_DESCRIPTION = "Determines whether to exclude commits created by a Melnevo Import";

	/** Indicates whether merge commits should be excluded. */
	private boolean excludeMergeCommits;
	/** Indicates whether commits created by a Melnevo import should be excluded. */
	private boolean excludeImportCommits;

	// Creates a new builder on every call, so no builder state survives between requests; only the
	// flag fields and inherited parameter fields carry over from loadTreemapParameters.
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// The metric directory index is opened for the requested path and the ownership index for
		// the whole project, both with the same history access option; the alias lookup lets the
		// builder use resolved user names.
		CodeOwnershipTreemapBuilder ownershipTreemapBuilder = new CodeOwnershipTreemapBuilder(includePattern,
				excludePattern, openMetricDirectoryIndex(uniformPath, historyAccessOption), areaMetricIndex,
				colorMetricDefaultValue, baseColor, getLogger(), openCodeOwnershipIndex(historyAccessOption),
				excludeMergeCommits, excludeImportCommits, UserAliasLookup.createInstance(getGlobalStorageSystem()));
		// The returned node is the root for uniformPath, laid out from the width and height and
		// colored by owner as the builder computes it.
		return ownershipTreemapBuilder.buildTreeMap(uniformPath);
	}

	@Override
	protected void loadTreemapParameters(HttpQuery query) throws BadRequestException, StorageException, InternalServiceException {
		// Delegates first so the base class reads its own parameters; the two flags below are the
		// only parameters this subclass adds.
		super.loadTreemapParameters(query);

		excludeMergeCommits = query.getBooleanParameter(CodeOwnershipTreemapService.EXCLUDE_MERGE_COMMITS_PARAMETER);
		excludeImportCommits = query.getBooleanParameter(CodeOwnershipTreemapService.EXCLUDE_IMPORT_COMMITS_PARAMETER);
	}

	/** Opens an index for ownership data. */
	private CodeOwnershipIndex openCodeOwnershipIndex(HistoryAccessOption historyAccessOption) throws StorageException {
		// Project-scoped index, opened with the same history access option as the metric index so
		// both describe the same point in history.
		return openProjectIndex(CodeOwnershipIndex.class, historyAccessOption);
	}

}
