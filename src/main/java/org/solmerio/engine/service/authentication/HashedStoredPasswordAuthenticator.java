package org.solmerio.engine.service.authentication;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator checking passwords against a salted hash stored in the
 * authenticator string ("HashedStored:&lt;hash&gt;"). Hashes have the form
 * &lt;iterations&gt;$&lt;salt&gt;$&lt;hash&gt; (PBKDF2 with SHA-256, Base64).
 */
public class HashedStoredPasswordAuthenticator extends AuthenticatorBase {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(HashedStoredPasswordAuthenticator.class);

	/** The identifier of this authenticator. */
	private static final String IDENTIFIER = "HashedStored";

	/** The key derivation algorithm. */
	private static final String ALGORITHM = "PBKDF2WithHmacSHA256";

	/** Number of iterations for new hashes. */
	private static final int ITERATIONS = 65536;

	/** Salt length in bytes. */
	private static final int SALT_LENGTH = 16;

	/** Hash length in bits. */
	private static final int HASH_BITS = 256;

	/** Random source for salts. */
	private static final SecureRandom RANDOM = new SecureRandom();

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, String password, String authentication, ServerOptionIndex optionIndex) {
		// Missing password or parameters fail quietly, without the malformed-hash warning.
		if (password == null || authentication == null) {
			return false;
		}
		// split drops trailing empty strings, so "65536$salt$" yields two parts and counts as
		// malformed, like any other count than three.
		String[] parts = authentication.split("\\$");
		if (parts.length != 3) {
			LOGGER.warn("Malformed password hash for user " + user.getUsername());
			return false;
		}
		try {
			byte[] salt = Base64.getDecoder().decode(parts[1]);
			byte[] expected = Base64.getDecoder().decode(parts[2]);
			// The iteration count comes from the stored hash, so hashes made with another count
			// than ITERATIONS still verify. A non-numeric count throws NumberFormatException,
			// which is an IllegalArgumentException and lands in the catch below, as does invalid
			// Base64.
			byte[] actual = derive(password, salt, Integer.parseInt(parts[0]));
			// Constant-time comparison, so timing does not show how many leading bytes matched;
			// arrays of different length are unequal.
			return MessageDigest.isEqual(expected, actual);
		} catch (IllegalArgumentException e) {
			LOGGER.warn("Malformed password hash for user " + user.getUsername(), e);
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean canChangePassword() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(String newPassword) {
		return IDENTIFIER + ":" + hash(newPassword);
	}

	/** {@inheritDoc} */
	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		// the hash must never leave the server
		return "";
	}

	/** Creates a new salted hash of the password (the part after "HashedStored:"). */
	public static String hash(String password) {
		byte[] salt = new byte[SALT_LENGTH];
		RANDOM.nextBytes(salt);
		Base64.Encoder encoder = Base64.getEncoder();
		// The result is <iterations>$<salt>$<hash>, e.g. "65536$", then 24 Base64 characters for
		// the 16-byte salt, "$" and 44 characters for the 32-byte hash.
		return ITERATIONS + "$" + encoder.encodeToString(salt) + "$"
				+ encoder.encodeToString(derive(password, salt, ITERATIONS));
	}

	/** Derives the hash of the password. */
	private static byte[] derive(String password, byte[] salt, int iterations) {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS);
		try {
			return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new IllegalStateException("Password hashing is not available: " + e.getMessage(), e);
		} finally {
			// Clears the spec's copy of the password characters even when derivation fails.
			spec.clearPassword();
		}
	}
}
