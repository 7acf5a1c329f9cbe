/*
 * Holds the settings for automatic backups: a target ZIP path with %t and %h placeholders that
 * AutoBackupTrigger fills in at run time, and a schedule string that drives that trigger. validate
 * checks the target directory only while a schedule is set.
 */
package com.melnevo.index.backup;

import java.io.File;

import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link IOption} for {@link AutoBackupTrigger}. */
public class AutoBackupOption implements IOption {

	/** Version used during serialization. */
	private static final long serialVersionUID = 1L;

	/** Option name */
	public static final String OPTION_NAME = "schedule.backup";

	/** Option description. */
	public static final String OPTION_DESCRIPTION = "Automatic backup";

	/** Placeholder for timestamp. */
	public static final String TIMESTAMP_PLACEHOLDER = "%t";

	/** Placeholder for hostname. */
	public static final String HOSTNAME_PLACEHOLDER = "%h";

	/** Storage location. */
	@AOptionFieldDescription(description = "Full path to store the backup ZIP into. '" + TIMESTAMP_PLACEHOLDER
			+ "' is replaced by the current date/time stamp. '" + HOSTNAME_PLACEHOLDER + "' is replaced by the name of the host machine")
	public String storageLocation = new File(System.getProperty("java.io.tmpdir"), "melnevo-backup-"
			+ TIMESTAMP_PLACEHOLDER + ".zip").getAbsolutePath();

	/** The backup update schedule */
	@AOptionFieldDescription(description = "Backup schedule")
	@AScheduleOption(triggerClass = AutoBackupTrigger.class)
	public String updateSchedule = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// An empty schedule means no backups run, so the storage location is not checked at all.
		if (StringUtils.isEmpty(updateSchedule)) {
			return null;
		}
		File parent = new File(storageLocation).getParentFile();
		// The parent of the unresolved path is checked. A bare file name such as backup.zip has no
		// parent, and the message then reads 'null'.
		if (parent == null || !parent.isDirectory() || !parent.canWrite()) {
			return "Directory '" + parent + "' must exist and be writable!";
		}
		return null;
	}

}
