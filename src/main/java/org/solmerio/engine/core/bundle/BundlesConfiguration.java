package org.solmerio.engine.core.bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;

/**
 * The set of bundles a program runs with. A bundle is identified by the package of its "BundleContext" class.
 */
public class BundlesConfiguration {

	/** Simple name of the context class of each bundle. */
	public static final String CONTEXT_CLASS_NAME = "BundleContext";

	/** The bundles in the order they are started. */
	private final List<BundleInfo> bundles = new ArrayList<>();

	/** Returns the bundles. */
	public List<BundleInfo> getBundles() {
		return Collections.unmodifiableList(bundles);
	}

	/**
	 * Adds the bundles whose context classes are found in the class path entries (directories or jars), in dependency
	 * order (see {@link #sortByDependencies(TreeMap)}).
	 * The resources of a bundle are looked up in the directory of that name below the resource root, if it exists;
	 * otherwise in the class path entry itself.
	 */
	public void addBundlesFromClassPath(String classPath, File resourceRoot) throws BundleException {
		// Sorted by id, so ties are resolved alphabetically. Because putIfAbsent is used, the
		// first class path entry that provides an id wins.
		TreeMap<String, BundleInfo> found = new TreeMap<>();
		// Entries are split on the platform path separator. Entries that are neither directories
		// nor existing .jar files contribute nothing.
		for (String entry : classPath.split(File.pathSeparator)) {
			File classes = new File(entry);
			List<String> contextClassFiles = new ArrayList<>();
			if (classes.isDirectory()) {
				collectContextClassFiles(classes, "", contextClassFiles);
			} else if (classes.isFile() && entry.endsWith(".jar")) {
				collectContextClassFiles(classes, contextClassFiles);
			}
			for (String classFile : contextClassFiles) {
				// Removes "/BundleContext.class" (13 + 6 + 1 = 20 characters) and turns slashes
				// into dots. For example, "a/b/BundleContext.class" (23 characters) becomes "a/b",
				// which becomes "a.b".
				String id = classFile.substring(0, classFile.length() - CONTEXT_CLASS_NAME.length() - ".class".length() - 1)
						.replace('/', '.');
				File location = new File(resourceRoot, id);
				// Without a directory of that name below the resource root, resources are read
				// from the class path entry itself.
				if (!location.isDirectory()) {
					location = classes;
				}
				found.putIfAbsent(id, new BundleInfo(id, location, classes));
			}
		}
		bundles.addAll(sortByDependencies(found));
	}

	/**
	 * Returns the bundles (by id) ordered so that each comes after the bundles its classes refer to; ties and cycles are
	 * broken by id.
	 */
	private static List<BundleInfo> sortByDependencies(TreeMap<String, BundleInfo> bundlesById) throws BundleException {
		Map<String, Set<String>> dependencies = new HashMap<>();
		for (BundleInfo bundle : bundlesById.values()) {
			dependencies.put(bundle.getId(), findReferencedBundles(bundle, bundlesById.keySet()));
		}
		List<BundleInfo> result = new ArrayList<>();
		TreeSet<String> remaining = new TreeSet<>(bundlesById.keySet());
		while (!remaining.isEmpty()) {
			// Takes the first id, alphabetically, whose dependencies are all already placed. If
			// none qualifies because of a cycle, the smallest remaining id is taken. One id is
			// removed per round, so the loop always ends.
			String next = remaining.stream().filter(id -> Collections.disjoint(dependencies.get(id), remaining)).findFirst()
					.orElse(remaining.first());
			remaining.remove(next);
			result.add(bundlesById.get(next));
		}
		return result;
	}

	/**
	 * Returns the ids of the other bundles whose packages are named in the class files of the bundle's package (class
	 * names in the constant pool use '/' separators). Packages of other bundles nested in it are not searched.
	 */
	private static Set<String> findReferencedBundles(BundleInfo bundle, Set<String> ids) throws BundleException {
		File classes = bundle.getClassesDirectory();
		Set<String> result = new TreeSet<>();
		// A jar is opened as a zip file system. For a directory the resource is null, which
		// try-with-resources does not close.
		try (FileSystem jar = classes.isFile() ? FileSystems.newFileSystem(classes.toPath()) : null) {
			Path root = jar == null ? classes.toPath() : jar.getPath("/");
			// Only the bundle's own package is walked. If that directory is missing, the walk
			// fails and is reported as a BundleException.
			try (Stream<Path> files = Files.walk(root.resolve(bundle.getId().replace('.', '/')))) {
				for (Path file : (Iterable<Path>) files::iterator) {
					// Backslashes are turned into '/' so that the names compare with the
					// slash-based package paths.
					String name = root.relativize(file).toString().replace('\\', '/');
					// Skips files that are not class files, as well as classes inside a nested
					// bundle's package, which belong to that bundle.
					if (!name.endsWith(".class") || ids.stream().anyMatch(id -> id.startsWith(bundle.getId() + ".")
							&& name.startsWith(id.replace('.', '/') + "/"))) {
						continue;
					}
					// ISO-8859-1 maps each byte to exactly one character, so raw class bytes can
					// be searched as text without decoding failures.
					String content = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
					ids.stream().filter(id -> !id.equals(bundle.getId()) && refersTo(content, id, ids))
							.forEach(result::add);
				}
			}
		} catch (IOException e) {
			throw new BundleException(EDriverExceptionType.BUNDLE_LOADING_FAILED,
					"Could not read the classes of bundle " + bundle + ": " + e.getMessage(),
					new ErrorLocation(BundlesConfiguration.class));
		}
		return result;
	}

	/** Whether the content names the package of the bundle other than as the start of a bundle nested in it. */
	private static boolean refersTo(String content, String id, Set<String> ids) {
		String prefix = id.replace('.', '/') + "/";
		// Every occurrence is checked. With ids a.b and a.b.c, "a/b/c/X" does not count as a
		// reference to a.b, but "a/b/Y" does.
		for (int i = content.indexOf(prefix); i >= 0; i = content.indexOf(prefix, i + 1)) {
			int at = i;
			if (ids.stream().noneMatch(other -> other.startsWith(id + ".")
					&& content.startsWith(other.replace('.', '/') + "/", at))) {
				return true;
			}
		}
		return false;
	}

	/** Collects the paths of context class files below the directory. */
	private static void collectContextClassFiles(File dir, String path, List<String> result) {
		File[] children = dir.listFiles();
		// listFiles returns null if the directory cannot be read; this is treated as empty.
		if (children == null) {
			return;
		}
		for (File child : children) {
			String childPath = path + child.getName();
			if (child.isDirectory()) {
				collectContextClassFiles(child, childPath + "/", result);
			} else if (child.getName().equals(CONTEXT_CLASS_NAME + ".class") && !path.isEmpty()) {
				result.add(childPath);
			}
		}
	}

	/** Collects the paths of context class files in the jar. */
	private static void collectContextClassFiles(File jar, List<String> result) throws BundleException {
		try (JarFile jarFile = new JarFile(jar)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				// Requiring a '/' before the name excludes a context class at the jar root, as in
				// the directory case.
				if (name.endsWith("/" + CONTEXT_CLASS_NAME + ".class")) {
					result.add(name);
				}
			}
		} catch (IOException e) {
			throw new BundleException(EDriverExceptionType.BUNDLE_LOADING_FAILED, "Could not read " + jar + ": " + e.getMessage(),
					new ErrorLocation(BundlesConfiguration.class));
		}
	}
}
