/*
 * Binds the search result page service to its client-side entry class by returning a fixed name.
 */
package com.melnevo.ui.search;

import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** Displays the search result page. */
@ASolmeRioServiceDoc(description = "Displays the search result page.")
public class MelnevoSearchPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// Unlike the other perspectives, this name does not repeat the Java class name.
		return "ts.search.Perspective";
	}
}
