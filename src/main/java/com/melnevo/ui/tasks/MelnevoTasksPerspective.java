/*
 * Binds the tasks page service to its client-side entry class through the base class's single name
 * hook.
 */
package com.melnevo.ui.tasks;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Displays the tasks perspective. */
@ASolmeRioServiceDoc(description = "Displays the tasks perspective.")
public class MelnevoTasksPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// Fixed string, identical on every call.
		return "ts.tasks.MelnevoTasksPerspective";
	}
}
