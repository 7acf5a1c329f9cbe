package com.melnevo.core.authenticate.base;

import java.util.Optional;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.EAuthenticationTool;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for server descriptions present in all cores.
 */
public abstract class ServerDescriptionBase implements IOption {
	/** Serializable id. */
	private static final long serialVersionUID = 1L;

	public abstract EAuthenticationTool getAuthenticationTool();

	/** Returns true iff a single value of the description is not set. */
	public abstract boolean isEmpty();

	/**
	 * Returns an option describing one or more user servers. The string must follow the MultiServer Option format like
	 * {authenticationTool}:{serverName}
	 */
	protected Optional<String> getUserServerOption() {
		return Optional.empty();
	}

	/* Parses pairs of authentication tools and server names from the user server option. */
	public PairList<EAuthenticationTool, String> getUserDelegateServers() {
		PairList<EAuthenticationTool, String> delegates = new PairList<>();
		// A missing option and an empty option both mean no delegate servers.
		String userServerOption = getUserServerOption().orElse("");
		if (StringUtils.isEmpty(userServerOption)) {
			return delegates;
		}

		// Format is a comma-separated list such as "tfs:serverA, github:serverB", giving two
		// pairs; the split at the first colon only keeps colons inside server names.
		String[] authenticatorParts = userServerOption.split(",");
		for (String authenticatorString : authenticatorParts) {
			String[] parts = authenticatorString.trim().split(":", 2);
			// An entry without a colon has no second part, so it is skipped; validate
			// rejects an option with no colon at all, but not each entry.
			if (parts.length < 2) {
				continue;
			}
			EAuthenticationTool tool = EnumUtils.valueOfIgnoreCase(EAuthenticationTool.class, parts[0]);
			delegates.add(tool, parts[1]);
		}

		return delegates;
	}

	/**
	 * @return the option name for the servers of the given authentication tool.
	 */
	public static String getOptionName(EAuthenticationTool authenticationTool) {
		// For example, a tool named TFS gives "auth.tfs.server".
		return "auth." + authenticationTool.name().toLowerCase() + ".server";
	}

	@Override
	public String validate() {
		String userServer = getUserServerOption().orElse("");
		if (StringUtils.isEmpty(userServer)) {
			return null;
		}

		// Only the presence of at least one colon is checked, not every comma-separated entry.
		if (!userServer.contains(":")) {
			return "User server must have format <servertype>:<servername>";
		}

		return null;
	}

	/** Returns the {@link NamedServer} with the given name or <code>null</code>. */
	public static <ServerDescription extends ServerDescriptionBase> NamedServer<ServerDescription> getServer(
			ServerOptionIndex optionIndex, EAuthenticationTool authenticationTool,
			Class<ServerDescription> descriptionClass, String serverName) throws StorageException {
		ServerDescription serverDescription = ServerOptionRegistry.getInstance()
				.getServerMultiOption(getOptionName(authenticationTool), serverName, descriptionClass, optionIndex);

		// An empty description is treated as an unconfigured server name, so callers must handle
		// null.
		if (serverDescription.isEmpty()) {
			return null;
		}
		return new NamedServer<>(serverName, serverDescription);
	}
}
