package com.melnevo.index.simulink.analysis;

import java.io.Serializable;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Base class for all metrics that are calculated on Simulink models.
 */
public abstract class SimulinkMetricBase {

	/**
	 * Runs the actual metric calculation.
	 */
	public abstract Serializable calculateMetricValue(SimulinkModel model) throws SolmeRioException;

}
