package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Entry of the {@link IndexSchema}: the index class of a store and its storage options.
 */
public class SchemaEntry implements Serializable {

	/**
	 * Entries are serialized inside the schema, so this id governs reading saved schemas.
	 */
	private static final long serialVersionUID = 1L;

	/** Name of the index class. */
	private final String indexClass;

	/** The storage options. */
	private final EnumSet<EStorageOption> storageOptions = EnumSet.noneOf(EStorageOption.class);

	/** Creates the entry for the index class from its {@link AIndex} annotation. */
	public SchemaEntry(Class<?> indexClass) {
		AIndex annotation = indexClass.getAnnotation(AIndex.class);
		// Fails before any field is set when the class lacks the annotation.
		CCSMAssert.isNotNull(annotation, "Index class " + indexClass.getName() + " has no AIndex annotation");
		this.indexClass = indexClass.getName();
		// Options are copied once. Duplicates in the annotation collapse in the EnumSet.
		storageOptions.addAll(Arrays.asList(annotation.options()));
	}

	/** Returns the name of the index class. */
	public String getIndexClass() {
		return indexClass;
	}

	/** Returns the storage options. */
	public Set<EStorageOption> getStorageOptions() {
		// A read-only view. It reflects the entry's options but cannot change them.
		return Collections.unmodifiableSet(storageOptions);
	}

	/** Returns whether the option is used. */
	public boolean usesOption(EStorageOption option) {
		return storageOptions.contains(option);
	}

	/** Returns whether the store keeps history (historized or branched). */
	public boolean isHistorized() {
		// A branched store also counts as historized. It therefore needs a history access to open
		// and gets history wrapping.
		return usesOption(EStorageOption.HISTORIZED) || usesOption(EStorageOption.BRANCHED);
	}
}
