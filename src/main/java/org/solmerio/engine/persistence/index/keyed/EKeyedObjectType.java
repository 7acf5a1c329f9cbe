package org.solmerio.engine.persistence.index.keyed;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Types of the attributes of keyed objects. All values are kept as strings; the type decides how queries compare
 * them.
 */
public enum EKeyedObjectType {

	/** Text, compared as string. */
	STRING,

	/** Whole number, compared numerically. */
	NUMBER,

	/** Date in ISO format (yyyy-MM-dd), compared as string. */
	DATE;

	/** Returns the date string (ISO format, local time zone) of the timestamp. */
	public static String timestampToDateString(long timestamp) {
		// Uses the system time zone, so one timestamp can give different dates on different
		// machines, e.g. 0 is 1970-01-01 in UTC but 1969-12-31 west of it.
		return DateTimeFormatter.ISO_LOCAL_DATE.format(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()));
	}
}
