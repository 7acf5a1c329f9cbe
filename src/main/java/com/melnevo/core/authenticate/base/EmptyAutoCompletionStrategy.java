package com.melnevo.core.authenticate.base;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/** Auto-completion for tools that cannot be searched: never suggests anything. */
public class EmptyAutoCompletionStrategy<ServerDescription extends ServerDescriptionBase>
		extends AutoCompletionStrategyBase<ServerDescription> {

	/** Constructor. */
	public EmptyAutoCompletionStrategy(NamedServer<ServerDescription> server, ILogger logger) {
		super(server, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> getSuggestions(String currentInput, int limit) {
		// A new list is returned on every call, so callers may change it without affecting later
		// calls.
		return new ArrayList<>();
	}
}
