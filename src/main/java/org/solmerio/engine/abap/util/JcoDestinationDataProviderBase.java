package org.solmerio.engine.abap.util;

import com.sap.conn.jco.ext.DestinationDataProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Base class of the providers of JCo destination properties. Properties may be set for a named destination or for
 * all destinations (defaults, overridden by the destination's own properties).
 */
public abstract class JcoDestinationDataProviderBase implements DestinationDataProvider {

	/** Properties used for all destinations. */
	private final Properties defaultProperties = new Properties();

	/** Properties by destination name. */
	private final Map<String, Properties> destinationProperties = new HashMap<>();

	/** Sets a property for all destinations; a null value removes it. */
	protected synchronized void setProperty(String key, String value) {
		set(defaultProperties, key, value);
	}

	/** Sets a property of the named destination; a null value removes it. */
	protected synchronized void setProperty(String destinationName, String key, String value) {
		set(destinationProperties.computeIfAbsent(destinationName, name -> new Properties()), key, value);
	}

	/** Returns the properties of the destination or null if none are known. */
	@Override
	public synchronized Properties getDestinationProperties(String destinationName) {
		// Returns null only if the destination has no properties of its own and no defaults are
		// set.
		Properties own = destinationProperties.get(destinationName);
		if (own == null && defaultProperties.isEmpty()) {
			return null;
		}
		// Builds a fresh object on each call, so changes by the caller never reach the stored
		// properties.
		Properties properties = new Properties();
		properties.putAll(defaultProperties);
		if (own != null) {
			// Added after the defaults so that the destination's own values override them.
			properties.putAll(own);
		}
		return properties;
	}

	/** Sets or removes a property. */
	private static void set(Properties properties, String key, String value) {
		// Properties is a Hashtable, which rejects null values, so null is turned into a removal.
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
	}
}
