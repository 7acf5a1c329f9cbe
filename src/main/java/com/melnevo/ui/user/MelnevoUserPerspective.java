/*
 * Supplies the perspective base with the main JavaScript class name for the user options page.
 */
package com.melnevo.ui.user;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/**
 * Perspective to view User options
 */
@ASolmeRioServiceDoc(description = "Displays the user perspective.")
public class MelnevoUserPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// The dotted name is a plain string, so the compiler does not check it against any class.
		return "ts.user.MelnevoUserPerspective";
	}

}
