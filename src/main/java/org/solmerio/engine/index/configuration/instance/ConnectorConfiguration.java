package org.solmerio.engine.index.configuration.instance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The configuration of a connector in a project: the connector type and the
 * option values by option name.
 */
public class ConnectorConfiguration implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The option holding the identifier of repository connectors. */
	private static final String IDENTIFIER_OPTION = "Repository identifier";

	/** The connector type (name of the connector descriptor). */
	private final String type;

	/** The option values by option name. */
	private final Map<String, String> options = new LinkedHashMap<>();

	/** Constructor. */
	public ConnectorConfiguration(String type) {
		this.type = type;
	}

	/** Returns the connector type. */
	public String getType() {
		return type;
	}

	/** Returns the identifier of the connector (the repository identifier; null if not set). */
	public String getIdentifier() {
		// Only the option named "Repository identifier" counts. Connectors that never set it
		// return null here.
		return options.get(IDENTIFIER_OPTION);
	}

	/** Returns the names of the options set. */
	public List<String> getOptionNames() {
		// Returns a copy in first-insertion order, so changing the list does not touch the
		// options. Setting an existing option again keeps its position.
		return new ArrayList<>(options.keySet());
	}

	/** Returns the value of the option (null if not set). */
	public String getOptionValue(String optionName) {
		return options.get(optionName);
	}

	/** Sets the value of the option. */
	public void setOptionValue(String optionName, String value) {
		options.put(optionName, value);
	}
}
