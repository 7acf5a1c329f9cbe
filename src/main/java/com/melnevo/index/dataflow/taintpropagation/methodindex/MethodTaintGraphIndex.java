package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index used to associate method keys with their associated
 * {@link MethodTaintGraph taint graphs}.
 */
@AIndex(name = "(dynamic)", options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodTaintGraphIndex extends SerializationBasedValueIndexBase<MethodTaintGraph>
		implements IProjectIndexWithDynamicName {

	/** Character used to separate the file key from the method element id. */
	private static final char METHOD_IDENTIFIER_DELIMITER = '#';

	/**
	 * Separator used to delimit the method identifier from the container
	 * identifier in index keys. We assume that this separator does not occur in
	 * the container identifiers.
	 */
	private static final String CONTAINER_DELIMITER = METHOD_IDENTIFIER_DELIMITER + "-" + METHOD_IDENTIFIER_DELIMITER;

	/** Name of the taint graph index. */
	public static final String INDEX_NAME = "method-taint-graphs";

	/** Name of the enriched taint graph index. */
	public static final String ENRICHED_INDEX_NAME = "enriched-method-taint-graphs";

	/** Constructor. */
	public MethodTaintGraphIndex(IStore store) {
		super(store);
	}

	/**
	 * Updates the entry for the specified method and container in this index.
	 *
	 * @param value The new taint graph value.
	 */
	public void setValue(String methodIdentifier, String containerIdentifier, MethodTaintGraph value)
			throws StorageException {
		super.setValue(createKey(methodIdentifier, containerIdentifier), value);
	}

	/** Creates an index key for the given method and container identifier. */
	public static String createKey(String methodIdentifier, String containerIdentifier) {
		// For example, method "a/b.abap#m" and container "c" give "a/b.abap#m#-#c".
		return methodIdentifier + CONTAINER_DELIMITER + containerIdentifier;
	}

	/** Splits the given index key into a Pair of the method identifier and the container identifier. */
	public static Pair<String, String> splitKey(String key) {
		// The delimiter "#-#" contains no regex metacharacters, so split treats it literally; more
		// than one occurrence fails the assertion.
		String[] elements = key.split(CONTAINER_DELIMITER);
		CCSMAssert.isTrue(elements.length == 2, "splitting an invalid key for this index");
		return new Pair<>(elements[0], elements[1]);
	}

	/**
	 * Builds a compound identifier for a specific method within a file. The
	 * resulting key is used in the {@link MethodTaintGraphIndex} to identify
	 * methods within files. It can be parsed again using
	 * {@link #getUniformPathFromMethodIdentifier(String)} and
	 * {@link #getMethodNameFromMethodIdentifier(String)}.
	 */
	public static String buildMethodIdentifier(String uniformPath, String methodName) {
		// For example, path "a/b.abap" and method "m" give "a/b.abap#m".
		return uniformPath + METHOD_IDENTIFIER_DELIMITER + methodName;
	}

	/**
	 * Extracts the uniform path part from a compound identifier created with
	 * {@link #buildMethodIdentifier(String, String)}.
	 */
	public static String getUniformPathFromMethodIdentifier(String methodIdentifier) {
		validateMethodIdentifier(methodIdentifier);
		// Takes the part before the delimiter; the path is assumed to contain no '#'.
		return StringUtils.getFirstPart(methodIdentifier, METHOD_IDENTIFIER_DELIMITER);
	}

	/**
	 * Validates that the given key follows the syntax required for method keys,
	 * i.e. contains the {@link #METHOD_IDENTIFIER_DELIMITER}. Throws an
	 * {@link AssertionError} if the key is invalid.
	 */
	private static void validateMethodIdentifier(String methodIdentifier) throws AssertionError {
		CCSMAssert
				.isTrue(methodIdentifier.contains(String.valueOf(METHOD_IDENTIFIER_DELIMITER)),
						"invalid method identifier: \"" + methodIdentifier + "\"");
	}

	/**
	 * Extracts the method name part from a compound identifier created with
	 * {@link #buildMethodIdentifier(String, String)}.
	 */
	public static String getMethodNameFromMethodIdentifier(String methodIdentifier) {
		validateMethodIdentifier(methodIdentifier);
		// Takes the part after the last '#', so a method name containing '#' would be truncated.
		return StringUtils.getLastPart(methodIdentifier, METHOD_IDENTIFIER_DELIMITER);
	}
}
