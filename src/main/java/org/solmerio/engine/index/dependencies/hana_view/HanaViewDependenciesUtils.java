package org.solmerio.engine.index.dependencies.hana_view;

import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps the references of SAP HANA views (resource URIs of other views, ids of database tables) and the paths of view
 * files to type names. A view's type name is its name (the file name without extension, or the last part of its
 * resource URI).
 */
public class HanaViewDependenciesUtils {

	/** File extensions of HANA views. */
	private static final String[] VIEW_EXTENSIONS = { "calculationview", "attributeview", "analyticview",
			"hdbcalculationview" };

	/** Returns the type name of the view file, or null if the file is no view. */
	public static String uniformPathToTypeName(String uniformPath) {
		String extension = UniformPathUtils.getExtension(uniformPath);
		for (String viewExtension : VIEW_EXTENSIONS) {
			// The extension matches in any case. The suffix stripped is the extension as written
			// in the path, so "/a/V1.CalculationView" gives "V1".
			if (viewExtension.equalsIgnoreCase(extension)) {
				return StringUtils.stripSuffix(UniformPathUtils.getElementName(uniformPath), "." + extension);
			}
		}
		return null;
	}

	/** Returns the type name of a view referenced by its resource URI (e.g. "/pkg/calculationviews/NAME"). */
	public static String resourceUriToTypeName(String resourceUri) {
		// Only the last path segment is kept, so views with the same name in different packages
		// share one type name.
		return UniformPathUtils.getElementName(resourceUri.strip());
	}

	/**
	 * Returns the type name of a referenced database table. Tables are no views of the project, so they are third-party
	 * types: null unless third-party dependencies are included.
	 */
	public static String tableIdToTypeName(String tableId, boolean includeThirdPartyDependencies) {
		// A null or empty id gives null even when third-party dependencies are included.
		if (!includeThirdPartyDependencies || StringUtils.isEmpty(tableId)) {
			return null;
		}
		return tableId.strip();
	}
}
