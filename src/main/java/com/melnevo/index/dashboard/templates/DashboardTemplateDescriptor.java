package com.melnevo.index.dashboard.templates;

import com.melnevo.index.dashboard.DashboardDescriptorBase;

/**
 * A dashboard template: a dashboard whose JSON contains the placeholders &lt;PROJECT&gt; and &lt;PATH&gt; instead
 * of concrete projects and paths.
 */
public class DashboardTemplateDescriptor extends DashboardDescriptorBase {

	/** Version for (de)serialization. */
	private static final long serialVersionUID = 1L;
}
