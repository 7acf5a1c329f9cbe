package com.melnevo.index.repository.sap.abapsystem;

import com.sap.conn.jco.ext.Environment;

import org.solmerio.engine.abap.util.JcoDestinationDataProviderBase;

/**
 * Contains destination configuration data for all ABAP destinations used in
 * Melnevo.
 */
public class MelnevoJcoDestinationDataProvider extends JcoDestinationDataProviderBase {

	/** An instance of this class. */
	private static MelnevoJcoDestinationDataProvider instance;

	private MelnevoJcoDestinationDataProvider() {
		// This constructor is only to prevent external
		// instantiation.
	}

	/** Get the instance of this class. */
	public static MelnevoJcoDestinationDataProvider getInstance() {
		if (instance == null) {
			instance = new MelnevoJcoDestinationDataProvider();
			// The provider is registered with JCo only once, on first creation, because later
			// calls return the same instance. The check and the registration are not synchronized,
			// so concurrent first calls could create and register two instances.
			Environment.registerDestinationDataProvider(instance);
		}
		return instance;
	}

	/**
	 * Sets the ABAP system's properties in the given destination
	 * representation.
	 */
	public void setPropertiesFromSystemDescription(String configurationId, AbapSystemDescription systemDescription) {
		// A direct connection needs only the system number and application server host. Otherwise
		// the connection goes through a message server and needs the system name, logon group,
		// message server host and service. The other kind's properties are removed (a null value removes them).
		if (systemDescription.isDirectConnection()) {
			setProperty(configurationId, "jco.client.sysnr", systemDescription.jcoSysnr);
			setProperty(configurationId, "jco.client.ashost", systemDescription.jcoAshost);
			for (String key : new String[] { "r3name", "group", "mshost", "msserv" }) {
				setProperty(configurationId, "jco.client." + key, null);
			}
		} else {
			setProperty(configurationId, "jco.client.sysnr", null);
			setProperty(configurationId, "jco.client.ashost", null);
			setProperty(configurationId, "jco.client.r3name", systemDescription.jcoR3Name);
			setProperty(configurationId, "jco.client.group", systemDescription.jcoGroup);
			setProperty(configurationId, "jco.client.mshost", systemDescription.jcoMshost);
			setProperty(configurationId, "jco.client.msserv", systemDescription.jcoMsserv);
		}
		// These properties are set for both connection kinds.
		setProperty(configurationId, "jco.client.saprouter", systemDescription.jcoSaprouter);
		setProperty(configurationId, "jco.client.client", systemDescription.jcoClient);
		setProperty(configurationId, "jco.client.passwd", systemDescription.jcoPasswd);
		setProperty(configurationId, "jco.client.user", systemDescription.jcoUser);
	}

}
