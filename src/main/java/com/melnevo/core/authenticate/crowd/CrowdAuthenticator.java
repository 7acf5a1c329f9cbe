/*
 * Checks a user's password against one configured Crowd server. authenticate first looks up the
 * server description by name and then hands the check to CrowdUtils. Every outcome except a
 * storage error becomes true or false. Server names come from CrowdUtils.getServerNames, and
 * IDENTIFIER is the key that CrowdUtils.findUser and the synchronize strategy use to tie users to
 * this authenticator.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;

import java.util.List;

import org.apache.log4j.Logger;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/**
 * Authenticator for Atlassian Crowd.
 */
public class CrowdAuthenticator extends ToolAuthenticatorBase {

	/** Identifier of the authenticator verifier. */
	public static final String IDENTIFIER = CrowdAuthenticator.class.getSimpleName();

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(CrowdAuthenticator.class);

	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	/** Authenticates the user with the given password at the Crowd server with the given name. */
	public boolean authenticate(User user, String password, String serverName, ServerOptionIndex optionIndex)
			throws StorageException {
		CrowdServerDescription serverDescription = CrowdUtils.getServerDescription(serverName, optionIndex);
		// An unknown server name fails the login instead of throwing, after an error log.
		if (serverDescription == null) {
			LOGGER.error("No matching server found with name " + serverName);
			return false;
		}
		try {
			CrowdUtils.authenticateUser(user, password, serverDescription);
		} catch (AuthenticationToolServiceException e) {
			// The caller gets only false, so the Crowd cause is kept in the log together with its
			// stack trace.
			LOGGER.error("Authentication failed: " + e.getMessage(), e);
			return false;
		}
		return true;
	}

	@Override
	protected List<String> getServerNames(ServerOptionIndex optionIndex) throws StorageException {
		return CrowdUtils.getServerNames(optionIndex);
	}

}
