package com.melnevo.index.repository.git;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Enumeration of currently supported git protocols.
 */
public enum EGitProtocol {

	/** Standard file based repository. */
	FILE,

	/** The HTTP protocol. */
	HTTP,

	/** The HTTPS protocol. */
	HTTPS;

	/** Extracts the {@link EGitProtocol} from the given URL, if it is supported. */
	public static Optional<EGitProtocol> fromUrl(String url) {
		try {
			URL location = new URL(url);
			// The protocol is matched ignoring case, so "Https" maps to HTTPS; other protocols
			// give an empty Optional.
			return Optional.ofNullable(EnumUtils.valueOfIgnoreCase(EGitProtocol.class, location.getProtocol()));
		} catch (MalformedURLException e) {
			return Optional.empty();
		}
	}
}
