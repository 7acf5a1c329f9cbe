/*
 * Registers the minified bootstrap-tagsinput file from the class path, after adding the
 * "TAGSINPUT." prefix to the shared manager. It then adds an empty text file under the plain
 * "tagsinput" name that lists the library key, tying the short name to it.
 */
package com.melnevo.ui.third_party;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains the bootstrap-tagsinput library.
 */
public class TagsinputJSModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "tagsinput";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		JavaScriptManager.getInstance().addNonClosureNamespacePrefix("TAGSINPUT.");
		// The key becomes "tagsinput:tagsinput" and is reused by both registrations, so the empty
		// file always lists the library's exact key.
		String namespace = TagsinputJSModule.NAMESPACE + ":" + TagsinputJSModule.NAMESPACE;
		this.addSimpleLibraryFromClassPath(namespace, JavaScriptFile.EType.CODE_LIBRARY,
				"bootstrap-tagsinput.min.js");
		this.addJavaScriptFileFromText(JavaScriptFile.EType.CODE_LIBRARY, TagsinputJSModule.NAMESPACE, "",
				Collections.singletonList(TagsinputJSModule.NAMESPACE), Arrays.asList(namespace));
	}

}
