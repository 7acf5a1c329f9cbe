package com.melnevo.index.gitbridge;

import java.io.File;

import org.eclipse.jgit.lib.RepositoryCache;
import org.eclipse.jgit.util.FS;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility methods for importing zip contents into git. */
public class ZipToGitImporterUtils {

	/** Returns whether the directory contains a git repository (a ".git" folder with a valid repository). */
	public static boolean isExisitingRepository(File directory) {
		File gitDirectory = new File(directory, ".git");
		// A ".git" folder alone is not enough; JGit must also recognise it as a repository.
		return gitDirectory.isDirectory() && RepositoryCache.FileKey.isGitRepository(gitDirectory, FS.DETECTED);
	}

	/**
	 * Returns whether the importer may use the directory: it does not exist yet, or it is an empty directory, or it
	 * is a git repository.
	 */
	public static boolean isValidRepositoryDirectory(File directory) {
		if (!directory.exists()) {
			return true;
		}
		if (!directory.isDirectory()) {
			return false;
		}
		// When list() returns null because of an I/O error, only the repository check can still
		// accept the directory.
		String[] children = directory.list();
		return (children != null && children.length == 0) || isExisitingRepository(directory);
	}

	/**
	 * Builds an email address for the user in the given domain. Characters that are not allowed in the local part
	 * are replaced by the given replacement. Without domain, only the local part is returned.
	 */
	public static String buildEmail(String userName, String emailDomain, String replacement) {
		// A null user name becomes empty, and each character that is not a letter, digit, dot,
		// underscore or hyphen is replaced; "John Doe" with "_" gives "John_Doe".
		String localPart = StringUtils.emptyIfNull(userName).replaceAll("[^A-Za-z0-9._\\-]", replacement);
		if (StringUtils.isEmpty(emailDomain)) {
			return localPart;
		}
		// A leading "@" is stripped from the domain, so "@d" and "d" both give "name@d".
		return localPart + "@" + StringUtils.stripPrefix(emailDomain, "@");
	}
}
