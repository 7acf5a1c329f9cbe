package org.solmerio.engine.abap.extractor;

import org.solmerio.engine.abap.util.JcoDestinationDataProviderBase;

/** Implementation of JcoDestinationDataProviderBase */
public class SolmerioJcoDestinationDataProvider extends JcoDestinationDataProviderBase {

	/** Set parameters probiding a direct connection to an application server */
	public SolmerioJcoDestinationDataProvider(String asHost, String sysNr, String client, String user, String passwd) {
		// A direct connection addresses one application server by host and system number. No
		// message-server properties are set.
		setProperty("jco.client.sysnr", sysNr);
		setProperty("jco.client.ashost", asHost);

		// Client, user and password are needed by both kinds of connection.
		setLogonParameters(client, passwd, user);
	}

	/** Set parameters providing a logon balancing connection via a message server */
	public SolmerioJcoDestinationDataProvider(String sysId, String group, String host, String port, String client,
			String user, String passwd) {
		// Logon balancing goes through the message server host and service. The system ID and
		// logon group select the target servers.
		setProperty("jco.client.group", group);
		setProperty("jco.client.mshost", host);
		setProperty("jco.client.msserv", port);
		setProperty("jco.client.r3name", sysId);

		setLogonParameters(client, passwd, user);
	}

	/** Sets the logon parameters supported by both cases */
	private void setLogonParameters(String client, String passwd, String user) {
		setProperty("jco.client.client", client);
		setProperty("jco.client.passwd", passwd);
		setProperty("jco.client.user", user);
	}

}
