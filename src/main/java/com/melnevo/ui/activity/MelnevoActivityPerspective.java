/*
 * Activity perspective service that keeps all of the base perspective's behavior and only names
 * the JavaScript class that starts the page.
 */
package com.melnevo.ui.activity;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Perspective that displays the activity.
 */
@ASolmeRioServiceDoc(description = "Displays the activity perspective.")
public class MelnevoActivityPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// Dotted JavaScript class name that the base perspective uses for this page.
		return "ts.activity.MelnevoActivityPerspective";
	}

}
