package com.melnevo.core.authenticate.github;

/**
 * The public part of a {@link GitHubApplicationDescription} handed to the login page. The client
 * secret is deliberately left out.
 */
public class GitHubApplicationData {

	/** The client id of the GitHub application. */
	public final String clientId;

	/** Constructor. */
	public GitHubApplicationData(GitHubApplicationDescription applicationDescription) {
		// Only the id is copied, so the client secret held by the description never reaches the
		// login page.
		this.clientId = applicationDescription.clientId;
	}
}
