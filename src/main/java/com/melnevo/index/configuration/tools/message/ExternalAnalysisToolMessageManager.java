/*
 * Maps the rule ids of one external analysis tool to the findings descriptions read from that
 * tool's configuration, and derives findings-group and readable names from them. Managers are
 * cached per tool in a static map, and getInstance creates one on its first call for a tool.
 * initializeMessageManagerFor always replaces the cached entry with a freshly loaded manager.
 * Findings-group names join the description name and the type id, except for the CUSTOM tool,
 * which uses the name alone.
 */
package com.melnevo.index.configuration.tools.message;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.tools.ExternalAnalysisFindingsConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Message manager for an external analysis tool, based on the external findings
 * descriptors configured for that tool.
 */
public class ExternalAnalysisToolMessageManager implements IMessageManager {

	/**
	 * Keyed by type id and holding whole descriptions; a later descriptor with the same type id
	 * overwrites an earlier one.
	 */
	private Map<String, ExternalFindingsDescription> ruleIdToFindingsGroupName;

	private final EAnalysisTool tool;

	private static final Map<EAnalysisTool, ExternalAnalysisToolMessageManager> TOOL_TO_MESSAGE_MANAGER = new HashMap<>();

	public ExternalAnalysisToolMessageManager(EAnalysisTool tool) throws ProjectConfigurationException {
		this.tool = tool;
		initializeWithDataFromConfiguration();
	}

	/**
	 * Reads the external findings descriptors of the tool from its configuration.
	 */
	public void initializeWithDataFromConfiguration() throws ProjectConfigurationException {
		try {
			// The map is replaced before reading, so if reading fails the manager is left with an
			// empty map rather than stale entries.
			ruleIdToFindingsGroupName = new HashMap<>();
			ExternalFindingsDescription[] descriptors = ExternalAnalysisFindingsConfiguration
					.readExternalFindingsDescriptors(tool);
			for (ExternalFindingsDescription description : descriptors) {
				ruleIdToFindingsGroupName.put(description.getTypeId(), description);
			}
		} catch (SolmeRioException | IOException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Use this to create the findings group names for external analysis tools.
	 * <p>
	 * Generally, this takes the <code>name</code> of the description and appends the
	 * <code>type id</code> in parentheses.
	 */
	public String createFindingsGroupNameFor(ExternalFindingsDescription description) {
		// getFindingsGroupNameFor passes the map lookup straight in, so an unknown rule id reaches
		// this assertion as null.
		CCSMAssert.isNotNull(description, "Unexpected findings description of value null.");
		// For CUSTOM the name is returned as is, even when it is null.
		if (tool == EAnalysisTool.CUSTOM) {
			return description.getName();
		}
        String readableName = description.getName();
        // For example, name "Unused import" and type id "U1" give "Unused import (U1)"; a null
        // name gives just "U1".
        if (readableName == null) {
            return description.getTypeId();
        }
        return readableName + " (" + description.getTypeId() + ")";
    }

    public static String createAnalysisGroupNameFor(ExternalAnalysisGroup externalGroup) {
        return externalGroup.getGroupName();
    }

	public static void initializeMessageManagerFor(EAnalysisTool tool) throws ProjectConfigurationException{
		TOOL_TO_MESSAGE_MANAGER.put(tool, new ExternalAnalysisToolMessageManager(tool));
	}

	public static ExternalAnalysisToolMessageManager getInstance(EAnalysisTool tool) throws ProjectConfigurationException {
		if (!TOOL_TO_MESSAGE_MANAGER.containsKey(tool)) {
			initializeMessageManagerFor(tool);
		}
		return TOOL_TO_MESSAGE_MANAGER.get(tool);
	}

	@Override
	public String getFindingCategoryName() {
		return tool.getName();
	}

	@Override
	public String getFindingsGroupNameFor(String ruleId) {
		return createFindingsGroupNameFor(ruleIdToFindingsGroupName.get(ruleId));
	}

	@Override
	public boolean hasRule(String ruleId) {
		return ruleIdToFindingsGroupName.get(ruleId) != null;
	}

	@Override
	public String getReadableNameFor(String ruleId) {
		// ruleId must be known (see hasRule); otherwise the lookup returns null and getName throws
		// NullPointerException.
		return ruleIdToFindingsGroupName.get(ruleId).getName();
	}
}
