package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Base class for indices storing {@link IOption}s. Keys are made of the option
 * category (e.g. "server", a user or project name) and the full option name
 * (see {@link OptionRegistryBase}).
 */
public abstract class OptionIndexBase extends SerializationBasedValueIndexBase<IOption> {

	/** Separator between category and option name in keys. */
	/* package */ static final String CATEGORY_SEPARATOR = "::";

	/** Constructor. */
	protected OptionIndexBase(IStore store) {
		super(store);
	}

	/** Creates the key for the given category and full option name. */
	/* package */ static String createKey(String category, String fullOptionName) {
		// Neither part is escaped: "server" and "ldap/corp" give "server::ldap/corp". Prefix scans
		// on "category::" depend on this layout.
		return category + CATEGORY_SEPARATOR + fullOptionName;
	}
}
