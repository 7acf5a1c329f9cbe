package com.melnevo.index.dashboard;

import java.util.ArrayList;

import org.solmerio.engine.service.shared.data.User;

/**
 * Descriptor of a dashboard as shown in the tree view.
 * 
 */
public class DashboardDescriptor extends DashboardDescriptorBase {

	/** Version for ((de)serialization. */
	private static final long serialVersionUID = 1L;

	/** The author. */
	public String author;

	/** The current comment on this dashboard. */
	public String comment;

	/** User access rights. */
	public ArrayList<DashboardAccessEntry> userAccessEntries;

	/** Group access rights. */
	public ArrayList<DashboardAccessEntry> groupAccessEntries;

	/**
	 * Checks if this dashboard can be accessed by the given user with the given
	 * right.
	 * 
	 */
	public boolean mayBeAccessedBy(User user, EDashboardAccessRight accessRight) {
		// The owner gets every right without any entry; a null owner throws here rather than
		// denying access.
		if (owner.equals(user.getUsername())) {
			return true;
		}
		if (userAccessEntries != null) {
			for (DashboardAccessEntry entry : userAccessEntries) {
				if (entry.userOrGroup.equals(user.getUsername())
						&& entry.accessRight.includes(accessRight)) {
					return true;
				}
			}
		}
		// Group entries match by group id, so userOrGroup holds a username in user entries and a
		// group id here.
		if (groupAccessEntries != null) {
			for (DashboardAccessEntry entry : groupAccessEntries) {
				if (user.getGroupIds().contains(entry.userOrGroup)
						&& entry.accessRight.includes(accessRight)) {
					return true;
				}
			}
		}
		return false;
	}
}
