package org.solmerio.engine.index.dependencies.magik;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Extracts the module type and module dependencies of a Magik module definition ({@value #MODULE_DEFINITION_NAME}):
 * the first word of the first line (that is neither empty nor a comment) names the module, the first word of each
 * line between "requires" and "end" a required module.
 */
public class MagikModuleDefinitionExtractor extends DependencyExtractorBase implements ITypeExtractor {

	/** The file name of module definitions. */
	public static final String MODULE_DEFINITION_NAME = "module.def";

	/** Returns whether the file is a module definition. */
	public static boolean isModuleDefinition(String uniformPath) {
		// The file name must equal "module.def" exactly, case included.
		return UniformPathUtils.getElementName(uniformPath).equals(MODULE_DEFINITION_NAME);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> extractTypes(String uniformPath, String content) {
		List<TextRegionLocation> entries = parse(uniformPath, content);
		if (entries.isEmpty()) {
			return Collections.emptyList();
		}
		// The first entry is always the module name, and the requirements follow it.
		return Collections.singletonList(getText(content, entries.get(0)));
	}

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		String content = tokenElementInfo.getText();
		List<TextRegionLocation> entries = parse(uniformPath, content);
		if (entries.isEmpty()) {
			return Collections.emptyList();
		}
		ListMap<String, TextRegionLocation> dependencies = new ListMap<>();
		// The first entry names the module itself, so it is skipped as a dependency.
		for (TextRegionLocation requirement : entries.subList(1, entries.size())) {
			String module = getText(content, requirement);
			// A module that is not a known type is kept only when third-party dependencies are
			// included.
			if (includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(module)) {
				dependencies.add(module, requirement);
			}
		}
		return Collections.singletonList(new TypeDependencies(getText(content, entries.get(0)), dependencies));
	}

	/** Returns the text of the content at the location. */
	private static String getText(String content, TextRegionLocation location) {
		// The end offset is inclusive, hence the +1.
		return content.substring(location.getRawStartOffset(), location.getRawEndOffset() + 1);
	}

	/**
	 * Returns the locations of the module name (first) and the required modules, or an empty list if the content
	 * names no module.
	 */
	private static List<TextRegionLocation> parse(String uniformPath, String content) {
		List<TextRegionLocation> entries = new ArrayList<>();
		boolean inRequires = false;
		int offset = 0;
		// The limit -1 keeps trailing empty lines, so the line indexes stay in step with the
		// content.
		String[] lines = content.split("\n", -1);
		// The offset advances in the loop update, so skipped lines are counted too. The +1
		// accounts for the "\n" removed by split.
		for (int i = 0; i < lines.length; offset += lines[i].length() + 1, i++) {
			String line = lines[i].trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String word = line.split("\\s+")[0];
			// The first non-comment line names the module, whatever its word. Inside a requires
			// block every line except "end" is a requirement. For "m\nrequires\n a\n b\nend" the
			// entries are m, a and b.
			if (entries.isEmpty() || inRequires && !word.equals("end")) {
				// The word is searched in the untrimmed line to get its real offset. Only
				// whitespace precedes it, so the first occurrence is the word itself.
				int start = offset + lines[i].indexOf(word);
				entries.add(new TextRegionLocation(uniformPath, uniformPath, start, start + word.length() - 1, i + 1,
						i + 1));
			} else {
				// Any other line sets or clears the requires state: "requires" opens the block and
				// "end" or any other word closes it.
				inRequires = word.equals("requires");
			}
		}
		return entries;
	}
}
