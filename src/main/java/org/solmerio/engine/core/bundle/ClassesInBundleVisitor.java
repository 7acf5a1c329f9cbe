package org.solmerio.engine.core.bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Predicate;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Visits the classes of a bundle: all top-level and nested classes in the bundle's package and its sub-packages.
 */
public abstract class ClassesInBundleVisitor {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(ClassesInBundleVisitor.class);

	/** Called for each class accepted by the filter. */
	protected abstract void visitClass(Class<?> type);

	/** Loads the classes of the bundle and visits those the filter accepts. Classes that cannot be loaded are skipped. */
	public void iterateThroughClasses(BundleInfo bundleInfo, Predicate<Class<?>> filter) {
		// The trailing slash keeps package a.b from also matching a.bc.
		String packagePath = bundleInfo.getId().replace('.', '/') + "/";
		List<String> classFiles = new ArrayList<>();
		File classes = bundleInfo.getClassesDirectory();
		if (classes.isDirectory()) {
			// Paths are kept relative to the class root. For example, "a/b/C$D.class" becomes
			// "a.b.C$D", the binary name of a nested class.
			collectClassFiles(new File(classes, packagePath), packagePath, classFiles);
		} else {
			// Anything that is not a directory is read as a jar. An unreadable jar is logged and
			// contributes no classes.
			try (JarFile jar = new JarFile(classes)) {
				Enumeration<? extends java.util.zip.ZipEntry> entries = jar.entries();
				while (entries.hasMoreElements()) {
					String name = entries.nextElement().getName();
					if (name.startsWith(packagePath) && name.endsWith(".class")) {
						classFiles.add(name);
					}
				}
			} catch (IOException e) {
				LOGGER.error("Could not read classes of bundle " + bundleInfo, e);
			}
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (String classFile : classFiles) {
			String className = classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
			try {
				// Loads without initializing, so no static initializers run for classes the filter
				// rejects.
				Class<?> type = Class.forName(className, false, loader);
				if (filter.test(type)) {
					visitClass(type);
				}
			} catch (ClassNotFoundException | LinkageError e) {
				LOGGER.debug("Skipping class " + className + ": " + e);
			}
		}
	}

	/** Collects the class files below the directory. */
	private static void collectClassFiles(File dir, String path, List<String> result) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collectClassFiles(child, path + child.getName() + "/", result);
			} else if (child.getName().endsWith(".class")) {
				result.add(path + child.getName());
			}
		}
	}
}
