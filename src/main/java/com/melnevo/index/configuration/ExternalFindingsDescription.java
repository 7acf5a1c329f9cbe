package com.melnevo.index.configuration;

import eu.galriro.check.framework.core.EFindingEnablement;

/** Describes a finding type of an external analysis tool. Read from JSON files. */
public class ExternalFindingsDescription {

	/** The unique type id of the finding, as reported by the tool. */
	private String typeId;

	/** The readable name. */
	private String name;

	/** The description. */
	private String description;

	/** The default enablement. */
	private EFindingEnablement enablement = EFindingEnablement.YELLOW;

	/** Returns the type id. */
	public String getTypeId() {
		return typeId;
	}

	/** Returns the readable name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the default enablement. */
	public EFindingEnablement getEnablement() {
		// The initializer gives YELLOW, while the other fields start as null. A reader that sets
		// no value leaves these defaults.
		return enablement;
	}
}
