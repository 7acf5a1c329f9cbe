package org.solmerio.engine.abap.extractor;

import org.solmerio.engine.core.core.ASolmeRioProcessor;

/**
 * Extracts ABAP usage data and source code form an SAP Application Server.
 */
@ASolmeRioProcessor(description = "Extracts ABAP usage data and source code from an SAP Application Server.")
public class AbapUsageDataAndSourceExtractor extends AbapSourceExtractorBase {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getExportRfcFunction() {
		// Only the called RFC function differs from the base. No additional import parameters are
		// set.
		return "/CQSE/GET_SOLMERIO_TGA_EXPORT";
	}
}
