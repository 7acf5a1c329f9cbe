package com.melnevo.index.configuration.tools;

import com.melnevo.index.configuration.ExternalAnalysisGroup;
import com.melnevo.index.configuration.ExternalFindingsDescription;
import com.melnevo.index.configuration.ToolConfigurationBase;
import com.melnevo.index.configuration.tools.message.ExternalAnalysisToolMessageManager;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Generic configuration, that configures the findings of the
 * {@link EAnalysisTool} given in the constructor from its external group and
 * finding description files.
 */
public class ExternalAnalysisFindingsConfiguration extends ToolConfigurationBase {

	private static final Logger LOGGER = Logger.getLogger(ExternalAnalysisFindingsConfiguration.class);

	/**
	 * Constant describing the external file, that {@link ExternalAnalysisFindingsConfiguration}
	 * reads the {@link ExternalAnalysisGroup}s from. The file is used to group their findings into
	 * {@link AnalysisGroupDescriptor}s.
	 */
	public static final String GROUPS_FILE_PATH_SUFFIX = "-finding-groups" + ".json";

	/**
	 * File containing the descriptions of the
	 * findings available in an external analysis tool.
	 */
	public static final String FINDINGS_FILE_PATH_SUFFIX = "-finding-descriptions" + ".json";

	/**
	 * Folder containing all external finding files.
	 */
	public static final String CUSTOM_FINDINGS_FOLDER = "custom-external-findings/";

	/**
	 * To group the findings into groups defined by
	 * the external tool.
	 */
	private final List<ExternalAnalysisGroup> groups = new ArrayList<>();

	/** The {@link EAnalysisTool} to configure findings for. */
	private final EAnalysisTool externalAnalysisTool;

	/** Create a new instance for the given external tool. */
	public ExternalAnalysisFindingsConfiguration(EAnalysisTool externalAnalysisTool) throws ProjectConfigurationException {
		// The tool's display name doubles as the category name.
		super(externalAnalysisTool, externalAnalysisTool.getName(), null);
		this.externalAnalysisTool = externalAnalysisTool;

		try {
			// The message manager must be initialized before readFindingDescriptions calls
			// getInstance for this tool.
			ExternalAnalysisToolMessageManager.initializeMessageManagerFor(this.externalAnalysisTool);
			// Groups must be read first, because finding descriptions are assigned to groups by
			// type id.
			readGroups();
			readFindingDescriptions();
		} catch (IOException | SolmeRioException e) {
			throw new ProjectConfigurationException(e);
		}
	}

	/**
	 * Retrieve the path where the external tool description file lies inside the workspace.
	 */
	public static String getExternalFindingDescriptionsWorkspacePath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, FINDINGS_FILE_PATH_SUFFIX);
	}

	/**
	 * Retrieve the path where the external tool group descriptor file lies inside the workspace.
	 */
	public static String getExternalFindingGroupsWorkspacePath(EAnalysisTool externalTool) {
		return getExternalFilePath(externalTool, GROUPS_FILE_PATH_SUFFIX);
	}

	private static String getExternalFilePath(EAnalysisTool externalTool, String suffix) {
		// For example, a tool constant FOO_BAR gives
		// "custom-external-findings/foo-bar-finding-groups.json".
		return CUSTOM_FINDINGS_FOLDER + getToolPrefix(externalTool) + suffix;
	}

	/**
	 * Calculates the tool prefix as it is used internally in melnevo
	 */
	private static String getToolPrefix(EAnalysisTool externalTool) {
		// Lower-cases the enum constant name and replaces underscores with hyphens, e.g. FOO_BAR
		// becomes "foo-bar".
		return externalTool.name().toLowerCase().replaceAll("_", "-");
	}

	/**
	 * Retrieve the handle to the external tool description file.
	 */
	public static File getExternalFindingDescriptionsFile(EAnalysisTool externalAnalysisTool) {
		return getConfigurationFile(getExternalFindingDescriptionsWorkspacePath(externalAnalysisTool));
	}

	/**
	 * Retrieve the handle to the external tool group descriptor file.
	 */
	public static File getExternalGroupsFile(EAnalysisTool externalAnalysisTool) {
		return getConfigurationFile(getExternalFindingGroupsWorkspacePath(externalAnalysisTool));
	}

	/**
	 * Retrieve the handle to an external tool configuration file
	 */
	private static File getConfigurationFile(String workspacePath) {
		// Paths are resolved against the workspace directory, not the working directory.
		return new File(FileSystemUtils.getWorkspaceDir(), workspacePath);
	}

	/**
	 * Reads a list of {@link ExternalAnalysisGroup}s
	 * deserialized from the given file for {@link #externalAnalysisTool}.
	 */
	private void readGroups() throws SolmeRioException, IOException {
		ExternalAnalysisGroup[] groups = readExternalAnalysisGroups(externalAnalysisTool);
		for (ExternalAnalysisGroup externalAnalysisGroup : groups) {
			// getGroup is called for its side effect of registering the group, so groups without
			// any findings still exist.
			this.groups.add(externalAnalysisGroup);
			// register the group
			getGroup(externalAnalysisGroup.getGroupName());
		}
	}

	/**
	 * Reads a list of {@link ExternalAnalysisGroup}s
	 * deserialized from the given file. If non exists, the list is empty.
	 */
	public static ExternalAnalysisGroup[] readExternalAnalysisGroups(EAnalysisTool externalAnalysisTool)
			throws SolmeRioException, IOException {
		File customExternalFindingDescriptionsFile = getExternalGroupsFile(externalAnalysisTool);

		if (!customExternalFindingDescriptionsFile.exists()) {
			// A missing file means no groups, so every finding description later ends up unmatched
			// and is only logged.
			return new ExternalAnalysisGroup[0];
		}

		return JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(customExternalFindingDescriptionsFile),
				ExternalAnalysisGroup[].class);
	}

	/**
	 * Reads a list of {@link ExternalFindingsDescription}s for the given tool.
	 * If non exist, the list is empty.
	 */
	public static ExternalFindingsDescription[] readExternalFindingsDescriptors(EAnalysisTool externalAnalysisTool)
			throws SolmeRioException, IOException {
		File customExternalFindingDescriptionsFile = getExternalFindingDescriptionsFile(externalAnalysisTool);

		if (!customExternalFindingDescriptionsFile.exists()) {
			// A missing file means no finding descriptions; the configuration then holds only the
			// groups.
			return new ExternalFindingsDescription[0];
		}

		return JsonUtils.deserializeFromJSON(FileSystemUtils.readFileUTF8(customExternalFindingDescriptionsFile),
				ExternalFindingsDescription[].class);
	}

	/**
	 * Reads a list of {@link FindingDescriptor}s
	 * deserialized from the given file for {@link #externalAnalysisTool}.
	 * Grouping them according to {@link #groups}.
	 */
	private void readFindingDescriptions() throws SolmeRioException, IOException, ProjectConfigurationException {
		ExternalFindingsDescription[] findings = readExternalFindingsDescriptors(externalAnalysisTool);
		ExternalAnalysisToolMessageManager messageManager = ExternalAnalysisToolMessageManager
				.getInstance(externalAnalysisTool);
		for (ExternalFindingsDescription externalFindingDescription : findings) {
			// Every external finding is declared for all languages.
			FindingDescriptor findingDescriptor = new FindingDescriptor(
					messageManager.createFindingsGroupNameFor(externalFindingDescription), externalAnalysisTool,
					EnumSet.allOf(ELanguage.class), externalFindingDescription.getEnablement(),
					externalFindingDescription.getDescription());

			Optional<ExternalAnalysisGroup> externalGroup = findMatchingGroup(externalFindingDescription.getTypeId());
			if (externalGroup.isPresent()) {
				// The descriptor is looked up by the name derived from the external group, which
				// may differ from the raw group name registered in readGroups.
				String analysisGroupName = ExternalAnalysisToolMessageManager.createAnalysisGroupNameFor(externalGroup.get());
				AnalysisGroupDescriptor groupDescriptor = getGroup(analysisGroupName);
				registerFinding(findingDescriptor, groupDescriptor, externalFindingDescription.getTypeId());
			} else {
				// Findings whose type id matches no group are skipped with a warning and not
				// registered.
				LOGGER.warn("No matching ExternalAnalysisGroup found for the ExternalFindingDescription type id "
						+ externalFindingDescription.getTypeId());
			}
		}
	}

	private Optional<ExternalAnalysisGroup> findMatchingGroup(String findingId) {
		// With overlapping groups, the first group in file order that contains the id wins.
		return groups.stream().filter(group -> group.contains(findingId)).findFirst();
	}
}
