package org.solmerio.engine.index.base;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/** Constants relevant for index-based Melnevo analyses. */
public class IndexBasedAnalysisConstants {

	/** Languages supported by all index-based analyses. */
	public static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet
			.of(ELanguage.ABAP, ELanguage.ADA, ELanguage.COBOL, ELanguage.CPP,
					ELanguage.CS, ELanguage.DELPHI, ELanguage.HANA_VIEW,
					ELanguage.FORTRAN, ELanguage.GROOVY, ELanguage.IEC61131,
					ELanguage.JAVA, ELanguage.JAVASCRIPT, ELanguage.MAGIK,
					ELanguage.MATLAB, ELanguage.NL_REQUIREMENTS,
					ELanguage.NL_TESTS, ELanguage.OPEN_CL, ELanguage.OSCRIPT,
					ELanguage.PHP, ELanguage.PLSQL, ELanguage.PYTHON,
					ELanguage.RUST, ELanguage.SIMULINK, ELanguage.SQLSCRIPT,
					ELanguage.VB, ELanguage.XML, ELanguage.XTEND, ELanguage.SWIFT,
					ELanguage.GOSU);

	/**
	 * Languages with no <b>code</b> are not handled as regular languages by the
	 * check analyses, even when they are supported.
	 */
	private static final Set<ELanguage> NON_CODE_LANGUAGES = EnumSet.of(
			ELanguage.NL_REQUIREMENTS, ELanguage.NL_TESTS,
			ELanguage.SIMULINK);

	/** Returns whether the collection contains a code language. */
	public static boolean containsCodeLanguage(Collection<ELanguage> languages) {
		// Returns true at the first language outside NON_CODE_LANGUAGES, and false for an empty
		// collection. XML counts as code here, since only the three listed languages are excluded.
		for (ELanguage language : languages) {
			if (!NON_CODE_LANGUAGES.contains(language)) {
				return true;
			}
		}
		return false;
	}

}
