package com.melnevo.index.configuration.tools;

import com.melnevo.index.BundleContext;
import com.melnevo.index.configuration.ToolConfigurationBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of anomalies for ABAP Code Inspector.
 */
public class CodeInspectorConfiguration extends ToolConfigurationBase {

	/** Pattern for Code Inspector message files. */
	private static final Pattern CODE_INSPECTOR_MESSAGE_FILES_PATTERN = Pattern
			.compile(".*/code-inspector/sci_messages.*\\.csv");

	/**
	 * The relative location of the Code Inspector patterns file. Relative to
	 * the resource directory.
	 */
	private static final String CODE_INSPECTOR_ENABLEMENT_FILE = "code-inspector/sci_enablement.patterns";

	/**
	 * Mapping from {@link EFindingEnablement} to the rule ID patterns read from
	 * the enablement file.
	 */
	private final Map<EFindingEnablement, PatternList> ruleEnablementPatterns;

	/** The parsed rules. */
	private final Set<CodeInspectorRule> rules = new HashSet<>();

	/** Constructor. */
	public CodeInspectorConfiguration() throws ProjectConfigurationException {
		// A null suffix means Code Inspector group names carry no suffix.
		super(EAnalysisTool.CODE_INSPECTOR, "Code Inspector", null);

		try {
			// Patterns must be loaded before any rule registers, because registerAsFinding reads
			// them through getEnablement.
			ruleEnablementPatterns = getRuleEnablementRegexes();
			for (File rulesFile : getRulesFiles()) {
				parseRulesFileAndAddToRules(rulesFile);
			}
		} catch (IOException e) {
			// IO failures from the enablement file or any message file abort construction.
			throw new ProjectConfigurationException(e);
		}

		// Registration runs only after all files are parsed. A rule ID found in several files is
		// registered once, from the first file in sorted order, since HashSet.add keeps the
		// existing element.
		for (CodeInspectorRule rule : rules) {
			rule.registerAsFinding();
		}
	}

	/**
	 * Returns all Code Inspector message files below the resource directory.
	 * Since rules are kept in a set, a rule ID occurring in several files is
	 * only registered once.
	 */
	private static List<File> getRulesFiles() {
		// Message files are searched under the bundle location's "resources" directory.
		File resourcesDir = new File(BundleContext.getInstance().getBundleInfo().getLocation(), "resources");

		List<File> rulesFiles = FileSystemUtils.listFilesRecursively(resourcesDir, new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				// Separators are normalized so the '/'-based pattern also matches Windows paths.
				String absolutePath = FileSystemUtils.normalizeSeparators(pathname.getAbsolutePath());
				return CODE_INSPECTOR_MESSAGE_FILES_PATTERN.matcher(absolutePath).matches();
			}
		});

		// sort by file name to generate deterministic results independent of
		// OS
		Collections.sort(rulesFiles);
		return rulesFiles;
	}

	/** Parses the given rules file and adds its rules. */
	private void parseRulesFileAndAddToRules(File rulesFile) throws IOException {
		String[] lines = StringUtils.splitLines(FileSystemUtils.readFileUTF8(rulesFile));

		// Starts at 1 to skip the header line. Every data line needs at least 11 ';'-separated
		// fields; columns 3, 9 and 10 hold category, rule ID and text.
		for (int index = 1; index < lines.length; index++) {
			String[] columns = lines[index].split(";");

			String category = unquote(columns[3]);
			if (StringUtils.isEmpty(category)) {
				// Lines without category are skipped
				continue;
			}

			String ruleId = unquote(columns[9]);
			String text = unquote(columns[10]);

			rules.add(new CodeInspectorRule(ruleId, category, text));
		}
	}

	/** Initializes the enablement pattern map. */
	private static Map<EFindingEnablement, PatternList> getRuleEnablementRegexes() throws IOException {
		Map<EFindingEnablement, PatternList> result = new HashMap<>();

		ListMap<String, String> properties = PropertyUtils.parseCqProperties(
				BundleContext.getInstance().getResourceManager().getResourceAsFile(CODE_INSPECTOR_ENABLEMENT_FILE));

		for (String key : properties.getKeys()) {
			// The key is the EFindingEnablement literal
			EFindingEnablement enablement = EnumUtils.valueOf(EFindingEnablement.class, key);

			PatternList patternList = new PatternList();
			// Each key's values are compiled as regexes; an invalid regex throws here.
			List<String> regexes = properties.getCollection(key);
			for (String regex : regexes) {
				patternList.add(Pattern.compile(regex));
			}

			result.put(enablement, patternList);
		}
		return result;
	}

	/**
	 * Returns the default enablement for the given problem id matching
	 * {@link EFindingEnablement#YELLOW} as default.<br>
	 * <br>
	 * Algorithm outline:<br>
	 * Test the patterns of enablement sets. First tries all OFF patterns,
	 * second all RED patterns. If none match the enablement is YELLOW.
	 */
	private static EFindingEnablement getEnablement(String ruleId,
			Map<EFindingEnablement, PatternList> ruleEnablement) {
		// OFF is tested before RED, so an ID matching both is OFF. The enablement file must define
		// both OFF and RED, or get returns null.
		if (ruleEnablement.get(EFindingEnablement.OFF).matchesAny(ruleId)) {
			return EFindingEnablement.OFF;
		} else if (ruleEnablement.get(EFindingEnablement.RED).matchesAny(ruleId)) {
			return EFindingEnablement.RED;
		}

		return EFindingEnablement.YELLOW;
	}

	/**
	 * Removes the quotation from beginning and end of the given String and
	 * removes the additional quotation of every quotation mark.
	 */
	private static String unquote(String string) {
		// CSV files from Code Inspector use outer quotation marks and inner
		// quotation marks are escaped with an additional quotation
		string = StringUtils.stripPrefix(string, "\"");
		string = StringUtils.stripSuffix(string, "\"");
		// Example: "say ""hi""" with outer quotes becomes say "hi".
		string = string.replaceAll("\"\"", "\"");
		return string;
	}

	/** Represents a single Code Inspector rule. */
	private class CodeInspectorRule {

		/** The rule ID. */
		private final String ruleId;

		/** The category. */
		private final String category;

		/** The rule message. */
		private final String message;

		/** Constructor. */
		public CodeInspectorRule(String ruleId, String category, String message) {
			this.ruleId = ruleId;
			this.category = category;
			this.message = message;
		}

		/** Registers this rule as finding. */
		public void registerAsFinding() {
			// Example: message "Unused\n  variable" with ID "X1" gives "Unused variable (X1)".
			String findingName = message + " (" + ruleId + ")";
			// The Message contains line breaks and other whitespaces
			findingName = findingName.trim().replaceAll("\\s+", " ");

			FindingDescriptor finding = new FindingDescriptor(
					findingName,
					EAnalysisTool.CODE_INSPECTOR,
					EnumSet.of(ELanguage.ABAP),
					getEnablement(ruleId, ruleEnablementPatterns),
					message);
			finding.setPropertyDescription("Rule ID", "The Code Inspector rule ID.");

			// The rule ID is the unique findings group name, while the category selects the
			// analysis group.
			registerFinding(finding, getGroup("Code Inspector: " + category), ruleId);
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Hash and equality use the rule ID only, so rules differing only in category or
			// message are treated as duplicates.
			return ruleId.hashCode();
		}

		/**
		 * Two objects are equal if both are of the same type and have the same
		 * rule ID.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CodeInspectorRule) {
				return ruleId.equals(((CodeInspectorRule) obj).ruleId);
			}

			return false;
		}
	}
}
