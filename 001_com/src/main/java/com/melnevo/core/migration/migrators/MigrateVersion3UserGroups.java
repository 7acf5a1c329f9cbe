package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * V3: The role USER of user groups was renamed to DEVELOPER.
 */
public class MigrateVersion3UserGroups extends SerializedValueMigratorBase {

	/** The enum whose constant is renamed. */
	private static final String ENUM_CLASS = "org.solmerio.engine.service.shared.data.ERole";

	/** Constructor. */
	public MigrateVersion3UserGroups() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V3;
	}

	/** Renames the constant USER to DEVELOPER. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass enumClass = entityPool.findClass(ENUM_CLASS);
		if (enumClass == null) {
			return;
		}
		for (SerializedEnumObject constant : entityPool.getEntities(SerializedEnumObject.class)) {
			if (constant.getClassHandle() == enumClass.getHandle()) {
				SerializedStringObject name = entityPool.getEntity(constant.getNameHandle(), SerializedStringObject.class);
				if (name != null && "USER".equals(name.getValue())) {
					name.setValue("DEVELOPER");
				}
			}
		}
	}
}
