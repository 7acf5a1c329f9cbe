/*
 * Code perspective service whose only own behavior is naming its main JavaScript class; everything
 * else comes from the shared perspective base.
 */
package com.melnevo.ui.code;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** The code perspective. */
@ASolmeRioServiceDoc(description = "Displays the code perspective.")
public class MelnevoCodePerspective extends MelnevoPerspectiveBase {

	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.code.MelnevoCodePerspective";
	}

}
