/*
 * Registers the minified toastr file, then adds a Closure wrapper that provides ts.toastr and
 * assigns the library's global to it, so Closure code reaches the library through that namespace.
 */
package com.melnevo.ui.third_party;

import java.util.Arrays;
import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/**
 * A {@link JavaScriptModuleBase} which contains the toastr library.
 */
public class ToastrJSModule extends JavaScriptModuleBase {

	/** The JavaScript namespace. */
	public static final String NAMESPACE = "toastr";

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		JavaScriptManager.getInstance().addNonClosureNamespacePrefix("TOASTR.");
		String namespace = ToastrJSModule.NAMESPACE + ":" + ToastrJSModule.NAMESPACE;
		this.addSimpleLibraryFromClassPath(namespace, JavaScriptFile.EType.CODE_LIBRARY, "toastr.min.js");
		// The wrapper text is goog.provide("ts.toastr"); then ts.toastr = toastr;, unlike the
		// Remarkable wrapper, which copies a member off window. The "toastr:toastr" key is listed
		// with the wrapper.
		this.addClosureJavaScript(ToastrJSModule.NAMESPACE, JavaScriptFile.EType.CODE_LIBRARY,
				"goog.provide(\"ts." + ToastrJSModule.NAMESPACE + "\");\n" + "\n" + "ts." + NAMESPACE + " = toastr;",
				Collections.singletonList(ToastrJSModule.NAMESPACE), Arrays.asList(namespace));
	}

}
