package org.solmerio.engine.index.configuration.model;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.lang.reflect.Field;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Descriptor for a single option of a configuration.
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase
		implements WriteToFieldDescriptorBehaviour.IObjectInstanceRetriever {

	/** Behaviour object. */
	@XStreamOmitField
	private IConfigOptionDescriptorBehaviour behaviour;

	/** The default value. */
	protected Object defaultValue;

	/**
	 * The type of the exposed (i.e. annotated) field. Generally, this is a
	 * simplified type name.
	 */
	private final String type;

	/**
	 * The simplified type name of the all collection types supported by this
	 * descriptor. The actual type of the field may be more specific.
	 * <p>
	 * May be null.
	 */
	private final String collectionType;

	/**
	 * Indicates whether this option wants a specialized multiline text
	 * representation in the UI. Generally, that it wants to have a more complex
	 * content in string form. Only applies to certain types of fields in
	 * theory (i.e. Strings and Collection<String>).
	 */
	private final boolean multilineText;

	/**
	 * Indicates whether changing this config option requires an explicit
	 * re-analysis.
	 */
	private boolean changeRequiresReAnalysis;

	/** The option value validator. May be NULL. */
	@XStreamOmitField
	private final Class<? extends IOptionValueValidator> validatorClass;

	/**
	 * Constructor using an additional data source for details shown in the UI.
	 */
	protected ConfigOptionDescriptorBase(AConfigExposed annotation, Field field) {
		// Non-collection options carry no collection type.
		this(annotation, field, null);
	}

	/**
	 * Constructor using an additional data source for details shown in the UI.
	 */
	protected ConfigOptionDescriptorBase(AConfigExposed annotation, Field field, String collectionType) {
		this(annotation.name(), annotation.description(), annotation.validator(), annotation.visibility(),
				annotation.multilineText(), annotation.changeRequiresReAnalysis(), field, collectionType);
	}

	/** Constructor. */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends IOptionValueValidator> validatorClass, EConfigVisibility visibility, boolean multilineText,
			boolean changeRequiresReAnalysis, Field field) {
		this(name, description, validatorClass, visibility, multilineText, changeRequiresReAnalysis, field, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param collectionType
	 *            The collection argument type. May be NULL.
	 */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends IOptionValueValidator> validatorClass, EConfigVisibility visibility, boolean multilineText,
			boolean changeRequiresReAnalysis, Field field, String collectionType) {
		super(name, description, visibility);

		this.validatorClass = validatorClass;
		// The behaviour writes into the field of the object returned by getObjectInstance, which
		// stays null until setConfiguration runs.
		this.behaviour = new WriteToFieldDescriptorBehaviour(field, this);

		// The type name comes from the behaviour, so it must be created first.
		this.type = behaviour.getTypeName();

		this.collectionType = collectionType;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = changeRequiresReAnalysis;
	}

	/** Constructor with pluggable behaviour. */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, EConfigVisibility.DEFAULT);
		// Using the interface itself means no validation, as for the annotation default.
		this.validatorClass = IOptionValueValidator.class;

		this.behaviour = behaviour;
		this.type = behaviour.getTypeName();
		this.collectionType = null;
		this.multilineText = multilineText;
	}

	/** Returns retrieved object whose value to set. This is the owning configuration. */
	@Override
	public Object getObjectInstance() {
		// This is null until the option is attached via setConfiguration.
		return getConfiguration();
	}

	/** {@inheritDoc} */
	@Override
	/* package */ void setConfiguration(ConfigurationBase configuration) {
		super.setConfiguration(configuration);

		// This must follow super.setConfiguration so the behaviour can read the field from the
		// owning configuration. Subclasses may override obtainDefaultValue, for example to store a
		// string form.
		this.defaultValue = obtainDefaultValue();
	}

	/**
	 * Returns the default value as provided by the behaviour.
	 */
	public Object obtainDefaultValue() {
		return behaviour.obtainDefaultValue();

	}

	/** {@inheritDoc} */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		return true;
	}

	/** Sets the option value after validating it. */
	@Override
	public void setValue(String optionValue) throws ProjectConfigurationException {
		// The validator sees the raw string before parsing. If validation or parsing throws,
		// nothing is stored.
		validateValue(optionValue);

		storeValue(parseValue(optionValue));
	}

	/** Stores the given parsed value. */
	protected void storeValue(Object value) throws AssertionError {
		behaviour.storeValue(value);
	}

	/**
	 * Validates the given value. Throws if the value is invalid.
	 */
	private void validateValue(String optionValue) throws ProjectConfigurationException {
		// Null or an interface, including the annotation default IOptionValueValidator.class,
		// disables validation.
		if (validatorClass == null || validatorClass.isInterface()) {
			return;
		}

		try {
			// A fresh validator is created on each call and needs an accessible no-argument
			// constructor; otherwise the assertion fails.
			validatorClass.newInstance().validate(optionValue);
		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Could not create validator class " + validatorClass + ": " + e.getMessage());
		}

	}

	/** Sets the default value. */
	public void setDefaultValue(String optionValue) throws ProjectConfigurationException {
		// Defaults are parsed but not passed to the validator.
		this.defaultValue = parseValue(optionValue);
	}

	/**
	 * Parses the string value into the correct type.
	 */
	protected abstract Object parseValue(String optionValue) throws ProjectConfigurationException;

}
