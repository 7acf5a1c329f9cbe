package org.solmerio.engine.core.configuration;

/**
 * Features that are off unless switched on by a system property: "com.melnevo.feature." followed by the lower case
 * name with dashes (e.g. -Dcom.melnevo.feature.enable-precommit-analysis=true). The property is read on each query.
 */
public enum EFeatureToggle {

	/** Shows the demo landing page. */
	ENABLE_DEMO_LANDING_PAGE,

	/** Allows uploads for pre-commit analysis. */
	ENABLE_PRECOMMIT_ANALYSIS,

	/** Runs the taint propagation analysis. */
	TAINT_PROPAGATION_ANALYSIS;

	/** Returns the name of the system property switching the feature. */
	public String getPropertyName() {
		// For example, ENABLE_PRECOMMIT_ANALYSIS gives the prefix followed by
		// "enable-precommit-analysis".
		return "com.melnevo.feature." + name().toLowerCase().replace('_', '-');
	}

	/** Returns whether the feature is switched on. */
	public boolean isEnabled() {
		// True only if the property is set to "true", ignoring case. A missing property or any
		// other value leaves the feature off.
		return Boolean.getBoolean(getPropertyName());
	}
}
