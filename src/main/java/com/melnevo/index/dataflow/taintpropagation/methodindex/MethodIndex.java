package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Index of all methods of the project. The keys are method identifiers
 * ({@code uniformPath#methodName}, see
 * {@link MethodTaintGraphIndex#buildMethodIdentifier(String, String)}), the
 * values the uniform path of the file containing the method.
 */
@AIndex(name = MethodIndex.INDEX_NAME, options = { EStorageOption.BRANCHED })
public class MethodIndex extends IndexBase implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "methods";

	/** Constructor. */
	public MethodIndex(IStore store) {
		super(store);
	}

	/** Replaces the methods stored for each of the given files. */
	public void setValues(PairList<String, Collection<String>> uniformPathToMethods) throws StorageException {
		// Removing first makes this a replacement: methods no longer listed for a file disappear.
		// An empty collection deletes all of that file's methods.
		removeFiles(uniformPathToMethods.extractFirstList());
		PairList<String, byte[]> entries = new PairList<>();
		uniformPathToMethods.forEach((uniformPath, methods) -> {
			for (String method : methods) {
				// The key is the method identifier and the value is the file's uniform path in
				// UTF-8.
				entries.add(MethodTaintGraphIndex.buildMethodIdentifier(uniformPath, method),
						uniformPath.getBytes(StandardCharsets.UTF_8));
			}
		});
		store.putWithStrings(entries);
	}

	/** Removes all methods of the given files. */
	public void removeFiles(List<String> uniformPaths) throws StorageException {
		// Keys are collected during the scans and removed in one batch afterwards.
		List<String> keys = new ArrayList<>();
		for (String uniformPath : uniformPaths) {
			// The empty method name yields the file's key prefix "uniformPath#", e.g. "a.abap#".
			// This keeps "a.abap2#..." out.
			store.scan(MethodTaintGraphIndex.buildMethodIdentifier(uniformPath, ""),
					(key, value) -> keys.add(new String(key, StandardCharsets.UTF_8)));
		}
		store.removeWithStrings(keys);
	}

	/** Returns the identifiers of all methods. */
	public List<String> getAllMethods() throws StorageException {
		List<String> methods = new ArrayList<>();
		// The empty prefix visits every key.
		store.scan("", (key, value) -> methods.add(new String(key, StandardCharsets.UTF_8)));
		return methods;
	}

	/** Returns the uniform paths of the given methods (null for unknown methods), in the same order. */
	public List<String> getFilesForMethods(List<String> methods) throws StorageException {
		List<String> files = new ArrayList<>();
		// Results come in request order, with null for unknown methods.
		for (byte[] value : store.getWithStrings(methods)) {
			files.add(value == null ? null : new String(value, StandardCharsets.UTF_8));
		}
		return files;
	}

	/** Returns the method name part of a method identifier. */
	public static String getMethodName(String methodIdentifier) {
		return MethodTaintGraphIndex.getMethodNameFromMethodIdentifier(methodIdentifier);
	}

	/** Returns the keys of a delta of this index that denote methods. */
	public static List<String> getMethodKeysFromDelta(Collection<String> deltaKeys) {
		List<String> methods = new ArrayList<>();
		for (String key : deltaKeys) {
			if (key.indexOf('#') >= 0) {
				methods.add(key);
			}
		}
		return methods;
	}
}
