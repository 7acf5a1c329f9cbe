package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionRegistryBase;

/** Registry of the options that can be set per project; their category is the project name. */
public class ProjectOptionRegistry extends OptionRegistryBase {

	/** The singleton instance. */
	private static final ProjectOptionRegistry INSTANCE = new ProjectOptionRegistry();

	/** Returns the singleton instance. */
	public static ProjectOptionRegistry getInstance() {
		// Every caller gets the same instance, which is created when the class is initialized.
		return INSTANCE;
	}
}
