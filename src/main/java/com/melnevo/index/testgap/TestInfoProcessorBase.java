package com.melnevo.index.testgap;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for subclasses that update timestamps in the test info index.
 */
public abstract class TestInfoProcessorBase extends SolmeRioProcessorBase {

	/** The current commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** The new test info index, where information should be put */
	private TestInfoIndex newTestInfoIndex;

	/** The previous test info indexes */
	private TestInfoIndex[] oldTestInfoIndexes;

	/** The commit descriptor index. */
	@ASolmeRioFieldParameter(parameter = "commit-descriptors", attribute = "r-index", description = "Index containing commit descriptors.")
	public CommitDescriptorIndex commitDescriptorIndex;

	/** Store for raw data. */
	public IStore rawStore;

	/** This index contains method infos keyed by their uniform path. */
	private MethodInfoIndex methodInfoIndex;

	/** Holds the changes to be processed. */
	private KeyDelta methodInfoDelta;

	/** Input setter */
	@ASolmeRioParameter(name = "tga-test-info", minOccurrences = 1, maxOccurrences = 1, description = "Connection to the test info index.")
	public void setCodeChangeIndex(
	        @ASolmeRioAttribute(name = "rw-index", description = "The current test info index.") TestInfoIndex newTextInfoIndex,
	        @ASolmeRioAttribute(name = "r-all-parent-indexes", description = "The previous test info indexes.") TestInfoIndex[] oldTestInfoIndexes) {
		// The single read-write index receives all updates, while the parent indexes are only
		// read.
		this.newTestInfoIndex = newTextInfoIndex;
		// Holds one index per parent commit; it can hold several entries for merge commits and may
		// be empty when there is no parent.
		this.oldTestInfoIndexes = oldTestInfoIndexes;
	}

	/**
	 * Sets the index and delta of the method infos.
	 */
	@ASolmeRioParameter(name = "tga-method-info", minOccurrences = 1, maxOccurrences = 1, description = "Index containing method info.")
	public void setContentStoreAndDelta(@ASolmeRioAttribute(name = "r-index", description = "The method info index.") MethodInfoIndex newIndex,
	                                    @ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta delta) {
		methodInfoIndex = newIndex;
		// The delta lists which uniform paths were added, changed or deleted in the method info
		// index for this commit.
		methodInfoDelta = delta;
	}

	/**
	 * Returns the new test info index, to get/set information. Requires the partition, path and region to retrieve
	 * data from the {@link TestInfoIndex}.
	 */
	protected TestInfoIndex getNewTestInfoIndex() {
		return newTestInfoIndex;
	}

	/**
	 * Returns the previous test info indexes, to get information from them. Requires the partition, path
	 * and optionally the region to retrieve data from the {@link TestInfoIndex}.
	 */
	protected TestInfoIndex[] getOldTestInfoIndexes() {
		// The order of this array matters to subclasses that pair it by position with per-parent
		// data, such as predecessor keys.
		return oldTestInfoIndexes;
	}

	/**
	 * Returns the method info index. Requires the uniform path to get the method info.
	 */
	protected MethodInfoIndex getMethodInfoIndex() {
		return methodInfoIndex;
	}

	/**
	 * Returns the {@link KeyDelta} that includes all file path changes regarding the contents used for method
	 * processing.
	 */
	protected KeyDelta getMethodInfoDelta() {
		return methodInfoDelta;
	}

}
