package com.melnevo.index.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.findings.FindingsIndexBase;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.service.shared.data.ExternalProcessStepInfo;
import org.solmerio.engine.service.shared.data.MetricSchemaChangeEntry;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Stores the analysis results of an external analysis engine. The data is
 * sorted to ensure a stable copy (see {@link #sortState()}).
 */
public class ExternalAnalysisResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The findings produced during the external analysis. */
	private final List<IndexFinding> findings;

	/** Coverage info for the analysis run. */
	private final LineCoverageInfo coverageInfo;

	/** The metrics, mapping file names to generated metrics. */
	private final PairList<String, Serializable> metrics;

	/** Process information returned. */
	private final ExternalProcessStepInfo processInfo;

	/** The library types for the respective files. */
	private final Set<String> libraryTypes;

	/** List of new metric definitions. */
	private final List<MetricSchemaChangeEntry> metricSchemaChanges;

	/** Constructor */
	public ExternalAnalysisResult(List<IndexFinding> findings, LineCoverageInfo coverageInfo,
			PairList<String, Serializable> metrics) {
		this(findings, coverageInfo, metrics, null, null, null);
	}

	/** Constructor to only store process info. */
	public ExternalAnalysisResult(ExternalProcessStepInfo processInfo) {
		this(null, null, null, processInfo, null, null);
	}

	/** Constructor to only store library types. */
	public ExternalAnalysisResult(Collection<String> libraryTypes) {
		this(null, null, null, null, libraryTypes, null);
	}
	
	/** Constructor to only store metric schema changes. */
	public ExternalAnalysisResult(List<MetricSchemaChangeEntry> metricSchemaChanges) {
		this(null, null, null, null, null, metricSchemaChanges);
	}

	/**
	 * Constructor. Note that all contents of the collections may not be
	 * <code>null</code>. Finding messages must not be <code>null</code>.
	 * 
	 * @see IndexFinding
	 */
	private ExternalAnalysisResult(List<IndexFinding> findings, LineCoverageInfo coverageInfo,
			PairList<String, Serializable> metrics, ExternalProcessStepInfo processInfo,
			Collection<String> libraryTypes, List<MetricSchemaChangeEntry> metricSchemaChanges) {
		// An empty findings list is stored as null, the same as no findings. The getters map null
		// back to an empty list.
		if (findings == null || findings.isEmpty()) {
			this.findings = null;
		} else {
			this.findings = new ArrayList<IndexFinding>(findings);
		}

		if (coverageInfo == null) {
			this.coverageInfo = null;
		} else {
			// Coverage is copied in stable form, so equal results serialize identically.
			this.coverageInfo = coverageInfo.createStableCopy();
		}

		this.processInfo = processInfo;

		if (libraryTypes == null) {
			this.libraryTypes = null;
		} else {
			// The sort result is put into a HashSet, so the order is not kept.
			this.libraryTypes = new HashSet<String>(CollectionUtils.sort(libraryTypes));
		}
		if (metrics == null || metrics.isEmpty()) {
			this.metrics = null;
		} else {
			// Metrics are not copied, so the caller's list is shared and is sorted in place by
			// sortState.
			this.metrics = metrics;
		}

		// Schema changes are also shared with the caller, not copied, and sortState sorts them in
		// place.
		this.metricSchemaChanges = metricSchemaChanges;

		sortState();
	}

	/** Copy constructor. */
	public ExternalAnalysisResult(ExternalAnalysisResult source) {
		this(source.findings, source.coverageInfo, source.metrics, source.processInfo, source.libraryTypes,
				source.metricSchemaChanges);
	}

	/** Note that the returned list may not be modified. */
	public UnmodifiableList<IndexFinding> getFindings() {
		if (findings == null) {
			return CollectionUtils.emptyList();
		}

		return CollectionUtils.asUnmodifiable(findings);
	}

	/**
	 * Returns the metrics (may be <code>null</code>). Note that the returned list
	 * may not be modified, but its contents.
	 */
	public PairList<String, Serializable> getMetrics() {
		return metrics;
	}

	/**
	 * Returns a stable copy of the coverage info (may be <code>null</code>).
	 */
	public LineCoverageInfo getCoverageInfo() {
		return coverageInfo;
	}

	/** Returns the process info (may be <code>null</code>). */
	public ExternalProcessStepInfo getProcessInfo() {
		return processInfo;
	}

	/** Returns the library types for the respective files. Note that the returned set may not be modified. */
	public UnmodifiableSet<String> getLibraryTypes() {
		if (libraryTypes == null) {
			return CollectionUtils.emptySet();
		}
		return CollectionUtils.asUnmodifiable(libraryTypes);
	}

	/**
	 * Returns a list of metric schema changes. This list may be
	 * <code>null</code>.
	 */
	public List<MetricSchemaChangeEntry> getMetricSchemaChanges() {
		return metricSchemaChanges;
	}

	/**
	 * Sorts all data elements to ensure a stable comparison.
	 */
	public void sortState() {
		// Sorting gives the same content the same order, so stored copies can be compared
		// reliably.
		if (findings != null) {
			Collections.sort(findings, FindingsIndexBase.STABLE_INDEX_FINDING_COMPARATOR);
		}
		if (metrics != null) {
			CollectionUtils.sortByFirst(metrics);
		}
		if (metricSchemaChanges != null) {
			// The toString form is the only sort key, so entries with equal strings keep no
			// defined relative order.
			Collections.sort(metricSchemaChanges, Comparator.comparing(MetricSchemaChangeEntry::toString));
		}
	}
}
