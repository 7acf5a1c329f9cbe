/*
 * Provides options whose value is an ordered list of strings, either for an annotated field or for
 * an option whose value source and storage are given by a behaviour.
 */
package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Descriptor for an option holding a list of strings. */
public class StringListOptionDescriptor extends CollectionOptionDescriptorBase<List<String>> {

	/** Constructor. */
	public StringListOptionDescriptor(AConfigExposed annotation, Field field) {
		super(annotation, field, "List");
	}

	/** Constructor. */
	public StringListOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> convertFromList(List<String> values) {
		// Copies the entries into a new ArrayList, so their order and any duplicates are kept,
		// unlike the set descriptor, whose LinkedHashSet collapses duplicates.
		return new ArrayList<>(values);
	}
}
