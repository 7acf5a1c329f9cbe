package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * V16B: The authentication tool INTERNAL of user groups was renamed to MELNEVO.
 */
public class MigrateVersion16BUserGroups extends SerializedValueMigratorBase {

	/** The enum whose constant is renamed. */
	private static final String ENUM_CLASS = "org.solmerio.engine.service.shared.data.EAuthenticationTool";

	/** Constructor. */
	public MigrateVersion16BUserGroups() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V16B;
	}

	/** Renames the constant INTERNAL to MELNEVO. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass enumClass = entityPool.findClass(ENUM_CLASS);
		if (enumClass == null) {
			return;
		}
		for (SerializedEnumObject constant : entityPool.getEntities(SerializedEnumObject.class)) {
			if (constant.getClassHandle() == enumClass.getHandle()) {
				SerializedStringObject name = entityPool.getEntity(constant.getNameHandle(), SerializedStringObject.class);
				if (name != null && "INTERNAL".equals(name.getValue())) {
					name.setValue("MELNEVO");
				}
			}
		}
	}
}
