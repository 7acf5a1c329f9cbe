/*
 * Displays the metrics perspective by tying the shared perspective base to its client-side class;
 * all request handling is inherited unchanged.
 */
package com.melnevo.ui.metrics;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Service for the metrics perspective.
 */
@ASolmeRioServiceDoc(description = "Displays the metrics perspective.")
public class MelnevoMetricsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.metrics.MelnevoMetricsPerspective";
	}
}
