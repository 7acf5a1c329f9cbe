/*
 * Builds a zip backup of the root storage and either sends it to the client as a download or
 * leaves it on the server at a given path. The backup holds global data if requested and the
 * projects named by repeated include-project parameters. process checks permissions, collects the
 * project set, opens a new file through createOutputStream, has BackupWriter fill it, and then
 * branches on whether backup-path was given. Without a path the zip goes to a timestamped temp
 * file that is read back into a BufferedHttpResult. With a path the file stays on disk and only
 * its path is returned.
 */
package com.melnevo.service.admin.backup;

import com.melnevo.index.backup.AutoBackupTrigger;
import com.melnevo.index.backup.BackupWriter;
import com.melnevo.index.backup.FileAndStreamBundle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.BufferedHttpResult;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for downloading a backup zip or storing it on the server.
 */
@ASolmeRioService(id = "melnevo-backup.zip", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Allows downloading a Melnevo backup as a file or storing it on the Melnevo server.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file as ZIP, or, if backup-path is provided, the server path to which it was saved.", description = "Initiates the backup.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "include-global", description = "Selects whether to include global data in the project."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "include-project", description = "May occur multiple times to select the names of projects to include in the backup."),
		@ASolmeRioServiceParameterDoc(name = "backup-path", description = "The backup path. If this is set, the backup is stored on the server without being sent to the client.") })
public class BackupDownloadService extends SolmeRioServiceBase {

	/** Request parameter for global data. */
	public static final String INCLUDE_GLOBAL_PARAMETER = "include-global";
	/** Request parameter for project selection. */
	public static final String INCLUDE_PROJECT_PARAMETER = "include-project";
	/** Extension of zip file. */
	public static final String ZIP_EXTENSION = ".zip";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException,
			ServiceException {
		// Read before the permission checks because it decides whether the extra backup-access
		// check below is needed.
		boolean includeGlobalData = query
				.getBooleanParameter(INCLUDE_GLOBAL_PARAMETER);

		// This service writes arbitrary to disk, thus we allow writing only
		// for admin
		getPermissions().checkAdminProjects();
		// Global data needs backup access on top of admin-project rights, while a backup of
		// projects only needs just the latter.
		if (includeGlobalData) {
			getPermissions().checkBackupAccess();
		}

		// Yields an empty set when no include-project parameter is sent, and repeated names
		// collapse into one entry.
		Set<String> includedProjects = getIncludedProjects(query);

		try {
			// Uses the import service's parameter name, so the same backup-path key serves both
			// storing here and importing there.
			String backupPath = query
					.getStringParameter(BackupImportService.BACKUP_PATH_PARAMETER);
			// An empty or absent path makes createOutputStream choose a temp file, and in either
			// case the target file must not exist yet.
			FileAndStreamBundle fileAndStreamBundle = createOutputStream(backupPath);
			File outputFile = fileAndStreamBundle.getFile();
			BufferedOutputStream outputFileStream = fileAndStreamBundle
					.getOutStream();

			BackupWriter.writeBackupZip(getServiceInfo().getRootStorageSystem(),
					outputFileStream, includeGlobalData, includedProjects);

			// Closed before the path is returned or the file is reopened for reading, so all
			// buffered bytes reach the file first.
			outputFileStream.close();
			// Same emptiness test as in createOutputStream, so this branch is taken exactly when
			// the caller named the file; its path, with .zip added if needed, is serialized
			// instead of the zip content.
			if (!StringUtils.isEmpty(backupPath)) {
				return serializeObjectToHttp(outputFile.getPath(), query);
			}

			// Download case: the temp file just written is reopened for reading and handed to the
			// result together with the File.
			BufferedInputStream inputFileStream = new BufferedInputStream(
					new FileInputStream(outputFile));

			return createResultWithoutLocalCopy(
					includeGlobalData, includedProjects, inputFileStream,
					outputFile);
		} catch (IOException e) {
			// Any I/O failure, including failure to create or reopen the file, reaches the client
			// as an internal service error.
			throw new InternalServiceException(e);
		}
	}

	/**
	 * Creates an output stream either to a temporary file or to the server side
	 * backup path
	 */
	private static FileAndStreamBundle createOutputStream(String backupPath)
			throws IOException, InternalServiceException {
		// Temp files are named from the current time in milliseconds, as in tempBackup<millis>.zip
		// inside the temp directory.
		if (StringUtils.isEmpty(backupPath)) {
			backupPath = FileSystemUtils.concatenatePaths(
					FileSystemUtils.getTmpDir().getAbsolutePath(),
					"tempBackup" + new Date().getTime() + ZIP_EXTENSION);
		}
		return createLocalBackupFileOutputStream(backupPath);
	}

	/**
	 * Creates an output stream for a given file path on the server.
	 */
	private static FileAndStreamBundle createLocalBackupFileOutputStream(
			String backupPath) throws IOException, InternalServiceException {
		// The check ignores case, so a path ending in .ZIP is kept as is, while a path like
		// /data/b gets ZIP_EXTENSION added through addSuffix.
		if (!backupPath.toLowerCase().endsWith(ZIP_EXTENSION)) {
			backupPath = StringUtils.addSuffix(backupPath, "", ZIP_EXTENSION);
		}

		File backupFile = new File(backupPath);
		// Refuses to overwrite: an existing file raises an error before any output stream is
		// opened.
		if (backupFile.exists()) {
			throw new InternalServiceException(
					"A backup with the given path already exists.");
		}
		BufferedOutputStream outStream = new BufferedOutputStream(
				new FileOutputStream(backupFile));
		// The bundle pairs the file with its open stream, and the caller must close that stream
		// before the file is read or its path returned.
		return new FileAndStreamBundle(backupFile, outStream);
	}

	/**
	 * Creates a {@link BufferedHttpResult} with backup data read from the given
	 * backup file.
	 */
	private static HttpResult createResultWithoutLocalCopy(
			boolean includeGlobalData, Set<String> includedProjects,
			BufferedInputStream bis, File backupFile) {
		// The download name uses the timestamp format of the automatic backup trigger, so manual
		// and automatic backups are named in one style.
		String date = AutoBackupTrigger.getTimestampFormat().format(
				DateUtils.getNow());
		String prefix = "melnevo";
		// A single project without global data names the file after that project, so {alpha} gives
		// alpha-backup_<timestamp>; every other mix keeps the melnevo prefix.
		if (includedProjects.size() == 1 && !includeGlobalData) {
			prefix = CollectionUtils.getAny(includedProjects);
		}
		String name = prefix + "-backup_" + date;

		// The result gets the reading stream together with the backup file and the true flag.
		HttpResult result = new BufferedHttpResult(EMimeType.ZIP, bis,
				backupFile, true);
		// Name and extension are passed separately, so the name built above carries no .zip of its
		// own.
		result.addFileDownloadHeader(name, "zip");
		return result;
	}

	/** Returns the set of projects to include in the backup. */
	private static Set<String> getIncludedProjects(HttpQuery query) {
		// The raw array holds every occurrence of the repeated include-project parameter, and it
		// is null when none was sent.
		String[] projectParameterValues = query.getParameters().get(
				INCLUDE_PROJECT_PARAMETER);

		Set<String> includedProjects = CollectionUtils.emptySet();
		if (projectParameterValues != null) {
			includedProjects = new HashSet<String>(
					Arrays.asList(projectParameterValues));
		}
		return includedProjects;
	}
}
