/*
 * Registers three.js and its orbit-controls add-on from the class path. It then adds an empty text
 * file under the plain "threejs" name that lists both keys, so the short name covers the core
 * library and the controls together.
 */
package com.melnevo.ui.third_party;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains three.js
 */
public class ThreeJSModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "threejs";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		JavaScriptManager.getInstance().addNonClosureNamespacePrefix("THREE.");
		String threeJsNamespace = NAMESPACE + ":" + NAMESPACE;
		this.addSimpleLibraryFromClassPath(threeJsNamespace, JavaScriptFile.EType.CODE_LIBRARY, "three.js");
		// The controls key is "threejs:orbitcontrols", which shares the namespace prefix with the
		// core key "threejs:threejs" but differs from it.
		String orbitControlsNamespace = NAMESPACE + ":" + "orbitcontrols";
		// The core key is passed as an extra argument, linking the controls file to the core
		// library entry.
		this.addSimpleLibraryFromClassPath(orbitControlsNamespace, JavaScriptFile.EType.CODE_LIBRARY,
				"OrbitControls.js", threeJsNamespace);
		this.addJavaScriptFileFromText(JavaScriptFile.EType.CODE_LIBRARY, NAMESPACE, "",
				Collections.singletonList(NAMESPACE), Arrays.asList(threeJsNamespace, orbitControlsNamespace));
	}

}
