package com.melnevo.index.issues.rtc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A work item (or a historic state of one) as returned by the RTC Reportable REST API. Dates are kept as the
 * ISO strings of the API and converted on access.
 */
public class WorkItem {

	/** Date format of the Reportable REST API. */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/** The id. */
	public long id;

	/** The summary. */
	public String summary;

	/** The description. */
	public String description;

	/** The URL of the work item in the web UI. */
	public String href;

	/** The creation date (ISO string). */
	public String creationDate;

	/** The modification date (ISO string). */
	public String modified;

	/** The owner. */
	public Contributor owner = new Contributor();

	/** The creator. */
	public Contributor creator = new Contributor();

	/** The state. */
	public State state = new State();

	/** The custom attributes (only the requested ones). */
	public List<Extension> customAttributes = new ArrayList<>();

	/** The historic states of the work item (only filled when the history was requested). */
	public List<WorkItem> itemHistory = new ArrayList<>();

	/** Returns the creation timestamp (milliseconds; 0 if unknown). */
	public long getCreationTimestamp() {
		// A missing or unparseable date gives 0, so the two cases cannot be told apart.
		return parseDate(creationDate);
	}

	/** Returns the modification timestamp (milliseconds; 0 if unknown). */
	public long getModificationTimestamp() {
		return parseDate(modified);
	}

	/** Returns the requested custom attributes. */
	public List<Extension> getAllCustomAttributes() {
		// The live list is returned, not a copy.
		return customAttributes;
	}

	/** Parses a date of the API; returns 0 for missing or invalid dates. */
	private static long parseDate(String date) {
		if (date == null || date.isEmpty()) {
			return 0;
		}
		try {
			// A new format is created per call because SimpleDateFormat is not thread-safe. The
			// offset in the string fixes the instant, so the default time zone does not affect the
			// result.
			return new SimpleDateFormat(DATE_FORMAT).parse(date).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/** A user referenced by a work item. */
	public static class Contributor {

		/** User id of the placeholder for unassigned work items. */
		private static final String UNASSIGNED_USER_ID = "unassigned";

		/** The display name. */
		public String name;

		/** The user id. */
		public String userId;

		/** Returns whether this is the placeholder for unassigned work items. */
		public boolean isUnassigned() {
			// A null user id also counts as unassigned. The placeholder is matched ignoring case.
			return userId == null || UNASSIGNED_USER_ID.equalsIgnoreCase(userId);
		}
	}

	/** The state of a work item. */
	public static class State {

		/** The display name. */
		public String name;

		/** The state group (open, inprogress, closed). */
		public String group = "";
	}

	/** A custom attribute value. */
	public static class Extension {

		/** The attribute id. */
		public String key;

		/** The display name of the attribute. */
		public String displayName;

		/** The display value. */
		public String displayValue;
	}
}
