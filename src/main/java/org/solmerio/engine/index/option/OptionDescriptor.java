package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Describes a registered option (name, class and settings) for clients. */
public class OptionDescriptor {

	/** The option name. */
	private final String name;

	/** The description. */
	private final String description;

	/** The option class (not serialized to clients). */
	private final transient Class<? extends IOption> optionClass;

	/** Whether several instances (distinguished by a selector) may be stored. */
	private final boolean multiOption;

	/** Whether the option is hidden from the generic option UI. */
	private final boolean hidden;

	/** The settings of the option. */
	private final List<OptionField> fields = new ArrayList<>();

	/** Constructor. */
	public OptionDescriptor(String name, String description, Class<? extends IOption> optionClass,
			boolean multiOption, boolean hidden) {
		this.name = name;
		this.description = description;
		// The option class is transient, so it is left out when the descriptor is serialized to
		// clients.
		this.optionClass = optionClass;
		this.multiOption = multiOption;
		this.hidden = hidden;
		// getFields returns public fields only, inherited ones included, in no guaranteed order.
		// Static ones are skipped, so each remaining field is one setting.
		for (Field field : optionClass.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(new OptionField(field));
			}
		}
	}

	/** Returns the option name. */
	public String getName() {
		return name;
	}

	/** Returns the option class. */
	public Class<? extends IOption> getOptionClass() {
		return optionClass;
	}

	/** Returns whether several instances (distinguished by a selector) may be stored. */
	public boolean isMultiOption() {
		return multiOption;
	}

	/** Description of a single setting (public field) of an option. */
	private static class OptionField {

		/** The field name. */
		private final String name;

		/** The simple name of the field type. */
		private final String type;

		/** The description (may be null). */
		private final String description;

		/** Whether the field is a password. */
		private final boolean password;

		/** Whether the field is multiline text. */
		private final boolean multiline;

		/** Whether the field is a cron schedule. */
		private final boolean schedule;

		/** Whether the field has a custom type. */
		private final boolean customType;

		/** Constructor. */
		private OptionField(Field field) {
			name = field.getName();
			// Only the simple name is kept, e.g. "String" or "boolean", not the qualified class
			// name.
			type = field.getType().getSimpleName();
			AOptionFieldDescription annotation = field.getAnnotation(AOptionFieldDescription.class);
			// A field without AOptionFieldDescription gets a null description.
			description = annotation == null ? null : annotation.description();
			// The flags are independent, and one field may carry several of these annotations at
			// once.
			password = field.isAnnotationPresent(APasswordOption.class);
			multiline = field.isAnnotationPresent(AMultilineOption.class);
			schedule = field.isAnnotationPresent(AScheduleOption.class);
			customType = field.isAnnotationPresent(ACustomTypeOption.class);
		}
	}
}
