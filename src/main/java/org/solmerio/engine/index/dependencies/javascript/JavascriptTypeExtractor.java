package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.FakeTypeExtractor;
import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;

/**
 * Type extractor for JavaScript: the types are the namespaces provided with the Google Closure Library
 * ({@code goog.provide('a.B')} or {@code goog.module('a.B')}); files providing none define the pseudo type of their
 * path (see {@link FakeTypeExtractor}).
 */
public class JavascriptTypeExtractor extends ShallowEntityTypeExtractorBase {

	/** Constructor. */
	public JavascriptTypeExtractor() {
		super(ELanguage.JAVASCRIPT);
	}

	/** {@inheritDoc} */
	@Override
	public List<String> extractTypes(String uniformPath, String content) throws SolmeRioException {
		List<String> types = super.extractTypes(uniformPath, content);
		if (types.isEmpty()) {
			// A file that provides no namespace still gets one type, the pseudo type of its path.
			return new FakeTypeExtractor().extractTypes(uniformPath, content);
		}
		return types;
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> extractTypes(List<ShallowEntity> entities) {
		List<String> types = new ArrayList<>();
		// Only the given entities are checked, not their children.
		for (ShallowEntity entity : entities) {
			if (entity.getType() == EShallowEntityType.META && entity.getName() != null
					&& (JavascriptDependencyExtractor.entitySubTypeStartsWith(entity, "goog.provide")
							|| JavascriptDependencyExtractor.entitySubTypeStartsWith(entity, "goog.module"))) {
				types.add(JavascriptDependencyExtractor.cleanStringToken(entity.getName()));
			}
		}
		return types;
	}
}
