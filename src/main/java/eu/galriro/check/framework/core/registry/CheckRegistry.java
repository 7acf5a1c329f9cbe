package eu.galriro.check.framework.core.registry;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Registry of all checks, i.e. non-abstract {@link CheckImplementationBase} subclasses annotated with
 * {@link ACheck}. The built-in checks (classes below {@value #BUILT_IN_CHECKS_PATH} on the class path) are registered
 * on creation; custom checks are loaded from the jar files of a directory.
 */
public class CheckRegistry {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(CheckRegistry.class);

	/** Resource path of the packages holding the built-in checks. */
	private static final String BUILT_IN_CHECKS_PATH = "eu/galriro/check";

	/** The singleton instance. */
	private static CheckRegistry instance;

	/** The registered check classes by check name. */
	private final Map<String, Class<? extends CheckImplementationBase>> checks = new TreeMap<>();

	/** Constructor. */
	private CheckRegistry() {
		ClassLoader loader = CheckRegistry.class.getClassLoader();
		try {
			// Each class path root that contains the package yields one URL, either a jar or a
			// directory.
			for (URL url : Collections.list(loader.getResources(BUILT_IN_CHECKS_PATH))) {
				if (url.getProtocol().equals("jar")) {
					// The whole jar is listed, not only the package; register keeps only annotated
					// check classes.
					try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
						registerClasses(loader, jar);
					}
				} else if (url.getProtocol().equals("file")) {
					// The URL points at the package directory. Three parents up is the class path
					// root, one per segment of BUILT_IN_CHECKS_PATH, so this count must follow the
					// constant.
					Path root = Paths.get(url.toURI()).getParent().getParent().getParent();
					try (Stream<Path> files = Files.walk(root.resolve(BUILT_IN_CHECKS_PATH))) {
						// Relativized paths use the platform separator; registerClasses also turns
						// backslashes into dots.
						registerClasses(loader, files.map(file -> root.relativize(file).toString())
								.collect(Collectors.toList()));
					}
				}
			}
		} catch (IOException | URISyntaxException e) {
			// A failed scan still creates the registry, with the checks found so far.
			LOGGER.error("Could not scan the class path for built-in checks", e);
		}
	}

	/** Returns the singleton instance. */
	public static synchronized CheckRegistry getInstance() {
		if (instance == null) {
			instance = new CheckRegistry();
		}
		return instance;
	}

	/** Registers the checks contained in the jar files of the given directory (if it exists). */
	public synchronized void registerCheckDirectory(File directory) {
		// listFiles returns null if the path is no directory or cannot be read.
		File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
		if (jars == null) {
			LOGGER.info("No custom checks loaded: " + directory + " is no directory");
			return;
		}
		for (File jarFile : jars) {
			try (JarFile jar = new JarFile(jarFile)) {
				// the loader stays open as long as the loaded checks are used
				@SuppressWarnings("resource")
				URLClassLoader loader = new URLClassLoader(new URL[] { jarFile.toURI().toURL() },
						CheckRegistry.class.getClassLoader());
				registerClasses(loader, jar);
			} catch (IOException e) {
				LOGGER.error("Could not load custom checks from " + jarFile, e);
			}
		}
	}

	/** Registers the checks among the class files of the jar. */
	private void registerClasses(ClassLoader loader, JarFile jar) {
		List<String> names = new ArrayList<>();
		for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
			names.add(entries.nextElement().getName());
		}
		registerClasses(loader, names);
	}

	/** Registers the checks among the given resource paths (only class files are considered). */
	private void registerClasses(ClassLoader loader, List<String> resourcePaths) {
		for (String path : resourcePaths) {
			// Nested and anonymous classes contain '$' in their names and are never registered.
			if (!path.endsWith(".class") || path.contains("$")) {
				continue;
			}
			String className = path.substring(0, path.length() - ".class".length()).replace('/', '.')
					.replace('\\', '.');
			try {
				// Loading without initializing keeps static initializers of non-check classes from
				// running.
				register(Class.forName(className, false, loader));
			} catch (ReflectiveOperationException | LinkageError e) {
				LOGGER.debug("Skipping class " + className + ": " + e);
			}
		}
	}

	/** Registers the class if it is a check; checks that cannot be instantiated are skipped. */
	private void register(Class<?> type) throws ReflectiveOperationException {
		ACheck annotation = type.getAnnotation(ACheck.class);
		if (annotation == null || !CheckImplementationBase.class.isAssignableFrom(type)
				|| Modifier.isAbstract(type.getModifiers())) {
			return;
		}
		Class<? extends CheckImplementationBase> checkClass = type.asSubclass(CheckImplementationBase.class);
		Class<?> registered = checks.get(annotation.name());
		// The same class found twice, e.g. on two class path roots, is accepted. A different class
		// under the same name leaves the first registration in place.
		if (registered != null && registered != checkClass) {
			LOGGER.error("Check " + checkClass.getName() + " not registered: name '" + annotation.name()
					+ "' is used by " + registered.getName());
			return;
		}
		// This is a trial instantiation. Without a usable no-argument constructor it throws, and
		// the class is skipped before being stored.
		checkClass.getDeclaredConstructor().newInstance();
		checks.put(annotation.name(), checkClass);
	}

	/** Creates new instances of all registered checks that apply to the given language. */
	public synchronized List<CheckImplementationBase> createChecks(ELanguage language)
			throws ReflectiveOperationException {
		List<CheckImplementationBase> result = new ArrayList<>();
		for (Class<? extends CheckImplementationBase> checkClass : checks.values()) {
			// Each call returns new instances, so callers never share a check's context field.
			// Checks come out sorted by name, as the map is a TreeMap.
			if (Arrays.asList(checkClass.getAnnotation(ACheck.class).languages()).contains(language)) {
				result.add(checkClass.getDeclaredConstructor().newInstance());
			}
		}
		return result;
	}
}
