/*
 * Stores the converted assessment of one architecture file in the assessment index, keyed by the
 * file's uniform path, and records orphaned types as findings of that same file. process first
 * gives the annotated architecture the type-to-file lookup map from the type index. It then
 * converts and stores the assessment and clears the upload analysis state for the path at the
 * current commit. Last, it replaces the file's findings in the orphans partition. Orphan findings
 * are created only when the architecture's finding creation mode is VIOLATIONS_ORPHANS.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.architecture.scope.AnnotatedArchitecture;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextElement;

/** 
 * Writes the architecture assessment into the ArchitectureAssessmentIndex
 * It also writes the orphans as findings of the architecture definition file.
 */
@ASolmeRioProcessor(description = "Writes the architecture assessment into the ArchitectureAssessmentIndex. "
		+ "It also writes the orphans as findings of the architecture definition file.")
public class ArchitectureIndexAssessmentWriter extends SolmeRioProcessorBase {

	/** The partition to write architecture orphans into */
	public static final String ARCHITECTURE_ORPHANS_FINDINGS_PARTITION = "architecture-orphans";

	/**
	 * Group name under which every orphan finding is filed.
	 */
	private static final String ORPHANS_FINDING_GROUP = "Unmatched Types";

	/** The architecture definition */
	@ASolmeRioFieldParameter(parameter = "architecture-definition", attribute = "value", optional = false,
			description = "The architecture definition")
	public ITextElement architectureTextElement;

	/** The assessment */
	@ASolmeRioFieldParameter(parameter = "assessment", attribute = "value", optional = false, description = "The assessment")
	public AnnotatedArchitecture annotatedArchitecture;

	/** The index for storing the assessment */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "rw-index", optional = false,
			description = "The index for storing the assessment")
	public ArchitectureAssessmentIndex assessmentIndex;
	
	/** The findings index to write orphans to. **/
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index "
			+ "to write orphans to.")
	public FindingsIndex findingsIndex;

	/** The findings index to write orphans to. **/
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings index "
			+ "to write orphans to.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The analysis state index to delete analyses-in-progress from. */
	@ASolmeRioFieldParameter(parameter = "architecture-upload-state", attribute = "rw-index", description = "The analysis "
			+ "state index to delete analyses-in-progress from.")
	public ArchitectureUploadAnalysisStateIndex analysisStateIndex;

	/** The commit of the revision currently processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision "
			+ "currently processed.")
	public CommitDescriptor commit;

	/** The type index to map types to files */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The index storing the types")
	public TypeIndex typeIndex;

	/** Write architecture assessment to the index */
	@Override
	public Object process() throws SolmeRioException {
		// The uniform path of the architecture file is the key shared by the assessment index, the
		// analysis state index and the orphans findings partition.
		String key = architectureTextElement.getUniformPath();
		getLogger().info("Writing architecture assessment for key " + key);
		// The lookup map is installed before conversion, which calls getUniformPathForKey on this
		// architecture for every matched and dependent type.
		annotatedArchitecture.setTypeFileLookupMap(typeIndex.getTypeFileLookupMap());
		writeArchitectureAssessment(getLogger());
		ArrayList<IndexFinding> orphanFindings = createOrphanFindings();
		
		// This call also runs when the orphan list is empty, so the orphans partition gets an
		// empty list for this key rather than keeping its earlier findings.
		findingsIndex.setFindings(ARCHITECTURE_ORPHANS_FINDINGS_PARTITION, key, orphanFindings, this.findingsSchemaIndex.getFindingsSchema());
		return null;
	}

	/** Persist assessment in index */
	private void writeArchitectureAssessment(ISolmeRioLogger logger) throws StorageException {
		ArchitectureAssessmentInfo architectureAssessment = ArchitectureAssessmentInfoUtils
				.convertToAssessmentInfo(annotatedArchitecture, logger);
		assessmentIndex.setValue(architectureTextElement.getUniformPath(), architectureAssessment);
		// The upload analysis state for this path is removed only after the assessment is stored;
		// a StorageException from setValue ends the method before this step.
		analysisStateIndex
				.removeValuesAndPredecessors(Collections.singletonList(architectureTextElement.getUniformPath()), commit);
	}

	/** Create {@link IndexFinding}s for each orphaned type */
	private ArrayList<IndexFinding> createOrphanFindings() {
		ArrayList<IndexFinding> orphanFindings = new ArrayList<>();
		// Any other finding creation mode yields an empty list, which process still writes.
		if (annotatedArchitecture.getFindingCreation() != EFindingCreationType.VIOLATIONS_ORPHANS) {
			return orphanFindings;
		}
		List<String> orphans = NodeUtils.getStringList(annotatedArchitecture, "orphans");
		String uniformPath = architectureTextElement.getUniformPath();
		for (String orphan : orphans) {
			// Each finding names the orphan type in its message and points at the architecture
			// file itself, with the same uniform path used for both location arguments; for
			// example, an orphan "com.foo.Bar" gives the message "Unmatched type: com.foo.Bar".
			IndexFinding finding = new IndexFinding(ORPHANS_FINDING_GROUP, "Architecture Conformance",
					"Unmatched type: " + orphan, new ElementLocation(uniformPath, uniformPath));
			orphanFindings.add(finding);
		}
		return orphanFindings;
	}
}
