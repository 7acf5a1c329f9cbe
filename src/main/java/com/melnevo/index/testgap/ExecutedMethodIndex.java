package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index keeping track of which uniform path - method pairs were executed any
 * time up until now. The combination of path and method is fingerprinted using
 * the method name and hash of the {@link MethodInfo}. The index uses
 * {@link EStorageOption#NO_ROLLBACK}.
 * <p>
 * This index can be seen as counterpart to a {@link MethodInfoIndex}.
 */
@AIndex(name = ExecutedMethodIndex.INDEX_NAME, options = {EStorageOption.NO_ROLLBACK})
public class ExecutedMethodIndex extends IndexBase implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "executed-methods";

	/** Constructor */
	public ExecutedMethodIndex(IStore store) {
		super(store);
	}

	/**
	 * Stores an {@link AssociatedMethodInfo} as executed.
	 */
	public void addExecutedMethod(AssociatedMethodInfo associatedMethodInfo) throws StorageException {
		// Only the presence of the key matters, so the stored value is a single byte.
		store.putWithString(makeKey(associatedMethodInfo.getUniformPath(), associatedMethodInfo), new byte[]{0});
	}

	/**
	 * Answers whether the given {@link AssociatedMethodInfo} was already marked as
	 * executed.
	 */
	public boolean isMethodExecuted(AssociatedMethodInfo associatedMethodInfo) throws StorageException {
		// The method counts as executed if either its own key or any of its cross-annotation keys
		// is present, so coverage recorded under an earlier identity still applies.
		List<String> keysToTry = new ArrayList<>();
		keysToTry.add(makeKey(associatedMethodInfo.getUniformPath(), associatedMethodInfo));
		keysToTry.addAll(associatedMethodInfo.getCrossAnnotationKeys());

		for (String key : keysToTry) {
			// A null lookup result means the key was never stored.
			if (store.getWithString(key) != null) {
				return true;
			}
		}

		return false;
	}

	/** Creates a key for a given path hash pair */
	public static String makeKey(String uniformPath, MethodInfo info) {
		// Any change to the name or hash produces a new key, so a modified method is no longer
		// treated as executed. Example: path a/B.java, name foo, hash h1 gives
		// "a/B.java#!#foo#!#h1".
		String[] fields = {uniformPath, info.getMethodName(), info.getHash()};
		return StringUtils.concat(fields, "#!#");
	}

}
