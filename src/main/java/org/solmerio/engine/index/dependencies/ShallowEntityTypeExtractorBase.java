/*
 * Parses file content into top-level shallow entities for one fixed language and hands them to
 * subclasses, which pick out the type names; the uniform path argument is not used here.
 */
package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.shallowparser.SolmeRioShallowParserUtils;

/**
 * Base class for extracting types from shallow entities
 */
public abstract class ShallowEntityTypeExtractorBase implements ITypeExtractor {

	/** The language */
	private final ELanguage language;

	/** Constructor */
	protected ShallowEntityTypeExtractorBase(ELanguage language) {
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> extractTypes(String uniformPath, String content)
			throws SolmeRioException {
		// The language fixed at construction selects both the token scanner and the shallow
		// parser, so one instance handles only that language.
		List<ShallowEntity> entities = SolmeRioShallowParserUtils.createParser(
				language).parseTopLevel(
				ScannerUtils.getTokens(content, language));
		return extractTypes(entities);
	}

	/** Extracts type names from the given entities */
	protected abstract List<String> extractTypes(List<ShallowEntity> entities);
}
