/*
 * Builds the commons JavaScript module and turns server-side Java constants into small generated
 * Closure files, so client code reads the same values. Each constant is rendered through a format
 * template, and exposeCode registers the text as a file named after the constant. Regex constants
 * also have their Java flags translated to JavaScript flag letters.
 */
package com.melnevo.ui.commons;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EThresholdEvaluationOption;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** JavaScript module for melnevo.commons */
public class MelnevoCommonsJSModule extends JavaScriptModuleBase {

	/** Template used to expose string constants */
	private static final String JS_STRING_CONSTANT_TEMPLATE = "goog.provide('%1$s');\n" + "/** @type {string} */\n"
			+ "%1$s = '%2$s';\n";

	/** Template used to expose regex constants */
	private static final String JS_REGEX_CONSTANT_TEMPLATE = "goog.provide('%1$s');\n" + "/** @type {!RegExp} */"
			+ "%1$s = /%2$s/%3$s;\n";

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		addCustomJavaScriptAndSoyFromCurrentPackage(
				Arrays.asList("spinjs", "tagsinput", "filesaver", "jszip", "clipboardjs", "semanticui"));

		exposeStringConstantAsClass("ts.commons.PROCESS_PATH_PREFIX", ExternalProcessStepInfo.PROCESS_PATH_PREFIX);
		exposeStringConstantAsClass("ts.commons.ISSUES_PATH_PREFIX",
				"-issues-" + UniformPathUtils.SEPARATOR);

		// Enum name() gives the constant's identifier, so the client compares against exactly the
		// strings the server enums produce.
		exposeStringConstantAsClass("ts.commons.CODE_METRICS_SOURCE", EMetricSchemaSource.CODE_METRICS.name());
		exposeStringConstantAsClass("ts.commons.NON_CODE_METRICS_SOURCE",
				EMetricSchemaSource.NON_CODE_METRICS.name());
		exposeStringConstantAsClass("ts.commons.ISSUE_METRICS_SOURCE", EMetricSchemaSource.ISSUE_METRICS.name());
		exposeStringConstantAsClass("ts.commons.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED",
				EThresholdEvaluationOption.ASSESSMENT_METRIC_RED_IF_ANY_THRESHOLD_VIOLATED.name());

		// Only the forbidden-characters regex is exposed with the g flag; the project ID regex
		// gets only the flags its Java pattern carries.
		exposeRegexConstantAsClass("ts.commons.PROJECT_ID_REGEX", ProjectConfigurationUtils.PROJECT_ID_REGEX, false);
		exposeRegexConstantAsClass("ts.commons.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX",
				ProjectConfigurationUtils.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX, true);
	}

	/** Exposes a string constant with the given value and class name */
	private void exposeStringConstantAsClass(String constantClassName, String value) {
		// Example: name ts.commons.CODE_METRICS_SOURCE and value CODE_METRICS give a goog.provide
		// line, a string type annotation and ts.commons.CODE_METRICS_SOURCE = 'CODE_METRICS'; the
		// value goes verbatim inside single quotes.
		String code = String.format(JS_STRING_CONSTANT_TEMPLATE, constantClassName, value);
		exposeCode(constantClassName, code);
	}

	/** Exposes a regex constant with the given value and class name */
	private void exposeRegexConstantAsClass(String constantClassName, Pattern pattern, boolean globalMatch) {
		// The pattern source is placed between slashes as a JavaScript regex literal, followed
		// directly by the flag letters.
		String code = String.format(JS_REGEX_CONSTANT_TEMPLATE, constantClassName, pattern.pattern(),
				determineJSRegexFlags(pattern, globalMatch));
		exposeCode(constantClassName, code);
	}

	/** Translates the Java pattern flags into the corresponding JavaScript regex flags. */
	private static String determineJSRegexFlags(Pattern pattern, boolean globalMatch) {
		StringBuilder flagBuilder = new StringBuilder();
		int flags = pattern.flags();
		// Each flag is one bit of the mask, so masking and comparing tests just that bit; only
		// case-insensitive and multiline are translated, and other Java flags add no letter.
		// Example: CASE_INSENSITIVE with globalMatch true gives "ig".
		if ((flags & Pattern.CASE_INSENSITIVE) == Pattern.CASE_INSENSITIVE) {
			flagBuilder.append('i');
		}
		if ((flags & Pattern.MULTILINE) == Pattern.MULTILINE) {
			flagBuilder.append('m');
		}
		if (globalMatch) {
			flagBuilder.append('g');
		}
		return flagBuilder.toString();
	}

	/** Generates access to the given code snippet via the given class name */
	private void exposeCode(String constantClassName, String code) {
		// The file is named after the constant plus .js, provides the decorated namespace and
		// declares no requirements.
		addJavaScriptFileFromText(JavaScriptFile.EType.CODE_REQUIRED, constantClassName + ".js", code,
				Collections.singletonList(decorateClosureNamespace(constantClassName)), CollectionUtils.emptyList());
	}
}
