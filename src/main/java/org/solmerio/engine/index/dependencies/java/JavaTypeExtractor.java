/*
 * Reports exactly one type per Java file: the fully qualified class name derived from its uniform
 * path and content.
 */
package org.solmerio.engine.index.dependencies.java;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.engine.java.library.JavaLibrary;

/**
 * Java type extractor implementation.
 */
public class JavaTypeExtractor implements ITypeExtractor {

	@Override
	public List<String> extractTypes(String uniformPath, String content) throws SolmeRioException {
		return Collections.singletonList(JavaLibrary.getFQClassName(uniformPath, content));
	}

}
