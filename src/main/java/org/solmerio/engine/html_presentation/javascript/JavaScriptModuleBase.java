package org.solmerio.engine.html_presentation.javascript;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.soy.LegacyEscapeUriDirective;
import org.solmerio.engine.html_presentation.javascript.soy.SolmeRioSoyModule;
import org.solmerio.engine.html_presentation.javascript.soy.StringEndsWithSoyFunction;
import org.solmerio.engine.html_presentation.javascript.soy.StringStartsWithSoyFunction;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.google.template.soy.SoyFileSet;
import com.google.template.soy.jssrc.SoyJsSrcOptions;

/**
 * Base class for modules contributing JavaScript (and soy templates compiled
 * to JavaScript) to the application script assembled by the
 * {@link JavaScriptManager}. Closure files declare their namespaces with
 * goog.provide/goog.require; these are stored decorated (see
 * {@link #decorateClosureNamespace(String)}) to distinguish them from the
 * plain namespaces of libraries.
 */
public abstract class JavaScriptModuleBase {

	/** Pattern for goog.provide/goog.require statements. */
	private static final Pattern CLOSURE_DEPENDENCY_PATTERN = Pattern
			.compile("goog\\.(provide|require)\\(\\s*['\"]([^'\"]+)['\"]\\s*\\)");

	/** Prefix of decorated closure namespaces. */
	static final String CLOSURE_NAMESPACE_PREFIX = "closure:";

	/** The files of the module (null until created). */
	private List<JavaScriptFile> files;

	/** Returns the files of this module, creating them on first call. */
	public synchronized List<JavaScriptFile> getJavaScriptFiles() throws SolmeRioException {
		// Files are created once per instance; later calls return the same list.
		if (files == null) {
			// Assigned before createJavaScriptFiles, because the add methods append to this list.
			files = new ArrayList<>();
			createJavaScriptFiles();
		}
		return files;
	}

	/** Creates the files of the module by calling the add methods. */
	protected abstract void createJavaScriptFiles() throws SolmeRioException;

	/** Adds a file. */
	protected void addJavaScriptFile(JavaScriptFile file) {
		// files is only non-null from the first getJavaScriptFiles call on, so the add methods may
		// only be called from createJavaScriptFiles.
		files.add(file);
	}

	/** Returns the namespace decorated as closure namespace. */
	protected static String decorateClosureNamespace(String namespace) {
		// For example, "goog.dom" becomes "closure:goog.dom".
		return CLOSURE_NAMESPACE_PREFIX + namespace;
	}

	/**
	 * Creates a file for closure code. The goog.provide/goog.require statements
	 * of the code are added (decorated) to the given plain namespaces.
	 */
	protected JavaScriptFile createJavaScriptFileForClosure(JavaScriptFile.EType type, String name, String content,
			List<String> provides, List<String> requires) {
		// The given namespaces are kept as they are; only those parsed from the code get
		// decorated. Duplicates collapse.
		Set<String> allProvides = new LinkedHashSet<>(provides);
		Set<String> allRequires = new LinkedHashSet<>(requires);
		// Statements are found textually, so ones inside comments or strings count as well.
		Matcher matcher = CLOSURE_DEPENDENCY_PATTERN.matcher(content);
		while (matcher.find()) {
			String namespace = matcher.group(2);
			if (matcher.group(1).equals("provide")) {
				allProvides.add(decorateClosureNamespace(namespace));
			} else {
				allRequires.add(decorateClosureNamespace(namespace));
			}
		}
		return new JavaScriptFile(type, name, content, allProvides, allRequires);
	}

	/** Adds closure code (see {@link #createJavaScriptFileForClosure}). */
	protected void addClosureJavaScript(String name, JavaScriptFile.EType type, String code, List<String> provides,
			List<String> requires) {
		addJavaScriptFile(createJavaScriptFileForClosure(type, name, code, provides, requires));
	}

	/** Adds non-closure code with explicitly given namespaces. */
	protected void addJavaScriptFileFromText(JavaScriptFile.EType type, String name, String content,
			List<String> provides, List<String> requires) {
		// The given namespaces are used unchanged, and the content is not scanned.
		addJavaScriptFile(new JavaScriptFile(type, name, content, provides, requires));
	}

	/**
	 * Adds a library read from a resource next to the module class. The library
	 * provides the given namespace and requires the given ones.
	 */
	protected void addSimpleLibraryFromClassPath(String namespace, JavaScriptFile.EType type, String resourceName,
			String... requiredNamespaces) throws SolmeRioException {
		try (InputStream stream = getClass().getResourceAsStream(resourceName)) {
			if (stream == null) {
				throw new SolmeRioException("JavaScript library not found: " + resourceName);
			}
			// The library's namespace stays plain, so dependents must list it as a plain namespace
			// in their explicit requires.
			addJavaScriptFileFromText(type, resourceName, FileSystemUtils.readStreamUTF8(stream),
					Collections.singletonList(namespace), List.of(requiredNamespaces));
		} catch (IOException e) {
			throw new SolmeRioException("Could not read JavaScript library " + resourceName + ": " + e.getMessage(), e);
		}
	}

	/** Adds generated closure code (always included) derived from the given class. */
	protected void addGeneratedJavaScript(Class<?> sourceClass, String code) {
		// The "gen:" prefix marks the file in the script's separator comments. As a required file,
		// it is always included.
		addClosureJavaScript("gen:" + sourceClass.getName() + ".js", JavaScriptFile.EType.CODE_REQUIRED, code,
				Collections.emptyList(), Collections.emptyList());
	}

	/** Adds a file exporting the given (closure) symbols, so they survive compilation and can be called from HTML. */
	protected void registerExports(String name, String... symbols) {
		StringBuilder code = new StringBuilder();
		for (String symbol : symbols) {
			// The generated goog.require is parsed back by createJavaScriptFileForClosure, so this
			// file is placed after the provider of the symbol's namespace.
			String namespace = StringUtils.removeLastPart(symbol, '.');
			code.append("goog.require('" + namespace + "');\n");
			code.append("goog.exportSymbol('" + symbol + "', " + symbol + ");\n");
		}
		addClosureJavaScript("exports:" + name, JavaScriptFile.EType.CODE_REQUIRED, code.toString(),
				Collections.emptyList(), Collections.emptyList());
	}

	/** Adds all JavaScript and soy files of the module's package, which additionally require nothing. */
	protected void addCustomJavaScriptAndSoyFromCurrentPackage() throws SolmeRioException {
		addCustomJavaScriptAndSoyFromCurrentPackage(Collections.emptyList());
	}

	/**
	 * Adds all JavaScript files (*.js) and soy templates (*.soy, compiled to
	 * closure code) found as resources in the module's package. All of them
	 * additionally require the given namespaces.
	 */
	protected void addCustomJavaScriptAndSoyFromCurrentPackage(List<String> additionalRequires)
			throws SolmeRioException {
		// Sorted by name, so files without mutual dependencies keep a stable alphabetical order in
		// the script.
		TreeMap<String, String> resources = readPackageResources();
		SoyFileSet.Builder soyBuilder = null;
		for (String name : resources.keySet()) {
			if (name.endsWith(".js")) {
				addClosureJavaScript(name, JavaScriptFile.EType.CODE_REQUIRED, resources.get(name),
						Collections.emptyList(), additionalRequires);
			} else if (name.endsWith(".soy")) {
				// Created only when a soy file exists, so modules without templates skip soy
				// compilation.
				if (soyBuilder == null) {
					soyBuilder = createSoyBuilder();
				}
				soyBuilder.add(resources.get(name), name);
			}
		}
		if (soyBuilder == null) {
			return;
		}
		SoyJsSrcOptions options = new SoyJsSrcOptions();
		// The compiled code contains goog.provide/goog.require for the soy namespaces, which place
		// it correctly after parsing.
		options.setShouldProvideRequireSoyNamespaces(true);
		List<String> compiled;
		try {
			compiled = soyBuilder.build().compileToJsSrc(options, null);
		} catch (RuntimeException e) {
			throw new SolmeRioException("Could not compile soy templates of " + getClass().getName() + ": "
					+ e.getMessage(), e);
		}
		for (int i = 0; i < compiled.size(); i++) {
			// One file per compiled output, numbered by index, e.g. "soy:com.example.MyModule#0".
			addClosureJavaScript("soy:" + getClass().getName() + "#" + i, JavaScriptFile.EType.CODE_REQUIRED,
					compiled.get(i), Collections.emptyList(), additionalRequires);
		}
	}

	/**
	 * Creates a soy builder knowing the functions and directives also bound by
	 * the {@link SolmeRioSoyModule} (created directly, as Guice's byte code
	 * generation is not available on all JVMs).
	 */
	private static SoyFileSet.Builder createSoyBuilder() {
		return SoyFileSet.builder().addSoyFunction(new StringStartsWithSoyFunction())
				.addSoyFunction(new StringEndsWithSoyFunction()).addSoyPrintDirective(new LegacyEscapeUriDirective());
	}

	/** Reads the *.js and *.soy resources of the module's package (by file name). */
	private TreeMap<String, String> readPackageResources() throws SolmeRioException {
		// Uses the package of the concrete subclass, so each module reads its own package.
		String packagePath = getClass().getPackage().getName().replace('.', '/');
		TreeMap<String, String> result = new TreeMap<>();
		try {
			// The code source is either a class directory or a jar; listPackageResources handles
			// both.
			URL location = getClass().getProtectionDomain().getCodeSource().getLocation();
			File base = new File(location.toURI());
			for (String name : listPackageResources(base, packagePath)) {
				// Names are relative, so they resolve in this class's package.
				try (InputStream stream = getClass().getResourceAsStream(name)) {
					result.put(name, FileSystemUtils.readStreamUTF8(stream));
				}
			}
		} catch (IOException | URISyntaxException e) {
			throw new SolmeRioException("Could not read JavaScript of package " + packagePath + ": " + e.getMessage(),
					e);
		}
		return result;
	}

	/** Lists the names of the *.js and *.soy files directly in the package (of a class directory or jar). */
	private static Collection<String> listPackageResources(File base, String packagePath) throws IOException {
		List<String> names = new ArrayList<>();
		if (base.isDirectory()) {
			// Only direct children are listed; subdirectories are dropped below unless their name
			// ends in .js or .soy.
			File[] children = new File(base, packagePath).listFiles();
			if (children != null) {
				for (File child : children) {
					names.add(child.getName());
				}
			}
		} else {
			try (JarFile jar = new JarFile(base)) {
				Enumeration<JarEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String entry = entries.nextElement().getName();
					// Keeps only entries directly in the package. For package "a/b", "a/b/x.js"
					// becomes "x.js", while "a/b/c/y.js" is skipped.
					if (entry.startsWith(packagePath + "/") && entry.indexOf('/', packagePath.length() + 1) < 0) {
						names.add(entry.substring(packagePath.length() + 1));
					}
				}
			}
		}
		names.removeIf(name -> !name.endsWith(".js") && !name.endsWith(".soy"));
		return names;
	}

	/** Returns the JavaScript code calling the function with the arguments (serialized as JSON). */
	protected static String javaScriptCall(String function, Object... arguments) {
		List<String> serialized = new ArrayList<>();
		for (Object argument : arguments) {
			serialized.add(JsonUtils.serializeToJSON(argument));
		}
		// For example, ("app.init", "x", 3) gives app.init("x", 3);
		return function + "(" + String.join(", ", serialized) + ");";
	}
}
