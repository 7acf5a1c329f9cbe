package org.solmerio.engine.index.license;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for reading and checking licenses: the date format of license files and the algorithms of the license
 * signature. Only verification is supported here.
 */
public class LicenseUtil {

	/** The date format used in license files. */
	private static final String DATE_FORMAT = "yyyy-MM-dd";

	/** The algorithm of the license authority's key. */
	private static final String KEY_ALGORITHM = "DSA";

	/** The signature algorithm. */
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	/** Creates the (strict, UTC-based) date format. */
	private static SimpleDateFormat createDateFormat() {
		// A new instance is created per call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
		// Strict parsing rejects invalid days, such as 30 February, instead of rolling them over.
		format.setLenient(false);
		// UTC makes parsing and formatting give the same result in every server time zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** Parses a date of a license file. */
	public static Date parseDate(String date) throws ParseException {
		return createDateFormat().parse(date);
	}

	/** Formats a date (in milliseconds) as in license files. */
	public static String formatDate(long date) {
		return createDateFormat().format(new Date(date));
	}

	/** Creates the key factory for the license authority's public key. */
	public static KeyFactory createKeyFactory() throws NoSuchAlgorithmException {
		// This must match the algorithm of the authority's key, or the public key cannot be read.
		return KeyFactory.getInstance(KEY_ALGORITHM);
	}

	/** Creates the signature object for verifying license signatures. */
	public static Signature createSignature() throws NoSuchAlgorithmException {
		// Must be the algorithm that the license signatures were created with.
		return Signature.getInstance(SIGNATURE_ALGORITHM);
	}
}
