package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.File;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.ParsedAbapElementPath;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFileUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Utility methods for {@link AbapGitImporter}.
 */
public abstract class AbapGitImporterUtils {

	/** Prefix of the paths of ABAP sources. */
	public static final String ABAP_SOURCES_PREFIX = "sources/";

	/** The filename of the Deletions file that is part of a ABAP ZIP-File. */
	public static final String DELETED_ELEMENTS_XML_FILE = "deleted.xml";

	/** The filename of the Moves file that is part of a ABAP ZIP-File. */
	public static final String MOVED_ELEMENTS_XML_FILE = "moved.xml";

	/** The filename of the object meta-data file that is part of a ABAP ZIP-File. */
	public static final String OBJECT_META_DATA_XML_FILE = "object_meta_data.xml";

	/** The filename of the changed packages paths file that is part of a ABAP ZIP-File. */
	public static final String CHANGED_PACKAGE_PATHS_XML_FILE = "changed_packages.xml";

	/** The filename of the export meta-data file that is part of a ABAP ZIP-File. */
	public static final String EXPORT_META_DATA_XML_FILE = "export_meta_data.xml";

	/**
	 * Default maximum time that has to pass between commit time of two entries in
	 * the Meta Data so they belong to the same {@link CommitCluster}.
	 */
	public static final int DEFAULT_MAX_COMMIT_GAP_SECONDS = 3 * 60;

	/** Pattern used to get the date from a zip file's name. */
	private static final Pattern ZIP_TIMESTAMP_PATTERN = Pattern.compile(".*(\\d{8}-\\d{6})(?:\\d{3})?\\.zip");

	/** Format used to parse the date from a zip file's name. */
	public static final String ZIP_TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss";

	/** Name of the archive that is used for unmodified ZIP-Files. */
	private static final String ARCHIVE_UNMODIFIED = "_unmodified";

	/**
	 * Tries to get the {@link CanonicalFile} date from its name, otherwise the
	 * last modified time is returned.
	 */
	public static Instant getZipFileDate(CanonicalFile zipFile) {
		// Names must end in yyyyMMdd-HHmmss, optionally with three millisecond digits before
		// ".zip". For example, "exp_20240131-235959123.zip" captures "20240131-235959" and drops
		// the milliseconds.
		Matcher matcher = ZIP_TIMESTAMP_PATTERN.matcher(zipFile.getName());

		if (matcher.matches()) {
			String timestampString = matcher.group(1);
			try {
				DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(ZIP_TIMESTAMP_FORMAT);
				// The name timestamp carries no zone, so it is read in the JVM default zone, and
				// the result depends on the host setting.
				return ZonedDateTime.of(LocalDateTime.parse(timestampString, dateFormatter), ZoneId.systemDefault())
						.toInstant();
			} catch (DateTimeParseException ignored) {
				// format not as expected, use last modified date as backup
			}
		}

		// This is the fallback when the name does not match or holds an invalid date such as month
		// 13.
		return Instant.ofEpochMilli(zipFile.lastModified());
	}

	/** Reads the {@link String} for an entry in a given {@link ZipFile}. */
	public static String readContent(ZipFile zipFile, String entryName) throws GitBridgeException {
		try {
			// Entry bytes are decoded with the ABAP encoding; a missing entry surfaces as
			// GitBridgeException, which callers may treat as optional.
			return new String(ZipFileUtils.readZipEntryContent(zipFile, entryName), AbapCoreUtils.ABAP_ENCODING);
		} catch (IOException e) {
			throw new GitBridgeException("Can't read entry " + entryName + " of zip file " + zipFile, e);
		}
	}

	/** Builds a {@link ParsedAbapElementPath} and catches the {@link SolmeRioException}. */
	public static ParsedAbapElementPath buildParsedAbapElementPath(String path) throws GitBridgeException {
		try {
			return new ParsedAbapElementPath(path);
		} catch (SolmeRioException e) {
			throw new GitBridgeException(
					"Can not parse work tree path " + path + " - Work tree may be inconsistent.", e);
		}
	}

	/**
	 * Tries to build a {@link ZoneOffset} from an offset in seconds, otherwise
	 * the current system offset is returned.
	 */
	public static ZoneOffset buildTimeZone(String syTzone) {
		// An empty or invalid offset falls back to the host's current offset, not UTC.
		if (StringUtils.isEmpty(syTzone)) {
			return ZonedDateTime.now().getOffset();
		}
		
		try {
			int sapOffset = Integer.parseInt(syTzone);
			// The value is an offset in seconds, for example "3600" gives +01:00. Values beyond
			// ±18 hours throw DateTimeException and fall back.
			return ZoneOffset.ofTotalSeconds(sapOffset);
		} catch (NumberFormatException | DateTimeException e) {
			return ZonedDateTime.now().getOffset();
		}
	}
	
	/**
	 * Moves the provided ABAP ZIP-archive to a specific location. If the archive directory is not set,
	 * the ZIP file is not archived.
	 * 
	 * @param file ZIP-File that will be archived.
	 * @param containsModifications Indicates that the ZIP file contains modifications compared to the previous import. 
	 * 		If this is set to {@code false}, the file is moved into the sub-folder {@link #ARCHIVE_UNMODIFIED} in the archive.
	 * @param archiveDirectory Directory within the archive where the ZIP-file should be moved to.
	 * @throws GitBridgeException If file cannot be moved to the target location.
	 */
	public static void archiveAbapZip(File file, boolean containsModifications, File archiveDirectory) throws GitBridgeException {

		// When there is no archive directory, the file stays where it is.
		if (archiveDirectory == null) {
			return;
		}
		
		if (!containsModifications) {
			// Unmodified exports go to a subfolder, so they stay apart from the imports that
			// changed something.
			archiveDirectory = new File(archiveDirectory, ARCHIVE_UNMODIFIED);
		}
		
		File destinationPath = new File(archiveDirectory, file.getName());		
		try {
		    FileSystemUtils.ensureDirectoryExists(archiveDirectory);
			FileSystemUtils.renameFileTo(file, destinationPath);
		} catch (IOException e) {
			throw new GitBridgeException("Can't archive " + file + " to " + archiveDirectory + ". ", e);
		}
	}
}
