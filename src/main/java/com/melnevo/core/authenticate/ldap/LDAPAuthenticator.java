/*
 * Verifies a password by resolving the named server's LDAP description and the user's DN, then
 * attempting a direct bind as that DN with the given password. authenticate rejects missing
 * servers, and canBindUser opens one connection for a single bind and closes it in its finally
 * block. Any LDAPException from DN lookup, connecting or binding is logged and turned into false,
 * so apart from StorageException callers only see true or false. IDENTIFIER is the simple class
 * name, which LDAPUserSynchronizeStrategy reuses as its authenticator identifier.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.ToolAuthenticatorBase;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import java.util.List;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.logging.Log4jLoggerBridge;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;

/** Authenticator that checks user credentials against an LDAP server. */
public class LDAPAuthenticator extends ToolAuthenticatorBase {

	/** {@link #getAuthenticatorIdentifier()} */
	public static final String IDENTIFIER = LDAPAuthenticator.class.getSimpleName();

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(LDAPAuthenticator.class);

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return IDENTIFIER;
	}

	/** Authenticates the user with the given password against the named LDAP server. */
	public boolean authenticate(User user, String password, String serverName,
								ServerOptionIndex optionIndex) throws StorageException {
		LDAPServerDescription server = LDAPUtils.getServerDescription(serverName, optionIndex);
		// A null description and one with an empty hostname (isEmpty) both count as no server, so
		// no connection is attempted.
		if (server == null || server.isEmpty()) {
			LOGGER.error("No matching server found with name " + serverName);
			return false;
		}
		return canBindUser(server, user, password, serverName, optionIndex);
	}

	/** Check whether we can bind the user using LDAP direct bind */
	private static boolean canBindUser(LDAPServerDescription server, User user, String password, String serverName, ServerOptionIndex optionIndex) throws StorageException {
		LDAPConnection connection = null;
		try {
			String dn = LDAPUtils.getUserDN(server, user, serverName, optionIndex, new Log4jLoggerBridge(LOGGER));
			// Returning here leaves connection null, so the finally block has nothing to close.
			if (dn == null) {
				return false;
			}

			connection = LDAPUtils.createSingleConnection(server);

			// Only a SUCCESS result code counts as authenticated; a bind failure that raises
			// LDAPException ends in the catch below instead.
			BindResult result = connection.bind(dn, password);
			return result.getResultCode().equals(ResultCode.SUCCESS);
		} catch (LDAPException e) {
			LOGGER.warn("LDAP login failed: " + e.toString(), e);
			return false;
		} finally {
			// Connection is still null when DN lookup returned null or when createSingleConnection
			// threw.
			if (connection != null) {
				connection.close();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getServerNames(ServerOptionIndex optionIndex) throws StorageException {
		// Uses the same LDAPUtils source as LDAPProvider.getServerList, so both list the same
		// servers.
		return LDAPUtils.getServerNames(optionIndex);
	}
}
