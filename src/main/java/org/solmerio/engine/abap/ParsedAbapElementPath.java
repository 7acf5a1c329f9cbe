package org.solmerio.engine.abap;

import java.util.regex.Matcher;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Parses the uniform path of an ABAP source file. The path contains the object type as a folder, followed by the
 * object file, e.g. {@code ZPACKAGE/PROG/ZREPORT.abap}. Function groups and classes may have a folder with the
 * group or class name holding their includes ({@code .../FUGR/ZGROUP/LZGROUPTOP.abap}). Namespace slashes in names
 * are written as '#'; generated BW programs are named {@code <description> (<program>).abap}.
 */
public class ParsedAbapElementPath {

	/** The name of the element. */
	private final UniqueAbapElementName elementName;

	/** The function group of a function group element, else null. */
	private final String functionGroup;

	/** The class (or interface) of a class element, else null. */
	private final String className;

	/** Constructor; throws an exception if the path does not follow the layout. */
	public ParsedAbapElementPath(String uniformPath) throws SolmeRioException {
		// A leading slash yields an empty first segment, and split drops trailing empty segments.
		String[] segments = uniformPath.split("/");
		// The file itself is never taken as the type folder, and the search finds the type folder
		// nearest to the file.
		int typeIndex = segments.length - 2;
		while (typeIndex >= 0 && !isObjectType(segments[typeIndex])) {
			typeIndex--;
		}
		String fileName = segments[segments.length - 1];
		// The type folder must be the file's parent or grandparent. In
		// "ZPACKAGE/FUGR/ZGROUP/LZGROUPTOP.abap", FUGR has index 1 of 4 segments, which equals
		// length - 3. Anything nested deeper is rejected.
		if (typeIndex < 0 || typeIndex < segments.length - 3 || !fileName.endsWith(AbapCoreUtils.ABAP_FILE_SUFFIX)) {
			throw new SolmeRioException("Not a valid ABAP source path: " + uniformPath);
		}
		// This cannot fail, because isObjectType accepted this exact constant name.
		EAbapObjectType type = EAbapObjectType.valueOf(segments[typeIndex]);
		String name = decodeName(fileName.substring(0, fileName.length() - AbapCoreUtils.ABAP_FILE_SUFFIX.length()));
		String container = name;
		// Without a container folder the object is its own container, so
		// "ZPACKAGE/CLAS/ZCL_A.abap" gets the class name "ZCL_A".
		if (typeIndex == segments.length - 3) {
			container = decodeName(segments[segments.length - 2]);
		}
		elementName = new UniqueAbapElementName(name, type);
		functionGroup = type == EAbapObjectType.FUGR ? container : null;
		className = type == EAbapObjectType.CLAS || type == EAbapObjectType.INTF ? container : null;
	}

	/** Returns whether the path segment names an object type. */
	private static boolean isObjectType(String segment) {
		// The match is case-sensitive, so a folder named "prog" is not a type folder.
		for (EAbapObjectType type : EAbapObjectType.values()) {
			if (type.name().equals(segment)) {
				return true;
			}
		}
		return false;
	}

	/** Turns a file or folder name into an object name (namespaces, BW program names). */
	private static String decodeName(String name) {
		// A BW name is reduced to the program in parentheses and its description is discarded. The
		// program part holds only digits and capitals, so the '#' replacement does not touch it.
		Matcher matcher = AbapCoreUtils.BW_FILE_NAME.matcher(name);
		if (matcher.matches()) {
			name = matcher.group(1);
		}
		return name.replace(AbapCoreUtils.NAMESPACE_SEPARATOR_IN_PATHS, '/');
	}

	/** Returns the name of the element. */
	public UniqueAbapElementName getElementName() {
		return elementName;
	}

	/** Returns the function group (null if this is no function group element). */
	public String getFunctionGroup() {
		return functionGroup;
	}

	/** Returns the class or interface name (null if this is no class or interface element). */
	public String getClassName() {
		return className;
	}
}
