/*
 * Compare perspective service that relies entirely on the shared perspective base and only
 * supplies the name of its main JavaScript class.
 */
package com.melnevo.ui.compare;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** The compare perspective. */
@ASolmeRioServiceDoc(description = "Displays the compare perspective.")
public class MelnevoComparePerspective extends MelnevoPerspectiveBase {

	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.compare.MelnevoComparePerspective";
	}

}
