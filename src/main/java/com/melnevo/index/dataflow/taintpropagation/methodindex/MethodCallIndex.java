package com.melnevo.index.dataflow.taintpropagation.methodindex;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.DependencyIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Synchronized index for method calls. It maps each method to a (possibly empty)
 * set of methods that it calls. The actual method call is not stored.
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodCallIndex extends DependencyIndexBase implements IProjectIndexWithDynamicName {

	/** The name of this index. */
	public static final String METHOD_CALL_INDEX_NAME = "method-calls";

	// Name of the index mapping each method to the methods calling it, kept in step with the
	// forward index by the synchronizer.
	public static final String INVERSE_METHOD_CALL_INDEX_NAME = "inverse-method-calls";

	/** Constructor. */
	public MethodCallIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the called methods for each of the given methods, using an empty list
	 * for methods without an entry.
	 */
	public List<ArrayList<String>> getCalledMethods(List<String> methods) throws StorageException {
		// The result is positional: entry i belongs to methods[i], and every entry is a fresh list
		// the caller may modify.
		List<ArrayList<String>> result = new ArrayList<>();
		for (String method : methods) {
			ArrayList<String> value = getValue(method);
			if (value != null) {
				result.add(new ArrayList<>(value));
			} else {
				result.add(new ArrayList<String>());
			}
		}
		return result;
	}
}
