package org.solmerio.engine.index.run;

import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;

/**
 * Base class of triggers that run after a revision has been analyzed, in the analysis states they are registered for
 * at the {@link PostRevisionAnalysisTriggerRegistry}. They are scheduled when the revision is retrieved, but read the
 * results of all analyses of the revision, so they are ordered after all other jobs of the revision and run
 * isolated, i.e. only once no job of the project is running.
 */
public abstract class PostRevisionAnalysisTriggerBase extends PrivilegedTriggerBase {

	/** {@inheritDoc} */
	@Override
	public ETriggerConcurrency getConcurrency() {
		// The trigger runs isolated so it reads the finished results of the revision while no
		// other job of the project changes them.
		return ETriggerConcurrency.ISOLATED;
	}

	/** {@inheritDoc} */
	@Override
	public int getExecutionOrderIndex() {
		// The highest possible index orders this job after every other job of the revision. Ties
		// among such triggers are not broken here.
		return Integer.MAX_VALUE;
	}
}
