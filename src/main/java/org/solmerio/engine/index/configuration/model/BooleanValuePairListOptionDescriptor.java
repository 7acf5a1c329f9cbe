package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Descriptor for a {@link PairList} option with boolean values. The value
 * consists of entries "key -> true|false" separated by commas or line breaks.
 */
public class BooleanValuePairListOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	public BooleanValuePairListOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Returns the default as string representation. */
	@Override
	public Object obtainDefaultValue() {
		// The default is given in the same text form parseValue reads, so it can be shown and
		// parsed back. A default that is not a PairList fails the cast.
		return StringValuePairListOptionDescriptor.toStringRepresentation((PairList<?, ?>) super.obtainDefaultValue());
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		PairList<String, String> pairs = StringValuePairListOptionDescriptor.parsePairs(optionValue, getName());
		PairList<String, Boolean> result = new PairList<>();
		for (int i = 0; i < pairs.size(); ++i) {
			// Pair order is kept. Every value must parse as a boolean, or the whole option fails.
			result.add(pairs.getFirst(i), BooleanOptionDescriptor.parseBoolean(pairs.getSecond(i), getName()));
		}
		return result;
	}
}
