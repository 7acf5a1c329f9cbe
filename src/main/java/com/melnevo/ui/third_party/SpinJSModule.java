/*
 * Registers the minified spin.js file under a colon-doubled key, after adding the "SPIN." prefix
 * to the shared manager. It then adds an empty text file under the plain "spinjs" name that lists
 * that key.
 */
package com.melnevo.ui.third_party;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains the spin.js library.
 */
public class SpinJSModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "spinjs";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		JavaScriptManager.getInstance().addNonClosureNamespacePrefix("SPIN.");
		// The key "spinjs:spinjs" is built once and reused in both calls below, so the empty file
		// always lists exactly the key the library was registered under.
		String spinJsNamespace = SpinJSModule.NAMESPACE + ":" + SpinJSModule.NAMESPACE;
		this.addSimpleLibraryFromClassPath(spinJsNamespace, JavaScriptFile.EType.CODE_LIBRARY, "spin.min.js");
		this.addJavaScriptFileFromText(JavaScriptFile.EType.CODE_LIBRARY, SpinJSModule.NAMESPACE, "",
				Collections.singletonList(SpinJSModule.NAMESPACE), Arrays.asList(spinJsNamespace));
	}

}
