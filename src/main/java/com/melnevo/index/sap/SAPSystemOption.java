package com.melnevo.index.sap;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** Options for configuring SAP connections. */
public class SAPSystemOption implements IOption {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** The name of the option. */
	public static final String OPTION_NAME = "sap.system";

	/** The description of the option. */
	public static final String OPTION_DESCRIPTION = "SAP System Connection";

	/** The ID of the system. */
	@AOptionFieldDescription(description = "The ID of the SAP system")
	public String sapSystemId = null;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// No field is checked, so an unset system ID still passes validation.
		return null;
	}

}
