package com.melnevo.ui.base;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;

/** User option: whether the UI is served with debugging support (uncompiled JavaScript). Off by default. */
public class DebuggerEnabledOption implements IOption {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Whether debugging is enabled. */
	@AOptionFieldDescription(description = "Whether UI debugging is enabled")
	public boolean enabled = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Any boolean value is valid, so validation never reports an error and the default stays
		// off.
		return null;
	}
}
