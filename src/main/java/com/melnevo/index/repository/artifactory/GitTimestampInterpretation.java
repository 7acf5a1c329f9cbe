/*
 * Resolves a revision string to a time by looking it up in a local git repository that the
 * constructor opens once; each interpretTimestamp call queries that repository, and close releases
 * it, so close belongs after the last lookup.
 */
package com.melnevo.index.repository.artifactory;

import com.melnevo.index.repository.git.EGitProtocol;
import com.melnevo.index.repository.git.GitUtils;

import java.net.MalformedURLException;
import java.net.URL;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.RepositoryException;
import org.eclipse.jgit.lib.Repository;

/** Interprets strings as git commit hashes. */
public class GitTimestampInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {

	/** The repo in which we look for the revision. */
	private final Repository repository;

	/** Constructor. */
	public GitTimestampInterpretation(AccountCredentialsOption credentials) throws RepositoryException {
		// Any URL whose protocol is not a file URL is rejected here, before a repository is
		// opened.
		if (GitUtils.getProtocolFromUrl(credentials.url) != EGitProtocol.FILE) {
			throw new RepositoryException("Only local (file url) git repositories supported for timestamp lookup!");
		}

		try {
			// The file part of the URL names the local directory opened as the repository.
			repository = GitUtils.getExistingRepository(new URL(credentials.url).getFile());
		} catch (MalformedURLException e) {
			throw new RepositoryException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public long interpretTimestamp(String value) throws RepositoryException {
		// An unknown revision raises a RepositoryException instead of yielding a default time.
		return GitUtils.getTimestampFromRevision(repository, value)
				.orElseThrow(() -> new RepositoryException("Could not find git revision '" + value + "'."));
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		repository.close();
	}

}
