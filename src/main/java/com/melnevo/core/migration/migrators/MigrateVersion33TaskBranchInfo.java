package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * V33: Tasks reference their findings together with the branch of the finding. Every finding id
 * (a string in the task's finding list) is replaced by a FindingIdWithBranch with that id and no
 * branch, which stands for the default branch.
 */
public class MigrateVersion33TaskBranchInfo extends SerializedValueMigratorBase {

	/** Name of the new class. */
	private static final String FINDING_ID_WITH_BRANCH = "org.solmerio.engine.service.shared.data.FindingIdWithBranch";

	/** Constructor. */
	public MigrateVersion33TaskBranchInfo() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V33;
	}

	/** Replaces the finding ids in the finding lists of all tasks. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		SerializedClass taskClass = entityPool.findClass("org.solmerio.engine.service.shared.data.Task");
		// Stores without tasks have nothing to migrate.
		if (taskClass == null) {
			return;
		}
		for (SerializedObject task : SerializedEntityUtils.findInstancesOf(taskClass, entityPool)) {
			// The field holds the handle of the finding list, not the list itself.
			SerializedObject findings = entityPool.getEntity((Integer) task.getFieldValue("findings"),
					SerializedObject.class);
			// Skips tasks whose handle does not resolve to an object in the pool.
			if (findings == null) {
				continue;
			}
			// the elements of a list are written by its class as annotation (handles among block data)
			for (SerializedClassValues values : findings.getClassValues()) {
				List<Object> annotation = values.getAnnotation();
				for (int i = 0; i < annotation.size(); i++) {
					// The Integer check skips block data among the annotation. Only handles of
					// string objects are replaced. Elements already pointing to a
					// FindingIdWithBranch no longer resolve to a string, so a second run leaves
					// them as they are.
					if (annotation.get(i) instanceof Integer && entityPool.getEntity((Integer) annotation.get(i),
							SerializedStringObject.class) != null) {
						annotation.set(i, createFindingIdWithBranch((Integer) annotation.get(i), entityPool));
					}
				}
			}
		}
	}

	/** Creates a FindingIdWithBranch for the finding id string and returns its handle. */
	private static int createFindingIdWithBranch(int findingIdHandle, SerializedEntityPool entityPool) {
		SerializedClass serializedClass = entityPool.findClass(FINDING_ID_WITH_BRANCH);
		// The class is created only when the pool has no class of that name yet.
		if (serializedClass == null) {
			serializedClass = new SerializedClass(FINDING_ID_WITH_BRANCH, 1, (byte) 2, entityPool);
			String stringType = SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName());
			// Both fields hold String references in JVM notation.
			serializedClass.addField(new SerializedObjectField("branchName", stringType));
			serializedClass.addField(new SerializedObjectField("findingId", stringType));
		}
		SerializedObject findingIdWithBranch = new SerializedObject(serializedClass.getHandle(),
				Collections.singletonList(new SerializedClassValues(2)), entityPool);
		// The new object references the existing id string by handle, so the string itself is
		// reused.
		findingIdWithBranch.setFieldValue("findingId", findingIdHandle);
		// 0 is written as the branch value; per the class description the new objects carry no
		// branch.
		findingIdWithBranch.setFieldValue("branchName", 0);
		// The returned handle takes the place of the string handle in the task's list.
		return findingIdWithBranch.getHandle();
	}
}
