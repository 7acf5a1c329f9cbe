package com.melnevo.index.configuration.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.io.ProcessUtils.ExecutionResult;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of a JavaScript linter running on Node.js (such as ESLint or TSLint). The rules are
 * read from a bundled text file with lines {@code <rule-id>=<description>}, their groups from a
 * bundled text file with lines {@code <rule-id>=<category>}; rules without category are put in
 * the group "other". Empty lines and lines starting with '#' are ignored.
 */
public class NodeJsLinterConfiguration extends ToolConfigurationBase {

	/** Group of the rules without category. */
	private static final String OTHER_GROUP = "other";

	/** Constructor. */
	protected NodeJsLinterConfiguration(EAnalysisTool tool, String categoryName, String analysisGroupSuffix,
			String rulesFile, String categoriesFile) throws ProjectConfigurationException {
		super(tool, categoryName, analysisGroupSuffix);
		// Only rules in the rules file become findings; ids that appear only in the categories
		// file are ignored.
		Map<String, String> descriptions = readResourceMap(rulesFile);
		Map<String, String> categories = readResourceMap(categoriesFile);
		// Registration follows HashMap iteration order, not the order of the lines in the file.
		for (Map.Entry<String, String> rule : descriptions.entrySet()) {
			String ruleId = rule.getKey();
			String group = categories.getOrDefault(ruleId, OTHER_GROUP);
			// getFindingEnablement is called from this constructor, so subclass overrides run
			// before the subclass's own instance fields are initialized.
			registerFinding(new FindingDescriptor(ruleId, tool, EnumSet.of(ELanguage.JAVASCRIPT),
					getFindingEnablement(ruleId), rule.getValue()), getGroup(group), ruleId);
		}
	}

	/** Returns the default enablement of the rule's finding; YELLOW unless overridden. */
	protected EFindingEnablement getFindingEnablement(String ruleId) {
		return EFindingEnablement.YELLOW;
	}

	/**
	 * Checks that the linter can be run by calling it with "--version" and testing the result.
	 *
	 * @param command
	 *            the command used if no executable path is configured.
	 * @param executablePath
	 *            the configured executable, may be empty.
	 * @param resultCheck
	 *            returns whether the result shows a working linter.
	 */
	protected void checkLinterAvailable(String command, String executablePath,
			Predicate<ExecutionResult> resultCheck) throws ProjectConfigurationException {
		if (!StringUtils.isEmpty(executablePath)) {
			command = executablePath;
		}
		try {
			// ProcessBuilder passes the path as a single argument without a shell, so spaces in it
			// need no quoting.
			if (resultCheck.test(ProcessUtils.execute(new ProcessBuilder(command, "--version"), null))) {
				return;
			}
		} catch (IOException e) {
			// Reached when the process cannot be started. A process that runs but fails the check
			// ends in the "not available" exception below.
			throw new ProjectConfigurationException(
					tool.getName() + " could not be executed (" + command + "): " + e.getMessage(), e);
		}
		throw new ProjectConfigurationException(tool.getName() + " is not available (" + command + ").");
	}

	/** Reads a bundled text file with lines of the form key=value. */
	private static Map<String, String> readResourceMap(String path) throws ProjectConfigurationException {
		Map<String, String> result = new HashMap<>();
		try {
			String content = FileSystemUtils
					.readFileUTF8(BundleContext.getInstance().getResourceManager().getResourceAsFile(path));
			for (String line : StringUtils.splitLinesAsList(content)) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				// Splits at the first '=' only: "a=b=c" gives key "a" and value "b=c", and a line
				// without '=' gets an empty value. Later duplicates of a key replace earlier ones.
				String[] parts = line.split("=", 2);
				result.put(parts[0].trim(), parts.length > 1 ? parts[1].trim() : "");
			}
		} catch (IOException e) {
			throw new ProjectConfigurationException(e);
		}
		return result;
	}
}
