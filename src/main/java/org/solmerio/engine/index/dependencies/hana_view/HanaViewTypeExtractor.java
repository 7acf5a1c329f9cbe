package org.solmerio.engine.index.dependencies.hana_view;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ITypeExtractor;

/**
 * Extracts the Hana view artifact.
 */
public class HanaViewTypeExtractor implements ITypeExtractor {

	@Override
	public List<String> extractTypes(String uniformPath, String content) throws SolmeRioException {
		// the type name is derived from the uniform path of the Hana view
		String typeName = HanaViewDependenciesUtils.uniformPathToTypeName(uniformPath);
		// A null type name yields an empty list, never a list containing null.
		if (typeName != null) {
			return Arrays.asList(typeName);
		}

		return Collections.emptyList();
	}
}
