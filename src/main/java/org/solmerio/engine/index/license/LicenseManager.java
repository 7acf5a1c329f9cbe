package org.solmerio.engine.index.license;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.BundleContext;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.logging.SimpleLogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class for checking license files.
 */
public class LicenseManager {

	/** Name of environment variable holding the Melnevo home directory. */
	public static final String MELNEVO_HOME = "MELNEVO_HOME";

	/** The name of the license file. */
	public static final String LICENSE_FILE_NAME = "melnevo.license";

	/** The system property holding the directory of the license file. */
	private static final String LICENSE_PATH_KEY = "melnevo.license.path";

	/** The instance of this class. */
	private static LicenseManager instance;

	/** The license. */
	private License license = null;

	/** File containing the license. */
	private File licenseFile = null;

	/** List of errors reported during license checks. */
	private final List<String> errors = new ArrayList<>();

	/** Create and initialize the license manager. */
	private LicenseManager() {
		// The license is loaded eagerly when getInstance first creates the manager.
		reloadLicense();
	}

	/**
	 * Reloads the license file. Errors found while reloading are available via
	 * {@link #getErrors()}, whereas the current valid license (if any) can be
	 * obtained via {@link #getLicense()}.
	 */
	public synchronized void reloadLicense() {
		// State is reset before searching, so a failed reload drops a license that was valid
		// before.
		errors.clear();
		license = null;

		File licenseFile = locateLicenseFile();
		// Only readability decides the candidate; if the first readable file is invalid, later
		// locations are not tried.
		if (licenseFile == null) {
			errors.add("No valid license found");
			return;
		}

		try {
			License license = readLicenseFile(licenseFile);
			// The signature is checked before the dates, so a tampered file is reported as such
			// even if its dates are current.
			if (!license.verifySignature()) {
				errors.add("Invalid signature in license file " + licenseFile);
			} else if (!license.isValid()) {
				errors.add("License file " + licenseFile + " only valid from " + license.getValidFrom() + " to "
						+ license.getValidTo());
			} else {
				// Both fields are set only when the signature and the dates pass.
				this.license = license;
				this.licenseFile = licenseFile;
			}
		} catch (IOException | LicenseException e) {
			errors.add("Error during license check of license file '" + licenseFile + "'" + e.getMessage());
		}
	}

	/**
	 * Reads the license file, collecting errors logged while reading in
	 * {@link #errors}.
	 */
	private License readLicenseFile(File licenseFile) throws IOException, LicenseException, FileNotFoundException {
		// Whatever the license reader logs, for example while parsing feature lists, ends up in
		// errors, even when the license is accepted.
		ILogger logger = new SimpleLogger() {
			protected void log(String prefix, Object message, Throwable throwable) {
				String error = message.toString();
				if (throwable != null) {
					error += ": " + throwable.toString();
				}
				LicenseManager.this.errors.add(error);
			}
		};
		// The stream is closed even when reading throws a LicenseException.
		try (FileInputStream inputStream = new FileInputStream(licenseFile)) {
			License license = License.read(inputStream, logger);
			return license;
		}
	}

	/**
	 * Locate a license file. Search the following locations in this order (as
	 * available):
	 * <ul>
	 * <li>under the path indicated by the System property named
	 * {@value #LICENSE_PATH_KEY}</li>
	 * <li>config/ in the directory given by the environment variable
	 * {@value #MELNEVO_HOME}</li>
	 * <li>the directory given by the environment variable
	 * {@value #MELNEVO_HOME}</li>
	 * <li>config/ in the working directory</li>
	 * <li>in the working directory</li>
	 * <li>as a bundle resource if this is running as a bundle</li>
	 * <li>in the home dir (~)</li>
	 * </ul>
	 *
	 * @return a handle to a readable file, if a candidate file was found or
	 *         <code>null</code> otherwise.
	 */
	private static File locateLicenseFile() {
		List<File> checkedLicenseLocations = new ArrayList<>();

		// The order in which candidates are added is their priority; the system property comes
		// first.
		String licensePath = System.getProperty(LICENSE_PATH_KEY);
		if (!StringUtils.isEmpty(licensePath)) {
			checkedLicenseLocations.add(new File(licensePath, LICENSE_FILE_NAME));
		}
		String melnevoHome = System.getenv(MELNEVO_HOME);
		if (!StringUtils.isEmpty(melnevoHome)) {
			checkedLicenseLocations.add(new File(melnevoHome, "config/" + LICENSE_FILE_NAME));
			checkedLicenseLocations.add(new File(melnevoHome, LICENSE_FILE_NAME));
		}
		// add the relative path licenses if the license hasn't been found by now
		checkedLicenseLocations.add(new File("config/" + LICENSE_FILE_NAME));
		checkedLicenseLocations.add(new File(LICENSE_FILE_NAME));
		if (BundleContext.getInstance() != null) {
			checkedLicenseLocations
					.add(BundleContext.getInstance().getResourceManager().getResourceAsFile(LICENSE_FILE_NAME));
		}
		checkedLicenseLocations.add(new File(FileSystemUtils.getUserHomeDir(), LICENSE_FILE_NAME));

		// The first readable candidate wins; null if none is readable.
		return checkedLicenseLocations.stream().filter(File::canRead).findFirst().orElse(null);
	}

	/** Returns the instance of the license manager. */
	public static synchronized LicenseManager getInstance() {
		// Lazy creation under the class lock, so at most one instance is built.
		if (instance == null) {
			instance = new LicenseManager();
		}
		return instance;
	}

	/**
	 * Returns the current valid license if found, <code>null</code> otherwise.
	 */
	public synchronized License getLicense() {
		if (license != null) {
			// Refreshed so callers see current expiresSoon and expired flags.
			license.updateExpiration();
		}
		return license;
	}

	/** Returns all errors reported during the license check. */
	public List<String> getErrors() {
		return CollectionUtils.asUnmodifiable(errors);
	}

	/** Returns true if the given language is licensed. */
	public synchronized boolean isLicensed(ELanguage language) {
		return validLicenseFound() && license.getLanguages().contains(language);
	}

	/** @see License#isValid() */
	private synchronized boolean validLicenseFound() {
		// isValid recomputes expiration, so every license check uses the current time.
		return license != null && license.isValid();
	}

	/** Returns true if the given repository connector is licensed. */
	public synchronized boolean isLicensed(ERepositoryConnector repositoryConnector) {
		return validLicenseFound() && license.getRepositoryConnectors().contains(repositoryConnector);
	}

	/** Returns true if the given issue tracker is licensed. */
	public synchronized boolean isLicensed(EIssueTracker issueTracker) {
		return validLicenseFound() && license.getIssueTrackers().contains(issueTracker);
	}

	/** Returns true if the given code review integration is licensed. */
	public boolean isLicensed(ECodeReviewTool codeReviewTool) {
		return validLicenseFound() && license.getCodeReviewTools().contains(codeReviewTool);
	}

	/** Returns true if LDAP is licensed. */
	public synchronized boolean isLDAPLicensed() {
		return validLicenseFound() && license.isLDAP();
	}

	/** Returns true if audit is licensed. */
	public synchronized boolean isAuditLicensed() {
		return validLicenseFound() && license.isAudit();
	}

	/**
	 * Returns the absolute path to the license. May return <code>null</code> (if
	 * none is found).
	 */
	public synchronized String getLicenseLocation() {
		if (licenseFile != null) {
			return licenseFile.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Check if the number of users currently supported exceeds the number supported
	 * by the current license.
	 */
	public synchronized boolean isUserLimitExceeded(int userCount) {
		if (validLicenseFound()) {
			// Equal counts are allowed: with numUsers 10, 10 users are within the limit and 11
			// exceed it.
			return userCount > license.getNumUsers();
		}
		// Without a valid license, up to 5 users are allowed; a sixth exceeds the limit.
		return userCount > 5;
	}
}
