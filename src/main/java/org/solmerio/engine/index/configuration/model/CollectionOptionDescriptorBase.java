package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for descriptor for collection-typed options.
 * <p>
 * Values are separated by commas and/or line breaks.
 * 
 * @param <T>
 *            The type of collection stored in this option.
 */
public abstract class CollectionOptionDescriptorBase<T extends Collection<String>> extends ConfigOptionDescriptorBase {

	/**
	 * The escape character lets a value contain this comma.
	 */
	private static final String VALUE_DELIMITER = ",";

	/** Constructor. */
	public CollectionOptionDescriptorBase(AConfigExposed annotation, Field field, String type) {
		super(annotation, field, type);
	}

	/** Constructor. */
	public CollectionOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** {@inheritDoc} */
	@Override
	public Object obtainDefaultValue() {
		// Collection defaults are kept in their string form, not as the collection.
		return getValueAsString((T) super.obtainDefaultValue());
	}

	/** {@inheritDoc} */
	@Override
	public void setDefaultValue(String optionValue) throws ProjectConfigurationException {
		// Round-tripping through parseValue checks the input and normalises line breaks to commas,
		// e.g. "a,b" and "c" on two lines become "a,b,c".
		this.defaultValue = getValueAsString((T) parseValue(optionValue));
	}

	/** Converts the given list to a string. */
	private String getValueAsString(T value) {
		return StringUtils.concatWithEscapeCharacter(new ArrayList<>(value), VALUE_DELIMITER);
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		// Lines are split first, and then each line on commas, so both act as separators.
		List<String> lines = StringUtils.splitWithEscapeCharacter(optionValue, "\\n");

		List<String> results = new ArrayList<>();
		for (String line : lines) {
			List<String> result = StringUtils.splitWithEscapeCharacter(line, VALUE_DELIMITER);
			for (String string : result) {
				// Any empty entry fails the whole value, e.g. "a,,b".
				if (StringUtils.isEmpty(string)) {
					throw new ProjectConfigurationException(
							"Found duplicate comma (empty value) in list: " + optionValue);
				}
			}

			results.addAll(result);
		}

		// Order and duplicates are kept; what happens to duplicates is up to convertFromList.
		return convertFromList(results);
	}

	/** Converts the given list to the actual type. */
	protected abstract T convertFromList(List<String> values);

}
