package org.solmerio.engine.index.option;

import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;

/** Registry of the server (instance-wide) options, stored in category {@value #SERVER_CATEGORY}. */
public class ServerOptionRegistry extends OptionRegistryBase {

	/** The category of server options. */
	private static final String SERVER_CATEGORY = "server";

	/** The singleton instance. */
	private static final ServerOptionRegistry INSTANCE = new ServerOptionRegistry();

	/** Returns the singleton instance. */
	public static ServerOptionRegistry getInstance() {
		// There is one shared registry, so options registered anywhere are visible to every
		// reader.
		return INSTANCE;
	}

	/** Returns the server option with the given name (default if not stored). */
	public <T extends IOption> T getServerOption(String name, Class<T> optionClass, ServerOptionIndex index)
			throws StorageException {
		// There is no selector here, so for a name registered as a multi option this returns null
		// rather than a default.
		return getOption(SERVER_CATEGORY, name, null, optionClass, index);
	}

	/** Returns the instance of a server multi option with the given selector (default if not stored). */
	public <T extends IOption> T getServerMultiOption(String name, String selector, Class<T> optionClass,
			ServerOptionIndex index) throws StorageException {
		return getOption(SERVER_CATEGORY, name, selector, optionClass, index);
	}

	/**
	 * Returns the stored instances of the server option with the given name,
	 * keyed by "" (no selector) or "/" plus selector.
	 */
	public Map<String, IOption> getServerOptions(String name, ServerOptionIndex index) throws StorageException {
		// Unlike getOptions, no defaults are added. An option that was never stored yields an
		// empty map.
		return getOptionInstances(SERVER_CATEGORY, name, index);
	}
}
