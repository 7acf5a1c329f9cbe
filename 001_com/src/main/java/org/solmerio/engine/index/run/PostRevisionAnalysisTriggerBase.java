package org.solmerio.engine.index.run;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * Base class of triggers that run after a revision has been analyzed, in the analysis states they are registered for
 * at the {@link PostRevisionAnalysisTriggerRegistry}. They only read the analysis results, so they may run in parallel
 * to other jobs.
 */
public abstract class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		return ETriggerConcurrency.PARALLEL;
	}
}
