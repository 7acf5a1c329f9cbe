/*
 * Builds one descriptor for each metric and finding class listed in the two class arrays, reading
 * the class's own annotation when the object is constructed, and keeps each class paired with its
 * descriptor by position. configureProject later walks those pairs and adds every enabled class
 * name as a parameter of a single trigger for SimulinkAnalysisRunner, while also declaring metric
 * schema and findings schema entries. registerQualityIndicators places the same descriptors into
 * analysis groups and quality indicator templates. Both calls depend on the pair lists that the
 * constructor fills.
 */
package com.melnevo.index.simulink.analysis;

import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.simulink.analysis.finding.SingleChildStateFinding;
import com.melnevo.index.simulink.analysis.finding.UnconnectedLineFinding;
import com.melnevo.index.simulink.analysis.finding.UnconnectedPortFinding;
import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.StateCountMetric;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.MetricDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.configuration.project.MetricSchemaProxy;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.resource.metrics.IMetricSource;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Defines all checks for Simulink content.
 */
public class SimulinkAnalysisConfiguration extends AnalysisConfigurationBase {

	/**
	 * Used both as the name of the metric analysis group and as the name of its quality indicator
	 * template, so the two stay matched.
	 */
	private static final String SIMULINK_METRICS = "Simulink Metrics";

	/**
	 * Category that is shown for Simulink check findings in the Melnevo UI and the issue views in solmeRio.
	 */
	static final String SIMULINK_CHECK_CATEGORY = "Simulink Internal Checks";

	/**
	 * Every class listed here must carry ASimulinkMetric, or the assertion in getMetricAnnotation
	 * is hit while the configuration is being constructed.
	 */
	private static final Class<? extends SimulinkMetricBase>[] AVAILABLE_METRICS = new Class[] {
			BlockCountMetric.class, StateCountMetric.class };

	private static final Class<? extends SimulinkFindingBase>[] AVAILABLE_FINDINGS = new Class[] {
			UnconnectedPortFinding.class, UnconnectedLineFinding.class, SingleChildStateFinding.class };

	/**
	 * Entry i pairs a class with the descriptor built from its annotation. The same descriptor
	 * object is passed to addMetric, and configureMetrics later reads its enablement.
	 */
	private final PairList<Class<? extends SimulinkMetricBase>, MetricDescriptor> metrics = new PairList<>();

	private final PairList<Class<? extends SimulinkFindingBase>, FindingDescriptor> findings = new PairList<>();

	/** Constructor. */
	public SimulinkAnalysisConfiguration() {
		// Must run before configureProject or registerQualityIndicators, because both only iterate
		// the pair lists filled here.
		createMetricDescriptors();
		createFindingDescriptors();
	}

	private void createMetricDescriptors() {
		for (Class<? extends SimulinkMetricBase> metricClass : AVAILABLE_METRICS) {
			ASimulinkMetric annotation = getMetricAnnotation(metricClass);

			// Only the name and description go into the descriptor. The schema fields, such as
			// internalName and valueType, are read from the annotation again in configureMetrics.
			MetricDescriptor descriptor = new MetricDescriptor(annotation.name(), annotation.description());
			addMetric(descriptor);
			metrics.add(metricClass, descriptor);
		}
	}

	/** Returns the metric annotation or fail */
	static ASimulinkMetric getMetricAnnotation(Class<? extends SimulinkMetricBase> metricClass) {
		ASimulinkMetric annotation = metricClass.getAnnotation(ASimulinkMetric.class);
		CCSMAssert.isNotNull(annotation, "Metric annotation missing for " + metricClass);
		return annotation;
	}

	private void createFindingDescriptors() {
		for (Class<? extends SimulinkFindingBase> findingClass : AVAILABLE_FINDINGS) {
			ASimulinkFinding annotation = getFindingAnnotation(findingClass);

			// Every finding is attributed to the MELNEVO tool and to the SIMULINK language alone.
			// Its default enablement comes from the annotation, which is YELLOW unless set.
			FindingDescriptor descriptor = new FindingDescriptor(annotation.name(), EAnalysisTool.MELNEVO,
					EnumSet.of(ELanguage.SIMULINK), annotation.enablement(), annotation.description());
			addFinding(descriptor);
			findings.add(findingClass, descriptor);
		}
	}

	/** Returns the finding annotation or fail */
	static ASimulinkFinding getFindingAnnotation(Class<? extends SimulinkFindingBase> findingClass) {
		ASimulinkFinding annotation = findingClass.getAnnotation(ASimulinkFinding.class);
		CCSMAssert.isNotNull(annotation, "Finding annotation missing for " + findingClass);
		return annotation;
	}

	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// A single trigger carries all metrics and findings. The parameter names "metric.class"
		// and "finding.class" match the runner's "metric" and "finding" parameters with their
		// "class" attribute.
		TriggerBuilder trigger = new TriggerBuilder(SimulinkAnalysisRunner.class);
		configureMetrics(proxy, trigger);
		configureFindings(proxy, trigger);

		// Created after both loops so that it holds every parameter. If nothing is enabled, it is
		// still created with no class parameters.
		proxy.createTrigger(trigger);
	}

	private void configureMetrics(ProjectCreationProxy proxy, TriggerBuilder trigger)
			throws ProjectConfigurationException {
		for (int i = 0; i < metrics.size(); i++) {
			// A disabled metric gets neither a trigger parameter nor a schema entry.
			if (metrics.getSecond(i).isMetricEnabled()) {
				// getName yields the binary class name, which the runner passes to the context
				// class loader.
				trigger.addBlockParameter("metric.class", metrics.getFirst(i).getName());

				ASimulinkMetric annotation = getMetricAnnotation(metrics.getFirst(i));
				MetricSchemaProxy metricSchema = proxy.getCodeMetricSchema();
				// The schema is keyed by internalName, the same key the runner uses for its metric
				// value lists.
				IMetricSource metricSource = metricSchema.createMetricIndexSource(annotation.internalName());
				metricSchema.addMetric(annotation.internalName(), metricSource, annotation.name(),
						annotation.description(), annotation.valueType(), annotation.aggregation(),
						annotation.metricProperties());
			}
		}
	}

	private void configureFindings(ProjectCreationProxy proxy, TriggerBuilder trigger) {
		for (int i = 0; i < findings.size(); i++) {
			// Any enablement other than OFF counts as enabled, including the YELLOW default.
			if (findings.getSecond(i).getEnablement() != EFindingEnablement.OFF) {
				trigger.addBlockParameter("finding.class", findings.getFirst(i).getName());
				// The category and descriptor name here match the category and annotation name
				// that SimulinkFindingBase puts on each IndexFinding.
				proxy.addFindingsSchemaEntry(SIMULINK_CHECK_CATEGORY, findings.getSecond(i).getName(),
						findings.getSecond(i));
			}
		}
	}

	@Override
	public void registerQualityIndicators(ConfigurationTemplate template, Set<ELanguage> languages,
			Set<EAnalysisTool> tools) {
		registerMetrics(template);
		registerFindings(template);
	}

	private void registerMetrics(ConfigurationTemplate template) {
		// All metrics go into one group whether or not they are enabled.
		AnalysisGroupDescriptor metricsGroup = new AnalysisGroupDescriptor(SIMULINK_METRICS,
				new ConfigurationItemBase[0]);
		for (int i = 0; i < metrics.size(); i++) {
			metricsGroup.add(metrics.getSecond(i));
		}
		template.registerAnalysisGroup(metricsGroup);
		template.getOrCreateQualityIndicatorTemplate(SIMULINK_METRICS).addGroup(metricsGroup);
	}

	private void registerFindings(ConfigurationTemplate template) {
		// Findings are grouped by the annotation's group value. For example, two findings with
		// group "A" and one with group "B" produce two groups, with two and one descriptors.
		Map<String, AnalysisGroupDescriptor> groups = new HashMap<>();
		for (int i = 0; i < findings.size(); i++) {
			ASimulinkFinding annotation = getFindingAnnotation(findings.getFirst(i));
			groups.computeIfAbsent(annotation.group(),
					groupName -> new AnalysisGroupDescriptor(groupName, new ConfigurationItemBase[0]))
					.add(findings.getSecond(i));
		}

		// Finding groups hang under the shared code anomalies indicator rather than a
		// Simulink-specific one.
		QualityIndicatorTemplate codeAnomalies = AnalysisContributor.getOrCreateCodeAnomaliesIndicator(template);
		// HashMap iteration order is unspecified, so groups are not registered in declaration
		// order.
		groups.values().stream().forEach(template::registerAnalysisGroup);
		groups.values().stream().forEach(codeAnomalies::addGroup);
	}

}
