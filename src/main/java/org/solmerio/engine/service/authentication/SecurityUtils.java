package org.solmerio.engine.service.authentication;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import org.solmerio.lib.commons.collections.Pair;

/** Utility methods for authentication. */
public class SecurityUtils {

	/** Characters used for random strings. */
	private static final String RANDOM_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

	/** Random source. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Returns a cryptographically random alphanumeric string of the given length. */
	public static String getRandomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from 62 symbols, about 5.95 bits per character,
			// e.g. roughly 190 bits for length 32.
			builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
		}
		return builder.toString();
	}

	/**
	 * Returns username and password from a basic authentication header
	 * ("Basic " + Base64(username:password)), or null if the header is missing
	 * or malformed.
	 */
	public static Pair<String, String> getBasicAuthenticationCredentials(String authorizationHeader) {
		if (authorizationHeader == null
				|| !authorizationHeader.startsWith(AuthenticationRequestHandler.BASIC_AUTHENTICATION_PREFIX)) {
			return null;
		}
		String encoded = authorizationHeader.substring(AuthenticationRequestHandler.BASIC_AUTHENTICATION_PREFIX.length())
				.trim();
		try {
			// Invalid Base64 throws IllegalArgumentException, answered with null like a missing
			// header; decoded text without a colon also gives null.
			return splitUsernameAndPassword(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Splits "username:secret" at the first colon. Returns null if there is no
	 * colon.
	 */
	public static Pair<String, String> splitUsernameAndPassword(String credentials) {
		int index = credentials.indexOf(':');
		if (index < 0) {
			return null;
		}
		// Only the first colon splits, so "bob:a:b" gives user "bob" and password "a:b"; user
		// names cannot contain colons.
		return new Pair<>(credentials.substring(0, index), credentials.substring(index + 1));
	}
}
