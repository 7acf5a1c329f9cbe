package com.melnevo.index.admin.instance_import;

import java.io.Serializable;

import org.solmerio.engine.service.shared.client.ServerDetails;

/**
 * The credentials of the Melnevo instance to import from. Serializable so they can be stored in the
 * {@link InstanceImportIndex}.
 */
public class InstanceImportCredentials implements Serializable {

	/**
	 * Bump this whenever the serialized fields change, or credentials already stored in the index
	 * can no longer be deserialized.
	 */
	private static final long serialVersionUID = 1L;

	/** The common base URL of the Melnevo instance to import from. */
	private final String melnevoUrl;

	/** The username to use for the import. */
	private final String username;

	/** The API token to use for the import. */
	private final String apiToken;

	public InstanceImportCredentials(String melnevoUrl, String username, String apiToken) {
		this.melnevoUrl = melnevoUrl;
		this.username = username;
		this.apiToken = apiToken;
	}

	public String getMelnevoUrl() {
		return melnevoUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getApiToken() {
		return apiToken;
	}

	/** Returns a copy of the given credentials with the API token masked. */
	public static InstanceImportCredentials getWithoutToken(InstanceImportCredentials credentials) {
		// Only the token is replaced, so the copy can be shown or returned without exposing the
		// secret while still naming the target instance and user.
		return new InstanceImportCredentials(credentials.melnevoUrl, credentials.username, "****");
	}

	/** Creates {@link ServerDetails} from these credentials. */
	public ServerDetails toServerDetails() {
		return new ServerDetails(melnevoUrl, username, apiToken);
	}
}
