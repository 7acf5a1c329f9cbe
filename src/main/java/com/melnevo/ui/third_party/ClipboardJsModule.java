/*
 * Registers the minified clipboard library from the class path as a code library, after adding the
 * "CLIPBOARD." prefix to the shared JavaScript manager. It then adds an empty text file under the
 * plain "clipboardjs" name that lists the library's key, tying the short name to the library
 * entry.
 */
package com.melnevo.ui.third_party;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains Clipboard.js
 */
public class ClipboardJsModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "clipboardjs";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		JavaScriptManager.getInstance().addNonClosureNamespacePrefix("CLIPBOARD.");
		// The key is the namespace twice around a colon, "clipboardjs:clipboardjs", which keeps
		// the library entry apart from the plain "clipboardjs" name used by the empty file below.
		String spinJsNamespace = ClipboardJsModule.NAMESPACE + ":" + ClipboardJsModule.NAMESPACE;
		this.addSimpleLibraryFromClassPath(spinJsNamespace, JavaScriptFile.EType.CODE_LIBRARY, "clipboard.min.js");
		this.addJavaScriptFileFromText(JavaScriptFile.EType.CODE_LIBRARY, ClipboardJsModule.NAMESPACE, "",
				Collections.singletonList(ClipboardJsModule.NAMESPACE), Arrays.asList(spinJsNamespace));
	}

}
