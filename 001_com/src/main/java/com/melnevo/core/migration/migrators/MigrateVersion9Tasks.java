package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * V9: The task status CLOSED was renamed to RESOLVED.
 */
public class MigrateVersion9Tasks extends SerializedValueMigratorBase {

	/** The enum whose constant is renamed. */
	private static final String ENUM_CLASS = "org.solmerio.engine.service.shared.data.ETaskStatus";

	/** Constructor. */
	public MigrateVersion9Tasks() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V9;
	}

	/** Renames the constant CLOSED to RESOLVED. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass enumClass = entityPool.findClass(ENUM_CLASS);
		if (enumClass == null) {
			return;
		}
		for (SerializedEnumObject constant : entityPool.getEntities(SerializedEnumObject.class)) {
			if (constant.getClassHandle() == enumClass.getHandle()) {
				SerializedStringObject name = entityPool.getEntity(constant.getNameHandle(), SerializedStringObject.class);
				if (name != null && "CLOSED".equals(name.getValue())) {
					name.setValue("RESOLVED");
				}
			}
		}
	}
}
