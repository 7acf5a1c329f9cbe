package com.melnevo.ui.user;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/** The perspective in which users can see charts about the details of project activity. */
@ASolmeRioService(id = "projectactivity.html", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
public class ProjectActivityChartPerspective extends MelnevoPerspectiveBase {
	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// Name of the JavaScript class that renders this page; it must match the client-side class
		// name.
		return "ts.user.ProjectActivityChart";
	}
}
