package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Base class of named configuration objects that carry options (name to string value). */
public abstract class NamedConfigurableObjectBase implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private final String name;

	/** The option values by option name, in insertion order. */
	private final Map<String, String> options = new LinkedHashMap<>();

	/** Constructor. */
	protected NamedConfigurableObjectBase(String name) {
		this.name = name;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the names of the options set. */
	public List<String> getOptionNames() {
		// Returns a copy in first-insertion order. Setting an existing option again keeps its
		// original position.
		return new ArrayList<>(options.keySet());
	}

	/** Returns the value of the option (null if not set). */
	public String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the option. */
	public void setOptionValue(String optionName, String value) {
		// Overwrites any earlier value. A null value is stored, so the name stays listed while
		// getOptionValue returns null.
		options.put(optionName, value);
	}
}
