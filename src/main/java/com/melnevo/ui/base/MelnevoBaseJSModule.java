/*
 * Builds the base module's JavaScript: the custom scripts and templates of its package, enum
 * declarations generated from Java enums and from the perspective registry, and a ts.Style Closure
 * file with constants taken from the generated CSS. createJavaScriptFiles drives all of it, and
 * each generate helper returns a source string. The style path runs generateStyleFromCSS, which
 * calls insertAttribute for each CSS declaration and camelCaseName for each property name.
 * Generated enums live under ts.base, while style constants live under ts.Style.
 */
package com.melnevo.ui.base;

import com.melnevo.index.dashboard.EDashboardAccessRight;
import com.melnevo.index.notifications.ENotificationThresholdType;
import com.melnevo.index.notifications.findings.EFindingsNotificationTrigger;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.service.audit.EAuditExportTable;
import com.melnevo.ui.BundleContext;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptGenerationUtils;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.ESortingOrder;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.service.shared.data.EPermission;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.ETaskResolution;
import org.solmerio.engine.service.shared.data.ETaskStatus;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * JavaScript modules for base functionality.
 */
public class MelnevoBaseJSModule extends JavaScriptModuleBase {

	/** Namespace for base JS classes. */
	public static final String MELNEVO_BASE_NAMESPACE = "ts.base";

	/** Pattern to extract custom export CSS rules. */
	private static final Pattern CSS_EXPORT_PATTERN = Pattern.compile("\\.export-(.+?)\\{(.*?)\\}");

	/** Pattern to extract attributes of CSS rules. */
	private static final Pattern CSS_ATTRIBUTE_PATTERN = Pattern.compile("^\\s*([-a-zA-Z0-9_]+)\\s*:\\s*(.*?)\\s*$");

	/** Name of the style JS class. */
	private static final String STYLE_JS_NAME = "ts.Style";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Adds the package's own scripts and Soy templates, passing a one-element list holding
		// raphael on to the base class.
		addCustomJavaScriptAndSoyFromCurrentPackage(Collections.singletonList("raphael"));

		// The perspective enum comes from registry instances rather than a Java enum, so it has
		// its own generator and is registered under the registry class.
		addGeneratedJavaScript(MelnevoPerspectiveRegistry.class, generatePerspectiveEnum());
		// ETestGapState gets extra static arrays besides its values, so it does not go through the
		// exported-enum loop.
		addGeneratedJavaScript(ETestGapState.class, generateTestStateEnum());
		addGeneratedJavaScript(ETokenType.ETokenClass.class, generateETokenClassEnum());

		// Each class in getExportedEnums becomes a plain enum under ts.base, so exposing another
		// enum to the client only needs an entry in that list.
		for (Class<? extends Enum<?>> exportedEnum : getExportedEnums()) {
			addGeneratedJavaScript(exportedEnum,
					JavaScriptGenerationUtils.generateEnumJS(exportedEnum, MELNEVO_BASE_NAMESPACE));
		}

		// The style constants come from the generated CSS resource; if it cannot be read, module
		// creation fails with a SolmeRioException.
		File cssFile = BundleContext.getInstance().getResourceManager().getResourceAsFile("css/generated.css");

		try {
			// The generated file provides ts.Style plus one sub-namespace per export rule found in
			// the CSS.
			addClosureJavaScript("gen:ts.Style.js", JavaScriptFile.EType.CODE_REQUIRED,
					generateStyleFromCSS(FileSystemUtils.readFileUTF8(cssFile)), CollectionUtils.<String> emptyList(),
					CollectionUtils.<String> emptyList());
		} catch (IOException e) {
			// Only reading the file throws IOException here, because parsing the CSS throws
			// nothing checked.
			throw new SolmeRioException("Failed to load generated CSS file.", e);
		}
	}

	/** Generates JS declarations for {@link ETokenType.ETokenClass} */
	private static String generateETokenClassEnum() throws SolmeRioException {
		return JavaScriptGenerationUtils.generateEnumJS(ETokenType.ETokenClass.class, MELNEVO_BASE_NAMESPACE);
	}

	/** Generates JS declarations for {@link ETestGapState} */
	private static String generateTestStateEnum() throws SolmeRioException {
		String enumDeclaration = JavaScriptGenerationUtils.generateEnumJS(ETestGapState.class,
				MELNEVO_BASE_NAMESPACE);
		// Same name that generateEnumJS declares, for example ts.base.ETestGapState, so the arrays
		// attach to the enum object itself.
		String enumClassName = MELNEVO_BASE_NAMESPACE + '.' + ETestGapState.class.getSimpleName();
		StringBuilder builder = new StringBuilder();
		// The arrays hold constant names, not ordinals, so client code compares them as strings.
		List<String> testGapStateNames = CollectionUtils.map(ETestGapState.TEST_GAP_TREE_MAP_STATES, Enum::name);
		// This adds a static array named TEST_GAP_TREE_MAP_STATES to the enum class in builder.
		JavaScriptGenerationUtils.appendStaticArray(enumClassName, testGapStateNames, builder,
				"TEST_GAP_TREE_MAP_STATES");
		List<String> executionStateNames = CollectionUtils.map(ETestGapState.EXECUTION_TREE_MAP_STATES, Enum::name);
		JavaScriptGenerationUtils.appendStaticArray(enumClassName, executionStateNames, builder,
				"EXECUTION_TREE_MAP_STATES");

		// Two line separators keep the enum declaration and the appended arrays apart.
		return enumDeclaration + StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR + builder.toString();
	}

	/**
	 * Generates JS declarations for the EMelnevoPerspective enum as it is
	 * created dynamically
	 */
	private static String generatePerspectiveEnum() throws SolmeRioException {
		// The name is built by hand because there is no enum class whose simple name could be
		// used.
		String fullName = MELNEVO_BASE_NAMESPACE + '.' + "EMelnevoPerspective";
		// Each descriptor's enum literal becomes one value of ts.base.EMelnevoPerspective.
		return JavaScriptGenerationUtils.generateEnumFromInstances(MelnevoPerspectiveDescriptor.class,
				MelnevoPerspectiveRegistry.getInstance().getPerspectives(), fullName,
				MelnevoPerspectiveDescriptor::getEnumLiteral);
	}

	/** Returns list of enums that have to be exported to JS. */
	private static List<Class<? extends Enum<?>>> getExportedEnums() {
		// A new list is built on each call, in the order the files are added.
		List<Class<? extends Enum<?>>> exportedEnums = new ArrayList<>();
		exportedEnums.add(EResourceType.class);
		exportedEnums.add(ERole.class);
		exportedEnums.add(EPermission.class);
		exportedEnums.add(EAnalysisTool.class);
		exportedEnums.add(EAnalysisToolCategory.class);
		exportedEnums.add(EConnectorType.class);
		exportedEnums.add(EDashboardAccessRight.class);
		exportedEnums.add(ETaskStatus.class);
		exportedEnums.add(ETaskResolution.class);
		exportedEnums.add(ELanguage.class);
		exportedEnums.add(ERepositoryConnector.class);
		exportedEnums.add(EIssueTracker.class);
		exportedEnums.add(EPolicyType.class);
		exportedEnums.add(EAssessmentType.class);
		exportedEnums.add(EAuditExportTable.class);
		exportedEnums.add(EStereotype.class);
		exportedEnums.add(EFindingsNotificationTrigger.class);
		exportedEnums.add(EFeatureToggle.class);
		exportedEnums.add(ESortingOrder.class);
		exportedEnums.add(EMetricValueType.class);
		exportedEnums.add(MetricDirectorySchemaEntry.EAggregation.class);
		exportedEnums.add(EMetricProperty.class);
		exportedEnums.add(ENotificationThresholdType.class);
		return exportedEnums;
	}

	/**
	 * Generates the style class from the CSS files in an iterative parsing.
	 */
	private static String generateStyleFromCSS(String css) {
		// Example: .export-panel{background-color: #fff;width:10px} yields provides for ts.Style
		// and ts.Style.panel, then ts.Style.panel.backgroundColor = '#fff' and
		// ts.Style.panel.width = '10px'.
		StringBuilder builder = new StringBuilder();
		// ts.Style is provided even when the CSS holds no export rule, so the namespace always
		// exists.
		builder.append("goog.provide('" + STYLE_JS_NAME + "');" + StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR);

		// The pattern has no DOTALL flag, so the dot in it does not cross line breaks, and a rule
		// only matches when its selector and whole body sit on one line.
		Matcher matcher = CSS_EXPORT_PATTERN.matcher(css);
		// find() visits the export rules in order, and rules without the .export- prefix are
		// skipped.
		while (matcher.find()) {
			// Everything between export- and the first opening brace is used verbatim as the
			// sub-namespace name.
			String baseName = STYLE_JS_NAME + "." + matcher.group(1);
			builder.append("goog.provide('" + baseName + "');" + StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR);

			// The lazy match stops at the first closing brace, so the body never contains one.
			String content = matcher.group(2);
			// Java's split drops trailing empty strings, and a blank piece such as a single space
			// is rejected by insertAttribute.
			for (String attribute : content.split(";")) {
				insertAttribute(attribute, baseName, builder);
			}
		}

		return builder.toString();
	}

	/** Inserts the value of the given attribute in the generated JS code. */
	private static void insertAttribute(String attribute, String baseName, StringBuilder builder) {
		// The pattern trims whitespace around the name and the value, so "  background-color :
		// #fff " gives background-color and #fff.
		Matcher matcher = CSS_ATTRIBUTE_PATTERN.matcher(attribute);
		if (!matcher.matches()) {
			// Pieces without a name and a colon, such as blank text, add nothing.
			return;
		}

		builder.append("/** @type {string}" + StringUtils.LINE_SEPARATOR + "  * @const */" + StringUtils.LINE_SEPARATOR);
		// The value is placed between single quotes unchanged, so #fff becomes '#fff'.
		builder.append(baseName + "." + camelCaseName(matcher.group(1)) + " = '" + matcher.group(2) + "';"
				+ StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR);
	}

	/** Converts the given name into a valid JS name. */
	private static String camelCaseName(String name) {
		// Example: background-color becomes backgroundColor, and -moz-opacity becomes mozOpacity.
		StringBuilder builder = new StringBuilder();
		for (String part : name.split("-")) {
			// Leading or doubled hyphens give empty parts, and these are skipped.
			if (part.isEmpty()) {
				continue;
			}
			// The first non-empty part keeps its case, and each later part gets an upper-case
			// first letter.
			if (builder.length() == 0) {
				builder.append(part);
			} else {
				// Empty parts were skipped above, so each part here has at least one character.
				builder.append(part.substring(0, 1).toUpperCase());
				builder.append(part.substring(1));
			}
		}
		return builder.toString();
	}
}
