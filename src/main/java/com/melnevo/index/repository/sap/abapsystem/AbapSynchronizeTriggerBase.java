package com.melnevo.index.repository.sap.abapsystem;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.abap.AbapGitImporter;
import com.melnevo.index.gitbridge.abap.AbapGitImporterUtils;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.eclipse.jgit.api.errors.JGitInternalException;
import org.eclipse.jgit.errors.LockFailedException;

public abstract class AbapSynchronizeTriggerBase extends OptionScheduledTriggerBase {

	/** Subdirectory in configured data directory for SAP working files */
	private static final String WORKING_DIR = "working";

	/** Subdirectory in configured data directory for SAP Git repository */
	private static final String GIT_DIR = "git";

	/** Subdirectory for archived ABAP modifications */
	private static final String ARCHIVE_DIR = "archive";

	/** Timestamp format for ZIP files. */
	private static final DateTimeFormatter ZIP_TIMESTAMP_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmssSSS");

	/**
	 * File name of temporary input ZIP file extracted from the SAP source system
	 * via RFC
	 */
	private static final String FILENAME_FORMAT = "abap_export_%s_%s_%s.zip";

	/**
	 * Determines, if the trigger should perform a full or an incremental update of
	 * ABAP code. Must be implemented by sub class.
	 */
	protected abstract boolean isFullSynchronization();

	/** SAP system description, as retrieved by #getTriggeringOption */
	private AbapSystemDescription abapSystemDescription;

	/**
	 * ID string identifying the export history, derived from the repository
	 * location and the configuration id.
	 */
	private String exportHistoryId;

	/** Whether the update currently being executed is a full update. */
	private boolean currentFullSynchronization;

	/**
	 * Description and history id are refreshed on every run so option changes take effect at the
	 * next trigger.
	 */
	@Override
	public void execute() throws StorageException {
		abapSystemDescription = getTriggeringOption(AbapSystemDescription.class);
		exportHistoryId = RepositoryIdentifierUtil.getRepositoryIdentifier(buildRepositoryLocation(""),
				getConfigurationId());

		try {
			executeUpdate(isFullSynchronization());
		} catch (GitBridgeException e) {
			// A failed incremental update is retried once as a full update; a failed full update,
			// or a failed retry, is rethrown.
			if (!isFullSynchronization()) {
				try {
					// retry with a full sync after a failed incremental update
					getLogger().warn("Error during incremental update of ABAP repository at '"
							+ buildRepositoryLocation("") + "'. "
							+ "Trying to synchronoize repoisotry by requesting a full update.", e);
					executeUpdate(true);
					return;
				} catch (GitBridgeException eRetry) {
					// The retry's error replaces the original one in the StorageException that
					// follows.
					e = eRetry;
				}
			}
			throw new StorageException("Unable to synchronize ABAP repository at '" + buildRepositoryLocation("")
					+ "' with full update.", e);
		}

	}

	private void executeUpdate(boolean doFullSynchronization) throws StorageException, GitBridgeException {
		currentFullSynchronization = doFullSynchronization;
		CanonicalFile zipFile = fetchUpdateFromSapSystem(doFullSynchronization);
		if (zipFile == null) {
			getLogger().info("No ABAP code changes to update.");
		} else {
			updateRepository(zipFile);
		}
	}

	/**
	 * Fetch the changes from the SAP system
	 * 
	 * @return the fetched changes, or null if there are none
	 */
	private CanonicalFile fetchUpdateFromSapSystem(boolean fullSnychronization) throws StorageException {
		byte[] zipContent;
		try {
			IncrementalAbapSourceRetriever sourceExtractor = new IncrementalAbapSourceRetriever(getConfigurationId(),
					abapSystemDescription, exportHistoryId, fullSnychronization);
			zipContent = sourceExtractor.getZipContent();
		} catch (RepositoryException e) {
			throw new StorageException("Error during fetching ABAP source code for system "
					+ jobDescriptor.getParameter(), e);
		}

		// A null or empty export means there are no changes, so no working file is written.
		if ((zipContent == null) || (zipContent.length == 0)) {
			return null;
		}

		return saveWorkingFile(zipContent);
	}

	/** Update the Git repository from the fetched ZIP export */
	private void updateRepository(CanonicalFile zipFile) throws StorageException, GitBridgeException {
		CanonicalFile repositoryLocation = buildRepositoryLocation(GIT_DIR);
		boolean modified = false;
		// Passed to AbapGitImporter as the number of exports to keep.
		int NUMBER_OF_EXPORTS_TO_KEEP = 180;

		try (AbapGitImporter abapGitImporter = new AbapGitImporter(repositoryLocation,
				"nomail.com", NUMBER_OF_EXPORTS_TO_KEEP, currentFullSynchronization)) {
			modified = abapGitImporter.updateRepository(zipFile);
			// The ZIP is archived or deleted only after a successful import; on failure it stays
			// in the working directory.
			archiveOrDeleteZipFile(zipFile, modified);
		} catch (JGitInternalException e) {
			// A lock failure is logged and skipped, not thrown, so the next scheduled run can try
			// again.
			if (e.getCause() instanceof LockFailedException) {
				getLogger().warn("Can't perform update of ABAP sources for SAP system configuration "
						+ getConfigurationId() + " since the Git repository at " + repositoryLocation
						+ " is currently locked. The most likely reason is a second active instance of Melnevo "
						+ "which is accessing the same Git repository location. You may consider to configure the "
						+ "SAP system connection only in one instance or use seperate working directories in for "
						+ "the two Melnevo instances.", e);
				return;
			}
			throw new StorageException("Unexpected interal JGit error when updating Git repository for ABAP sources.",
					e);
		}
	}

	private void archiveOrDeleteZipFile(CanonicalFile zipFile, boolean modified) throws StorageException {
		if (abapSystemDescription.enableArchive) {
			/** Archive the processed export */
			try {
				AbapGitImporterUtils.archiveAbapZip(zipFile, modified, buildRepositoryLocation(ARCHIVE_DIR));
			} catch (GitBridgeException e) {
				throw new StorageException("Unable to archive processed file " + zipFile, e);
			}

		} else {
			try {
				FileSystemUtils.deleteFile(zipFile);
			} catch (IOException e) {
				throw new StorageException("Unable to delete processed file " + zipFile, e);
			}
		}
	}

	/** Save the fetched export as working file */
	private CanonicalFile saveWorkingFile(byte[] zipContent) throws StorageException {
		CanonicalFile zipFile = null;
		// The millisecond timestamp keeps names distinct, e.g.
		// abap_export_<id>_full_20240101-010000123.zip.
		String fileName = createZipFileName(currentFullSynchronization, exportHistoryId, LocalDateTime.now());

		try {
			zipFile = new CanonicalFile(buildRepositoryLocation(WORKING_DIR), fileName);
			FileSystemUtils.writeFileBinary(zipFile, zipContent);
			return zipFile;
		} catch (StorageException | IOException e) {
			throw new StorageException("Unable to write temporary Zip file " + zipFile, e);
		}
	}

	/**
	 * Creates the file name for the working and archived ABAP exports from the
	 * export history id, the kind of export (full/incremental) and the timestamp.
	 */
	static String createZipFileName(boolean isFullSync, String exportHistoryId, LocalDateTime time) {
		String prefix = "incr";
		if (isFullSync) {
			prefix = "full";
		}
		return String.format(FILENAME_FORMAT, exportHistoryId, prefix, ZIP_TIMESTAMP_FORMATTER.format(time));
	}

	private CanonicalFile buildRepositoryLocation(String subPath) throws StorageException {
		// Layout: <working dir>/sap.abap.system/<configuration id>/<subPath>; an empty subPath
		// gives the configuration root.
		String repositoryPathname = getWorkingDirectory() + "/" + AbapSystemDescription.OPTION_NAME + "/"
				+ getConfigurationId() + "/" + subPath;
		try {
			return new CanonicalFile(repositoryPathname);
		} catch (IOException e) {
			throw new StorageException("Can not access repository location at '" + repositoryPathname + "'", e);
		}
	}

	/** Read working directory setting. May throw an exception. */
	private String getWorkingDirectory() throws StorageException {
		String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(rootStorageSystem, null);
		if (workingDirectory == null) {
			throw new StorageException("No working directory configured. Please configure one under Admin > Settings");
		}
		return workingDirectory;
	}

	private String getConfigurationId() {
		// The job parameter holds an option name and selector; the selector is the configuration
		// id.
		return OptionRegistryBase.extractOptionNameAndSelector(jobDescriptor.getParameter()).getSecond();
	}
}
