package com.melnevo.index.commit_alert;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** The alerts (e.g. violated commit rules) raised for a commit. */
public class CommitAlerts extends CommitAssociatedObjectBase {

	private static final long serialVersionUID = 1L;

	/** The alert messages. */
	private final ArrayList<String> alerts;

	/** Constructor. */
	public CommitAlerts(CommitDescriptor commit, List<String> alerts) {
		super(commit);
		// Copied, so the caller's list can change afterwards without effect; getAlerts returns
		// this internal list itself.
		this.alerts = new ArrayList<>(alerts);
	}

	/** Returns the alert messages. */
	public List<String> getAlerts() {
		return alerts;
	}
}
