/*
 * Binds the reviews page service to its client-side entry class through the base class's single
 * name hook.
 */
package com.melnevo.ui.reviews;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Displays the reviews perspective. */
@ASolmeRioServiceDoc(description = "Displays the reviews perspective.")
public class MelnevoReviewsPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// A constant string, so every request names the same client class.
		return "ts.reviews.MelnevoReviewsPerspective";
	}

}
