package com.melnevo.service.project;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Base class of services handling the external findings configuration of one analysis tool, given by the
 * {@value #TOOL_PARAMETER} parameter (default: custom external findings).
 */
public abstract class AnalysisToolAwareExternalFindingsServiceBase extends SolmeRioServiceBase {

	/** Parameter naming the analysis tool. */
	public static final String TOOL_PARAMETER = "tool";

	/** Returns the analysis tool given by the query, {@link EAnalysisTool#CUSTOM} if none is given. */
	protected static EAnalysisTool getAnalysisToolFromQuery(HttpQuery query) throws BadRequestException {
		// An absent parameter falls back to CUSTOM. Otherwise the name is matched
		// case-insensitively, so "custom" and "CUSTOM" resolve to the same tool.
		String toolName = query.getStringParameter(TOOL_PARAMETER);
		if (toolName == null) {
			return EAnalysisTool.CUSTOM;
		}
		EAnalysisTool tool = EnumUtils.valueOfIgnoreCase(EAnalysisTool.class, toolName);
		// An unknown name is rejected as a client error instead of falling back to CUSTOM.
		if (tool == null) {
			throw new BadRequestException("Unknown analysis tool: " + toolName);
		}
		return tool;
	}
}
