/*
 * Converts SVN revision strings into timestamps by looking them up through one repository session,
 * which the constructor opens from account credentials and close ends. Each interpretTimestamp
 * call reuses that session, so lookups must come before close.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.svn.SVNUtils;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * {@link ETimestampInterpretationFactory.ITimestampInterpretation} for SVN repositories, using revisions as
 * timestamps.
 */
public class SvnTimestampInterpretation implements ETimestampInterpretationFactory.ITimestampInterpretation {

	private final SVNRepository repository;

	/**
	 * The SVN session is opened at construction and held until close is called.
	 */
	public SvnTimestampInterpretation(AccountCredentialsOption credentials) throws RepositoryException {
		try {
			repository = SVNUtils.createRepository(credentials.url, credentials.username, credentials.password);
		} catch (SVNException e) {
			// SVN failures while opening the session are wrapped in RepositoryException, so
			// callers handle one exception type.
			throw new RepositoryException(e);
		}
	}

	@Override
	public long interpretTimestamp(String value) throws RepositoryException {
		// An empty lookup result becomes a RepositoryException naming the revision, rather than a
		// default timestamp.
		return SVNUtils.convertRevisionToTimestamp(value, repository)
				.orElseThrow(() -> new RepositoryException("No timestamp for svn revision '" + value + "'."));
	}

	@Override
	public void close() {
		repository.closeSession();
	}

}
