package org.solmerio.engine.index.option;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Handles option fields annotated with {@link AScheduleOption}. Schedules are
 * cron expressions of five fields (minute, hour, day of month, month, day of
 * week with 0 or 7 for Sunday); each field is "*", a number, a range "a-b",
 * optionally followed by a step "/n", or a comma separated list of these.
 */
public class ScheduleOptionUtils {

	/** Project name of maintenance jobs. */
	private static final String MAINTENANCE_PROJECT = "##maintenance##";

	/** Minimum values of the cron fields. */
	private static final int[] MIN_VALUES = { 0, 0, 1, 1, 0 };

	/** Maximum values of the cron fields. */
	private static final int[] MAX_VALUES = { 59, 23, 31, 12, 7 };

	/**
	 * Validates all schedule fields of the option. Returns an error message or
	 * null if all are valid.
	 */
	public static String validateScheduleOptions(IOption option) {
		for (Field field : getScheduleFields(option.getClass())) {
			String schedule = (String) readField(field, option);
			if (StringUtils.isEmpty(schedule)) {
				continue;
			}
			try {
				// Matching parses every field, so syntax and range errors surface as
				// IllegalArgumentException. NumberFormatException is one, so non-numeric text is
				// caught too.
				matches(schedule, System.currentTimeMillis());
			} catch (IllegalArgumentException e) {
				return "Invalid schedule '" + schedule + "' for " + field.getName() + ": " + e.getMessage();
			}
		}
		return null;
	}

	/**
	 * Returns maintenance jobs for all stored server options whose schedule
	 * matches the minute of the given time. The job parameter is the full option
	 * name (with selector).
	 */
	public static List<JobDescriptor> getOptionScheduledJobs(long currentTimeMillis,
			PartitionedStorageSystem rootStorageSystem) throws StorageException {
		List<JobDescriptor> jobs = new ArrayList<>();
		ServerOptionIndex index = IndexUtils.openServerOptionIndex(IndexUtils.getGlobalPartition(rootStorageSystem));
		ServerOptionRegistry registry = ServerOptionRegistry.getInstance();
		for (OptionDescriptor descriptor : registry.getOptionDescriptors()) {
			List<Field> fields = getScheduleFields(descriptor.getOptionClass());
			if (fields.isEmpty()) {
				continue;
			}
			// This covers every stored instance. The map key ("" or "/selector") appended to the
			// name gives the full option name used as job parameter.
			Map<String, IOption> options = registry.getServerOptions(descriptor.getName(), index);
			for (Map.Entry<String, IOption> entry : options.entrySet()) {
				for (Field field : fields) {
					String schedule = (String) readField(field, entry.getValue());
					// An invalid stored schedule is skipped rather than aborting the scan of all
					// other options.
					if (!StringUtils.isEmpty(schedule) && matchesSafely(schedule, currentTimeMillis)) {
						jobs.add(new JobDescriptor(MAINTENANCE_PROJECT,
								field.getAnnotation(AScheduleOption.class).triggerClass(), (CommitDescriptor) null,
								descriptor.getName() + entry.getKey()));
					}
				}
			}
		}
		return jobs;
	}

	/** Returns the public string fields annotated with {@link AScheduleOption}. */
	private static List<Field> getScheduleFields(Class<?> optionClass) {
		List<Field> result = new ArrayList<>();
		for (Field field : optionClass.getFields()) {
			if (field.isAnnotationPresent(AScheduleOption.class) && field.getType() == String.class) {
				result.add(field);
			}
		}
		return result;
	}

	/** Reads a public field. */
	private static Object readField(Field field, Object object) {
		try {
			return field.get(object);
		} catch (IllegalAccessException e) {
			throw new AssertionError("Public field not accessible: " + field, e);
		}
	}

	/** Like {@link #matches(String, long)}, but invalid schedules never match. */
	private static boolean matchesSafely(String schedule, long time) {
		try {
			return matches(schedule, time);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Returns whether the cron expression matches the minute of the given time.
	 * If both day of month and day of week are restricted, either may match.
	 */
	private static boolean matches(String expression, long time) throws IllegalArgumentException {
		// Surrounding whitespace is ignored, and fields may be separated by any run of whitespace.
		String[] parts = expression.trim().split("\\s+");
		if (parts.length != 5) {
			throw new IllegalArgumentException("Expected 5 fields, but found " + parts.length);
		}
		// Uses the JVM default time zone, so schedules are evaluated in server local time.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		// Maps Calendar's SUNDAY..SATURDAY (1..7) to cron's 0..6.
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		int[] values = { calendar.get(Calendar.MINUTE), calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.MONTH) + 1, dayOfWeek };
		boolean[] results = new boolean[5];
		for (int i = 0; i < 5; ++i) {
			results[i] = fieldMatches(parts[i], values[i], MIN_VALUES[i], MAX_VALUES[i]);
		}
		// Cron also writes Sunday as 7, so fields like "7" or "5-7" match on Sunday as well.
		results[4] |= dayOfWeek == 0 && fieldMatches(parts[4], 7, MIN_VALUES[4], MAX_VALUES[4]);
		boolean dayMatches = results[2] && results[4];
		if (!"*".equals(parts[2]) && !"*".equals(parts[4])) {
			dayMatches = results[2] || results[4];
		}
		return results[0] && results[1] && results[3] && dayMatches;
	}

	/** Returns whether a single cron field matches the value. */
	private static boolean fieldMatches(String field, int value, int min, int max) throws IllegalArgumentException {
		boolean result = false;
		for (String part : field.split(",")) {
			int step = 1;
			String range = part;
			int slash = part.indexOf('/');
			if (slash >= 0) {
				// The step must lie in 1..max, so a step of 0, and with it a division by zero, is
				// rejected.
				step = parse(part.substring(slash + 1), 1, max);
				range = part.substring(0, slash);
			}
			int start = min;
			int end = max;
			if (!"*".equals(range)) {
				int dash = range.indexOf('-');
				if (dash >= 0) {
					start = parse(range.substring(0, dash), min, max);
					// The end is bounded below by the start, so a reversed range like "5-3"
					// throws.
					end = parse(range.substring(dash + 1), start, max);
				} else {
					start = parse(range, min, max);
					// A single number with a step runs up to the maximum, e.g. minute "5/15" means
					// 5, 20, 35 and 50.
					if (slash < 0) {
						end = start;
					}
				}
			}
			result |= value >= start && value <= end && (value - start) % step == 0;
		}
		return result;
	}

	/** Parses a number within the given bounds. */
	private static int parse(String text, int min, int max) throws IllegalArgumentException {
		// Non-numeric text throws NumberFormatException, which is an IllegalArgumentException.
		int value = Integer.parseInt(text);
		if (value < min || value > max) {
			throw new IllegalArgumentException("Value " + value + " not in range " + min + "-" + max);
		}
		return value;
	}
}
