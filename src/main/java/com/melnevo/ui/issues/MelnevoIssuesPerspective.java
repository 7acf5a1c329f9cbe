/*
 * Issues perspective service whose only own behavior is returning the name of its main JavaScript
 * class.
 */
package com.melnevo.ui.issues;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** The issues perspective. */
@ASolmeRioServiceDoc(description = "Displays the issues perspective.")
public class MelnevoIssuesPerspective extends MelnevoPerspectiveBase {

	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.issues.MelnevoIssuesPerspective";
	}

}
