package org.solmerio.engine.persistence.index.keyed.query.engine;

import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;

/**
 * A compilation context that uses an {@link IKeyedObjectDescriber} to resolve attribute keys and types.
 */
public class DescriberCompilationContext<T> extends CompilationContextBase<T> {

	private final IKeyedObjectDescriber<T> describer;

	/** Creates a new {@link DescriberCompilationContext} that resolves attributes using the given describer. */
	public DescriberCompilationContext(IKeyedObjectDescriber<T> describer) {
		this.describer = describer;
	}

	@Override
	public EKeyedObjectType getAttributeType(String attribute) {
		return describer.getType(attribute);
	}

	@Override
	public Function<T, String> getAttributeAccessor(String attribute, String comparisonValue) {
		// The accessor depends only on the attribute; comparisonValue is not passed on, so every
		// comparison on one attribute gets the same accessor.
		return describer.getValueAccessor(attribute);
	}

}
