package com.melnevo.service.audit;

/** Keys of the texts used in exported audit tables, with their English and German texts. */
public enum EAuditMessageKey {

	/** Label of the project holding application code. */
	APPLICATION_PROJECT("Application", "Anwendung"),

	/** Label of the project holding test code. */
	TEST_PROJECT("Test", "Test"),

	/** Label of the project holding all code. */
	ALL_PROJECT("All", "Gesamt"),

	/** Name of the file size metric. */
	FILE_SIZE_METRIC("File size", "Dateigr\u00f6\u00dfe"),

	/** Name of the method length metric. */
	METHOD_LENGTH_METRIC("Method length", "Methodenl\u00e4nge"),

	/** Name of the nesting depth metric. */
	NESTING_DEPTH_METRIC("Nesting depth", "Schachtelungstiefe"),

	/** Label of the sum line of structure metric tables. */
	STRUCTURE_METRIC_SUM("Sum", "Summe");

	/** The English text. */
	private final String english;

	/** The German text. */
	private final String german;

	/** Constructor. */
	EAuditMessageKey(String english, String german) {
		// Every key needs both texts. The German ones keep non-ASCII letters as Unicode escapes,
		// which read the same under any source file encoding.
		this.english = english;
		this.german = german;
	}

	/** Returns the English text. */
	public String getEnglish() {
		return english;
	}

	/** Returns the German text. */
	public String getGerman() {
		return german;
	}
}
