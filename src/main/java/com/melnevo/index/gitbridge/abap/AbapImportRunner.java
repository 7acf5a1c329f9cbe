/*
 * Command-line runnable that collects ABAP export zip files from options and imports them one
 * after another into a git repository. Option setters fill the zip list and the single-valued
 * settings (repository, archive directory, mail domain, commit gap, full-export flag), throwing on
 * invalid or repeated values. doRun opens one AbapGitImporter for all files. For each file,
 * importZipFile first updates the repository and then archives the zip. A caught import, git or
 * I/O failure ends the process with exit status 1.
 */
package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.gitbridge.ZipToGitImporterUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.driver.runner.SolmeRioRunnableBase;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.AOption;

/**
 * Solmerio runnable to import ABAP zip files incrementally into a git
 * repository.
 */
public class AbapImportRunner extends SolmeRioRunnableBase {

	private static final Logger LOGGER = Logger.getLogger(AbapImportRunner.class);
	
	/** List of zip files to import. */
	private final List<File> zipFiles = new ArrayList<File>();

	/** Location of the git repository (where to import). */
	private CanonicalFile repositoryLocation;
	
	/** Location to which zip files are moved after import. */
	private File archiveLocation;

	/**
	 * Importer instance that is used for the import of all zip files given by
	 * {@link #zipFiles}. (Set during {@link #doRun()}, {@code null} otherwise.)
	 */
	private AbapGitImporter importer;

	/** Email domain for git commits. */
	private String emailDomain;
	
	/** The maximum gap in seconds between two modification, that will be bundled together in one commit<br>
	 * (default={@value #DEFAULT_GAP_SECONDS}). */
	private static final int DEFAULT_GAP_SECONDS = 180;
	/**
	 * Starts at the default so that setMaxCommitGapSeconds can tell whether a value was already
	 * set.
	 */
	private int maxCommitGapSeconds = DEFAULT_GAP_SECONDS;
	
	/** If set, all zip files are treated as if they were complete exports.
	 *  False by default.*/
	private boolean forceFullExport = false;

	@AOption(shortName = 'c', longName = "collection", greedy = true, description = "Path to a directory containing a collection of zip files to import. These are processed in order according to the file names (corresponding to chronological order).")
	public void addZipfileCollectionDir(String collectionLocation) throws AbapImportRunnerException {
		File zipCollectionDir = new File(collectionLocation);
		if (!zipCollectionDir.isDirectory()) {
			throw new AbapImportRunnerException(collectionLocation + " is not a directory.");
		}
		// The suffix check ignores case, so "A.ZIP" is accepted as well as "a.zip".
		File[] zipFiles = zipCollectionDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".zip"));
		// listFiles returns null when the directory cannot be read, unlike the empty array
		// returned for a directory without zip files.
		if (zipFiles == null) {
			throw new AbapImportRunnerException("Unable to read from collection location " + collectionLocation);
		}
		// Name order is plain string order: "export_10.zip" sorts before "export_9.zip", so the
		// order is chronological only when names sort that way.
		Arrays.sort(zipFiles, Comparator.comparing(File::getName));
		// Files from several collection and zip-file options accumulate in the order the options
		// are processed, and duplicates are kept.
		this.zipFiles.addAll(Arrays.asList(zipFiles));
	}

	@AOption(shortName = 'f', longName = "force-full", description = "Forces the importer to treat every zip file as a full export. Useful if the exports are from older exporter verisons.")
	public void setForceFullExport(boolean forceFullExport) {
		this.forceFullExport = forceFullExport;
	}
	
	@AOption(shortName = 'z', longName = "zip-file", greedy = true, description = "Path to a zip file to import.")
	public void addZipFile(String zipFileName) throws AbapImportRunnerException {
		File zipFile = new File(zipFileName);
		// Readability is checked when the option is parsed, so a bad path fails before any import
		// starts.
		if (FileSystemUtils.isReadableFile(zipFile)) {
			zipFiles.add(zipFile);
			return;
		}
		throw new AbapImportRunnerException("File " + zipFileName + " does not exist or is not a readable file.");
	}

	@AOption(shortName = 'r', longName = "repository", greedy = false, description = "Path to the git repository.")
	public void setRepositoryLocation(String repository) throws AbapImportRunnerException {
		// A second repository option is rejected rather than replacing the first one.
		if (repositoryLocation != null) {
			throw new AbapImportRunnerException("More than one repository location specified.");
		}
		try {
			repositoryLocation = new CanonicalFile(new File(repository));
		} catch (IOException e) {
			throw new AbapImportRunnerException("No valid path: " + repository, e);
		}
		if (!ZipToGitImporterUtils.isValidRepositoryDirectory(repositoryLocation)) {
			throw new AbapImportRunnerException(repository
					+ " exists already but is neither an empty directory nor a git repository.");
		}
	}

	@AOption(shortName = 'a', longName = "archive", greedy = false, description = "Specifies archive directory. If set, imported zip files will be moved to the given archive directory.")
	public void setArchiveLocation(String archiveLocation) throws AbapImportRunnerException {
		if (this.archiveLocation != null) {
			throw new AbapImportRunnerException("More than one archive location specified.");
		}
		this.archiveLocation = new File(archiveLocation);
		// A missing archive directory is accepted here; only an existing path that is not a
		// directory is rejected.
		if (this.archiveLocation.exists() && !this.archiveLocation.isDirectory()) {
			throw new AbapImportRunnerException(archiveLocation + " is not a directory.");
		}
	}

	@AOption(shortName = 'm', longName = "mail", greedy = false, description = "Specifies the email domain used in git commits.")
	public void setEmailDomain(String emailDomain) throws AbapImportRunnerException {
		if (this.emailDomain == null) {
			this.emailDomain = emailDomain;
		} else {
			throw new AbapImportRunnerException("More than one e-mail domain specified.");
		}
	}
	
	@AOption(shortName = 'g', longName = "gap", greedy = false, description = "Specifies maximum gap in seconds between to modification to cluster commits, default=" + DEFAULT_GAP_SECONDS)
	public void setMaxCommitGapSeconds(String gap) throws AbapImportRunnerException {
		// A second value is rejected once the first one has changed the gap away from the
		// 180-second default.
		if(this.maxCommitGapSeconds != DEFAULT_GAP_SECONDS){
			throw new AbapImportRunnerException("More than one value for gap seconds specified.");
		}
		try {
			// Input that is not a decimal int, such as "3m" or "1.5", is rejected; the parsed
			// number is not range-checked.
			this.maxCommitGapSeconds = Integer.parseInt(gap);
		}  catch (NumberFormatException e) {
			throw new AbapImportRunnerException("Value for gap must be an integer");
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void doRun() {
		// Checked here because the repository option may be absent altogether; System.exit ends
		// the JVM, so nothing below runs.
		if (repositoryLocation == null) {
			LOGGER.error("No repository location specified.");
			System.exit(1);
		}

		// Having nothing to import is a normal outcome, hence exit status 0.
		if (zipFiles.isEmpty()) {
			LOGGER.info("No zip files found.");
			System.exit(0);
		}

		// One importer serves all files and is closed after the loop or on failure; emailDomain is
		// still null if no mail option was given.
		try (AbapGitImporter importer = new AbapGitImporter(repositoryLocation, emailDomain, maxCommitGapSeconds, forceFullExport)) {
			// importZipFile reads the importer from this field, so it must be set before the loop.
			this.importer = importer;
			for (File zipFile : zipFiles) {
				// Files are imported in list order; the first failing file stops the loop, so
				// later files are neither imported nor archived.
				importZipFile(new CanonicalFile(zipFile));
			}
			LOGGER.info("Import finished.");
		} catch (AbapImportRunnerException | GitBridgeException | IOException e) {
			LOGGER.error("Error running ABAP import on " + repositoryLocation, e);
			System.exit(1);
		}
	}
	
	/**
	 * Imports a single zip file.
	 */
	private void importZipFile(CanonicalFile zipFile) throws AbapImportRunnerException {
		LOGGER.info("Importing '" + zipFile + "' ... ");
		boolean wasModified = false;
		try {
			// The result tells whether the repository changed; it is handed to archiving below.
			wasModified = importer.updateRepository(zipFile);
		} catch (GitBridgeException e) {
			throw new AbapImportRunnerException("Error when updating repoistory from '" + zipFile + "'.", e);
		}

		try {
			// Archiving runs only after a successful update, so this code never archives a zip
			// whose import failed.
			AbapGitImporterUtils.archiveAbapZip(zipFile, wasModified, archiveLocation);
		} catch (GitBridgeException e) {
			throw new AbapImportRunnerException("Error when archiving file '" + zipFile + "'.", e);
		}
	}

	/** {@link Exception} for {@link AbapImportRunner} */
	private class AbapImportRunnerException extends Exception {

		/** Serialization ID */
		private static final long serialVersionUID = 1L;

		/**
		 * Constructor with parameters as in {@link Exception}()
		 */
		public AbapImportRunnerException(String message, Throwable cause) {
			super(message, cause);
		}
		
		/**
		 * Constructor with parameters as in {@link Exception}()
		 */
		public AbapImportRunnerException(String message) {
			super(message);
		}

	}

}
