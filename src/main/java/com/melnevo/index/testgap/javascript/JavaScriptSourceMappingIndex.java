package com.melnevo.index.testgap.javascript;

import eu.galriro.solmerio.engine.testgap.scope.traces.javascript.JavaScriptSourceMap;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Index of the uploaded JavaScript source maps, keyed by application version and generated file name. */
@AIndex(name = JavaScriptSourceMappingIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BACKUP })
public class JavaScriptSourceMappingIndex extends SerializationBasedValueIndexBase<JavaScriptSourceMap>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "javascript-source-maps";

	/** Separator between version and file name in keys. */
	private static final String SEPARATOR = "#!#";

	/** Constructor. */
	public JavaScriptSourceMappingIndex(IStore store) {
		super(store);
	}

	/** Stores the source map of the generated file for the application version, replacing an existing one. */
	public void putMapping(String appVersion, String generatedFileName, JavaScriptSourceMap sourceMap)
			throws StorageException {
		// Overwrites any map stored under the same version and file name; earlier maps are not
		// merged.
		setValue(makeKey(appVersion, generatedFileName), sourceMap);
	}

	/** Returns the source map of the generated file for the application version, or null. */
	public JavaScriptSourceMap getSourceMap(String appVersion, String generatedFileName) throws StorageException {
		// Null when no map was uploaded for this version and file name.
		return getValue(makeKey(appVersion, generatedFileName));
	}

	/** Removes all source maps of the application version. */
	public void clearApplicationVersionSourceMaps(String appVersion) throws StorageException {
		// The separator in the prefix keeps version "1.2" from clearing entries of "1.20", since
		// their keys start "1.2#!#" and "1.20#!#".
		removeValues(getEntriesStartingWith(appVersion + SEPARATOR).extractFirstList());
	}

	/** Creates the key of a source map. */
	private static String makeKey(String appVersion, String generatedFileName) {
		// For example, version "2.0" and file "main.js" give the key "2.0#!#main.js".
		return appVersion + SEPARATOR + generatedFileName;
	}
}
