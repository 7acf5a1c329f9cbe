package com.melnevo.index.repository.sap.abapsystem;

/** Trigger that performs a scheduled incremental update of the ABAP sources of an SAP system. */
public class AbapIncrementalSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/** Returns false: this trigger performs incremental updates. */
	@Override
	protected boolean isFullSynchronization() {
		// A failed incremental run is retried once as a full run.
		return false;
	}
}
