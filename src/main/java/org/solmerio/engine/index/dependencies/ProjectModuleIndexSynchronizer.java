package org.solmerio.engine.index.dependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Keeps the {@link ProjectModuleIndex} in sync with the project module files (see
 * {@link DependencyAnalysisFactory#isProjectModule(String)}) of the content index. A module is named by the uniform
 * path of its file; its source files are the compiled files, its references the referenced project files (both given
 * relative to the module file).
 */
@ASolmeRioProcessor(description = "Updates the project module index from the project files of the content index.")
public class ProjectModuleIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** Pattern of compiled source files. */
	private static final Pattern COMPILE_PATTERN = Pattern.compile("<Compile\\s+Include\\s*=\\s*\"([^\"]+)\"");

	/** Pattern of referenced projects. */
	private static final Pattern REFERENCE_PATTERN = Pattern
			.compile("<ProjectReference\\s+Include\\s*=\\s*\"([^\"]+)\"");

	/** The index to update. */
	@ASolmeRioFieldParameter(parameter = ProjectModuleIndex.INDEX_NAME, attribute = "rw-index", description = "The project module index.")
	public ProjectModuleIndex projectModuleIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws StorageException {
		List<String> deleted = new ArrayList<>();
		for (String path : contentDelta.getDeletedKeysAsStrings()) {
			if (DependencyAnalysisFactory.isProjectModule(path)) {
				deleted.add(path);
			}
		}
		// Only project module files are removed. Other deleted paths never got an entry in this
		// index.
		projectModuleIndex.removeValues(deleted);

		List<String> changed = new ArrayList<>();
		for (String path : contentDelta.getAddedOrChangedKeysAsStrings()) {
			if (DependencyAnalysisFactory.isProjectModule(path)) {
				changed.add(path);
			}
		}
		PairList<String, ProjectModule> modules = new PairList<>();
		// The loop indexes infos and changed with the same i, so it relies on one entry per
		// requested path, in request order.
		List<TokenElementInfo> infos = contentIndex.getValues(changed);
		for (int i = 0; i < changed.size(); i++) {
			// A changed module file with no content entry or no text is skipped and gets no new
			// module.
			if (infos.get(i) != null && infos.get(i).getText() != null) {
				String path = changed.get(i);
				String text = infos.get(i).getText();
				// The uniform path of the module file is both the index key and the module name.
				modules.add(path, new ProjectModule(path, resolveIncludes(path, text, COMPILE_PATTERN),
						resolveIncludes(path, text, REFERENCE_PATTERN)));
			}
		}
		projectModuleIndex.setValues(modules);
		return null;
	}

	/** Returns the uniform paths of the files matched by the pattern (relative to the module file). */
	private static List<String> resolveIncludes(String modulePath, String text, Pattern pattern) {
		List<String> paths = new ArrayList<>();
		// Matches only a double-quoted Include that directly follows the element name. Every match
		// is kept in order of appearance, duplicates included.
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			paths.add(UniformPathUtils.resolveRelativePath(modulePath, matcher.group(1)));
		}
		return paths;
	}
}
