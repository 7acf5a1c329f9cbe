/*
 * Splits the serialized MetricThreshold class descriptor into a new MetricThresholdBase descriptor
 * that takes all but three listed fields. The new base is inserted between MetricThreshold and its
 * former superclass. Every stored threshold instance then has its per-class value list rewritten
 * to match. Instances and the position of MetricThreshold in their class hierarchies are collected
 * before any descriptor is changed, because the values are later addressed by those positions.
 */
package com.melnevo.index.migration;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * V23: MetricThresholdBase was introduced as super class of MetricThreshold. All fields of
 * MetricThreshold except those describing the inheritance between configurations move to the new
 * class, in the class descriptor as well as in the values of every threshold.
 */
public class MigrateVersion23IntroduceBaseClass extends SerializedValueMigratorBase {

	/** Package of the threshold classes. */
	private static final String PACKAGE = "org.solmerio.engine.index.configuration.instance.";

	/** Fields staying in MetricThreshold. */
	private static final List<String> KEPT_FIELDS = Arrays.asList("inheritedFromConfiguration", "isInherited",
			"precedingThresholdDisplayName");

	/** Constructor. */
	public MigrateVersion23IntroduceBaseClass() {
		super(false);
	}

	/** {@inheritDoc} */
	@Override
	public EStorageSystemVersion getVersion() {
		return EStorageSystemVersion.STORAGE_SYSTEM_V23;
	}

	/** Splits the MetricThreshold class and its values. */
	@Override
	protected void migrate(SerializedEntityPool entityPool) {
		// Returns without changes when no threshold is stored or the base class already exists, so
		// a second run does not split the class again.
		SerializedClass thresholdClass = entityPool.findClass(PACKAGE + "MetricThreshold");
		if (thresholdClass == null || entityPool.findClass(PACKAGE + "MetricThresholdBase") != null) {
			return;
		}
		List<SerializedObject> thresholds = SerializedEntityUtils.findInstancesOf(thresholdClass, entityPool);
		// One index per instance, parallel to thresholds, taken while the hierarchy still has its
		// old shape.
		List<Integer> classIndexes = new ArrayList<>();
		for (SerializedObject threshold : thresholds) {
			classIndexes.add(threshold.getClassHierarchy().indexOf(thresholdClass));
		}

		// flag 2: serializable, without own write method
		SerializedClass baseClass = new SerializedClass(PACKAGE + "MetricThresholdBase", 1, (byte) 2, entityPool);
		// The base takes over MetricThreshold's former superclass, and MetricThreshold is later
		// rehung below the base, so the chain runs old superclass, base, MetricThreshold.
		baseClass.setSuperClassHandle(thresholdClass.getSuperClassHandle());
		// A copy keeps the original field order after removeField shrinks the class, and the old
		// values are indexed by that order.
		List<SerializedField> fields = new ArrayList<>(thresholdClass.getFields());
		// Parallel to fields: true for each field that moves to the base.
		List<Boolean> moved = new ArrayList<>();
		for (SerializedField field : fields) {
			moved.add(!KEPT_FIELDS.contains(field.getName()));
			if (!KEPT_FIELDS.contains(field.getName())) {
				baseClass.appendField(field);
				thresholdClass.removeField(field.getName());
			}
		}
		thresholdClass.setSuperClassHandle(baseClass.getHandle());

		// Example: fields a, isInherited, b with values 1, x, 2 give base values 1, 2 and kept
		// values x.
		for (int i = 0; i < thresholds.size(); i++) {
			List<SerializedClassValues> classValues = thresholds.get(i).getClassValues();
			SerializedClassValues oldValues = classValues.get(classIndexes.get(i));
			SerializedClassValues baseValues = new SerializedClassValues(0);
			SerializedClassValues keptValues = new SerializedClassValues(0);
			for (int field = 0; field < fields.size(); field++) {
				(moved.get(field) ? baseValues : keptValues).getValues().add(oldValues.getValues().get(field));
			}
			// Annotations stay with MetricThreshold's values; the base values get none.
			keptValues.getAnnotation().addAll(oldValues.getAnnotation());
			// Setting the kept values and then inserting the base values at the same index shifts
			// the kept values one slot up, so the base values come first, matching the new
			// hierarchy order.
			classValues.set(classIndexes.get(i), keptValues);
			classValues.add(classIndexes.get(i), baseValues);
		}
	}
}
