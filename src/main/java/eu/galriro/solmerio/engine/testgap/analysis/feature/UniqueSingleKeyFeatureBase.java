package eu.galriro.solmerio.engine.testgap.analysis.feature;

import java.io.Serializable;

/**
 * Base class of features (executable units reported by a profiler) identified by a single unique key, which is also
 * their string form; equality is by key.
 */
public abstract class UniqueSingleKeyFeatureBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The unique key. */
	private final String key;

	/** Constructor. */
	protected UniqueSingleKeyFeatureBase(String key) {
		// The key must not be null, since equals and hashCode dereference it.
		this.key = key;
	}

	/** Returns the unique key. */
	@Override
	public String toString() {
		return key;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		// Comparing exact classes keeps features of different subclasses with equal keys unequal,
		// and keeps equals symmetric.
		return other != null && other.getClass() == getClass() && ((UniqueSingleKeyFeatureBase) other).key.equals(key);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Consistent with equals, which compares only the key.
		return key.hashCode();
	}
}
