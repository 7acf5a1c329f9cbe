package com.melnevo.service.admin.config;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.StringListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.PreconditionFailedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Allows read & setting of all files within the "config" directory.
 */
@ASolmeRioService(id = "config-files/", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
public class ConfigFileAccessService extends StringListServiceBase {

	/**
	 * Files that are always shown in GUI implementation even if they don't exist.
	 */
	private static final String[] EXPLICIT_FILES = {"melnevo.license"};

	/** Standard name of the config directory (also used for default config path) */
	private static final String CONFIG_DIRECTORY_NAME = "config";

	/** Match valid file names, not allowing path traversals or other crap. */
	private static final Pattern PLAIN_NAME_PATTERN = Pattern.compile("[0-9a-zA-Z._-]+");


	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws ServiceException, StorageException {
		// Every listed file can be read and overwritten through this service, so only
		// administrators get past this check.
		getPermissions().checkAdmin();
	}

	@Override
	protected String[] listElementNames() throws ServiceException {
		Set<String> result = CollectionUtils.asHashSet(EXPLICIT_FILES);

		// If MELNEVO_HOME is unset, the File constructor treats the null parent as absent and
		// this resolves to "config" relative to the working directory.
		String melnevoHome = System.getenv("MELNEVO_HOME");
		File standardDirectory = new File(melnevoHome, CONFIG_DIRECTORY_NAME);
		File directory = standardDirectory;
		// Falls back to "config" relative to the working directory when the home-based directory
		// is missing.
		if (!directory.isDirectory()) {
			directory = new File(CONFIG_DIRECTORY_NAME);
		}
		if (!directory.isDirectory()) {
			throw new PreconditionFailedException("Could find or read potential config directories "
					+ standardDirectory.getAbsolutePath() + " and " + directory.getAbsolutePath());
		}

		// Lists only regular files, so subdirectories never appear as elements.
		File[] files = directory.listFiles(new FileOnlyFilter());

		// listFiles returns null on an I/O error, not when the directory is empty; an empty
		// directory yields an empty array.
		if (files == null) {
			throw new PreconditionFailedException(
					"No files found in config directory " + directory.getAbsolutePath());
		}
		for (File file : files) {
			result.add(file.getName());
		}

		// The set merges the explicit names with files on disk, so a present license file appears
		// once, and sorting keeps the listing stable.
		return CollectionUtils.toArray(CollectionUtils.sort(result), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElement(String filename, HttpQuery query) throws ServiceException, StorageException {
		File file = determineAndCheckFile(filename);
		// A file that is listed but not yet present, such as the license file, reads as empty
		// content instead of an error.
		if (!file.canRead()) {
			return "";
		}
		try {
			// Line breaks are normalized to "\n" on read, while writes convert back to platform
			// separators.
			return StringUtils.replaceLineBreaks(FileSystemUtils.readFileUTF8(file), "\n");
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/** Not supported by this service */
	@Override
	protected String[] listElements() throws ServiceException {
		throw new BadRequestException("Not supported!");
	}

	/** {@inheritDoc} Not supported by this service ! */
	@Override
	protected void deleteElement(String elementName, HttpQuery query) throws ServiceException {
		throw new MethodNotSupportedException(query);
	}

	/** {@inheritDoc} */
	@Override
	protected void putElement(String filename, String content) throws ServiceException, StorageException {
		try {
			FileSystemUtils.writeFileUTF8(determineAndCheckFile(filename),
					StringUtils.normalizeLineSeparatorsPlatformSpecific(content));
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Checks the given filename is valid and determines the {@link File} instance. If the file name is invalid this
	 * throws an exception.
	 */
	private static File determineAndCheckFile(String filename) throws BadRequestException {
		// The pattern admits no path separators, so a name cannot leave the config directory;
		// names like ".." still match but resolve to the directory itself.
		if (!PLAIN_NAME_PATTERN.matcher(filename).matches()) {
			throw new BadRequestException("Invalid file name: " + filename);
		}
		// Reads and writes resolve against the same config directory that the listing uses.
		File directory = new File(System.getenv("MELNEVO_HOME"), CONFIG_DIRECTORY_NAME);
		if (!directory.isDirectory()) {
			directory = new File(CONFIG_DIRECTORY_NAME);
		}
		return new File(directory, filename);
	}

}
