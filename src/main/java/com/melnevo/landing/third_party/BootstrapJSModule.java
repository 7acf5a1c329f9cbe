/*
 * Registers bootstrap's transition and carousel scripts as class-path libraries, with transition
 * depending on jquery and carousel depending on transition and jquery. It then adds an empty text
 * file that provides the "bootstrap" namespace and depends on all three, so code requiring
 * "bootstrap" pulls in the whole chain.
 */
package com.melnevo.landing.third_party;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * JavaScript module that adds the required bootstrap files.
 */
public class BootstrapJSModule extends JavaScriptModuleBase {

	/** Namespace for JavaScript files added by this module. */
	public static final String NAMESPACE = "bootstrap";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		JavaScriptManager.getInstance().addNonClosureNamespacePrefix("BOOTSTRAP.");

		// twitter bootstrap modules
		String bootstrapTransitionsNamespace = "bootstrap:transition ";
		addSimpleLibraryFromClassPath(bootstrapTransitionsNamespace, JavaScriptFile.EType.CODE_LIBRARY,
				"bootstrap-transition.js", "jquery");
		// The carousel library names the transition namespace through the same variable, which
		// keeps both references to that string identical.
		String bootstrapCarouselNamespace = "bootstrap:carousel";
		addSimpleLibraryFromClassPath(bootstrapCarouselNamespace, JavaScriptFile.EType.CODE_LIBRARY,
				"bootstrap-carousel.js", bootstrapTransitionsNamespace, "jquery");

		// The file's text is empty; it only provides NAMESPACE and carries the dependencies on
		// jquery, carousel and transition.
		addJavaScriptFileFromText(JavaScriptFile.EType.CODE_LIBRARY, "bootstrap", "",
				Collections.singletonList(NAMESPACE),
				Arrays.asList("jquery", bootstrapCarouselNamespace, bootstrapTransitionsNamespace));
	}
}
