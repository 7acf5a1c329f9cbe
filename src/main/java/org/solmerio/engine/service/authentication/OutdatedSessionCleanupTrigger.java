/*
 * Deletes the session tokens whose stored expiry time in milliseconds lies before this run, by
 * scanning every entry of the global session index and removing the collected keys in one call.
 */
package org.solmerio.engine.service.authentication;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Maintenance trigger removing expired session tokens from the {@link SessionIndex}. */
public class OutdatedSessionCleanupTrigger extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		SessionIndex sessionIndex = IndexUtils.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(SessionIndex.class, null);
		long now = System.currentTimeMillis();
		PairList<String, Long> sessions = sessionIndex.getAllEntries();
		List<String> outdated = new ArrayList<>();
		for (int i = 0; i < sessions.size(); i++) {
			// The comparison is strict, so a token expiring exactly at `now` survives until the
			// next run.
			if (sessions.getSecond(i) < now) {
				outdated.add(sessions.getFirst(i));
			}
		}
		sessionIndex.removeValues(outdated);
	}
}
