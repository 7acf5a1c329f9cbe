package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Descriptor for an option holding a set of strings. Fields of type
 * {@link EnumSet} are supported, too: their values are the constant names.
 */
public class StringSetOptionDescriptor extends CollectionOptionDescriptorBase<Set<String>> {

	/** The field (null for descriptors with a custom behaviour). */
	private final transient Field field;

	/** The element type if the field is an {@link EnumSet} (null otherwise). */
	@SuppressWarnings("rawtypes")
	private final transient Class<? extends Enum> enumType;

	/** Constructor. */
	public StringSetOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field, "Set");
		this.field = field;
		this.enumType = determineEnumType(field);
	}

	/** Constructor. */
	public StringSetOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
		this.field = null;
		this.enumType = null;
	}

	/** Returns the element type of an {@link EnumSet} field or null. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Class<? extends Enum> determineEnumType(Field field) {
		// Returns null for non-EnumSet fields and for raw EnumSet declarations without a type
		// argument. These are handled as plain string sets.
		if (!EnumSet.class.isAssignableFrom(field.getType())
				|| !(field.getGenericType() instanceof ParameterizedType)) {
			return null;
		}
		// The single type argument is the element class, e.g. EnumSet<ELanguage> gives ELanguage.
		return (Class<? extends Enum>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
	}

	/** For enum sets, returns the constant names joined by commas; otherwise as in the base class. */
	@Override
	public Object obtainDefaultValue() {
		if (enumType == null) {
			return super.obtainDefaultValue();
		}
		try {
			List<String> names = new ArrayList<>();
			// The current field value of the owning object is the default. An EnumSet iterates in
			// ordinal order, so constants A and B give "A,B".
			for (Object value : (Collection<?>) field.get(getObjectInstance())) {
				names.add(((Enum<?>) value).name());
			}
			return StringUtils.concat(names, ",");
		} catch (IllegalAccessException e) {
			// Access failures count as programming errors, not as configuration errors.
			throw new AssertionError("Could not retrieve default value: " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected Set<String> convertFromList(List<String> values) {
		if (enumType == null) {
			// Keeps the first occurrence of each value in input order and drops duplicates.
			return new LinkedHashSet<>(values);
		}
		EnumSet result = EnumSet.noneOf((Class) enumType);
		for (String value : values) {
			// Names are trimmed but matched case-sensitively by Enum.valueOf. An unknown name
			// throws IllegalArgumentException.
			result.add(Enum.valueOf((Class) enumType, value.trim()));
		}
		return result;
	}
}
