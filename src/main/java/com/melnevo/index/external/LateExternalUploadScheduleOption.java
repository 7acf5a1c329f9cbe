/*
 * Defines a server option with two settable fields: a schedule that the annotation binds to
 * DelayedExternalUploadIntegrationTrigger, and an age threshold in minutes. The two static getters
 * look the option up in the registry by OPTION_NAME and fall back when the lookup returns null:
 * null for the schedule and 60 minutes for the threshold.
 */
package com.melnevo.index.external;

import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** Server option used to configure the schedule for the processing of external uploads for old timestamps. */
public class LateExternalUploadScheduleOption implements IOption {

	/** Default age threshold */
	private static final int DEFAULT_AGE_THRESHOLD = 60;

	private static final long serialVersionUID = 1L;

	/** Primary name of the option. */
	public static final String OPTION_NAME = "late.upload.schedule";

	/** Description. */
	public static final String OPTION_DESCRIPTION = "Late External Upload Processing";

	/**
	 * The field description tells users to leave this empty for normal upload processing, and the
	 * empty string is also the default.
	 */
	@AOptionFieldDescription(description = "Upload schedule defining when to process uploads for old timestamps "
			+ "causing potentially expensive rollback operations. Leave empty for 'normal' upload processing.")
	@AScheduleOption(triggerClass = DelayedExternalUploadIntegrationTrigger.class)
	public String uploadSchedule = "";

	/**
	 * Starts at DEFAULT_AGE_THRESHOLD, so a freshly created option and a failed lookup both give
	 * 60 minutes from getAgeThreshold.
	 */
	@AOptionFieldDescription(description = "Age threshold in minutes defining when an upload is"
			+ " considered 'late'")
	public int uploadAgeThreshold = DEFAULT_AGE_THRESHOLD;

	/**
	 * Returning null reports no validation problem, so every combination of field values is
	 * accepted.
	 */
	@Override
	public String validate() {
		// do nothing
		return null;
	}

	/** Returns the configured upload schedule. */
	public static String getUploadSchedule(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry
				.getInstance().getServerOption(OPTION_NAME, LateExternalUploadScheduleOption.class, serverOptionIndex);
		// With no option found the result is null, which callers can tell apart from the empty
		// default of a stored option.
		if (lateUploadOption == null) {
			return null;
		}

		return lateUploadOption.uploadSchedule;
	}

	/** Returns the configured age threshold in minutes. */
	public static int getAgeThreshold(ServerOptionIndex serverOptionIndex) throws StorageException {
		LateExternalUploadScheduleOption lateUploadOption = ServerOptionRegistry
				.getInstance().getServerOption(OPTION_NAME, LateExternalUploadScheduleOption.class, serverOptionIndex);
		if (lateUploadOption == null) {
			return DEFAULT_AGE_THRESHOLD;
		}

		return lateUploadOption.uploadAgeThreshold;
	}
}
