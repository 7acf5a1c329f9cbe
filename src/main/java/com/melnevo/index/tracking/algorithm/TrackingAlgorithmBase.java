package com.melnevo.index.tracking.algorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.clone.IDeepCloneable;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides a framework for implementing new tracking algorithms. Implementing
 * classes mainly have to implement the abstract methods and the framework takes
 * care of splitting and handling findings of different {@link ElementLocation}
 * types.
 */
public abstract class TrackingAlgorithmBase extends SolmeRioProcessorBase implements ITrackingAlgorithm, IDeepCloneable {

	/** {@inheritDoc} */
	@Override
	public PairList<TrackedFinding, TrackedFinding> performTracking(Collection<TrackedFinding> oldFindings,
			Collection<TrackedFinding> newFindings, long newTimestamp) throws SolmeRioException {
		PairList<TrackedFinding, TrackedFinding> trackingResult = new PairList<>();

		ListMap<String, TrackedFinding> clusteredOldFindings = clusterFindings(oldFindings);
		ListMap<String, TrackedFinding> clusteredNewFindings = clusterFindings(newFindings);

		// Old clusters with no new counterpart are skipped, leaving those findings unmatched.
		for (String key : clusteredOldFindings.getKeys()) {
			List<TrackedFinding> oldCluster = clusteredOldFindings.getCollection(key);
			List<TrackedFinding> newCluster = clusteredNewFindings.getCollection(key);

			// A key absent from the new findings may yield null here, so both null and empty are
			// checked.
			if (newCluster != null && !newCluster.isEmpty()) {
				performClusteredTracking(oldCluster, newCluster, newTimestamp, trackingResult);
			}
		}

		return trackingResult;
	}

	/**
	 * Groups the findings by type id and partition index as the tracker could
	 * not match two findings of different type or different partition.
	 */
	private ListMap<String, TrackedFinding> clusterFindings(Collection<TrackedFinding> findings) {
		ListMap<String, TrackedFinding> result = new ListMap<>();
		for (TrackedFinding finding : findings) {
			result.add(getClusterKey(finding), finding);
		}
		return result;
	}

	/** Performs tracking for a single cluster. */
	private void performClusteredTracking(List<TrackedFinding> oldCluster, List<TrackedFinding> newCluster,
			long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult) throws SolmeRioException {
		List<TrackedFinding> oldElementLocationFindings = new ArrayList<>();
		List<TrackedFinding> oldTextRegionLocationFindings = new ArrayList<>();
		List<TrackedFinding> oldQualifiedNameLocationFindings = new ArrayList<>();
		splitFindings(oldCluster, oldElementLocationFindings, oldTextRegionLocationFindings,
				oldQualifiedNameLocationFindings);

		List<TrackedFinding> newElementLocationFindings = new ArrayList<>();
		List<TrackedFinding> newTextRegionLocationFindings = new ArrayList<>();
		List<TrackedFinding> newQualifiedNameLocationFindings = new ArrayList<>();
		splitFindings(newCluster, newElementLocationFindings, newTextRegionLocationFindings,
				newQualifiedNameLocationFindings);

		// Each location kind is tracked only against the same kind; a finding never matches across
		// kinds.
		if (!oldElementLocationFindings.isEmpty() && !newElementLocationFindings.isEmpty()) {
			performClusteredTrackingForElementLocation(oldElementLocationFindings, newElementLocationFindings,
					newTimestamp, trackingResult);
		}

		// Qualified name matching runs before text region matching, and all three write into the
		// same result list.
		if (!oldQualifiedNameLocationFindings.isEmpty() && !newQualifiedNameLocationFindings.isEmpty()) {
			performClusteredTrackingForQualifiedNameLocation(oldQualifiedNameLocationFindings,
					newQualifiedNameLocationFindings, newTimestamp, trackingResult);
		}

		if (!oldTextRegionLocationFindings.isEmpty() && !newTextRegionLocationFindings.isEmpty()) {
			performClusteredTrackingForTextRegionLocation(oldTextRegionLocationFindings,
					newTextRegionLocationFindings, newTimestamp, trackingResult);
		}
	}

	/**
	 * Splits the given findings into findings with {@link QualifiedNameLocation}
	 * or {@link TextRegionLocation} locations and other findings, as these
	 * finding types need different handling.
	 */
	private static void splitFindings(List<TrackedFinding> findings, List<TrackedFinding> elementLocationFindings,
			List<TrackedFinding> textRegionLocationFindings, List<TrackedFinding> qualifiedNameLocationFindings) {
		for (TrackedFinding finding : findings) {
			ElementLocation location = finding.getLocation();
			// QualifiedNameLocation is tested first, so a location that is both kinds is treated
			// as a qualified name.
			if (location instanceof QualifiedNameLocation) {
				qualifiedNameLocationFindings.add(finding);
			} else if (location instanceof TextRegionLocation) {
				textRegionLocationFindings.add(finding);
			} else {
				// Any other location type, including plain ElementLocation, falls into the element
				// group.
				elementLocationFindings.add(finding);
			}
		}
	}

	/** Find the matching between the two lists. */
	protected abstract void performClusteredTrackingForElementLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult)
			throws SolmeRioException;

	/**
	 * Find the matching between the two lists of findings with
	 * {@link QualifiedNameLocation} locations.
	 */
	protected abstract void performClusteredTrackingForQualifiedNameLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult)
			throws SolmeRioException;

	/**
	 * Find the matching between the two lists of findings with
	 * {@link TextRegionLocation} locations.
	 */
	protected abstract void performClusteredTrackingForTextRegionLocation(List<TrackedFinding> oldCluster,
			List<TrackedFinding> newCluster, long newTimestamp, PairList<TrackedFinding, TrackedFinding> trackingResult)
			throws SolmeRioException;

	/**
	 * Produces a key for clustering. The default group all findings from the
	 * same type and partition.
	 */
	protected String getClusterKey(TrackedFinding finding) {
		// Findings with different type or partition never share a key and so are never compared.
		return finding.getTypeId() + ":" + finding.getFindingIndexPartition();
	}

	/** {@inheritDoc} */
	@Override
	public ITrackingAlgorithm process() {
		// The processor returns itself as the algorithm instance.
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public IDeepCloneable deepClone() {
		// No copy is made; every clone shares this instance and its state.
		return this;
	}
}
