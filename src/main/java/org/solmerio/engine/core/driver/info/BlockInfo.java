package org.solmerio.engine.core.driver.info;

import java.util.EnumMap;
import java.util.Map;

import org.solmerio.engine.core.driver.instance.BlockInstance;
import org.solmerio.engine.core.driver.instance.EInstanceState;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/**
 * Summary of the execution state of a block instance.
 */
public class BlockInfo {

	/** The block instance. */
	private final BlockInstance instance;

	/** Constructor. */
	public BlockInfo(BlockInstance instance) {
		this.instance = instance;
	}

	/**
	 * Returns the state of the block: failed if a processor failed, not run if no processor ran, otherwise run
	 * successfully.
	 */
	public EInstanceState getState() {
		// Recomputed on every call from a snapshot of the processor states, so it may change while
		// the block runs.
		Map<EInstanceState, Integer> distribution = getProcessorStateDistribution();
		// A single failed processor makes the whole block failed, even if others succeeded.
		for (EInstanceState state : EInstanceState.FAILED_STATES) {
			if (distribution.containsKey(state)) {
				return EInstanceState.FAILED;
			}
		}
		// Processors that are only DISABLED give NOT_RUN; one success among disabled processors
		// gives RUN_SUCCESSFULLY.
		if (distribution.containsKey(EInstanceState.RUN_SUCCESSFULLY)) {
			return EInstanceState.RUN_SUCCESSFULLY;
		}
		return EInstanceState.NOT_RUN;
	}

	/** Returns the number of processors in each state (states without processors are left out). */
	public UnmodifiableMap<EInstanceState, Integer> getProcessorStateDistribution() {
		// EnumMap keeps the states in enum order, so toString lists them in a stable order.
		Map<EInstanceState, Integer> distribution = new EnumMap<>(EInstanceState.class);
		for (EInstanceState state : instance.getProcessorStates().values()) {
			distribution.merge(state, 1, Integer::sum);
		}
		return new UnmodifiableMap<>(distribution);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return instance.getName() + ": " + getState() + " " + getProcessorStateDistribution();
	}
}
