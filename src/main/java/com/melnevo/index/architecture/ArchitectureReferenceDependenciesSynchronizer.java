package com.melnevo.index.architecture;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Marks all architectures for re-assessment when the type dependencies of the
 * code changed, by writing the commit timestamp to the
 * {@link ArchitectureReferenceIndex}.
 */
@ASolmeRioProcessor(description = "Marks all architectures for re-assessment when dependencies changed.")
public class ArchitectureReferenceDependenciesSynchronizer extends SolmeRioProcessorBase {

	/** The index to synchronize to. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to synchronize to.")
	public ArchitectureReferenceIndex architectureIndex;

	/** The delta of the type dependencies. */
	@ASolmeRioFieldParameter(parameter = "type-dependencies", attribute = "delta", description = "The delta of the type dependencies.")
	public KeyDelta dependencyChanges;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Only a change in type dependencies triggers re-assessment; a delta with no added,
		// changed or deleted keys leaves the index untouched.
		if (dependencyChanges.getAddedOrChangedKeys().isEmpty() && dependencyChanges.getDeletedKeys().isEmpty()) {
			return null;
		}
		PairList<String, Long> values = new PairList<>();
		for (String architecture : architectureIndex.getAllKeys()) {
			// Every architecture gets the same commit timestamp, so all of them are marked for
			// re-assessment, whether or not their own file changed.
			values.add(architecture, commit.getTimestamp());
		}
		// With no architectures known there is nothing to write, so setValues is skipped.
		if (!values.isEmpty()) {
			architectureIndex.setValues(values);
		}
		return null;
	}
}
