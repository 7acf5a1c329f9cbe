/*
 * Delta perspective that only supplies its main JavaScript class name to the base.
 */
package com.melnevo.ui.delta;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

/** The delta perspective. */
public class MelnevoDeltaPerspective extends MelnevoPerspectiveBase {

	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.delta.MelnevoDeltaPerspective";
	}

}
