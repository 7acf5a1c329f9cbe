/*
 * Suggests LDAP login names through LDAPUtils. It searches below the user base DN for entries
 * whose login attribute starts with the input, or for any entry that has that attribute when the
 * input is empty.
 */
package com.melnevo.core.authenticate.ldap;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/** Suggests LDAP user names starting with the input. */
public class LDAPUserAutoCompletionStrategy extends AutoCompletionStrategyBase<LDAPServerDescription> {

	/** Constructor. */
	public LDAPUserAutoCompletionStrategy(NamedServer<LDAPServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getSuggestions(String currentInput, int limit) throws AuthenticationToolServiceException {
		try {
			// Reaching the limit is not an error there: with limit 10 and 50 matches, the entries
			// received before the limit was hit are returned.
			return LDAPUtils.listUserNamesWithPrefix(getServer().getDescription(), currentInput, limit);
		} catch (LDAPException e) {
			throw new AuthenticationToolServiceException("Fetching user suggestions failed!", e);
		}
	}
}
