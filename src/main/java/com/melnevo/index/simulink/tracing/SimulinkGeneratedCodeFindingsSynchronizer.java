/*
 * Copies findings from code generated from Simulink models onto the model's blocks. First, process
 * clears the transfer partitions of generated files whose findings were deleted. Then, for each
 * changed partition that is not itself a transfer partition, it reads the findings and content of
 * the changed paths and calls transferFindings. That method maps each finding's start line to
 * model locations and writes the results under the model's path, in a partition built from the
 * prefix, the source partition and the file. process sets sourcePartition before each call, and
 * transferFindings reads it, so they share that field.
 */
package com.melnevo.index.simulink.tracing;

import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Transfers the findings in code generated from Simulink models to the model
 * blocks the code was generated from. The findings of each generated file are
 * stored in the partition {@value #PARTITION_PREFIX}&lt;partition&gt;:&lt;file&gt; under the path of
 * the model.
 */
@ASolmeRioProcessor(description = "Transfers findings in generated code to the Simulink models.")
public class SimulinkGeneratedCodeFindingsSynchronizer extends SolmeRioProcessorBase {

	/** Prefix of the partitions holding the transferred findings. */
	public static final String PARTITION_PREFIX = "simulink-generated-code:";

	/** The findings. */
	private FindingsIndex findingsIndex;

	/** The findings delta. */
	private KeyDelta findingsDelta;

	/** The partition of the findings currently being transferred. */
	private String sourcePartition;

	/** The content of the generated code. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The content.")
	public TokenElementIndex contentIndex;

	/** The Simulink model info. */
	@ASolmeRioFieldParameter(parameter = "simulink-model-info", attribute = "r-index", description = "The Simulink model info.")
	public SimulinkModelInfoIndex modelInfoIndex;

	/** The abbreviations. */
	@ASolmeRioFieldParameter(parameter = "tracelink-abbreviations", attribute = "r-index", description = "The abbreviations.")
	public TracelinkAbbreviationIndex abbreviationIndex;

	/** The findings schema. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** Sets the findings index and its delta. */
	@ASolmeRioParameter(name = "findings", minOccurrences = 1, maxOccurrences = 1, description = "The findings.")
	public void setFindings(@ASolmeRioAttribute(name = "rw-index", description = "The index.") FindingsIndex findingsIndex,
			@ASolmeRioAttribute(name = "delta", description = "The delta.") KeyDelta findingsDelta) {
		// The findings index is opened read-write, because process both reads source findings from
		// it and writes transferred ones into it.
		this.findingsIndex = findingsIndex;
		this.findingsDelta = findingsDelta;
	}

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// splitKeys groups the delta keys by partition, with the uniform paths of each partition.
		ListMap<String, String> changedByPartition = PartitionedIndexBase
				.splitKeys(findingsDelta.getAddedOrChangedKeysAsStrings());
		ListMap<String, String> deletedByPartition = PartitionedIndexBase
				.splitKeys(findingsDelta.getDeletedKeysAsStrings());
		List<String> partitionsToClear = new ArrayList<>();
		for (String partition : deletedByPartition.getKeys()) {
			// Partitions with the prefix hold transferred findings, so they are never treated as
			// source findings.
			if (!partition.startsWith(PARTITION_PREFIX)) {
				for (String path : deletedByPartition.getCollection(partition)) {
					// For example, deleting src/a.c from partition p clears
					// simulink-generated-code:p:src/a.c, the name transferFindings writes to.
					// Because each generated file has its own partition, its findings can be
					// removed without knowing which model it belonged to.
					partitionsToClear.add(PARTITION_PREFIX + partition + ":" + path);
				}
			}
		}
		findingsIndex.removeFindings(partitionsToClear);
		for (String partition : changedByPartition.getKeys()) {
			if (partition.startsWith(PARTITION_PREFIX)) {
				continue;
			}
			// transferFindings reads this field to name the target partition, so it must be set
			// before the loop below.
			sourcePartition = partition;
			List<String> paths = changedByPartition.getCollection(partition);
			List<ArrayList<IndexFinding>> findings = findingsIndex.getFindings(partition, paths);
			// Both lists line up with paths by index; a null in either one means there is nothing
			// to transfer for that path.
			List<TokenElementInfo> elements = contentIndex.getValues(paths);
			for (int i = 0; i < paths.size(); i++) {
				if (elements.get(i) != null && findings.get(i) != null) {
					transferFindings(paths.get(i), elements.get(i), findings.get(i));
				}
			}
		}
		return null;
	}

	/** Transfers the findings of the generated file to the model it was generated from. */
	private void transferFindings(String uniformPath, TokenElementInfo element, List<IndexFinding> findings)
			throws SolmeRioException {
		Optional<Pair<String, String>> modelNameAndPath = SimulinkCodeTraceLinkProvider
				.determineModelNameAndPath(element, modelInfoIndex);
		// Without a known model there is no target path, so nothing is written for this file.
		if (!modelNameAndPath.isPresent()) {
			return;
		}
		SimulinkSourceFileMapper mapper = new SimulinkSourceFileMapper(element, modelNameAndPath.get(),
				modelInfoIndex, abbreviationIndex, getLogger());
		List<IndexFinding> modelFindings = new ArrayList<>();
		for (IndexFinding finding : findings) {
			// Only text-region findings carry a line that can be mapped to the model.
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}
			// A finding that spans several lines is mapped by its first raw line only.
			int line = ((TextRegionLocation) finding.getLocation()).getRawStartLine();
			// Each resolved location produces its own copy of the finding, and a line that maps
			// nowhere produces none. The message gains a suffix such as " (in generated code
			// src/a.c:42)".
			for (ElementLocation location : mapper.resolveLocationsForLine(line)) {
				modelFindings.add(new IndexFinding(finding.getGroupName(), finding.getCategoryName(),
						finding.getMessage() + " (in generated code " + uniformPath + ":" + line + ")", location));
			}
		}
		// The findings are written even when the list is empty, in the file's own transfer
		// partition under the model's uniform path, using the current findings schema.
		findingsIndex.setFindings(PARTITION_PREFIX + sourcePartition + ":" + uniformPath, modelNameAndPath.get().getSecond(), modelFindings,
				findingsSchemaIndex.getFindingsSchema());
	}
}
