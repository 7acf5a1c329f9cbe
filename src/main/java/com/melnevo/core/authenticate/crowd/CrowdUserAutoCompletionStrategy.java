/*
 * Suggests Crowd user names for auto-completion by asking CrowdUtils for user names that begin
 * with the typed text, handing over the named server and the limit unchanged.
 */
package com.melnevo.core.authenticate.crowd;

import com.melnevo.core.authenticate.base.AuthenticationToolServiceException;
import com.melnevo.core.authenticate.base.AutoCompletionStrategyBase;
import com.melnevo.core.authenticate.base.NamedServer;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/** Suggests Crowd user names starting with the input. */
public class CrowdUserAutoCompletionStrategy extends AutoCompletionStrategyBase<CrowdServerDescription> {

	/** Constructor. */
	public CrowdUserAutoCompletionStrategy(NamedServer<CrowdServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getSuggestions(String currentInput, int limit) throws AuthenticationToolServiceException {
		// The lookup result is copied into a fresh ArrayList, giving the caller a mutable list of
		// its own.
		return new ArrayList<>(CrowdUtils.listUserNamesWithPrefix(getServer(), currentInput, limit));
	}
}
