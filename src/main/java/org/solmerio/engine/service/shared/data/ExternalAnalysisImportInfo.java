package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Information for an artifact that was provided via the external analysis
 * import.
 */
public class ExternalAnalysisImportInfo implements Serializable {

	/** Version. */
	private static final long serialVersionUID = 1L;

	/** Uniform path of the artifact. */
	private final String uniformPath;

	/** The source code of the artifact. */
	private final String content;

	/** List of findings. */
	private final List<DetachedFinding> findings = new ArrayList<DetachedFinding>();

	/** Coverage info. */
	private final LineCoverageInfo coverageInfo;

	/**
	 * The process information imported for this uniform path. <code>null</code>
	 * if none.
	 */
	private final ExternalProcessStepInfo processInfo;

	/** Metrics imported for this artifact. */
	private final PairList<String, Serializable> metrics;

	/** The library types that were detected for this artifact. */
	private final Set<String> libraryTypes;

	/**
	 * The metric schema changes on this artifact. The value is <code>null</code>
	 * if the metrics were not changed.
	 */
	private final List<MetricSchemaChangeEntry> metricChanges;

	/**
	 * Constructor.
	 * 
	 * @param content
	 *            <code>null</code> if none was provided.
	 * @param findings
	 *            list of reported findings
	 * @param coverageInfo
	 *            optional coverage info for some or all lines.
	 * @param processInfo
	 *            may be <code>null</code>
	 * @param metrics
	 *            the imported artifact metrics.
	 * @param libraryTypes
	 *            the library types of this artifact. Can be
	 *            <code>null</code>.
	 * @param metricChanges
	 *            describes changes to any metrics columns in the imported
	 *            metrics.
	 */
	public ExternalAnalysisImportInfo(String uniformPath, String content,
			List<DetachedFinding> findings, LineCoverageInfo coverageInfo,
			ExternalProcessStepInfo processInfo,
			PairList<String, Serializable> metrics,
			Collection<String> libraryTypes,
			List<MetricSchemaChangeEntry> metricChanges) {
		this.uniformPath = uniformPath;
		this.content = content;
		// Metrics are stored without a copy and may be null, as the factory methods pass null.
		this.metrics = metrics;
		// Null findings are accepted and leave the list empty; the given list is copied, so later
		// changes by the caller do not affect this info.
		if (findings != null) {
			this.findings.addAll(findings);
		}
		this.coverageInfo = coverageInfo;
		this.processInfo = processInfo;
		// Library types are copied into a set, which drops duplicates; null stays null and is
		// turned into an empty set only by the getter.
		if (libraryTypes != null) {
			this.libraryTypes = new HashSet<String>(libraryTypes);
		} else {
			this.libraryTypes = null;
		}
		this.metricChanges = metricChanges;
	}

	/**
	 * Constructor.
	 * 
	 * @param content
	 *            <code>null</code> if none was provided.
	 * @param findings
	 *            list of reported findings
	 * @param coverageInfo
	 *            optional coverage info for some or all lines.
	 * @param processInfo
	 *            may be <code>null</code>
	 * @param metrics
	 *            uniform path specific metrics. Optional.
	 * @param libraryTypes
	 *            the library types of this artifact. Can be
	 *            <code>null</code>.
	 */
	public ExternalAnalysisImportInfo(String uniformPath, String content,
			List<DetachedFinding> findings, LineCoverageInfo coverageInfo,
			ExternalProcessStepInfo processInfo,
			PairList<String, Serializable> metrics, Collection<String> libraryTypes) {
		// No metric schema changes are recorded, so getMetricChanges returns null for infos built
		// this way.
		this(uniformPath, content, findings, coverageInfo, processInfo, metrics, libraryTypes,
				null);
	}

	/** Creates an info for coverage. */
	public static ExternalAnalysisImportInfo createInfoForCoverage(
			String uniformPath, LineCoverageInfo coverageInfo) {
		// Only path and coverage are set; content, findings, process info, metrics, library types
		// and schema changes are all absent.
		return new ExternalAnalysisImportInfo(uniformPath, null, null, coverageInfo,
				null, null, null, null);
	}

	/** creates an info for a process step. */
	public static ExternalAnalysisImportInfo createInfoForProcessStep(String uniformPath,
			ExternalProcessStepInfo processStep) {
		// Only path and process step are set; metric changes end up null through the shorter
		// constructor.
		return new ExternalAnalysisImportInfo(uniformPath, null, null, null, processStep,
				null, null);
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the content. */
	public String getContent() {
		return content;
	}

	/** Returns the findings. */
	public UnmodifiableList<DetachedFinding> getFindings() {
		// Callers get a read-only view; the backing list is never null because it is created with
		// the field.
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Returns the coverage info. */
	public LineCoverageInfo getCoverageInfo() {
		return coverageInfo;
	}

	/**
	 * Returns the process info. <code>null</code> if none is present.
	 */
	public ExternalProcessStepInfo getProcessInfo() {
		return processInfo;
	}

	/**
	 * Returns the metrics.
	 */
	public PairList<String, Serializable> getMetrics() {
		return metrics;
	}

	/** Returns the detected library types. */
	public UnmodifiableSet<String> getLibraryTypes() {
		// Null is mapped to an empty set so callers never need a null check here.
		if (libraryTypes == null) {
			return CollectionUtils.emptySet();
		}
		return CollectionUtils.asUnmodifiable(libraryTypes);
	}

	/**
	 * Returns the metric schema changes on this artifact. <code>null</code>
	 * if there were none.
	 */
	public List<MetricSchemaChangeEntry> getMetricChanges() {
		return metricChanges;
	}

}
