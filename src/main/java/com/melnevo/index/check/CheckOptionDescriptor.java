/*
 * Adapts a check framework CheckOption to the configuration model. Name, type, default and
 * description are read from the wrapped option. The configured value is held locally after
 * storeValue casts it to the option's type. wrapIntoConfigOptionDescriptor picks a concrete
 * descriptor class from that type and passes this adapter in, so the descriptor reads and writes
 * values through it. The multiline flag is checked against the type before any descriptor is
 * built.
 */
package com.melnevo.index.check;

import eu.galriro.check.framework.core.option.CheckOption;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.BooleanOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour;
import org.solmerio.engine.index.configuration.model.NumberOptionDescriptor;
import org.solmerio.engine.index.configuration.model.NumericThresholds;
import org.solmerio.engine.index.configuration.model.NumericThresholdsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringListOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringOptionDescriptor;
import org.solmerio.engine.index.configuration.model.StringSetOptionDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Wraps the ccsm's {@link CheckOption} by implementing the
 * {@link IConfigOptionDescriptorBehaviour} interface.
 */
public class CheckOptionDescriptor<T> implements IConfigOptionDescriptorBehaviour {

	/** Option types for which multiline editing is not allowed. */
	private static final Set<Class<?>> TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT = CollectionUtils.asHashSet(Boolean.class,
			Integer.class, Long.class, NumericThresholds.class);

	/** Stores the value for this option. Set by {@link #storeValue(Object)}. */
	private T value = null;

	/** Wrapped option. */
	private final CheckOption<T> option;

	/** Constructor. */
	public CheckOptionDescriptor(CheckOption<T> option) {
		// Failing here on null lets every later method dereference option without checks.
		CCSMAssert.isNotNull(option);
		this.option = option;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return option.getName();
	}

	/** {@inheritDoc} */
	@Override
	public Class<T> getType() {
		return option.getType();
	}

	/** {@inheritDoc} */
	@Override
	public String getTypeName() {
		// Yields the class's simple name, e.g. "Integer" for Integer.class or "NumericThresholds".
		return getType().getSimpleName();
	}

	/** {@inheritDoc} */
	@Override
	public Object obtainDefaultValue() {
		return option.getDefaultValue();
	}

	/**
	 * Store the given value.
	 *
	 * @see org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour#storeValue(java.lang.Object)
	 */
	@Override
	public void storeValue(Object value) {
		// Class.cast throws ClassCastException when the value is not an instance of the option's
		// type, and it lets null through, which clears the stored value.
		this.value = getType().cast(value);
	}

	/**
	 * Get the value stored by {@link #storeValue(Object)}.
	 *
	 * @see org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour#getValue()
	 */
	@Override
	public T getValue() {
		// Stays null until storeValue is first called.
		return value;
	}

	/**
	 * Wrap into a ConfigOptionDescriptor matching the option's type, e.g. a
	 * {@link StringOptionDescriptor} if getType returns {@link String}.
	 *
	 * @see org.solmerio.engine.index.configuration.model.IConfigOptionDescriptorBehaviour#wrapIntoConfigOptionDescriptor()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public ConfigOptionDescriptorBase wrapIntoConfigOptionDescriptor() {
		Class<T> type = getType();
		// Runs before the type dispatch, so a Boolean, Integer, Long or NumericThresholds option
		// marked multiline fails here before any descriptor is created.
		assertValidMultilineSupportUsage(type);

		// Class identity comparison matches only the exact type, so these branches are tried in
		// order and the first match wins.
		if (type == Boolean.class) {
			return new BooleanOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (type == Integer.class) {
			// The method reference parses edited text into the option's numeric type, e.g. "42"
			// becomes Integer 42.
			return new NumberOptionDescriptor(option.getName(), option.getDescription(), this, Integer::valueOf);
		} else if (type == Long.class) {
			return new NumberOptionDescriptor(option.getName(), option.getDescription(), this, Long::valueOf);
		} else if (type == String.class) {
			// Only the String, List and Set descriptors receive the multiline flag; the other
			// types are kept single-line by the earlier assertion.
			return new StringOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		} else if (type == NumericThresholds.class) {
			return new NumericThresholdsOptionDescriptor(option.getName(), option.getDescription(), this);
		} else if (List.class.isAssignableFrom(type)) {
			// isAssignableFrom accepts any List type, e.g. ArrayList.class, and the element type
			// is not checked here.
			return new StringListOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		} else if (Set.class.isAssignableFrom(type)) {
			return new StringSetOptionDescriptor(option.getName(), option.getDescription(), option.isMultilineText(),
					this);
		}
		// Reached for any other type, e.g. Double.class or Map.class.
		throw new AssertionError("Unsupported option type: " + type);
	}

	/**
	 * Asserts that multiline editing is not enabled for unsupported types.
	 */
	private void assertValidMultilineSupportUsage(Class<T> type) throws AssertionError {
		// For example, an Integer option with isMultilineText true fails. A String option with
		// isMultilineText true passes because String is not in the set.
		CCSMAssert.isFalse(option.isMultilineText() && TYPES_WITHOUT_MULTILINE_EDIT_SUPPORT.contains(type),
				"Multiline editing not supported for option with type " + type.getSimpleName());
	}
}
