package com.melnevo.index.baseline;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;

/** Utility methods for baselines. */
public class BaseliningUtils {

	/** Name of the query parameter holding a baseline name or timestamp. */
	private static final String BASELINE_PARAMETER = "baseline";

	/**
	 * Returns the timestamp of the baseline given (by name or as timestamp) in
	 * the query or -1 if no baseline is given.
	 */
	public static long getBaselineTimestamp(HttpQuery query, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, ServiceException {
		String baseline = query.getStringParameter(BASELINE_PARAMETER);
		if (baseline == null || baseline.isEmpty()) {
			return -1;
		}
		// A value made only of digits is always taken as a timestamp, so a baseline named e.g.
		// "123" cannot be selected by name.
		if (baseline.matches("\\d+")) {
			// Long.parseLong throws NumberFormatException for digit strings beyond the long range,
			// e.g. one with 20 digits.
			return Long.parseLong(baseline);
		}
		BaselineInfo info = projectStorageSystem.openProjectIndex(BaselineIndex.class, null).getValue(baseline);
		if (info == null) {
			throw new BadRequestException("Unknown baseline: " + baseline);
		}
		return info.getTimestamp();
	}
}
