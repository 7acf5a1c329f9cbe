/*
 * Registers a global index under a fixed name for storing project notification rules. The
 * annotation marks it with the BACKUP storage option, and all storage behavior is inherited from
 * the base class.
 */
package com.melnevo.index.notifications.project;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index holding the {@link ProjectNotificationRules}. */
@AIndex(name = ProjectNotificationRuleIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class ProjectNotificationRuleIndex extends SerializationBasedValueIndexBase<ProjectNotificationRules>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "project-notification-rules";

	/** Constructor. */
	public ProjectNotificationRuleIndex(IStore store) {
		// The store is passed through unchanged, and no state is kept here, so all access to the
		// rules goes through inherited methods.
		super(store);
	}
}
