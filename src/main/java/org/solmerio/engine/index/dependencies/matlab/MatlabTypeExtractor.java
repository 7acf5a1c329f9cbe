/*
 * Derives the declared type of a Matlab file from its path alone and ignores the content: the
 * path's element name, run through a strip of the ".m" suffix, becomes the single declared type.
 */
package org.solmerio.engine.index.dependencies.matlab;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link ITypeExtractor} for Matlab. */
public class MatlabTypeExtractor implements ITypeExtractor {

	/** {@inheritDoc} */
	@Override
	public List<String> extractTypes(String uniformPath, String content) {
		String name = getFunctionName(uniformPath);
		// A null name yields an empty list rather than a singleton list holding null.
		if (name == null) {
			return CollectionUtils.emptyList();
		}
		return Collections.singletonList(name);
	}

	/** Determines the function name to use as declared type. */
	private static String getFunctionName(String uniformPath) {
		String filename = UniformPathUtils.getElementName(uniformPath);
		return StringUtils.stripSuffix(filename, ".m");
	}
}
