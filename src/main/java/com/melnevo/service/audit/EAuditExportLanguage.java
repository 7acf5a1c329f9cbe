package com.melnevo.service.audit;

/** The languages in which audit tables can be exported. */
public enum EAuditExportLanguage {

	/** English. */
	ENGLISH,

	/** German. */
	GERMAN;

	/** Returns the text of the key in this language. */
	public String getMessage(EAuditMessageKey key) {
		if (this == GERMAN) {
			return key.getGerman();
		}
		// Every language other than GERMAN gets the English text, so a new constant falls back to
		// English.
		return key.getEnglish();
	}
}
