package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;

/** {@link ShallowEntityTypeExtractorBase} for PHP. */
public class PhpTypeExtractor extends ShallowEntityTypeExtractorBase {

	/** Constructor. */
	public PhpTypeExtractor() {
		super(ELanguage.PHP);
	}

	/**
	 * @returns a list of fully-qualified type identifiers that are declared.
	 */
	@Override
	protected List<String> extractTypes(List<ShallowEntity> entities) {
		// The visitor collects the fully qualified names of the declared types while traversing.
		TypeExtractingPhpShallowEntityVisitor visitor = new TypeExtractingPhpShallowEntityVisitor();
		ShallowEntity.traverse(entities, visitor);
		return visitor.getTypes();
	}
}
