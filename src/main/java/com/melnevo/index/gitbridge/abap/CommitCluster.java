package com.melnevo.index.gitbridge.abap;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.abap.UniqueAbapElementName;

/**
 * Elements modified with the same {@link CommitInfo} that are committed together. The commit time is the latest
 * modification time. Clusters are ordered by commit time (then user and message, so distinct clusters never compare
 * as equal unless they are the same commit).
 */
public class CommitCluster implements Comparable<CommitCluster> {

	/** Order of clusters. */
	private static final Comparator<CommitCluster> ORDER = Comparator.comparing(CommitCluster::getCommitTime)
			.thenComparing(cluster -> String.valueOf(cluster.commitInfo.getUserName()))
			.thenComparing(cluster -> cluster.commitInfo.getCommitMessage())
			.thenComparing(cluster -> cluster.elements.toString());

	/** The commit info. */
	private final CommitInfo commitInfo;

	/** The modified elements. */
	private final List<UniqueAbapElementName> elements = new ArrayList<>();

	/** The commit time (latest modification). */
	private Instant commitTime;

	/** Constructor. */
	public CommitCluster(CommitInfo commitInfo) {
		this.commitInfo = commitInfo;
	}

	/** Adds a modified element; the commit time becomes the latest modification time. */
	public void addElement(UniqueAbapElementName element, Instant modificationTime) {
		// Insertion order is kept and duplicates are not removed.
		elements.add(element);
		// The first element sets the time, and later ones replace it only if they are strictly
		// later. For example, times 10:00, 09:00 and 11:00 give 11:00.
		if (commitTime == null || modificationTime.isAfter(commitTime)) {
			commitTime = modificationTime;
		}
	}

	/** Returns the commit info. */
	public CommitInfo getCommitInfo() {
		return commitInfo;
	}

	/** Returns the modified elements. */
	public List<UniqueAbapElementName> getElements() {
		// Returns the live list, so elements added later also show up here.
		return elements;
	}

	/** Returns the commit time. */
	public Instant getCommitTime() {
		return commitTime;
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(CommitCluster other) {
		// A null user name compares as "null". The final tie-break on the elements' string form
		// separates clusters with equal time, user and message.
		return ORDER.compare(this, other);
	}
}
