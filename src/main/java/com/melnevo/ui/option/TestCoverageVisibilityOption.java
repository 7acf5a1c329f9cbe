package com.melnevo.ui.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: whether test coverage is highlighted in the code view. */
public class TestCoverageVisibilityOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether test coverage is highlighted. */
	@AOptionFieldDescription(description = "Whether test coverage is highlighted in the code view")
	public boolean showTestCoverage = true;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Both boolean values are valid, so validation never fails; highlighting is on by default.
		return null;
	}
}
