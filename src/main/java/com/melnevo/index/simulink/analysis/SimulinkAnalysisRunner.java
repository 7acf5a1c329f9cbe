/*
 * Processes the content delta for Simulink models. First it removes stored metric values and
 * findings for deleted models. Then it parses each added or changed model from the binary content
 * index and computes every configured metric and finding on it. Before process runs, the framework
 * calls addMetric and addFinding once for each class-name parameter on the trigger, which fills
 * the two pair lists that process iterates. Results are written to the metrics and findings
 * indexes in one call each, after all models have been handled.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.findings.FindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * SolmeRio processor that must be applied to the Simulink content index.
 */
@ASolmeRioProcessor(description = "Calculates Simulink metrics and findings.")
public class SimulinkAnalysisRunner extends ContentIndexInputProcessorBase {

	/** Findings partition the Simulink check findings are stored in. */
	private static final String FINDINGS_PARTITION = "simulink-checks";

	/**
	 * Keyed by the metric's internalName. Position i here matches list i in the container from
	 * prepareMetricValuesContainer.
	 */
	private final PairList<String, SimulinkMetricBase> metrics = new PairList<>();

	/**
	 * Keyed by the finding annotation's name, which is only used in log messages.
	 */
	private final PairList<String, SimulinkFindingBase> findings = new PairList<>();

	/** The metrics index */
	@ASolmeRioFieldParameter(parameter = "metrics", attribute = "rw-index", description = "The metrics index")
	public MetricsIndex metricsIndex;

	/** The findings index */
	@ASolmeRioFieldParameter(parameter = "findings", attribute = "rw-index", description = "The findings index")
	public FindingsIndex findingsIndex;

	/** The findings schema index */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema index")
	public FindingsSchemaIndex schemaIndex;

	/** The index with binary content of files */
	@ASolmeRioFieldParameter(parameter = "binary-content", attribute = "r-index", description = "The binary content index.")
	public BinaryElementIndex binaryContentIndex;

	/** Adds a metric */
	@ASolmeRioParameter(name = "metric", description = "Adds a metric to be calculated")
	public void addMetric(@ASolmeRioAttribute(name = "class", description = "The class name of the check.") String className)
			throws SolmeRioException {
		try {
			// newInstance needs an accessible no-argument constructor. The key comes from the
			// annotation, so it equals the schema name declared by the configuration.
			Class<? extends SimulinkMetricBase> clazz = (Class<? extends SimulinkMetricBase>) loadClass(className);
			metrics.add(SimulinkAnalysisConfiguration.getMetricAnnotation(clazz).internalName(), clazz.newInstance());
		} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new SolmeRioException("Failed to configure analysis runner with metric " + className, e);
		}
	}

	/**
	 * Loads the class with name given.
	 */
	private static Class<?> loadClass(String className) throws ClassNotFoundException {
		// Resolves through the current thread's context class loader, so the class must be visible
		// to that loader.
		return Thread.currentThread().getContextClassLoader().loadClass(className);
	}

	/** Adds a finding calculation to be run during analysis. */
	@ASolmeRioParameter(name = "finding", description = "Adds a finding to be analyzed")
	public void addFinding(@ASolmeRioAttribute(name = "class", description = "The class name of the finding.") String className)
			throws SolmeRioException {
		try {
			Class<? extends SimulinkFindingBase> clazz = (Class<? extends SimulinkFindingBase>) loadClass(className);
			findings.add(SimulinkAnalysisConfiguration.getFindingAnnotation(clazz).name(), clazz.newInstance());
		} catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
			throw new SolmeRioException("Failed to configure analysis runner with finding " + className, e);
		}
	}

	@Override
	public Void process() throws SolmeRioException {
		// Only keys that name Simulink models are considered for removal.
		List<String> deletedKeys = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getDeletedKeysAsStrings());
		if (!deletedKeys.isEmpty()) {
			// Removes the values of every configured metric for the deleted paths.
			metricsIndex.removeEntries(deletedKeys, metrics.extractFirstList());
			findingsIndex.removeFindings(FINDINGS_PARTITION, deletedKeys);
		}

		// One value list per configured metric, in metric order.
		List<PairList<String, Serializable>> allMetricValues = prepareMetricValuesContainer();
		PairList<String, ArrayList<IndexFinding>> allFindings = new PairList<>();
		List<String> uniformPaths = SimulinkFileSynchronizer
				.filterSimulinkModels(contentDelta.getAddedOrChangedKeysAsStrings());
		// The values are aligned by position with uniformPaths. A null entry is handled in
		// parseModel.
		List<byte[]> values = binaryContentIndex.getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			SimulinkModel model = parseModel(uniformPaths.get(i), values.get(i));

			// A model that cannot be loaded or parsed contributes no metric values and no findings
			// entry. The error is only logged.
			if (model != null) {
				calculateMetrics(uniformPaths.get(i), model, allMetricValues);
				calculateFindings(uniformPaths.get(i), model, allFindings);
			}
		}

		// Written once after the loop. When nothing changed, the findings list and every metric
		// list are empty.
		findingsIndex.setFindings(FINDINGS_PARTITION, allFindings, schemaIndex.getFindingsSchema());
		// The value lists line up with the internal names by position, both in metric order.
		metricsIndex.setValues(allMetricValues, metrics.extractFirstList());
		return null;
	}

	/**
	 * Prepares a list of lists that we add the metric values for each metric
	 * during the analysis.
	 */
	private List<PairList<String, Serializable>> prepareMetricValuesContainer() {
		List<PairList<String, Serializable>> allMetricValues = new ArrayList<>();
		for (int i = 0; i < metrics.size(); i++) {
			allMetricValues.add(new PairList<>());
		}
		return allMetricValues;
	}

	/**
	 * Parses the model or returns null.
	 */
	private SimulinkModel parseModel(String uniformPath, byte[] data) {
		if (data == null) {
			getLogger().error("Could not load model because of missing data: " + uniformPath);
			return null;
		}

		try {
			return SimulinkFileSynchronizer.parseModelFromData(uniformPath, data, getLogger());
		} catch (IOException | SimulinkModelBuildingException e) {
			getLogger().error("Failed to parse model " + uniformPath + ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Calculates metrics for the model and collects the results.
	 */
	private void calculateMetrics(String uniformPath, SimulinkModel model,
			List<PairList<String, Serializable>> allMetricValues) {
		for (int i = 0; i < metrics.size(); i++) {
			// If the calculation throws SolmeRioException, 0.0 is stored, so each parsed model
			// gets a value for every metric. Other exceptions propagate out of process.
			Serializable value = 0.0;
			try {
				value = metrics.getSecond(i).calculateMetricValue(model);
			} catch (SolmeRioException e) {
				getLogger().error("Metric calculation for " + metrics.getFirst(i) + " failed for model " + uniformPath
						+ ": " + e.getMessage(), e);
			}

			// For example, with two metrics and three parsed models, each of the two lists ends up
			// with three path–value pairs.
			allMetricValues.get(i).add(uniformPath, value);
		}
	}

	/**
	 * Calculates findings for the model and collects the results.
	 */
	private void calculateFindings(String uniformPath, SimulinkModel model,
			PairList<String, ArrayList<IndexFinding>> allFindings) {
		// Created once per model, so a model with no findings is still added with an empty list.
		ArrayList<IndexFinding> findingsFound = new ArrayList<>();
		for (int i = 0; i < findings.size(); i++) {
			SimulinkFindingBase analyzer = findings.getSecond(i);
			try {
				// The same analyzer instance is reused for every model. runAnalysis resets its
				// path and consumer on each call, and the consumer appends to this model's list.
				analyzer.runAnalysis(uniformPath, model, finding -> findingsFound.add(finding));
			} catch (SolmeRioException e) {
				getLogger().error("Findings calculation for " + findings.getFirst(i) + " failed for model "
						+ uniformPath + ": " + e.getMessage(), e);
			}
		}

		allFindings.add(uniformPath, findingsFound);
	}

}
