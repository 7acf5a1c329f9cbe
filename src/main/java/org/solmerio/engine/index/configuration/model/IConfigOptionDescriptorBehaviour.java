package org.solmerio.engine.index.configuration.model;

/**
 * Defines where the value of a configuration option comes from and where it
 * is stored. Behaviours that describe an option on their own (name, type,
 * value) override the corresponding default methods.
 */
public interface IConfigOptionDescriptorBehaviour {

	/** Returns the default value. */
	Object obtainDefaultValue();

	/** Stores the (parsed) value. */
	void storeValue(Object value);

	/** Returns the simplified name of the value type. */
	String getTypeName();

	/** Returns the option name, or null if the behaviour does not know it. */
	default String getName() {
		return null;
	}

	/** Returns the value type, or null if the behaviour does not know it. */
	default Class<?> getType() {
		return null;
	}

	/** Returns the current value; by default the default value. */
	default Object getValue() {
		// Behaviours that keep a value apart from the default must override this. Otherwise the
		// value always equals the default.
		return obtainDefaultValue();
	}

	/** Creates a descriptor for the option. Only supported by self-describing behaviours. */
	default ConfigOptionDescriptorBase wrapIntoConfigOptionDescriptor() {
		// Self-describing behaviours must override this. For all others, the descriptor is built
		// elsewhere.
		throw new UnsupportedOperationException(getClass().getName() + " does not describe an option on its own.");
	}
}
