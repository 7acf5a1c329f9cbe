package com.melnevo.ui.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: the dashboard shown first in the dashboard perspective (empty for the first available one). */
public class DefaultDashboardOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The qualified name of the default dashboard. */
	@AOptionFieldDescription(description = "Qualified name of the default dashboard")
	public String dashboard = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Any value is accepted, including null and the empty default; whether the dashboard
		// exists is not checked here.
		return null;
	}
}
