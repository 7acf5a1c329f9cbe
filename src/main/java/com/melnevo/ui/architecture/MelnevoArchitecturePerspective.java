/*
 * Architecture perspective service that keeps the base perspective's behavior and only names the
 * JavaScript class that starts the architecture page.
 */
package com.melnevo.ui.architecture;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Melnevo perspective that displays the architecture.
 */
@ASolmeRioServiceDoc(description = "Displays the architecture perspective.")
public class MelnevoArchitecturePerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// Dotted client class name that the base perspective uses.
		return "ts.architecture.MelnevoArchitecturePerspective";
	}

}
