package org.solmerio.engine.service.admin;

import org.solmerio.engine.index.run.RollbackTrigger;

/**
 * Rollback of a project to the scheduling commit, started explicitly by an
 * administrator (debugging and recovery) rather than requested by the
 * analysis. Its own class keeps forced rollbacks apart in the worker logs.
 */
public class ForceRollbackTrigger extends RollbackTrigger {
	// behaves like a requested rollback
}
