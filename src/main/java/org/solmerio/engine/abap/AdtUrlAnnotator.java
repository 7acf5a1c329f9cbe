package org.solmerio.engine.abap;

import java.util.Locale;

import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.abap.util.AdtResourceUrl;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/** Creates links to ABAP elements in the ABAP Development Tools (ADT) of a system. */
public class AdtUrlAnnotator {

	/** Prefix of all ADT resource paths. */
	private static final String ADT_PREFIX = "/sap/bc/adt/";

	/** Suffix of source resources. */
	private static final String SOURCE_SUFFIX = "/source/main";

	/** Returns the ADT link of the element's source in the given system. */
	public static AdtResourceUrl getAdtResourceUrl(ITokenElement element, String systemId, ISolmeRioLogger logger)
			throws SolmeRioException {
		// Throws when neither the annotated values nor the uniform path give a name and type.
		UniqueAbapElementName name = AbapUtils.getUniqueName(element);
		String objectName = encode(name.getObjectName());
		String path;
		switch (name.getObjectType()) {
		case CLAS:
			// Class includes link to the class itself. extractClassName drops the '=' padding and
			// the include suffix of names like "ZCL_A====...CM001".
			path = "oo/classes/" + encode(AbapUtils.extractClassName(name.getObjectName())) + SOURCE_SUFFIX;
			break;
		case INTF:
			path = "oo/interfaces/" + objectName + SOURCE_SUFFIX;
			break;
		case FUGR:
			path = "functions/groups/" + encode(AbapUtils.getFunctionGroupName(element));
			// A null name (no FUMO value and no function in the source) links the include instead
			// of a function module.
			String functionModule = AbapUtils.getFunctionModuleName(element, logger);
			if (functionModule != null) {
				path += "/fmodules/" + encode(functionModule) + SOURCE_SUFFIX;
			} else {
				path += "/includes/" + objectName + SOURCE_SUFFIX;
			}
			break;
		case TYPE:
			path = "ddic/typegroups/" + objectName + SOURCE_SUFFIX;
			break;
		case DDLS:
			path = "ddic/ddl/sources/" + objectName + SOURCE_SUFFIX;
			break;
		case BDEF:
			path = "bo/behaviordefinitions/" + objectName + SOURCE_SUFFIX;
			break;
		case XSLT:
			path = "xslt/transformations/" + objectName + SOURCE_SUFFIX;
			break;
		case ENHO:
			// Enhancement links end at the object, without the source suffix.
			path = "enhancements/enhoxhh/" + objectName;
			break;
		default:
			// PROG and TRFN both take this branch.
			path = "programs/programs/" + objectName + SOURCE_SUFFIX;
			break;
		}
		return new AdtResourceUrl(systemId, ADT_PREFIX + path);
	}

	/** Encodes an object name for ADT paths: lower case, namespace slashes escaped. */
	private static String encode(String name) {
		// Escaping keeps namespace slashes from splitting the resource path. For example,
		// "/ABC/ZCL" gives "%2fabc%2fzcl".
		return name.toLowerCase(Locale.ROOT).replace("/", "%2f");
	}
}
