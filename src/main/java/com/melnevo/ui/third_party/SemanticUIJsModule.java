/*
 * Registers a minified Semantic UI file with its version in the file name, taken from the class
 * path. It then adds an empty text file under the plain "semanticui" name that lists the library
 * key, tying the short name to the library entry.
 */
package com.melnevo.ui.third_party;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains the Semantic UI library.
 */
public class SemanticUIJsModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "semanticui";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Registers the "SEMANTIC." prefix with the shared manager before either file is added.
		JavaScriptManager.getInstance().addNonClosureNamespacePrefix("SEMANTIC.");
		// The key becomes "semanticui:semanticui", distinct from the plain name registered by the
		// empty file below.
		String spinJsNamespace = SemanticUIJsModule.NAMESPACE + ":" + SemanticUIJsModule.NAMESPACE;
		this.addSimpleLibraryFromClassPath(spinJsNamespace, JavaScriptFile.EType.CODE_LIBRARY,
				"semantic-2.2.10.min.js");
		this.addJavaScriptFileFromText(JavaScriptFile.EType.CODE_LIBRARY, SemanticUIJsModule.NAMESPACE, "",
				Collections.singletonList(SemanticUIJsModule.NAMESPACE), Arrays.asList(spinJsNamespace));
	}

}
