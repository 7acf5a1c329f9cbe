/*
 * Follows non-absolute #include directives through basicTokenElementIndex, collecting every
 * included element it finds and the directories where a heuristic lookup matched. Callers call
 * resolveIncludes once per source file and afterwards read getIncludedElements and
 * getIncludeDirectories. Both collections build up across calls, so one instance gathers the
 * results for a whole run. Nesting is cut off by the depth given to the constructor.
 */
package com.melnevo.index.tools;

import eu.galriro.check.framework.preprocessor.c.CPreprocessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.CppIncludeLookup;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Tries to resolve relative includes in a file structure.
 */
public class RelativeIncludeResolver {

	private final BasicTokenElementIndex basicTokenElementIndex;
	private final int maximumInclusionDepth;

	/** Map of files that were relatively included along the way. */
	private final Map<String, BasicTokenElementInfo> relativeIncludes = new HashMap<String, BasicTokenElementInfo>();

	/** Include paths where relative "." includes were resolved. */
	private final Set<String> includeDirectories = new LinkedHashSet<>();

	private final CppIncludeLookup includeLookup;

	/**
	 * Constructor for the resolver
	 *
	 * @param basicTokenElementIndex
	 *            The {@link BasicTokenElementIndex} to use for resolution
	 * @param initialInclusionDepth
	 *            the maximum depth of nested includes to follow.
	 */
	public RelativeIncludeResolver(BasicTokenElementIndex basicTokenElementIndex, int initialInclusionDepth) {
		this.basicTokenElementIndex = basicTokenElementIndex;
		this.maximumInclusionDepth = initialInclusionDepth;
		this.includeLookup = new CppIncludeLookup(this.basicTokenElementIndex);
	}

	/**
	 * @return list of basic token element infos that were relatively included during
	 *         the resolver.
	 */
	public Collection<BasicTokenElementInfo> getIncludedElements() {
		return relativeIncludes.values();
	}

	/** Resolves relative include paths. */
	public void resolveIncludes(TokenElementInfo tokenElement,
			List<String> includedPaths) throws StorageException {
		// Absolute include paths are dropped, so only relative ones are combined with the
		// including file's path.
		List<String> relativeIncludedPaths = CollectionUtils.filter(includedPaths,
				path -> !FileSystemUtils.isAbsolutePath(path));
		resolveIncludes(tokenElement, relativeIncludedPaths, maximumInclusionDepth);
	}

	private void resolveIncludes(BasicTokenElementInfo tokenElement,
			List<String> includedPaths, int inclusionDepth) throws StorageException {
		// With a depth of 10, the top file is scanned at 10 and its includes at 9. A file reached
		// at depth 1 still has its own includes recorded, but those are never scanned.
		if (inclusionDepth <= 0) {
			return;
		}
		for (String line : StringUtils
				.splitLinesAsList(tokenElement.getText())) {
			// Lines whose trimmed text does not start with # are skipped before the regular
			// expression runs.
			if (!line.trim().startsWith("#")) {
				continue;
			}
			Matcher matcher = CPreprocessor.INCLUDE_PATTERN.matcher(line);
			if (matcher.find()) {
				resolveInclude(tokenElement, includedPaths, matcher.group(1),
						inclusionDepth);

			}
		}
	}

	private void resolveInclude(BasicTokenElementInfo tokenElement, List<String> includedPaths,
			String includedName, int inclusionDepth) throws StorageException {
		List<String> lookUpPaths = createLookUpPaths(tokenElement, includedName,
				includedPaths);

		// Candidates are tried in the order the local path, then each include path, then the
		// heuristic match; the first one found in the index wins.
		for (String lookUpPath : lookUpPaths) {
			// An already recorded candidate ends the search, so each file is scanned at most once
			// and include cycles stop here.
			if (relativeIncludes.containsKey(lookUpPath)) {
				break;
			}

			BasicTokenElementInfo includedTokenElement = basicTokenElementIndex.getValue(lookUpPath);
			if (includedTokenElement != null) {
				// The element is stored before recursing, so a file that includes itself again
				// hits the containsKey check.
				relativeIncludes.put(lookUpPath, includedTokenElement);
				// go down deeper
				resolveIncludes(includedTokenElement, includedPaths, inclusionDepth - 1);
				break;
			}
		}

	}

	private List<String> createLookUpPaths(BasicTokenElementInfo tokenElement,
			String includedName, List<String> includedPaths) {
		String basePath = tokenElement.getUniformPath();

		String localIncludePath = UniformPathUtils.resolveRelativePath(basePath, includedName);

		List<String> lookUpPaths = new ArrayList<>();
		lookUpPaths.add(localIncludePath);
		for (String includedPath : includedPaths) {
			String baseWithIncludePath = UniformPathUtils.resolveRelativePath(basePath, includedPath);
			lookUpPaths.add(UniformPathUtils.resolveRelativePath(baseWithIncludePath, includedName));
		}

		String heuristicIncludePath = includeLookup.heuristicallyResolveInclude(tokenElement,
				includedName);
		if (heuristicIncludePath != null) {
			lookUpPaths.add(heuristicIncludePath);
			// The directory is recorded as soon as the heuristic finds a match, even if an earlier
			// candidate wins the lookup; for example "lib/inc/x.h" with included name "x.h" adds
			// "lib/inc/".
			includeDirectories
					.add(StringUtils.stripSuffix(heuristicIncludePath, includedName));
		}

		return lookUpPaths;
	}

	/** Returns the include directories where relative "." includes were resolved. */
	public Set<String> getIncludeDirectories() {
		// This is the live insertion-ordered set, so it reflects every call made so far.
		return includeDirectories;
	}
}
