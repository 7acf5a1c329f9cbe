package com.melnevo.index.repository.sap.abapsystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Builds the identifier of the export history of an ABAP repository. The SAP system keeps the history of exports
 * per identifier, so the identifier must be stable for the same repository location and configuration and differ
 * between different locations (e.g. two Melnevo instances exporting from the same system).
 */
public class RepositoryIdentifierUtil {

	/** Maximum length of the readable configuration part. */
	private static final int MAX_CONFIGURATION_PART_LENGTH = 20;

	/** Number of hex digits of the location hash. */
	private static final int HASH_LENGTH = 8;

	/**
	 * Returns the identifier: the configuration id (reduced to letters, digits and underscores, at most 20
	 * characters), an underscore and 8 hex digits of a hash of the absolute repository location.
	 */
	public static String getRepositoryIdentifier(File repositoryLocation, String configurationId) {
		// String.valueOf turns a null id into the text "null". For example, "my-sys.prod" becomes
		// "my_sys_prod".
		String configurationPart = String.valueOf(configurationId).replaceAll("[^A-Za-z0-9_]", "_");
		if (configurationPart.length() > MAX_CONFIGURATION_PART_LENGTH) {
			// Two ids that share their first 20 characters are still told apart here by the
			// location hash, because the caller's location path contains the full id.
			configurationPart = configurationPart.substring(0, MAX_CONFIGURATION_PART_LENGTH);
		}
		return configurationPart + "_" + hash(repositoryLocation.getAbsolutePath());
	}

	/** Returns the first hex digits of the SHA-1 hash of the text. */
	private static String hash(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			// SHA-1 gives 20 bytes at two hex digits each, so four bytes make the 8 digits and the
			// index stays inside the digest.
			for (int i = 0; hex.length() < HASH_LENGTH; i++) {
				hex.append(String.format("%02x", digest[i]));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java SE platform must provide SHA-1, so this branch is not expected to run.
			CCSMAssert.fail("SHA-1 is always available: " + e.getMessage());
			return null;
		}
	}
}
