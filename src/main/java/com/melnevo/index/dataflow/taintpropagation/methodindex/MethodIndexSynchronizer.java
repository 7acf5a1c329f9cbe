/*
 * Rebuilds the method index entries for the files in the content delta. Deleted files are removed
 * first. Each added or changed file's token element then goes to the data flow heuristic for its
 * language, and the names of the executables it extracts are stored under the file's uniform path
 * in a single setValues call.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.controlflowgraph.heuristics.IDataFlowHeuristic;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Processor for synchronizing the methodIndex. For each added or changed file,
 * stores the names of the executables that the language's data flow heuristic
 * (see {@link DataFlowHeuristicFactory}) extracts from the file's
 * {@link ShallowEntity ShallowEntities}.
 */
@ASolmeRioProcessor(description = "Processor for synchronizing the method index.")
public class MethodIndexSynchronizer extends ContentIndexInputProcessorBase {

	/** The method index to write to. */
	@ASolmeRioFieldParameter(parameter = "methods", attribute = "rw-index", description = "The method index to write to.")
	public MethodIndex methodIndex;

	@Override
	public Object process() throws SolmeRioException {
		// Deleted files are removed before any new values are written.
		methodIndex.removeFiles(contentDelta.getDeletedKeysAsStrings());

		List<String> addedOrChangedFiles = contentDelta.getAddedOrChangedKeysAsStrings();
		PairList<String, Collection<String>> uniformPathToMethod = new PairList<>();

		List<TokenElementInfo> tokenElements = contentIndex.getValues(addedOrChangedFiles);
		for (TokenElementInfo tokenElement : tokenElements) {
			// A new heuristic is created for each file, because files can differ in language. Each
			// one uses a default DataflowConfiguration.
			IDataFlowHeuristic dataFlowHeuristic = DataFlowHeuristicFactory
					.createDataFlowHeuristic(tokenElement.getLanguage(), new DataflowConfiguration(), getLogger());
			List<ShallowEntity> entities = tokenElement.getShallowEntities();
			PairList<String, List<ShallowEntity>> executables = dataFlowHeuristic
					.extractExecutables(tokenElement.getUniformPath(), entities);
			// Only the executable names are kept and the entity lists are dropped. A file with no
			// executables still gets an entry, with an empty collection.
			uniformPathToMethod.add(tokenElement.getUniformPath(), executables.extractFirstList());
		}

		methodIndex.setValues(uniformPathToMethod);
		return null;
	}
}
