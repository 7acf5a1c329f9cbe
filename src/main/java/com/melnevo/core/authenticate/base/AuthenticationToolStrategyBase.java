package com.melnevo.core.authenticate.base;

import org.solmerio.lib.commons.logging.ILogger;

/** Base class of all strategies that work on one server of an authentication tool. */
public abstract class AuthenticationToolStrategyBase<ServerDescription extends ServerDescriptionBase> {

	/** The server the strategy works on. */
	private final NamedServer<ServerDescription> server;

	/** The logger. */
	private final ILogger logger;

	/** Constructor. */
	public AuthenticationToolStrategyBase(NamedServer<ServerDescription> server, ILogger logger) {
		// Neither value is checked for null here; subclasses reach both only through the getters
		// below.
		this.server = server;
		this.logger = logger;
	}

	/** Returns the server the strategy works on. */
	protected NamedServer<ServerDescription> getServer() {
		return server;
	}

	/** Returns the logger. */
	protected ILogger getLogger() {
		return logger;
	}
}
