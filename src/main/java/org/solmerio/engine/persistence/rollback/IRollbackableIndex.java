package org.solmerio.engine.persistence.rollback;

import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index of a non-historized store that can remove the data of commits after a point in time itself.
 */
public interface IRollbackableIndex {

	/** Removes all data of commits newer than the timestamp given for their branch. */
	void performRollback(Map<String, Long> timestampByBranch) throws StorageException;
}
