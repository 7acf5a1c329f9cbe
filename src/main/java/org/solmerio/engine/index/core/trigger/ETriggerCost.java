package org.solmerio.engine.index.core.trigger;

/**
 * The expected memory cost of a trigger, relative to the base memory needs of a worker.
 */
public enum ETriggerCost {

	/** Needs little memory. */
	CHEAP(1),

	/** Needs the usual amount of memory. */
	NORMAL(2),

	/** Needs much memory. */
	EXPENSIVE(4);

	/** The relative cost. */
	private final int cost;

	/** Constructor. */
	ETriggerCost(int cost) {
		this.cost = cost;
	}

	/** Returns the relative cost. */
	public int getCost() {
		// TriggerCompiler sums these values over a trigger and its downstream triggers. Example:
		// CHEAP plus EXPENSIVE gives 5.
		return cost;
	}
}
