package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/** Registry of the options that can be set per user; their category is the user name. */
public class UserOptionRegistry extends OptionRegistryBase {

	/** The singleton instance. */
	private static final UserOptionRegistry INSTANCE = new UserOptionRegistry();

	/** Returns the singleton instance. */
	public static UserOptionRegistry getInstance() {
		// Every caller gets the same instance, which is created when the class is initialized.
		return INSTANCE;
	}
}
