/*
 * Deletes the findings of removed source files from the findings partition of every architecture
 * and from the orphans partition, driven by the deletions in the content delta. The list of
 * deleted paths is read once and reused for every partition, and nothing is touched when the delta
 * has no deletions.
 */
package com.melnevo.index.architecture;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;

/**
 * Removes the architecture findings (stored in one partition per architecture)
 * of deleted source files.
 */
@ASolmeRioProcessor(description = "Removes the architecture findings of deleted files.")
public class ArchitectureFindingsCleaner extends SolmeRioProcessorBase {

	/** The architectures. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "r-index", description = "The architectures.")
	public ArchitectureReferenceIndex architectureIndex;

	/** The findings index holding the violations. */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index holding the violations.")
	public FindingsIndex findingsIndex;

	/** The content delta. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The content delta.")
	public KeyDelta changes;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// The deleted keys of the content delta are the uniform paths of the removed files.
		List<String> deletedFiles = changes.getDeletedKeysAsStrings();
		// Without deletions there is nothing to remove, so the loop over all architectures is
		// skipped.
		if (deletedFiles.isEmpty()) {
			return null;
		}
		// Each architecture key of the reference index also names its partition in the findings
		// index.
		for (String architecture : architectureIndex.getAllKeys()) {
			findingsIndex.removeFindings(architecture, deletedFiles);
		}
		// The orphans partition belongs to no architecture key, so it is cleared in a separate
		// call.
		findingsIndex.removeFindings(ArchitectureIndexAssessmentWriter.ARCHITECTURE_ORPHANS_FINDINGS_PARTITION,
				deletedFiles);
		return null;
	}
}
