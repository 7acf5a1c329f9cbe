package org.solmerio.engine.index.issue;

import java.io.Serializable;

/** An issue metric: the number of issues matching a query over time. */
public class IssueMetricDescriptor implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The issue query. */
	private final String query;

	/** Constructor. */
	public IssueMetricDescriptor(String query) {
		// The query is the whole content of a metric. Its digest is used as the element hash in
		// IssueMetricIndex.
		this.query = query;
	}

	/** Returns the issue query. */
	public String getQuery() {
		return query;
	}
}
