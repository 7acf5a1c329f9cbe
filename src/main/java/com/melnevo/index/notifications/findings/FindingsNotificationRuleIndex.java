/*
 * Registers a global index under a fixed name for storing users' findings notification rules. The
 * annotation marks it with the BACKUP storage option, and all storage behavior comes from the
 * inherited base class.
 */
package com.melnevo.index.notifications.findings;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index mapping user names to their {@link FindingsNotificationRules}. */
@AIndex(name = FindingsNotificationRuleIndex.INDEX_NAME, options = { EStorageOption.BACKUP })
public class FindingsNotificationRuleIndex extends SerializationBasedValueIndexBase<FindingsNotificationRules>
		implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "findings-notification-rules";

	/** Constructor. */
	public FindingsNotificationRuleIndex(IStore store) {
		// The store is passed through unchanged, and the class keeps no state of its own, so rule
		// sets are read and written only through inherited methods.
		super(store);
	}
}
