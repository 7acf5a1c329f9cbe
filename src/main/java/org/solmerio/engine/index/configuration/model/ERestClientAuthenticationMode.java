package org.solmerio.engine.index.configuration.model;

import java.util.Optional;

import org.solmerio.lib.commons.enums.EnumUtils;

/** Enum for the HTTP authentication modes */
public enum ERestClientAuthenticationMode {
	/** The user name and password are transmitted without any encryption */
	BASIC,

	/**
	 * The user name and password are transmitted to retrieve a server-side
	 * generated nonce (used number once). This value is used to compute an MD5
	 * checksum of the password, which would be transmitted to the server instead
	 * of the clear password.
	 */
	DIGEST;

	/** Retrieves the {@link ERestClientAuthenticationMode} for the given {@code authenticationModeId}. */
	public static ERestClientAuthenticationMode fromId(String authenticationModeId) {

		// Matching ignores case, so "digest" and "DIGEST" both resolve to DIGEST.
		ERestClientAuthenticationMode authenticationMode = EnumUtils
				.valueOfIgnoreCase(ERestClientAuthenticationMode.class, authenticationModeId);

		// An unknown ID fails here with the offending value in the message instead of returning
		// null to the caller.
		return Optional.ofNullable(authenticationMode).orElseThrow(
				() -> new IllegalArgumentException("Invalid ID for authentication mode: " + authenticationModeId));
	}
}
