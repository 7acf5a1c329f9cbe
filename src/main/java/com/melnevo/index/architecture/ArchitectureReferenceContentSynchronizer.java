/*
 * Keeps architecture-related indexes in step with content changes, acting only on keys that end in
 * ".architecture". For deleted architecture files it removes their violation findings, orphan
 * findings, stored assessment, reference entry and upload analysis state. Added or changed files
 * are written to the reference index with the current commit's timestamp.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;

import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Synchronizes the reference index for changed architectures*/
@ASolmeRioProcessor(description = "Synchronizes the ArchitectureReferenceIndex based on content changes of architecture files.")
public class ArchitectureReferenceContentSynchronizer extends SolmeRioProcessorBase {

	/** Extension for architecture files. */
	public static final String ARCHITECTURE_FILE_EXTENSION = ".architecture";

	/** The index to synchronize to. */
	@ASolmeRioFieldParameter(parameter = "architecture-references", attribute = "rw-index", description = "The index to "
			+ "synchronize to.")
	public ArchitectureReferenceIndex architectureIndex;

	/** The index holding the assessments. */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", optional = false,
			description = "The index holding the assessments")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** The findings index holding the violations. **/
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index "
			+ "holding the violations.")
	public FindingsIndex findingsIndex;
	
	/** The analysis state index to delete analyses-in-progress from. */
	@ASolmeRioFieldParameter(parameter = "architecture-upload-state", attribute = "rw-index", description = "The analysis "
			+ "state index to delete analyses-in-progress from.")
	public ArchitectureUploadAnalysisStateIndex analysisStateIndex;

	/** The delta. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "delta", description = "The delta.")
	public KeyDelta changes;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision "
			+ "currently processed.")
	public CommitDescriptor commit;

	/** Executes the processor. */
	@Override
	public Object process() throws SolmeRioException {
		// Filtering is by suffix only, so for deleted keys "arch/main.architecture" and
		// "src/Foo.java" only the first is cleaned up.
		List<String> deletedArchitectures = filterKeys(changes.getDeletedKeysAsStrings());
		if (!deletedArchitectures.isEmpty()) {
			// Findings are removed twice: once from the default partition and once from the
			// orphans partition that ArchitectureIndexAssessmentWriter writes, since orphans are
			// stored separately.
			findingsIndex.removeFindings(deletedArchitectures);
			findingsIndex.removeFindings(ArchitectureIndexAssessmentWriter.ARCHITECTURE_ORPHANS_FINDINGS_PARTITION, deletedArchitectures);
			assessmentIndex.removeValues(deletedArchitectures);
			architectureIndex.removeValues(deletedArchitectures);
			// Analysis state is removed for the current commit, the same call the assessment
			// writer makes after storing an assessment.
			analysisStateIndex.removeValuesAndPredecessors(deletedArchitectures, commit);
		}

		PairList<String, Long> values = new PairList<>();
		for (String key : filterKeys(changes.getAddedOrChangedKeysAsStrings())) {
			// Every added or changed architecture gets the same value, the timestamp of the commit
			// being processed.
			values.add(key, commit.getTimestamp());
		}
		// When no architecture file was added or changed, the reference index is not written at
		// all.
		if (!values.isEmpty()) {
			architectureIndex.setValues(values);
		}

		return null;
	}

	/** Filters a list for strings that end with the architecture file extension */
	private static List<String> filterKeys(List<String> keys) {
		return StringUtils.filterBySuffix(ARCHITECTURE_FILE_EXTENSION, keys);
	}

}
