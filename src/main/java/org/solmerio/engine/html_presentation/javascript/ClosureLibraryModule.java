package org.solmerio.engine.html_presentation.javascript;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Module of the Closure library and the soy runtime, read from the class path
 * beside this class (placed there by the build). The library's base.js is
 * always included and, as the {@link JavaScriptManager} registers this module
 * first, comes first in the script; the other files of the library (listed in
 * its deps.js) and the soy runtime are included where required.
 */
public class ClosureLibraryModule extends JavaScriptModuleBase {

	/** Directory of the library's files, relative to this class. */
	private static final String GOOG_DIRECTORY = "closure/goog/";

	/** Pattern of an entry of deps.js: path, provided and required namespaces, and load flags. */
	private static final Pattern DEPENDENCY_PATTERN = Pattern
			.compile("goog\\.addDependency\\('([^']+)', \\[([^\\]]*)\\], \\[([^\\]]*)\\], \\{([^}]*)\\}\\);");

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// The files are part of the script, so base.js must not load deps.js itself.
		addJavaScriptFileFromText(JavaScriptFile.EType.CODE_REQUIRED, "base.js",
				"var CLOSURE_NO_DEPS = true;\n" + readResource(GOOG_DIRECTORY + "base.js"), Collections.emptyList(),
				Collections.emptyList());
		// Each match gives the path relative to the goog directory, the provided namespaces, the
		// required namespaces and the load flags. The spacing must match deps.js exactly.
		Matcher matcher = DEPENDENCY_PATTERN.matcher(readResource(GOOG_DIRECTORY + "deps.js"));
		while (matcher.find()) {
			// base.js is skipped below because it was already added above as a required file.
			String path = GOOG_DIRECTORY + matcher.group(1);
			// deps.js also lists the tests, which the package does not ship
			if (path.endsWith("/base.js") || getClass().getResource(path) == null) {
				continue;
			}
			String content = readResource(path);
			// goog.module files are wrapped in goog.loadModule, so they still run as modules
			// inside the single concatenated script.
			if (matcher.group(4).contains("'module': 'goog'")) {
				content = "goog.loadModule(function(exports) {'use strict';\n" + content + "\n;return exports;});";
			}
			// Namespaces are decorated so they match the goog.require statements parsed from other
			// closure files.
			addJavaScriptFileFromText(JavaScriptFile.EType.CODE_LIBRARY, path, content, decorate(matcher.group(2)),
					decorate(matcher.group(3)));
		}
		// The soy runtime is read beside this class, not from the goog directory. Its provides and
		// requires are parsed from its content.
		for (String soyRuntimeFile : new String[] { "soyutils_usegoog.js", "checks.js" }) {
			addClosureJavaScript(soyRuntimeFile, JavaScriptFile.EType.CODE_LIBRARY, readResource(soyRuntimeFile),
					Collections.emptyList(), Collections.emptyList());
		}
	}

	/** Returns the decorated closure namespaces of a quoted, comma-separated list of deps.js. */
	private static List<String> decorate(String quotedNamespaces) {
		List<String> namespaces = new ArrayList<>();
		// For example, "'goog.a', 'goog.b'" yields "closure:goog.a" and "closure:goog.b". An empty
		// list splits into one empty piece, which is dropped.
		for (String namespace : quotedNamespaces.split(",")) {
			namespace = namespace.trim().replace("'", "");
			if (!namespace.isEmpty()) {
				namespaces.add(decorateClosureNamespace(namespace));
			}
		}
		return namespaces;
	}

	/** Reads a resource beside this class. */
	private String readResource(String name) throws SolmeRioException {
		try (InputStream stream = getClass().getResourceAsStream(name)) {
			if (stream == null) {
				throw new SolmeRioException("Closure library file not found: " + name);
			}
			return FileSystemUtils.readStreamUTF8(stream);
		} catch (IOException e) {
			throw new SolmeRioException("Could not read Closure library file " + name + ": " + e.getMessage(), e);
		}
	}
}
