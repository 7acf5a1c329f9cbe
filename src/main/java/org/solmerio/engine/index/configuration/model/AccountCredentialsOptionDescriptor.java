package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Descriptor for an {@link AccountCredentials} option. The value is the name of
 * an account stored in the server options.
 */
public class AccountCredentialsOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Constructor. */
	public AccountCredentialsOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Returns the account identifier of the default credentials (or null). */
	@Override
	public Object obtainDefaultValue() {
		// A credentials default is reported as its account identifier, the same form parseValue
		// accepts. Other values pass through unchanged.
		Object value = super.obtainDefaultValue();
		if (value instanceof AccountCredentials) {
			return ((AccountCredentials) value).getAccountIdentifier();
		}
		return value;
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		// Null and blank input are rejected. Surrounding whitespace is trimmed before the account
		// name is stored.
		if (optionValue == null || optionValue.trim().isEmpty()) {
			throw new ProjectConfigurationException("No account given for option " + getName());
		}
		return new AccountCredentials(optionValue.trim());
	}
}
