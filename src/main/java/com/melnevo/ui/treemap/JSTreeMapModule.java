package com.melnevo.ui.treemap;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;

/** {@link JavaScriptModuleBase} for JavaScript files in this package. */
public class JSTreeMapModule extends JavaScriptModuleBase {

    /** {@inheritDoc} */
    @Override
    protected void createJavaScriptFiles() throws SolmeRioException {
        // Registers the JavaScript and Soy template files in this package with the module base.
        addCustomJavaScriptAndSoyFromCurrentPackage();
    }

}
