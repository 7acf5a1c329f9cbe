/*
 * Assesses an architecture that a user edited, without storing it. The POST body holds JSON
 * matching ArchitectureInfo. It is turned into an ArchitectureDefinition, checked against
 * dependency findings, and wrapped with a scope and the type-to-file lookup map. It is then
 * converted to an ArchitectureAssessmentInfo and enriched by the static helpers of
 * ArchitectureAssessmentService. The three index fields are shared state: initializeIndeces must
 * fill them before getAnnotatedArchitecture, getFindingReport or getScope read them.
 */
package com.melnevo.service.architecture;

import com.melnevo.index.architecture.ArchitectureAssessmentInfoUtils;
import com.melnevo.index.architecture.ArchitectureEditorUtils;
import com.melnevo.index.architecture.ArchitectureInfo;
import com.melnevo.index.architecture.IndexBasedArchitectureAssessmentScope;

import java.util.Map;

import org.solmerio.engine.architecture.assessment.ArchitectureAnnotater;
import org.solmerio.engine.architecture.scope.AnnotatedArchitecture;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyListIndex;
import org.solmerio.engine.index.dependencies.DependencyReportUtils;
import org.solmerio.engine.index.dependencies.TypeDependencyIndex;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.clone.DeepCloneException;

/** Creates and returns an assessment for a given user edited architecture. */
@ASolmeRioService(id = "assess-editor-arch", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the architecture assessment of the given architecture definition.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, returnValue = "The assessment of the architecture", description = "Returns the architecture assessment of the given architecture definition.")
@ASolmeRioServiceParameterDoc(name = ArchitectureEditorAssessmentService.ARCHITECTURE_DATA, description = "The architecture data. It should follow the type defintion of ArchtecureInfo.java")
public class ArchitectureEditorAssessmentService extends SolmeRioServiceBase {

	/** Parameter for the json encoded entry */
	public static final String ARCHITECTURE_DATA = "architecture";

	/** {@link DependencyListIndex} */
	private DependencyListIndex pathDependencyIndex;
	/** {@link TypeDependencyIndex} */
	private TypeDependencyIndex typeDependencyIndex;
	/** {@link TypeIndex} */
	private TypeIndex typeIndex;

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Both dependency indexes must exist; if either is missing, nothing could be assessed.
		if (!projectIndexExists("dependencies") || !projectIndexExists("type-dependencies")) {
			// The shared constant is serialized as is and never enriched, so this path leaves it
			// unchanged.
			return serializeObjectToHttp(ArchitectureAssessmentService.EMPTY_ASSESSMENT, query);
		}
		// Runs before any helper below, because those helpers read the index fields rather than
		// taking them as arguments.
		initializeIndeces(query);
		try {
			ArchitectureInfo data = JsonUtils.deserializeFromJSON(query.getContent(), ArchitectureInfo.class);
			// The definition is built only from the request data and never read from stored
			// content, so unsaved edits can be assessed.
			ArchitectureDefinition architecture = ArchitectureEditorUtils.writeArchitectureDefinition(data);
			AnnotatedArchitecture annotatedArchitecture = getAnnotatedArchitecture(architecture,
					typeIndex.getTypeFileLookupMap());

			// create assessment
			ArchitectureAssessmentInfo info = ArchitectureAssessmentInfoUtils
					.convertToAssessmentInfo(annotatedArchitecture, getLogger());
			// Adds scope patterns, constraints, component code mappings and tolerated
			// dependencies. This compiles because AnnotatedArchitecture is passed where an
			// ArchitectureDefinition is expected.
			ArchitectureAssessmentService.addInformationToAssessment(info, annotatedArchitecture, getLogger());

			return serializeObjectToHttp(info, query);
		} catch (SolmeRioException | DeepCloneException e) {
			// Parsing, annotation and cloning failures all surface as an internal error, not as a
			// bad request.
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Analyses the given architecture and returns an {@link AnnotatedArchitecture} using a built
	 * dependency report to check dependencies for policy violations.
	 */
	private AnnotatedArchitecture getAnnotatedArchitecture(ArchitectureDefinition architecture,
			Map<String, String> typeFileLookupMap) throws SolmeRioException, DeepCloneException {

		// The report's source depends on whether the definition is file based, so the findings
		// match the kind of dependencies the definition is written against.
		FindingReport report = getFindingReport(architecture);
		ArchitectureAnnotater annotater = new ArchitectureAnnotater(architecture, report);
		// Annotation runs on the definition before it is wrapped below, so the wrapper sees the
		// annotated state.
		annotater.annotateArchitectureWithResult();

		// The scope is built from the same file-based flag as the report, which keeps findings and
		// scope consistent.
		ISolmeRioNode scope = getScope(architecture);

		return new AnnotatedArchitecture(architecture, scope, typeFileLookupMap);
	}

	/** Creates the scope based on the architecture type. */
	private ISolmeRioNode getScope(ArchitectureDefinition architecture) throws StorageException, SolmeRioException {
		if (architecture.isFileBased()) {
			// The file-based scope needs all three indexes. The last argument is the same index
			// name opened in initializeIndeces.
			return IndexBasedArchitectureAssessmentScope.buildFileBasedScope(typeIndex, typeDependencyIndex,
					pathDependencyIndex, "dependencies");
		}

		// The type-based scope uses only the type dependency index.
		return IndexBasedArchitectureAssessmentScope.buildTypeBasedScope(typeDependencyIndex, "dependencies");
	}

	/** Initializes needed indeces for the assessment */
	private void initializeIndeces(HttpQuery query) throws BadRequestException, StorageException {
		// All three indexes are opened with one history option, so they describe the same branch
		// and point in time.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		// This index is opened by the explicit name "dependencies", which process checks for
		// before calling here.
		pathDependencyIndex = openProjectIndex(DependencyListIndex.class, "dependencies", historyAccessOption);
		typeDependencyIndex = openProjectIndex(TypeDependencyIndex.class, historyAccessOption);
		typeIndex = openProjectIndex(TypeIndex.class, historyAccessOption);
	}

	/**
	 * Returns the corresponding report (depends on architecture type) to the
	 * given architecture definition
	 */
	private FindingReport getFindingReport(ArchitectureDefinition architecture) throws StorageException {
		if (architecture.isFileBased()) {
			// File-based definitions take findings from path-level dependencies.
			return DependencyReportUtils.buildDependencyReport(pathDependencyIndex);
		}
		// All other definitions take findings from type-level dependencies.
		return DependencyReportUtils.buildDependencyReport(typeDependencyIndex);
	}
}
