package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.IShallowEntityVisitor;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;

/**
 * This class registers types defined in C# {@link ShallowEntity} objects. The
 * qualified name of a type is made up by the namespace it is defined in and
 * the name of the entity.
 */
public class CsTypeExtractor extends ShallowEntityTypeExtractorBase {

	/** Constructor. */
	public CsTypeExtractor() {
		super(ELanguage.CS);
	}

	/**
	 * Extracts all types declared in C# sources.
	 * <p>
	 * The types will be fully qualified and include the namespace they are
	 * declared in.
	 * </p>
	 */
	@Override
	protected List<String> extractTypes(List<ShallowEntity> entities) {
		List<String> types = new ArrayList<>();
		IShallowEntityVisitor visitor = new CsTypeVisitorBase(true) {
			@Override
			protected void visitType(ShallowEntity entity) {
				// Each visited type is stored together with its enclosing namespace. The list
				// keeps declaration order and any duplicates.
				types.add(toQualifiedName(getCurrentNamespace(), entity.getName()));
			}
		};
		ShallowEntity.traverse(entities, visitor);
		return types;
	}
}
