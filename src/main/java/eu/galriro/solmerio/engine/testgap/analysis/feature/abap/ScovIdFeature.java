package eu.galriro.solmerio.engine.testgap.analysis.feature.abap;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;

/**
 * An ABAP procedure as identified by the SCOV coverage tool: the SCOV name of its object and the (upper-case) name of
 * the method, form or function module, e.g. {@code ZCL_FOO|METHOD|DO_IT}.
 */
public class ScovIdFeature extends UniqueSingleKeyFeatureBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Constructor. */
	private ScovIdFeature(String scovObjectName, String procedureKind, String procedureName) {
		// All three parts are upper-cased, so names differing only in case give the same key; "|"
		// separates the parts.
		super(scovObjectName.toUpperCase() + "|" + procedureKind.toUpperCase() + "|" + procedureName.toUpperCase());
	}

	/**
	 * Creates the feature for a method entity (method implementation, form or function module) of the object with
	 * the given SCOV name; the entity's subtype gives the kind of procedure.
	 */
	public static ScovIdFeature createFrom(String scovObjectName, ShallowEntity method) {
		// Only the first word of the subtype is the kind; for example a subtype "method
		// implementation" gives METHOD.
		String kind = method.getSubtype().split(" ")[0];
		// String.valueOf turns a null name into "null" instead of failing in toUpperCase.
		return new ScovIdFeature(scovObjectName, kind, String.valueOf(method.getName()));
	}
}
