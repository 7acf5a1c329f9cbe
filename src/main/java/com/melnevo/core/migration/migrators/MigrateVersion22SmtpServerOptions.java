package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * V22: The SMTP server options got the setting "useStartTls". Existing options use STARTTLS if
 * they connect to the submission port 587, where it is the rule.
 */
public class MigrateVersion22SmtpServerOptions extends SerializedValueMigratorBase {

	/** The name of the new field. */
	private static final String FIELD = "useStartTls";

	/** Constructor. */
	public MigrateVersion22SmtpServerOptions() {
		super(true);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V22;
	}

	/** Adds the field to the class and sets its value in every instance. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass optionsClass = entityPool.findClass("com.melnevo.core.mail.SmtpServerOptions");
		// Also returns if the field exists, so a second run does not add it twice.
		if (optionsClass == null || optionsClass.getFieldIndex(FIELD) >= 0) {
			return;
		}
		List<SerializedObject> instances = SerializedEntityUtils.findInstancesOf(optionsClass, entityPool);
		optionsClass.addField(new SerializedField('Z', FIELD));
		// The index is read after addField, because the field's position depends on where addField
		// places it.
		int fieldIndex = optionsClass.getFieldIndex(FIELD);
		for (SerializedObject options : instances) {
			int classIndex = options.getClassHierarchy().indexOf(optionsClass);
			// A missing or null port gives false, as does any port other than 587. E.g. port 587
			// gives true, while ports 25 and 465 give false.
			boolean useStartTls = Integer.valueOf(587).equals(options.getFieldValue("port"));
			// 'Z' is the JVM type code for boolean, and the value stored here is a Boolean.
			options.getClassValues().get(classIndex).getValues().add(fieldIndex, useStartTls);
		}
	}
}
