package org.solmerio.engine.code_clones.core.utils;

import java.util.List;

import org.solmerio.engine.code_clones.core.Clone;
import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Utility methods for clones. */
public class CloneUtils {

	/** Sets the units of a clone; they must stem from the clone's element. */
	public static void setUnits(Clone clone, List<Unit> units) {
		// All units are checked before any is set, so a failing assertion leaves the clone
		// unchanged. The list is stored as given.
		for (Unit unit : units) {
			CCSMAssert.isTrue(clone.getUniformPath().equals(unit.getElementUniformPath()),
					"Unit of " + unit.getElementUniformPath() + " set for a clone in " + clone.getUniformPath());
		}
		clone.setUnits(units);
	}
}
