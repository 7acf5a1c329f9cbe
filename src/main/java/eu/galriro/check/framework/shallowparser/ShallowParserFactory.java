/*
 * Creates a fresh shallow parser for a language and reports whether a language has one.
 * supportsLanguage checks a fixed set, while createParser picks the parser through its own switch.
 * Nothing ties the two together, so a language added to one must be added to the other for both
 * answers to agree. C# reuses the C/C++ parser, so both languages yield the same parser class.
 */
package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.languages.abap.AbapShallowParser;
import eu.galriro.check.framework.shallowparser.languages.ada.AdaShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cobol.CobolShallowParser;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;
import eu.galriro.check.framework.shallowparser.languages.gosu.GosuShallowParser;
import eu.galriro.check.framework.shallowparser.languages.iec61131.Iec61131ShallowParser;
import eu.galriro.check.framework.shallowparser.languages.java.JavaShallowParser;
import eu.galriro.check.framework.shallowparser.languages.javascript.JavaScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.magik.MagikShallowParser;
import eu.galriro.check.framework.shallowparser.languages.opencl.OpenCLShallowParser;
import eu.galriro.check.framework.shallowparser.languages.oscript.OScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.php.PhpShallowParser;
import eu.galriro.check.framework.shallowparser.languages.python.PythonShallowParser;
import eu.galriro.check.framework.shallowparser.languages.sqlscript.SqlScriptShallowParser;
import eu.galriro.check.framework.shallowparser.languages.xtend.XtendShallowParser;

import java.util.EnumSet;

/**
 * Creates shallow parsers by language. C# is parsed with the C/C++ parser, which handles the common C-like
 * structure (namespaces, types, methods, attributes, statements).
 */
public class ShallowParserFactory {

	/** The languages for which a parser exists. */
	private static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.COBOL, ELanguage.CPP,
			ELanguage.CS, ELanguage.JAVA, ELanguage.OPEN_CL, ELanguage.GOSU, ELanguage.OSCRIPT,
			ELanguage.ABAP, ELanguage.SQLSCRIPT, ELanguage.IEC61131, ELanguage.XTEND, ELanguage.ADA, ELanguage.PYTHON,
			ELanguage.JAVASCRIPT, ELanguage.PHP, ELanguage.MAGIK);

	/** Returns whether a shallow parser exists for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		// Answers from the constant set alone, without building a parser, so callers can check
		// cheaply before calling createParser.
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/** Creates a new parser for the language; throws an exception if the language is not supported. */
	public static IShallowParser createParser(ELanguage language) throws ShallowParserException {
		// Each call builds a new parser instance; nothing is cached or shared between callers.
		// Switching on a null language throws a NullPointerException before any case is reached.
		switch (language) {
		case COBOL:
			return new CobolShallowParser();
		case CPP:
		// CS has no parser of its own and falls through to the CPP case, so both get a
		// CppShallowParser.
		case CS:
			return new CppShallowParser();
		case JAVA:
			return new JavaShallowParser();
		case OPEN_CL:
			return new OpenCLShallowParser();
		case GOSU:
			return new GosuShallowParser();
		case OSCRIPT:
			return new OScriptShallowParser();
		case ABAP:
			return new AbapShallowParser();
		case SQLSCRIPT:
			return new SqlScriptShallowParser();
		case IEC61131:
			return new Iec61131ShallowParser();
		case XTEND:
			return new XtendShallowParser();
		case ADA:
			return new AdaShallowParser();
		case PYTHON:
			return new PythonShallowParser();
		case JAVASCRIPT:
			return new JavaScriptShallowParser();
		case PHP:
			return new PhpShallowParser();
		case MAGIK:
			return new MagikShallowParser();
		// Any language missing from the supported set ends here, so an unsupported language raises
		// ShallowParserException and no null is ever returned.
		default:
			throw new ShallowParserException("No shallow parser available for language " + language);
		}
	}
}
