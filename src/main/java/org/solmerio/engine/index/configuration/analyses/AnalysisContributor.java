package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.engine.index.configuration.AnalysisContributorBase;

/** Contributes the analysis configurations of the engine: core indexes, core metrics and clone detection. */
public class AnalysisContributor extends AnalysisContributorBase {

	/** Constructor. */
	public AnalysisContributor() {
		// Each configuration is registered as a constructor reference rather than as a shared
		// instance.
		registerContributor(CoreConfiguration::new);
		registerContributor(CoreMetricConfiguration::new);
		registerContributor(CloningConfiguration::new);
	}
}
