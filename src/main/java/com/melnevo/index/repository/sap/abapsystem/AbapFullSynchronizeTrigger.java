package com.melnevo.index.repository.sap.abapsystem;

/** Trigger that performs a scheduled full update of the ABAP sources of an SAP system. */
public class AbapFullSynchronizeTrigger extends AbapSynchronizeTriggerBase {

	/** Returns true: this trigger performs full updates. */
	@Override
	protected boolean isFullSynchronization() {
		// A failed full run is rethrown at once, with no retry.
		return true;
	}
}
