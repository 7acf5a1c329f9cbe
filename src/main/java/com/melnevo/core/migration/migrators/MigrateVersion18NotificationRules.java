/*
 * Renames the field "path" of serialized findings notification rules to "uniformPath". Each
 * instance's value is removed at the old field position, the class field is replaced, and the
 * value is put back at the position the new name gets. Values are kept in instance order, so the
 * second loop pairs them with the rules by index. Nothing changes when the class is absent or has
 * no "path" field.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * V18: The field "path" of findings notification rules was renamed to "uniformPath", which moves
 * it within the serialized field order.
 */
public class MigrateVersion18NotificationRules extends SerializedValueMigratorBase {

	/** Constructor. */
	public MigrateVersion18NotificationRules() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V18;
	}

	/** Renames the field in the class and moves its value in every instance. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass ruleClass = entityPool
				.findClass("com.melnevo.index.notifications.findings.FindingsNotificationRule");
		if (ruleClass == null || ruleClass.getFieldIndex("path") < 0) {
			return;
		}
		int oldIndex = ruleClass.getFieldIndex("path");
		List<SerializedObject> rules = SerializedEntityUtils.findInstancesOf(ruleClass, entityPool);
		List<Object> values = new ArrayList<>();
		for (SerializedObject rule : rules) {
			// Each instance keeps one value list per class in its hierarchy; remove(oldIndex)
			// takes the value out of the rule class's list and returns it.
			values.add(rule.getClassValues().get(rule.getClassHierarchy().indexOf(ruleClass)).getValues()
					.remove(oldIndex));
		}
		// The type is read before removeField, while oldIndex still points at "path".
		String jvmType = ((SerializedObjectField) ruleClass.getFields().get(oldIndex)).getJvmType();
		ruleClass.removeField("path");
		ruleClass.addField(new SerializedObjectField("uniformPath", jvmType));
		// Looked up again because addField decides the position, which can differ from oldIndex.
		int newIndex = ruleClass.getFieldIndex("uniformPath");
		for (int i = 0; i < rules.size(); i++) {
			SerializedObject rule = rules.get(i);
			rule.getClassValues().get(rule.getClassHierarchy().indexOf(ruleClass)).getValues().add(newIndex,
					values.get(i));
		}
	}
}
