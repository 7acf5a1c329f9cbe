package org.solmerio.engine.index.run;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Registry of maintenance triggers that run periodically, as given by a cron expression with the five fields minute,
 * hour, day of month, month and day of week (0 or 7 = Sunday). Each field is "*" or a comma-separated list of values,
 * ranges "a-b" and steps "/n". The scheduler asks once per minute for the jobs due.
 */
public class PeriodicMaintenanceJobRegistry {

	/** The project name of maintenance jobs. */
	private static final String MAINTENANCE_PROJECT = "##maintenance##";

	/** Lowest and highest value of each cron field. */
	private static final int[][] FIELD_RANGES = { { 0, 59 }, { 0, 23 }, { 1, 31 }, { 1, 12 }, { 0, 7 } };

	/** The singleton instance. */
	private static final PeriodicMaintenanceJobRegistry INSTANCE = new PeriodicMaintenanceJobRegistry();

	/** The registered triggers with their cron expressions. */
	private final PairList<String, Class<? extends PrivilegedTriggerBase>> triggers = new PairList<>();

	/** Returns the singleton instance. */
	public static PeriodicMaintenanceJobRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers a trigger to run whenever the cron expression matches. */
	public synchronized void addScheduledTrigger(String cronExpression,
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		// Only the number of fields is checked here. The values inside the fields are parsed when
		// matching runs.
		CCSMAssert.isTrue(cronExpression.trim().split("\\s+").length == FIELD_RANGES.length,
				"Cron expression must have five fields: " + cronExpression);
		// The result is discarded. Matching against the current time parses the parts it reaches,
		// so a bad number or a step below 1 can already fail at registration.
		matches(cronExpression, Calendar.getInstance());
		// Registration order is kept and duplicates are allowed, so a trigger added twice yields
		// two jobs for each matching minute.
		triggers.add(cronExpression, triggerClass);
	}

	/** Returns new jobs for all triggers whose cron expression matches the minute of the given time. */
	public synchronized List<JobDescriptor> getScheduledJobs(long currentTimeMillis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTimeMillis);
		List<JobDescriptor> jobs = new ArrayList<>();
		for (int i = 0; i < triggers.size(); i++) {
			// Only down to the minute is compared. Seconds and milliseconds are ignored, so any
			// time within a matching minute matches.
			if (matches(triggers.getFirst(i), calendar)) {
				jobs.add(new JobDescriptor(MAINTENANCE_PROJECT, triggers.getSecond(i), null));
			}
		}
		return jobs;
	}

	/** Returns whether the cron expression matches the time. */
	private static boolean matches(String cronExpression, Calendar time) {
		String[] fields = cronExpression.trim().split("\\s+");
		// Calendar numbers Sunday as 1, so this maps Sunday to 0 and Saturday to 6.
		int dayOfWeek = time.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// Calendar months start at 0. Adding 1 gives the 1 to 12 range of the month field.
		int[] values = { time.get(Calendar.MINUTE), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.DAY_OF_MONTH),
				time.get(Calendar.MONTH) + 1, dayOfWeek };
		// All five fields must match, so the day of month and the day of week are combined with
		// AND.
		for (int i = 0; i < fields.length; i++) {
			boolean matched = fieldMatches(fields[i], values[i], FIELD_RANGES[i]);
			if (i == 4 && dayOfWeek == 0) {
				matched |= fieldMatches(fields[i], 7, FIELD_RANGES[i]);
			}
			if (!matched) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the cron field matches the value. */
	private static boolean fieldMatches(String field, int value, int[] range) {
		for (String part : field.split(",")) {
			int step = 1;
			String[] rangeAndStep = part.split("/", 2);
			if (rangeAndStep.length == 2) {
				step = Integer.parseInt(rangeAndStep[1]);
				CCSMAssert.isTrue(step > 0, "Step in cron expression must be positive: " + field);
			}
			int from;
			int to;
			if (rangeAndStep[0].equals("*")) {
				from = range[0];
				to = range[1];
			} else {
				String[] bounds = rangeAndStep[0].split("-", 2);
				from = Integer.parseInt(bounds[0]);
				to = from;
				if (bounds.length == 2) {
					to = Integer.parseInt(bounds[1]);
				} else if (rangeAndStep.length == 2) {
					// A start value with a step but no range runs to the field maximum. For
					// example, "5/20" in the minute field matches 5, 25 and 45.
					to = range[1];
				}
			}
			// Values outside the field range are not rejected; such parts simply never match. For
			// example, "10-30/10" matches 10, 20 and 30.
			if (value >= from && value <= to && (value - from) % step == 0) {
				return true;
			}
		}
		return false;
	}
}
