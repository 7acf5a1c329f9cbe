/*
 * Writes a full backup ZIP of the root storage system when its schedule fires. The target is the
 * path from the triggering AutoBackupOption, with the timestamp and host name filled in.
 */
package com.melnevo.index.backup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.solmerio.engine.index.core.trigger.ETriggerCost;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.system.SystemUtils;

/**
 * Scheduled trigger that automatically triggers backups.
 */
public class AutoBackupTrigger extends OptionScheduledTriggerBase {

	/** Returns the timestamp format. */
	public static SimpleDateFormat getTimestampFormat() {
		// A new formatter per call, since SimpleDateFormat keeps mutable state and is not
		// thread-safe.
		return new SimpleDateFormat("yyyyMMdd-HHmmss");
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		String outputPath = getBackupPath();
		File outputFile = new File(outputPath);
		try {
			FileSystemUtils.ensureParentDirectoryExists(outputFile);
			outputFile = FileSystemUtils.getNonExistingFile(outputFile);
			BackupWriter.writeFullBackupZip(rootStorageSystem, new BufferedOutputStream(new FileOutputStream(
					outputFile)));
		} catch (IOException e) {
			// I/O failures are logged and not rethrown, so the trigger run ends normally; a
			// StorageException from the path lookup or the writer still propagates.
			getLogger().error("Failed to create backup file " + outputPath + ": " + e.getMessage(), e);
		}

	}

	/**
	 * Returns the path to where the backup will be stored. The placeholders are already resolved.
	 */
	private String getBackupPath() throws StorageException {
		AutoBackupOption option = getTriggeringOption(AutoBackupOption.class);

		String outputPath = option.storageLocation;
		// replaceAll reads %t as a regex, and here that matches the literal text. Every occurrence
		// is replaced, so backup-%t.zip becomes backup- followed by the yyyyMMdd-HHmmss stamp and
		// .zip.
		outputPath = outputPath.replaceAll(AutoBackupOption.TIMESTAMP_PLACEHOLDER,
				getTimestampFormat().format(new Date()));
		outputPath = outputPath.replaceAll(AutoBackupOption.HOSTNAME_PLACEHOLDER, SystemUtils.getHostName());
		return outputPath;
	}

	/** {@inheritDoc} */
	@Override
	public ETriggerCost getExpectedCost() {
		return ETriggerCost.EXPENSIVE;
	}

}
