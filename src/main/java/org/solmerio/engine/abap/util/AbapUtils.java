package org.solmerio.engine.abap.util;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.EMetaDataFields;
import org.solmerio.engine.abap.MetaDataAnnotator;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains useful methods that are used during the ABAP source code analysis.
 */
public abstract class AbapUtils {

	/**
	 * Kept separate from UPDATE_DATE_FORMAT, which has no time part and no separator.
	 */
	public static final String CREATION_DATE_FORMAT = "yyyy-MM-dd";
	/**
	 * The date and time have no separator because buildUpdateDate joins "yyyy-MM-dd" and
	 * "HH:mm:ss" by plain concatenation.
	 */
	public static final String UPDATE_DATE_FORMAT = "yyyy-MM-ddHH:mm:ss";
	/**
	 * extractClassName looks at no more than this many leading characters of a class include name.
	 */
	public static final int MAX_CLASS_NAME_LENGTH = 30;

	/**
	 * ABAP booleans are single characters: 'X' for true and a blank for false.
	 */
	public static final char ABAP_TRUE = 'X';

	public static final char ABAP_FALSE = ' ';

	/**
	 * Pattern to extract the local package names for the package name
	 * normalization logic.
	 */
	private static final Pattern PACKAGE_NAME_NORMALIZER_PATTERN = Pattern.compile("(Z|Y|/[^/]+/)?(.*)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Pattern to remove the CCIMP suffix from the class name.
	 */
	private static final Pattern CCIMP_PATTERN = Pattern.compile("=*CCIMP$");

	/**
	 * Pattern to split off the namespace from ABAP names like classes and
	 * function groups.
	 */
	private static final Pattern CUSTOM_NAMESPACE_PATTERN = Pattern.compile("(/[^/]+/)?(.*)");

	/**
	 * Build a identifier for the given source code object.
	 */
	public static String buildSourceObjectIdentifier(IElement element) throws SolmeRioException {
		EAbapObjectType objType = getSourceObjectType(element);
		String objName = getSourceObjectName(element);
		return buildSourceObjectIdentifier(objType, objName);
	}

	/**
	 * Extracts the ABAP object name from the element.
	 *
	 * This method will return the {@value MetaDataAnnotator#OBJNAME_KEY} field
	 * if available or construct the object-name from the uniform-name as a
	 * fallback.
	 *
	 * @throws SolmeRioException
	 *             Unable to extract object or program name from the element
	 *             (i.e. incorrectly defined uniform-path)
	 */
	public static String getSourceObjectName(IElement element) throws SolmeRioException {
		// The fallback argument is evaluated before the lookup. The uniform path is therefore
		// parsed even when OBJNAME_KEY is set, and a parse failure throws in that case too.
		return NodeUtils.getStringValue(element, MetaDataAnnotator.OBJNAME_KEY,
				buildObjectNameFromUniformPath(element.getUniformPath()));
	}

	/**
	 * Extracts the {@link EAbapObjectType} from the element.
	 *
	 * This method will return the {@value MetaDataAnnotator#OBJTYPE_KEY} field
	 * if available or construct the object-type from the uniform-name as a
	 * fallback.
	 *
	 * @throws SolmeRioException
	 *             Unable to extract the object type from the element (i.e.
	 *             incorrectly defined uniform-path)
	 */
	public static EAbapObjectType getSourceObjectType(IElement element) throws SolmeRioException {
		// As in getSourceObjectName, the uniform path is parsed even when OBJTYPE_KEY is
		// annotated.
		return NodeUtils.getValue(element, MetaDataAnnotator.OBJTYPE_KEY, EAbapObjectType.class,
				buildObjectTypeFromUniformPath(element.getUniformPath()));
	}

	/** Builds the object name from the given uniform path of abap element. */
	private static String buildObjectNameFromUniformPath(String uniformPath) throws SolmeRioException {
		ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath);
		return parsedPath.getElementName().getObjectName();
	}

	/** Builds the object type from the given uniform path of abap element. */
	private static EAbapObjectType buildObjectTypeFromUniformPath(String uniformPath) throws SolmeRioException {
		ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath);
		return parsedPath.getElementName().getObjectType();
	}

	/** Builds the object identifier to identify ABAP source objects */
	public static String buildSourceObjectIdentifier(EAbapObjectType objType, String objName) {
		// The type and name are joined with a colon. For example, CLAS and "ZCL_A" give
		// "CLAS:ZCL_A".
		return objType + ":" + objName;
	}

	/**
	 * Builds the object identifier to identify ABAP source objects. Might throw
	 * a {@link SolmeRioException} if the objType is not supported.
	 */
	public static String buildSourceObjectIdentifier(String objType, String objName) throws SolmeRioException {
		try {
			// valueOf needs the exact constant name and is case-sensitive. A null type throws
			// NullPointerException, which is not wrapped here.
			return buildSourceObjectIdentifier(EAbapObjectType.valueOf(objType), objName);
		} catch (IllegalArgumentException e) {
			throw new SolmeRioException("Source object type '" + objType + "' not supported.", e);
		}
	}

	/**
	 * This method returns the location in the element for the given class
	 * include name. Fails an assertion if the include name is not a class
	 * include name as defined in {@link EClassIncludeType}.
	 */
	public static TextRegionLocation getLocationOfClassInclude(ITokenElement element, String includeName,
			ISolmeRioLogger logger) throws SolmeRioException {

		// The checks run in this order and the first match decides the location.
		if (EClassIncludeType.CMxxx.matches(includeName)) {
			return ClassIncludeUtils.getLocationForMethodInclude(element, includeName, logger);
		}

		if (EClassIncludeType.CU.matches(includeName)) {
			return ClassIncludeUtils.getLocationForVisibilitySectionInclude(element, logger, "public");
		}

		if (EClassIncludeType.CO.matches(includeName)) {
			return ClassIncludeUtils.getLocationForVisibilitySectionInclude(element, logger, "protected");
		}

		if (EClassIncludeType.CI.matches(includeName)) {
			return ClassIncludeUtils.getLocationForVisibilitySectionInclude(element, logger, "private");
		}

		CCSMAssert.fail(includeName + " is not a class include.");
		return null;
	}

	/**
	 * Checks if the given uniqueName is a uniqueName for a class include, that
	 * contains the main source code of the class.
	 */
	public static boolean isClassMainSourceInclude(String includeName) {
		return EClassIncludeType.CMxxx.matches(includeName) || EClassIncludeType.CU.matches(includeName)
				|| EClassIncludeType.CO.matches(includeName) || EClassIncludeType.CI.matches(includeName);
	}

	/**
	 * Builds object name from the given element.
	 *
	 *
	 * @throws SolmeRioException
	 *             Unable to construct the name from the given element,
	 *             exceptions are for example: <br/>
	 *             1. In case the uniformPath cannot be parsed. <br/>
	 *             2. The annotated program name has a wrong structure.
	 */
	public static UniqueAbapElementName getUniqueName(IElement element) throws SolmeRioException {
		return new UniqueAbapElementName(getSourceObjectName(element), getSourceObjectType(element));
	}

	/**
	 * Extracts the function group information from the FUGR property of the
	 * element or from the uniform path.
	 *
	 * @throws SolmeRioException
	 *             if the function group information is not available or cannot
	 *             be extracted
	 */
	public static String getFunctionGroupName(IElement element) throws SolmeRioException {
		// An empty FUGR value is treated like a missing one. The path fallback throws for anything
		// that is not a function group element.
		String functionGroupName = NodeUtils.getStringValue(element, "FUGR", null);
		if (StringUtils.isEmpty(functionGroupName)) {
			functionGroupName = buildFunctionGroupNameFromPath(element.getUniformPath());
		}
		return functionGroupName;
	}

	/**
	 * Returns the function name for an ABAP function module, or
	 * <code>null</code> for all other sources.
	 * 
	 * The name is either taken directly from the "FUMO" value of the element,
	 * or extracted by searching in the shallow parser result for a matching
	 * method with sub-type function in the given element.
	 */
	public static String getFunctionModuleName(ITokenElement element, ISolmeRioLogger logger) throws SolmeRioException {
		String functionModuleName = NodeUtils.getStringValue(element, "FUMO", null);

		// Only a missing FUMO value triggers parsing; an empty one is returned as it is. When
		// several functions are found, the first in traversal order is used.
		if (functionModuleName == null) {
			List<ShallowEntity> entities = element.getShallowEntities(logger);
			List<ShallowEntity> functions = ShallowEntityTraversalUtils.selectEntities(entities,
					m -> m.getType() == EShallowEntityType.METHOD && m.getSubtype().equals("function"));
			if (!functions.isEmpty()) {
				functionModuleName = functions.get(0).getName();
			}
		}

		return functionModuleName;
	}

	/** Builds a function group name from the given uniform path of abap element. */
	private static String buildFunctionGroupNameFromPath(String uniformPath) throws SolmeRioException {
		ParsedAbapElementPath parsedPath = new ParsedAbapElementPath(uniformPath);
		if (parsedPath.getElementName().getObjectType() != EAbapObjectType.FUGR) {
			throw new SolmeRioException(uniformPath + " is not an element of a function group");
		}

		return parsedPath.getFunctionGroup();
	}

	/**
	 * This method normalizes the package names by stripping the leading
	 * namespaces (custom, 'Z' or 'Y') from the package name.
	 */
	public static String normalizePackage(String packageName) {
		Matcher matcher = PACKAGE_NAME_NORMALIZER_PATTERN.matcher(packageName);

		// by using find instead of matches, we ensure that one group gets
		// returned
		if (matcher.find()) {
			return matcher.group(2);
		}

		// there has to be some handling otherwise; so the original name will be
		// returned again.
		return packageName;
	}

	/** Extracts the Class name from the ABAP Class Include name. */
	public static String extractClassName(String classIncludeName) {
		// The scan starts at position 30 at most and steps back over trailing '=' padding. For
		// example, "ZCL_A" followed by 25 '=' and "CM001" gives "ZCL_A".
		int startPos = Math.min(classIncludeName.length(), MAX_CLASS_NAME_LENGTH);
		for (int pos = startPos; pos > 0; pos--) {
			if (classIncludeName.charAt(pos - 1) != '=') {
				return classIncludeName.substring(0, pos);
			}
		}
		// Reached when the name is empty or its first 30 characters are all '='.
		CCSMAssert.fail("Invalid name of class include.");
		return null;
	}

	/**
	 * Returns the function group mapper stored at the given abap top-level
	 * resource.
	 * 
	 * @throws SolmeRioException
	 *             if no function group mapping is stored at the resource
	 */
	public static FunctiongroupMapper getFunctiongroupMapper(ITokenResource root) throws SolmeRioException {
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> map = NodeUtils.getValue(root, "FUGR_PROCEDURE_MAP", Map.class);
			return new FunctiongroupMapper(map);
		} catch (SolmeRioException e) {
			throw new SolmeRioException("Function group mapping not stored at " + root);
		}
	}

	/**
	 * Creates a new (empty) function group mapper for use with the given abap
	 * root. This can be used in creating such mappings.
	 */
	public static FunctiongroupMapper createFunctiongroupMapper(ITokenResource root) {
		Map<String, String> map = new HashMap<>();
		// The same map instance is stored at the root and passed to the mapper.
		root.setValue("FUGR_PROCEDURE_MAP", map);
		return new FunctiongroupMapper(map);
	}

	/**
	 * Builds the procedure line map for a file. See {@link ProcedureLineMap}
	 * for details.
	 */
	public static ProcedureLineMap getProcedureLineMap(ITokenElement element, ISolmeRioLogger logger)
			throws SolmeRioException {
		return new ProcedureLineMap(element, logger);
	}

	/**
	 * Build the last update date from an ABAP system update date and an time of
	 * creation.
	 *
	 * @param updateDate
	 *            in the format of "yyyy-mm-dd" as provided by the SAP system
	 * @param updateTime
	 *            in the format of "hh:mm:ss" as provided by the SAP system
	 * @param timeZone
	 *            the time zone of the SAP system
	 * @throws ParseException
	 *             In case the updateDate or the updateTime could not be parsed.
	 */
	public static Date buildUpdateDate(String updateDate, String updateTime, TimeZone timeZone) throws ParseException {
		// A new formatter is created per call because SimpleDateFormat is not thread-safe. The SAP
		// system's time zone is set before parsing.
		SimpleDateFormat updateDateFormat = new SimpleDateFormat(UPDATE_DATE_FORMAT);
		updateDateFormat.setTimeZone(timeZone);
		// The concatenated text matches UPDATE_DATE_FORMAT. parse(String) reads from the start and
		// ignores trailing text.
		return updateDateFormat.parse(updateDate + updateTime);
	}

	/**
	 * This method checks if the method is defined in a class
	 */
	public static boolean hasClassParent(ShallowEntity method) {
		ShallowEntity parent = method.getParent();
		// Only a direct parent counts, and only when it is a class implementation. Methods in
		// class definitions or nested deeper return false.
		return parent != null && parent.getType().equals(EShallowEntityType.TYPE)
				&& parent.getSubtype().equals("class implementation");
	}

	/**
	 * In case of a function group, the declared name of the function group
	 * (property FUGR) needs to be prefixed with SAPL. In other cases, the name
	 * of the program is not changed.
	 */
	public static String formatObjectOrProgramNameForSCOV(ISolmeRioNode typeNode, EMetaDataFields nameType)
			throws SolmeRioException {
		String name = NodeUtils.getStringValue(typeNode, nameType.name());
		EAbapObjectType objectType = NodeUtils.convertToEnumValue(typeNode, EMetaDataFields.OBJTYPE.name(),
				EAbapObjectType.class);

		// This is null when the node has no FUGR property. It is used only when the object type is
		// FUGR.
		String fugrName = NodeUtils.getStringValue(typeNode, EAbapObjectType.FUGR.name(), null);

		return formatNameForSCOV(name, objectType, fugrName);
	}

	/**
	 * @see #formatNameForSCOV(String, EAbapObjectType, String)
	 */
	public static String formatNameForSCOV(ParsedAbapElementPath abapPath) {
		UniqueAbapElementName abapName = abapPath.getElementName();

		EAbapObjectType type = abapName.getObjectType();
		String functionGroupName = null;
		if (type == EAbapObjectType.FUGR) {
			functionGroupName = abapPath.getFunctionGroup();
		}
		return formatNameForSCOV(abapName.getObjectName(), type, functionGroupName);
	}

	/**
	 * Formats the given name into the way it appears in the ABAP coverage
	 * information. In case of a function group, the function group name of the
	 * ABAP function must be prefixed with "SAPL".
	 * <p>
	 * Further, class implementations unit test programs in SCOV have an
	 * appended name in the way "<classname>==============CCIMP". These are
	 * removed if the name refers to a class implementation.
	 */
	public static String formatNameForSCOV(String name, EAbapObjectType objectType, String functionGroupName) {
		switch (objectType) {
		case FUGR:
			// For function groups the name argument is ignored and only functionGroupName is used.
			return prefixNamespaceAware(functionGroupName, "SAPL");

		case CLAS:
			// Names without the CCIMP suffix are returned unchanged.
			return CCIMP_PATTERN.matcher(name).replaceFirst("");

		default:
			return name;
		}
	}

	/** Inserts the prefix between the optional namespace and the name. */
	private static String prefixNamespaceAware(String abapName, String prefix) {
		Matcher matcher = CUSTOM_NAMESPACE_PATTERN.matcher(abapName);
		// find always succeeds at position 0 because group 2 may be empty. For example, "/ABC/FOO"
		// gives "/ABC/SAPLFOO", and "ZFOO" gives "SAPLZFOO".
		CCSMAssert.isTrue(matcher.find(), "The namespace pattern did not apply to the name " + abapName);
		return StringUtils.emptyIfNull(matcher.group(1)) + prefix + matcher.group(2);
	}

	/**
	 * Checks if the given method is ABAP method which includes a processing
	 * block. (e.g. all but method declarations in classes)
	 */
	public static boolean isAbapProcessingBlock(ShallowEntity entity) {
		if (!entity.getType().equals(EShallowEntityType.METHOD)) {
			return false;
		}

		// ABAP method declaration in classes
		return !"method declaration".equals(entity.getSubtype());
	}

	/**
	 * Converts a {@code boolean} to a {@code char} that can be imported by RFC.
	 */
	public static char toAbapBool(boolean value) {
		if (value) {
			return ABAP_TRUE;
		}
		return ABAP_FALSE;
	}

	/**
	 * Returns {@code true} for {@link #ABAP_TRUE}, {@code false} for
	 * {@link #ABAP_FALSE} and throws {@link IllegalArgumentException} for all
	 * other values.
	 */
	public static boolean toBoolean(char abapBool) throws IllegalArgumentException {
		// Only an exact 'X' or blank is accepted. A lowercase 'x' or any other character throws.
		if (abapBool == ABAP_TRUE) {
			return true;
		}
		if (abapBool == ABAP_FALSE) {
			return false;
		}

		throw new IllegalArgumentException("'" + abapBool + "' is not a valid ABAP_BOOL value, '" + ABAP_FALSE
				+ "' or '" + ABAP_TRUE + "' expected.");
	}
}
