package org.solmerio.engine.abap.extractor;

import com.sap.conn.jco.JCoFunction;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts ABAP source code and Code Inspector Results from an SAP Application
 * Server.
 */
@ASolmeRioProcessor(description = "Extracts ABAP source code and Code Inspector Results from an SAP Application Server.")
public class AbapSourceExtractor extends AbapSourceExtractorBase {

	// RFC function parameter names
	private static final String PARAMETER_CODE_INSEPECTOR_VARIANT = "I_SCI_VARIANT";

	private static final String PARAMETER_CODE_INSEPECTOR_USER = "I_SCI_USER";

	/** Name of Code Inspector Variant. */
	@ASolmeRioFieldParameter(parameter = "code-inspector", attribute = "variant", description = "SAP Code Inspector Variant to be executed.", optional = true)
	public String codeInspectorVariant;

	/** Name of the SAP user if user specific variant is used */
	@ASolmeRioFieldParameter(parameter = "code-inspector-variant-user", attribute = "name", description = "User name if user specific Code Inspector variant is used.", optional = true)
	public String codeInspectorVariantUser;

	/** {@inheritDoc} */
	@Override
	protected void setAdditionalParameters(JCoFunction function) {
		// Without a variant, no Code Inspector parameters are sent at all. A user given on its own
		// is dropped, because the user only qualifies which variant is meant.
		if (StringUtils.isEmpty(codeInspectorVariant)) {
			return;
		}

		function.getImportParameterList().setValue(PARAMETER_CODE_INSEPECTOR_VARIANT, codeInspectorVariant);
		// The user is sent only together with a variant. An empty user leaves the RFC parameter
		// unset rather than blank.
		if (!StringUtils.isEmpty(codeInspectorVariantUser)) {
			function.getImportParameterList().setValue(PARAMETER_CODE_INSEPECTOR_USER, codeInspectorVariantUser);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getExportRfcFunction() {
		// The base class sends the selection tables and the subpackage flag to this function. The
		// variant and user are added through setAdditionalParameters.
		return "/CQSE/GET_SOLMERIO_CODE_EXPORT";
	}
}
