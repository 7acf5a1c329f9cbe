package org.solmerio.lib.commons.test;

import java.io.File;

/**
 * Locates the test data of a class: the directory
 * <code>test-data/&lt;package of the class&gt;</code> below the working
 * directory.
 */
public class TestDataManager {

	/** Root directory of all test data. */
	private static final String TEST_DATA_ROOT = "test-data";

	/** The test data directory of the class. */
	private final File directory;

	/** Constructor. */
	private TestDataManager(File directory) {
		this.directory = directory;
	}

	/** Returns the manager for the test data of the given class. */
	public static TestDataManager getInstance(Class<?> clazz) {
		// The package name is one directory name with its dots kept, relative to the working
		// directory, for example "test-data/org.solmerio.lib.commons.test".
		return new TestDataManager(new File(TEST_DATA_ROOT, clazz.getPackage().getName()));
	}

	/** Returns the file of the given (relative) name in the test data directory; it need not exist. */
	public File getTestFile(String name) {
		return new File(directory, name);
	}
}
