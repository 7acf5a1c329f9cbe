package com.melnevo.index.architecture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.FindingsList;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.node.ISolmeRioNode;
import org.solmerio.engine.commons.node.NodeUtils;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.TypeIndex;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.util.ResourceTraversalUtils;
import org.solmerio.lib.commons.clone.DeepCloneException;

/** Merges the architecture assessment scope into the file scope  */
@ASolmeRioProcessor(description = "Merges the architecture assessment scope (which may be type-based or file-based) into the file scope")
public class ArchitectureAssessmentMerger extends SolmeRioProcessorBase {

	/** The architecture assessment scope. */
	@ASolmeRioFieldParameter(parameter = "assessment-scope", attribute = "ref", optional = false,
			description = "Architecture assessment scope")
	public ISolmeRioNode assessmentScope;

	/** The file scope to transfer the findings */
	@ASolmeRioFieldParameter(parameter = "file-scope", attribute = "ref", optional = false, description = "File scope")
	public IResource fileScope;

	/** The type index to map types to files. */
	@ASolmeRioFieldParameter(parameter = "types", attribute = "r-index", description = "The type index")
	public TypeIndex typeIndex;

	/** Write findings to file nodes' finding reports */
	@Override
	public IResource process() throws SolmeRioException {
		/*
         If the assessment scope is type based, transfer findings from the type scope
         to the file scope. Otherwise, the assessment scope is file based, so just
         return it.
		 */
		if (assessmentScope instanceof IResource) {
			// A file-based assessment already carries findings on file nodes, so it is returned as
			// is and the file scope is dropped.
			return (IResource) assessmentScope;
		}
		try {
			// Report-level findings are deep-copied first; a clone failure is rethrown as
			// SolmeRioException so the processor fails instead of going on half-merged.
			FindingReport.copyAll(NodeUtils.getFindingReport(assessmentScope), NodeUtils.getFindingReport(fileScope));
		} catch (DeepCloneException e) {
			throw new SolmeRioException(e);
		}
		Map<String, IElement> uniformPathToElement = ResourceTraversalUtils
				.createUniformPathToElementMap(fileScope, IElement.class);
		ISolmeRioNode[] typeNodes = getTypeNodes();
		// List of TypeIds (List is ordered)
		List<String> typeNames = new ArrayList<>();
		for (ISolmeRioNode node : typeNodes) {
			typeNames.add(node.getId());
		}
		// List of typeIds mapped to the list of equivalent uniform paths of files
		List<List<String>> files = typeIndex.getFilesForTypes(typeNames);
		for (int i = 0; i < typeNodes.length; i++) {
			if (files.get(i) != null) {
				for (String file : files.get(i)) {
					// A type spread over several files gets its findings copied into each one; a
					// path missing from the file scope has no element and is skipped.
					IElement element = uniformPathToElement.get(file);
					if (element != null) {
						transferFindings(typeNodes[i], element);
					}
				}
			}
		}
		return fileScope;
	}

	/** Adds findings of the type node to the findings list of the element */
	private static void transferFindings(ISolmeRioNode typeNode, IElement element) {
		FindingsList findingsList = NodeUtils.getOrCreateFindingsList(element, "findings");
		findingsList.addAll(getFindings(typeNode, element));
	}

	/** Return all type nodes within architecture assessment scope */
	private ISolmeRioNode[] getTypeNodes() {
		if (assessmentScope.hasChildren()) {
			return assessmentScope.getChildren();
		}
		return new ISolmeRioNode[0];
	}

	/** Return the finding list of the corresponding file */
	private static FindingsList getFindings(ISolmeRioNode typeNode, IElement element) {
		// A new list is built per target element, so each file receives its own findings whose
		// locations can be rewritten without touching another file's copy.
		FindingsList findingsList = new FindingsList(NodeUtils.getOrCreateFindingsList(typeNode, "findings"),
				element);
		for (Finding finding : findingsList) {
			// Locations are moved from the type to the whole file, because a type finding has no
			// line position in the file.
			finding.setLocation(new ElementLocation(element.getLocation(), element.getUniformPath()));
		}
		return findingsList;
	}
}
