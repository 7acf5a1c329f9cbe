package org.solmerio.engine.html_presentation.javascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Singleton assembling the application script from the files of all
 * registered {@link JavaScriptModuleBase modules}: all required files and the
 * files they (transitively) depend on, each after its dependencies.
 */
public class JavaScriptManager {

	/** System property that disables caching (for development); the script is then rebuilt on each request. */
	public static final String DISABLE_MEMORY_CACHE_PROPERTY = "com.melnevo.dev.disable-memory-cache";

	/** The singleton instance. */
	private static final JavaScriptManager INSTANCE = new JavaScriptManager();

	/** The registered module classes. */
	private final Set<Class<? extends JavaScriptModuleBase>> moduleClasses = new LinkedHashSet<>();

	/** Prefixes of namespaces that are not provided by closure files (e.g. globals of libraries). */
	private final Set<String> nonClosureNamespacePrefixes = new HashSet<>();

	/** The cached script (null if not built yet). */
	private String script;

	/** Constructor. */
	private JavaScriptManager() {
		// registered first, so the closure library's base.js starts the script
		moduleClasses.add(ClosureLibraryModule.class);
	}

	/** Returns the singleton instance. */
	public static JavaScriptManager getInstance() {
		return INSTANCE;
	}

	/** Registers a module (instantiated when the script is built). */
	public synchronized void registerModule(Class<? extends JavaScriptModuleBase> moduleClass) {
		moduleClasses.add(moduleClass);
		// Invalidates the cached script, so the next request includes the new module.
		script = null;
	}

	/** Declares that required namespaces with the prefix are not provided by any file and need no resolution. */
	public synchronized void addNonClosureNamespacePrefix(String prefix) {
		// The cache is not reset here; the prefix only suppresses warnings about unresolved
		// namespaces.
		nonClosureNamespacePrefixes.add(prefix);
	}

	/** Returns whether the in-memory caching of generated content is disabled. */
	public boolean isMemoryCacheDisabled() {
		// True only if the property is set to "true", ignoring case.
		return Boolean.getBoolean(DISABLE_MEMORY_CACHE_PROPERTY);
	}

	/** Returns the application script, building it if necessary. Unresolved dependencies are logged. */
	public synchronized String obtainScript(ILogger logger) throws SolmeRioException {
		// With caching disabled, every call rebuilds the script from new module instances, so
		// resources are read again.
		if (script == null || isMemoryCacheDisabled()) {
			script = buildScript(logger);
		}
		return script;
	}

	/** Returns the file name of the script, which changes whenever the script changes. */
	public String getFileName(ILogger logger) throws SolmeRioException {
		// The name is derived from the script's MD5 digest, so any change to the script yields a
		// new file name.
		return "solmerio-" + Digester.createMD5Digest(obtainScript(logger)) + ".js";
	}

	/** Builds the script from the files of all modules. */
	private String buildScript(ILogger logger) throws SolmeRioException {
		List<JavaScriptFile> files = new ArrayList<>();
		for (Class<? extends JavaScriptModuleBase> moduleClass : moduleClasses) {
			try {
				// Each build creates fresh module instances, so files cached by earlier instances
				// are not reused. Modules need a no-argument constructor.
				files.addAll(moduleClass.getDeclaredConstructor().newInstance().getJavaScriptFiles());
			} catch (ReflectiveOperationException e) {
				throw new SolmeRioException("Could not create JavaScript module " + moduleClass.getName(), e);
			}
		}
		Map<String, JavaScriptFile> providers = new HashMap<>();
		for (JavaScriptFile file : files) {
			for (String namespace : file.getProvides()) {
				// If several files provide a namespace, the one listed last wins.
				providers.put(namespace, file);
			}
		}
		Set<JavaScriptFile> ordered = new LinkedHashSet<>();
		Set<JavaScriptFile> visiting = new HashSet<>();
		for (JavaScriptFile file : files) {
			// Only required files seed the walk; library files appear only if some required file
			// reaches them.
			if (file.getType() == JavaScriptFile.EType.CODE_REQUIRED) {
				addWithDependencies(file, providers, ordered, visiting, logger);
			}
		}
		StringBuilder builder = new StringBuilder();
		for (JavaScriptFile file : ordered) {
			builder.append("// ").append(file.getName()).append('\n').append(file.getContent()).append('\n');
		}
		return builder.toString();
	}

	/** Adds the file after its dependencies (depth first; cycles are broken and logged). */
	private void addWithDependencies(JavaScriptFile file, Map<String, JavaScriptFile> providers,
			Set<JavaScriptFile> ordered, Set<JavaScriptFile> visiting, ILogger logger) {
		// Files reached through several paths are emitted once, at their first placement.
		if (ordered.contains(file)) {
			return;
		}
		// Re-entering a file still on the current path means a cycle. That edge is dropped, and
		// the file is placed when its outer call finishes.
		if (!visiting.add(file)) {
			logger.warn("Cyclic JavaScript dependency involving " + file.getName());
			return;
		}
		for (String namespace : file.getRequires()) {
			JavaScriptFile provider = providers.get(namespace);
			if (provider != null) {
				addWithDependencies(provider, providers, ordered, visiting, logger);
			} else if (!isNonClosureNamespace(namespace)) {
				logger.warn("Unresolved JavaScript namespace " + namespace + " required by " + file.getName());
			}
		}
		// Added only after all its providers, so each file comes after what it requires.
		visiting.remove(file);
		ordered.add(file);
	}

	/** Returns whether the (possibly decorated) namespace starts with a non-closure prefix. */
	private boolean isNonClosureNamespace(String namespace) {
		String plain = namespace;
		// The prefix is stripped so that plain prefixes also match decorated namespaces. For
		// example, "closure:jQuery.fn" matches prefix "jQuery".
		if (plain.startsWith(JavaScriptModuleBase.CLOSURE_NAMESPACE_PREFIX)) {
			plain = plain.substring(JavaScriptModuleBase.CLOSURE_NAMESPACE_PREFIX.length());
		}
		for (String prefix : nonClosureNamespacePrefixes) {
			if (plain.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}
}
