/*
 * Rebuilds the mapping from source files to architecture artifact paths whenever architecture
 * assessments are added, changed or deleted. process() takes the keys from the injected delta and
 * copies over every existing mapping that lies outside the affected architectures. It then walks
 * the component tree of each added or changed assessment read from the assessment index, and
 * replaces the whole mapping index with the result. Nothing is written when the delta is empty.
 */
package com.melnevo.index.architecture.metrics;

import com.melnevo.index.architecture.ArchitectureAssessmentIndex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo.ArchitectureComponentInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Updates the {@link MetricsToArchitectureMetricsMappingIndex} for changed
 * architecture assessments: each file mapped to a component is mapped to the
 * combined path {@code -architectures-/<architecture>/<component path>/-src-/<file>}.
 */
@ASolmeRioProcessor(description = "Maps source files to the architecture components they belong to.")
public class ArchitectureMetricsMappingIndexSynchronizer extends SolmeRioProcessorBase {

	/** The assessments. */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "r-index", description = "The assessments.")
	public ArchitectureAssessmentIndex assessmentIndex;

	/** The assessment delta. */
	@ASolmeRioFieldParameter(parameter = "architecture-assessment", attribute = "delta", description = "The assessment delta.")
	public KeyDelta assessmentChanges;

	/** The mapping index to write. */
	@ASolmeRioFieldParameter(parameter = "metrics-to-architecture-metrics-mapping", attribute = "rw-index", description = "The mapping index.")
	public MetricsToArchitectureMetricsMappingIndex mappingIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Deleted keys go into the same set as changed ones, because old mappings of both must be
		// dropped; only added or changed ones are rebuilt below.
		Set<String> changedArchitectures = new HashSet<>(assessmentChanges.getAddedOrChangedKeysAsStrings());
		changedArchitectures.addAll(assessmentChanges.getDeletedKeysAsStrings());
		// An empty delta leaves the mapping index exactly as it was.
		if (changedArchitectures.isEmpty()) {
			return null;
		}
		ListMap<String, String> newMapping = new ListMap<>();
		// Every mapping of every file is read, so the cost grows with the whole index, not just
		// with the changed architectures.
		for (Pair<String, ArrayList<String>> entry : mappingIndex.getAllEntries()) {
			for (String artifactPath : entry.getSecond()) {
				if (!belongsToAny(artifactPath, changedArchitectures)) {
					newMapping.add(entry.getFirst(), artifactPath);
				}
			}
		}
		for (String architecture : assessmentChanges.getAddedOrChangedKeysAsStrings()) {
			ArchitectureAssessmentInfo assessment = assessmentIndex.getValue(architecture);
			// A changed key with no assessment in the index only loses its old mappings, which
			// were already skipped above.
			if (assessment != null) {
				addComponents(assessment.getRoot(), ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES + "/" + architecture,
						newMapping);
			}
		}
		// All keys are removed before writing, so a file whose mappings all belonged to changed
		// architectures and got none back disappears from the index.
		mappingIndex.removeValues(mappingIndex.getAllKeys());
		PairList<String, ArrayList<String>> values = new PairList<>();
		for (String file : newMapping.getKeys()) {
			// The HashSet drops duplicate paths, e.g. a component matching two types from the same
			// file, and the resulting list order is not defined.
			values.add(file, new ArrayList<>(new HashSet<>(newMapping.getCollection(file))));
		}
		mappingIndex.setValues(values);
		return null;
	}

	/** Adds the mappings of the files of the component and its sub components. */
	private static void addComponents(ArchitectureComponentInfo component, String componentPath,
			ListMap<String, String> mapping) {
		// Each file matched by the component is mapped to the combined path built from the
		// component's path and the file.
		for (String file : component.getMatchedTypes().values()) {
			mapping.add(file, ArchitectureMetricsUtils.getCombinedPath(componentPath, file));
		}
		for (ArchitectureComponentInfo subComponent : component.getSubComponents()) {
			// Each level appends "/" and the sub component name, e.g. root "<root>/a.arch" gives
			// "<root>/a.arch/core" for a child named core.
			addComponents(subComponent, componentPath + "/" + subComponent.getName(), mapping);
		}
	}

	/** Returns whether the artifact path belongs to one of the architectures. */
	private static boolean belongsToAny(String artifactPath, Set<String> architectures) {
		for (String architecture : architectures) {
			// The trailing "/" keeps architecture "a" from matching paths of architecture "ab".
			if (artifactPath.startsWith(ArchitectureMetricsUtils.ROOT_PATH_TO_ARCHITECTURES + "/" + architecture + "/")) {
				return true;
			}
		}
		return false;
	}
}
