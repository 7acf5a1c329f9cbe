package org.solmerio.engine.index.dependencies;

import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Type extractor that derives a single pseudo type name from the uniform path
 * (extension removed, dots replaced by underscores, slashes by dots).
 */
public class FakeTypeExtractor implements ITypeExtractor {

	/** {@inheritDoc} */
	@Override
	public List<String> extractTypes(String uniformPath, String content) {
		// Content is ignored. Example: "src/foo/Bar.java" becomes "src/foo/Bar", then
		// "src.foo.Bar".
		uniformPath = StringUtils.removeLastPart(uniformPath, '.');
		uniformPath = uniformPath.replace('.', '_');
		uniformPath = uniformPath.replace('/', '.');
		return Arrays.asList(new String[] { uniformPath });
	}
}
