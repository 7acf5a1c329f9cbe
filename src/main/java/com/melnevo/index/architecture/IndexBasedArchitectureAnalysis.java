/*
 * Assesses every architecture file that was added or changed in the reference index delta, reading
 * its text from the content index. Each file is parsed into a definition and annotated with a
 * dependency report. The report and the assessment scope come from the file dependency index for
 * file-based architectures and from the type dependency index otherwise. The annotated
 * architecture then goes to a hand-built assessment writer that shares this processor's indexes
 * and commit. After the writer has run, the violation findings are rebuilt in the findings
 * partition named by the architecture path.
 */
package com.melnevo.index.architecture;

import com.melnevo.index.architecture.external.ArchitectureUploadAnalysisStateIndex;
import com.melnevo.index.configuration.ArchitectureAnalysisConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.scope.AnnotatedArchitecture;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ArchitectureDefinitionParser;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.architecture.EAssessmentType;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencyReportUtils;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Assesses each added or changed architecture of the {@link ArchitectureReferenceIndex} against the dependencies of
 * the code: stores the assessment (and orphan findings) with the {@link ArchitectureIndexAssessmentWriter} and the
 * invalid dependencies as violation findings of their source files, in the findings partition of the architecture.
 */
@ASolmeRioProcessor(description = "Assesses the changed architectures against the code dependencies.")
public class IndexBasedArchitectureAnalysis extends SolmeRioProcessorBase {

	/** The architectures to assess. */
	@ASolmeRioFieldParameter(parameter = ArchitectureReferenceIndex.INDEX_NAME, attribute = "delta", description = "The architectures to assess.")
	public KeyDelta architectureDelta;

	/** The content holding the architecture files. */
	@ASolmeRioFieldParameter(parameter = TokenElementIndex.INDEX_NAME, attribute = "r-index", description = "The content.")
	public TokenElementIndex contentIndex;

	/** The file dependencies. */
	@ASolmeRioFieldParameter(parameter = "dependencies", attribute = "r-index", description = "The file dependencies.")
	public DependencyListIndex fileDependencyIndex;

	/** The type dependencies. */
	@ASolmeRioFieldParameter(parameter = TypeDependencyIndex.INDEX_NAME, attribute = "r-index", description = "The type dependencies.")
	public TypeDependencyIndex typeDependencyIndex;

	/** The types. */
	@ASolmeRioFieldParameter(parameter = TypeIndex.INDEX_NAME, attribute = "r-index", description = "The types.")
	public TypeIndex typeIndex;

	/** The assessments. */
	@ASolmeRioFieldParameter(parameter = ArchitectureAssessmentIndex.INDEX_NAME, attribute = "rw-index", description = "The assessments.")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** The findings. */
	@ASolmeRioFieldParameter(parameter = FindingsIndex.INDEX_NAME, attribute = "rw-index", description = "The findings.")
	public FindingsIndex findingsIndex;

	/** The findings schema. */
	@ASolmeRioFieldParameter(parameter = FindingsSchemaIndex.INDEX_NAME, attribute = "r-index", description = "The findings schema.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The state of uploaded architectures under analysis. */
	@ASolmeRioFieldParameter(parameter = ArchitectureUploadAnalysisStateIndex.INDEX_NAME, attribute = "rw-index", description = "The analysis state of uploaded architectures.")
	public ArchitectureUploadAnalysisStateIndex analysisStateIndex;

	/** The commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Only added or changed keys are visited; deleted architectures in the delta are not
		// handled here. The keys are uniform paths that are also looked up in the content index.
		for (String uniformPath : architectureDelta.getAddedOrChangedKeysAsStrings()) {
			TokenElementInfo content = contentIndex.getValue(uniformPath);
			// Missing content logs a warning and skips only this architecture rather than failing
			// the whole run.
			if (content == null) {
				getLogger().warn("Content not found for architecture " + uniformPath);
				continue;
			}
			// The in-memory element keeps the architecture's uniform path, which later names the
			// findings partition.
			assess(TextElementUtils.createInMemoryTextElement(uniformPath, content.getText()));
		}
		return null;
	}

	/** Assesses the architecture and writes assessment and findings. */
	private void assess(ITextElement element) throws SolmeRioException {
		ArchitectureDefinition architecture = new ArchitectureDefinitionParser(element).parse();
		ISolmeRioNode scope;
		// The definition's file-based flag picks both the dependency report and the scope; both
		// scope builders use the same default key.
		if (architecture.isFileBased()) {
			new ArchitectureAnnotater(architecture, DependencyReportUtils.buildDependencyReport(fileDependencyIndex))
					.annotateArchitectureWithResult();
			scope = IndexBasedArchitectureAssessmentScope.buildFileBasedScope(typeIndex, typeDependencyIndex,
					fileDependencyIndex, IndexBasedArchitectureAssessmentScope.DEFAULT_KEY);
		} else {
			new ArchitectureAnnotater(architecture, DependencyReportUtils.buildDependencyReport(typeDependencyIndex))
					.annotateArchitectureWithResult();
			scope = IndexBasedArchitectureAssessmentScope.buildTypeBasedScope(typeDependencyIndex,
					IndexBasedArchitectureAssessmentScope.DEFAULT_KEY);
		}
		// The annotated architecture combines the definition, the scope and the type index's
		// type-to-file map. writeViolations asks it for the uniform path of each dependency
		// source.
		AnnotatedArchitecture annotated = new AnnotatedArchitecture(architecture, scope,
				typeIndex.getTypeFileLookupMap());

		// The writer is a processor built by hand: init comes first, then every public field is
		// set to this processor's own index or commit, and only then is process called.
		ArchitectureIndexAssessmentWriter writer = new ArchitectureIndexAssessmentWriter();
		writer.init(getProcessorInfo());
		writer.architectureTextElement = element;
		writer.annotatedArchitecture = annotated;
		writer.assessmentIndex = assessmentIndex;
		writer.findingsIndex = findingsIndex;
		writer.findingsSchemaIndex = findingsSchemaIndex;
		writer.analysisStateIndex = analysisStateIndex;
		writer.commit = commit;
		writer.typeIndex = typeIndex;
		writer.process();

		// Violations are written after the writer, from the same annotated architecture.
		writeViolations(element.getUniformPath(), annotated);
	}

	/** Replaces the violation findings in the partition of the architecture. */
	private void writeViolations(String architecturePath, AnnotatedArchitecture annotated) throws SolmeRioException {
		// The old findings of this architecture are removed before the NONE check. The removal
		// therefore happens whatever finding creation type is configured.
		findingsIndex.removeFindings(List.of(architecturePath));
		if (annotated.getFindingCreation() == EFindingCreationType.NONE) {
			return;
		}
		// Findings are grouped by the uniform path of the dependency source. Several invalid
		// dependencies from one file end up under one key.
		ListMap<String, IndexFinding> findingsByPath = new ListMap<>();
		// Policies are walked in the order getSortedPolicies returns, which fixes the order of
		// findings within each file.
		for (DependencyPolicy policy : annotated.getSortedPolicies()) {
			for (TypeDependency dependency : policy.getTypeDependencies()) {
				// Only dependencies assessed INVALID become findings; every other assessment is
				// skipped.
				if (policy.getAssessment(dependency) != EAssessmentType.INVALID) {
					continue;
				}
				String path = annotated.getUniformPathForKey(dependency.getSource(), getLogger());
				// For a dependency from A to B under a policy from component UI to Core, the
				// message reads "Dependency from A to B violates the architecture (UI -> Core)".
				// The location uses the source path for both of its arguments.
				findingsByPath.add(path, new IndexFinding("Architecture violation",
						ArchitectureAnalysisConfiguration.ARCHITECTURE_CONFORMANCE_GROUP,
						"Dependency from " + dependency.getSource() + " to " + dependency.getTarget()
								+ " violates the architecture (" + policy.getSource().getName() + " -> "
								+ policy.getTarget().getName() + ")",
						new ElementLocation(path, path)));
			}
		}
		// The grouped collections are copied into new lists because setFindings takes a PairList
		// of lists.
		PairList<String, List<IndexFinding>> findings = new PairList<>();
		for (String path : findingsByPath.getKeys()) {
			findings.add(path, new ArrayList<>(findingsByPath.getCollection(path)));
		}
		// One call writes all files' findings into the architecture's partition. When no
		// dependency is invalid, an empty PairList is passed.
		findingsIndex.setFindings(architecturePath, findings, findingsSchemaIndex.getFindingsSchema());
	}
}
