package com.melnevo.index.tracking;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;

/** A collection of findings that show the "histogram" of a commit. */
public class FindingChurnList extends CommitAssociatedObjectBase implements Serializable {

	/**
	 * Instances are serialized, and XStream omits processedKeys, so those keys are not restored
	 * after deserialization.
	 */
	private static final long serialVersionUID = 1L;

	/** Findings added to the base revision. */
	private final Set<TrackedFinding> addedFindings = new HashSet<>();

	/** Secondary findings added in the branch. */
	private final Set<TrackedFinding> findingsAddedInBranch = new HashSet<>();

	/**
	 * True modifications based on cluster-level tracking (duplicate findings
	 * generate many entries in this subset).
	 */
	private final Set<TrackedFinding> findingsInChangedCode = new HashSet<>();

	/** Findings removed from the base revision. */
	private final Set<TrackedFinding> removedFindings = new HashSet<>();

	/** Secondary findings removed in the branch. */
	private final Set<TrackedFinding> findingsRemovedInBranch = new HashSet<>();

	/** Keys of elements and child processors that are processed in this commit. */
	@XStreamOmitField
	private final Set<String> processedKeys = new HashSet<>();

	/** Creates new empty list for the given commit. */
	public FindingChurnList(CommitDescriptor commit) {
		super(commit);
	}

	/** {@link #addedFindings}. */
	public UnmodifiableSet<TrackedFinding> getAddedFindings() {
		return CollectionUtils.asUnmodifiable(addedFindings);
	}

	/** {@link #findingsAddedInBranch}. */
	public UnmodifiableSet<TrackedFinding> getFindingsAddedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsAddedInBranch);
	}

	/** {@link #findingsInChangedCode}. */
	public UnmodifiableSet<TrackedFinding> getFindingsInChangedCode() {
		return CollectionUtils.asUnmodifiable(findingsInChangedCode);
	}

	/** {@link #removedFindings}. */
	public UnmodifiableSet<TrackedFinding> getRemovedFindings() {
		return CollectionUtils.asUnmodifiable(removedFindings);
	}

	/** {@link #findingsRemovedInBranch}. */
	public UnmodifiableSet<TrackedFinding> getFindingsRemovedInBranch() {
		return CollectionUtils.asUnmodifiable(findingsRemovedInBranch);
	}

	/** Adds some more added findings. */
	public void addAddedFindings(Collection<TrackedFinding> addedFindings) {
		this.addedFindings.addAll(addedFindings);
	}

	/** Adds some more findings under changed code. */
	public void addFindingsInChangedCode(Collection<TrackedFinding> changedFindings) {
		this.findingsInChangedCode.addAll(changedFindings);
		// The set is a HashSet, so this sort call cannot give it a lasting iteration order.
		// Iteration order stays hash-based.
		CollectionUtils.sort(findingsInChangedCode);
	}

	/** Adds some more removed findings. */
	public void addRemovedFinding(TrackedFinding removedFinding) {
		this.removedFindings.add(removedFinding);
	}

	/** Removes some findings from {@link #addedFindings}. */
	public void removeAddedFindings(Collection<TrackedFinding> findings) {
		this.addedFindings.removeAll(findings);
	}

	/** Adds some findings to {@link #removedFindings}. */
	public void addRemovedFindings(Collection<TrackedFinding> findings) {
		this.removedFindings.addAll(findings);
	}

	/** Overrides added findings by given collection. */
	public void replaceAddedFindings(Collection<TrackedFinding> findings) {
		addedFindings.clear();
		addedFindings.addAll(findings);
	}

	/** Overrides removed findings by given findings. */
	public void replaceRemovedFindings(Collection<TrackedFinding> findings) {
		removedFindings.clear();
		removedFindings.addAll(findings);
	}

	/** {@link #processedKeys}. */
	public UnmodifiableSet<String> getProcessedKeys() {
		return CollectionUtils.asUnmodifiable(processedKeys);
	}

	/** Adds more keys. */
	public void addProcessedKeys(Collection<String> newKeys) {
		processedKeys.addAll(newKeys);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The order here is fixed for readability and differs from the field declaration order.
		// Each section prints its count even when it is empty.
		appendFindingsList(sb, addedFindings, "Added");
		appendFindingsList(sb, findingsInChangedCode, "Changed");
		appendFindingsList(sb, removedFindings, "Removed");
		appendFindingsList(sb, findingsAddedInBranch, "Added in branch");
		appendFindingsList(sb, findingsRemovedInBranch, "Removed in branch");
		return sb.toString();
	}

	/** Appends list of findings. */
	private static void appendFindingsList(StringBuilder sb, Collection<TrackedFinding> findings, String header) {
		sb.append(header + " findings (" + findings.size() + "):" + StringUtils.LINE_SEPARATOR);
		for (TrackedFinding finding : findings) {
			sb.append("  " + finding + StringUtils.LINE_SEPARATOR);
		}
	}

	/** Registers the given findings as added in a branch and removes them from the list of added findings. */
	public void registerFindingsAddedInBranch(PairList<TrackedFinding, TrackedFinding> findingsTrackedFromBranch) {
		// Each pair is (branch finding, matching finding in addedFindings). The second element
		// moves out of addedFindings and the first one is recorded as added in the branch.
		for (int i = 0; i < findingsTrackedFromBranch.size(); i++) {
			findingsAddedInBranch.add(findingsTrackedFromBranch.getFirst(i));

			boolean removed = addedFindings.remove(findingsTrackedFromBranch.getSecond(i));
			// Every second element must currently be in addedFindings. Passing a pair twice, or a
			// finding that was never added, trips this assertion.
			CCSMAssert.isTrue(removed, "Tried to remove non-existent element!");
		}
	}

	/** Registers the given findings as removed in a branch and removes them from the list of removed findings. */
	public void registerFindingsRemovedInBranch(PairList<TrackedFinding, TrackedFinding> findingsTrackedFromBranch) {
		for (int i = 0; i < findingsTrackedFromBranch.size(); i++) {
			findingsRemovedInBranch.add(findingsTrackedFromBranch.getFirst(i));

			// Same contract as for added findings. The second element must be present in
			// removedFindings, or the assertion fails.
			boolean removed = removedFindings.remove(findingsTrackedFromBranch.getSecond(i));
			CCSMAssert.isTrue(removed, "Tried to remove non-existent element!");
		}
	}

}
