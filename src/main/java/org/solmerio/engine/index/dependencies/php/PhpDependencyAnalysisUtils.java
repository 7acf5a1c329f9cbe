package org.solmerio.engine.index.dependencies.php;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helpers for PHP names.
 */
public class PhpDependencyAnalysisUtils {

	/** Separator of PHP namespaces. */
	private static final String NAMESPACE_SEPARATOR = "\\";

	/** Returns the name qualified with the namespace (without leading separator). */
	public static String toQualifiedName(String namespace, String name) {
		String strippedName = StringUtils.stripPrefix(name, NAMESPACE_SEPARATOR);
		if (StringUtils.isEmpty(namespace)) {
			return strippedName;
		}
		// For example, namespace "\A\B\" and name "\C" give "A\B\C".
		return StringUtils.stripSuffix(StringUtils.stripPrefix(namespace, NAMESPACE_SEPARATOR), NAMESPACE_SEPARATOR)
				+ NAMESPACE_SEPARATOR + strippedName;
	}
}
