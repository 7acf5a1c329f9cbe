package org.solmerio.lib.commons.test;

import java.io.File;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Base class for tests; gives access to the test data of a test class. */
public abstract class CCSMTestCaseBase {

	/**
	 * Returns an existing test data file of the test class (see
	 * {@link TestDataManager}); fails if the file does not exist.
	 */
	public static File useTestFile(Class<?> testClass, String name) {
		File file = TestDataManager.getInstance(testClass).getTestFile(name);
		// Existence is checked here because getTestFile does not check it. The absolute path shows
		// which working directory was used.
		CCSMAssert.isTrue(file.exists(), "Test file not found: " + file.getAbsolutePath());
		return file;
	}
}
