package org.solmerio.engine.index.option;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Registry of the options of one kind (e.g. server, user or project options).
 * Options are stored per category (e.g. "server", a user name or a project)
 * under their full name. For multi options the full name is the option name
 * followed by {@value #SELECTOR_SEPARATOR} and a selector; each selector
 * denotes one instance of the option.
 */
public abstract class OptionRegistryBase {

	/** Separator between option name and selector. */
	private static final String SELECTOR_SEPARATOR = "/";

	/** The registered descriptors by option name. */
	private final Map<String, OptionDescriptor> descriptors = new LinkedHashMap<>();

	/** Registers an option. */
	public synchronized void registerOptionDescriptor(String name, String description,
			Class<? extends IOption> optionClass, boolean multiOption, boolean hidden) {
		// Names may not contain "/" because names and selectors are split at the first "/".
		// Selectors may still contain further slashes.
		CCSMAssert.isFalse(name.contains(SELECTOR_SEPARATOR), "Option names may not contain " + SELECTOR_SEPARATOR);
		// Registering a name again replaces its descriptor but keeps its first position in
		// registration order.
		descriptors.put(name, new OptionDescriptor(name, description, optionClass, multiOption, hidden));
	}

	/** Returns the descriptor of the option with the given name or null. */
	public synchronized OptionDescriptor getOptionDescriptor(String name) {
		return descriptors.get(name);
	}

	/** Returns all descriptors in registration order. */
	public synchronized List<OptionDescriptor> getOptionDescriptors() {
		// This returns a copy, so callers can iterate without holding the lock.
		return new ArrayList<>(descriptors.values());
	}

	/**
	 * Splits a full option name into option name and selector (null if there is
	 * none), e.g. "ldap/corp" into ("ldap", "corp").
	 */
	public static Pair<String, String> extractOptionNameAndSelector(String fullOptionName) {
		// Only the first separator splits, e.g. "a/b/c" gives ("a", "b/c").
		int index = fullOptionName.indexOf(SELECTOR_SEPARATOR);
		if (index < 0) {
			return new Pair<>(fullOptionName, null);
		}
		return new Pair<>(fullOptionName.substring(0, index), fullOptionName.substring(index + 1));
	}

	/** Creates the full option name from name and selector (may be null). */
	private static String createFullName(String name, String selector) {
		if (selector == null) {
			return name;
		}
		return name + SELECTOR_SEPARATOR + selector;
	}

	/**
	 * Returns the stored option or a default instance if none is stored. For
	 * multi options without selector, null is returned.
	 */
	public <T extends IOption> T getOption(String category, String name, String selector, Class<T> optionClass,
			OptionIndexBase index) throws StorageException {
		OptionDescriptor descriptor = getOptionDescriptor(name);
		// Unregistered names are read like single options. A multi option without selector has no
		// single instance, so null is returned instead of a default.
		if (descriptor != null && descriptor.isMultiOption() && selector == null) {
			return null;
		}
		IOption option = index.getValue(OptionIndexBase.createKey(category, createFullName(name, selector)));
		if (option == null) {
			return createDefault(optionClass);
		}
		// Throws ClassCastException if the stored value is not of the requested class.
		return optionClass.cast(option);
	}

	/** Creates an option with default values. */
	private static <T extends IOption> T createDefault(Class<T> optionClass) throws StorageException {
		try {
			// Option classes need a public no-argument constructor. Their field initializers
			// define the default values.
			return optionClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Cannot create default for option class " + optionClass.getName(), e);
		}
	}

	/**
	 * Returns the options of the category by full option name: all stored
	 * options plus defaults for registered single options that are not stored.
	 */
	public Map<String, IOption> getOptions(String category, OptionIndexBase index) throws StorageException {
		Map<String, IOption> result = new HashMap<>();
		// Defaults go in first so that stored values overwrite them. Multi options get no default
		// entry.
		for (OptionDescriptor descriptor : getOptionDescriptors()) {
			if (!descriptor.isMultiOption()) {
				result.put(descriptor.getName(), createDefault(descriptor.getOptionClass()));
			}
		}
		// The prefix is "category::", so the keys in the result are full option names such as
		// "ldap/corp".
		String prefix = OptionIndexBase.createKey(category, "");
		PairList<String, IOption> entries = index.getEntriesStartingWith(prefix);
		for (int i = 0; i < entries.size(); ++i) {
			result.put(entries.getFirst(i).substring(prefix.length()), entries.getSecond(i));
		}
		return result;
	}

	/**
	 * Returns the stored instances of the option with the given name. Keys are
	 * the empty string for the instance without selector and
	 * {@value #SELECTOR_SEPARATOR} plus selector otherwise.
	 */
	protected Map<String, IOption> getOptionInstances(String category, String name, OptionIndexBase index)
			throws StorageException {
		String prefix = OptionIndexBase.createKey(category, name);
		Map<String, IOption> result = new HashMap<>();
		PairList<String, IOption> entries = index.getEntriesStartingWith(prefix);
		for (int i = 0; i < entries.size(); ++i) {
			String rest = entries.getFirst(i).substring(prefix.length());
			// A prefix scan for "ldap" also finds longer names such as "ldapx". Only the exact
			// name and name plus "/" are kept.
			if (rest.isEmpty() || rest.startsWith(SELECTOR_SEPARATOR)) {
				result.put(rest, entries.getSecond(i));
			}
		}
		return result;
	}

	/** Stores an option. */
	public void putOption(String category, String name, String selector, IOption option, OptionIndexBase index)
			throws StorageException {
		// A null selector addresses the single instance. Putting under an existing key replaces
		// the stored option.
		index.setValue(OptionIndexBase.createKey(category, createFullName(name, selector)), option);
	}

	/** Removes an option. */
	public void removeOption(String category, String name, String selector, OptionIndexBase index)
			throws StorageException {
		index.removeValue(OptionIndexBase.createKey(category, createFullName(name, selector)));
	}
}
