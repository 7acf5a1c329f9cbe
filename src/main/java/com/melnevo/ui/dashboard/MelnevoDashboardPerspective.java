/*
 * Dashboard perspective service; it inherits all behavior from the shared perspective base except
 * the main JavaScript class name it returns.
 */
package com.melnevo.ui.dashboard;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** This perspective is able to show dashboards. */
@ASolmeRioServiceDoc(description = "Displays the dashboard perspective.")
public class MelnevoDashboardPerspective extends MelnevoPerspectiveBase {

	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.dashboard.MelnevoDashboardPerspective";
	}

}
