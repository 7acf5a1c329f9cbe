package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/** Base class of (uncompressed) migrations that rename one constant of an enum. */
public abstract class EnumConstantRenamingMigratorBase extends SerializedValueMigratorBase {

	/** The version of this migration. */
	private final EStorageSystemVersion version;

	/** The qualified name of the enum whose constant is renamed. */
	private final String enumClassName;

	/** The old name of the constant. */
	private final String oldName;

	/** The new name of the constant. */
	private final String newName;

	/** Constructor. */
	protected EnumConstantRenamingMigratorBase(EStorageSystemVersion version, String enumClassName, String oldName,
			String newName) {
		super(false);
		this.version = version;
		this.enumClassName = enumClassName;
		this.oldName = oldName;
		this.newName = newName;
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return version;
	}

	/** Renames the constant. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass enumClass = entityPool.findClass(enumClassName);
		// A store that never serialized this enum has no class entry, so there is nothing to
		// rename.
		if (enumClass == null) {
			return;
		}
		for (SerializedEnumObject constant : entityPool.getEntities(SerializedEnumObject.class)) {
			// Handles are compared instead of names, so constants of other enums that share the
			// old name stay unchanged.
			if (constant.getClassHandle() == enumClass.getHandle()) {
				SerializedStringObject name = entityPool.getEntity(constant.getNameHandle(), SerializedStringObject.class);
				// Only constant names equal to the old name change, so a second run finds nothing
				// to rename and leaves the store as it is.
				if (name != null && oldName.equals(name.getValue())) {
					name.setValue(newName);
				}
			}
		}
	}
}
