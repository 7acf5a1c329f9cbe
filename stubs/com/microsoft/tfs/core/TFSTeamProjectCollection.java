// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.httpclient.Credentials;

import java.net.URI;

/**
 * Stand-in for the TFS SDK's TFSTeamProjectCollection: a project collection with its version
 * control and work item clients, served from a local folder (layout: {@link TFSConnection}).
 */
public class TFSTeamProjectCollection extends TFSConnection {

	/** The server holding the collection. */
	private final TFSConnection configurationServer;

	/** The version control client, created on first use. */
	private VersionControlClient versionControlClient;

	/** The work item client, created on first use. */
	private WorkItemClient workItemClient;

	/** Opens the collection; the advisor is not consulted because the stand-in talks no HTTP. */
	public TFSTeamProjectCollection(URI serverURI, Credentials credentials, DefaultConnectionAdvisor advisor) {
		super(serverURI, credentials);
		// The SDK's configuration server sits above the collection; this stub reuses the
		// collection's URI.
		configurationServer = new TFSConnection(serverURI, credentials);
	}

	/** Returns the server holding the collection. */
	public TFSConnection getConfigurationServer() {
		return configurationServer;
	}

	/** Returns the version control client. */
	public synchronized VersionControlClient getVersionControlClient() {
		if (versionControlClient == null) {
			versionControlClient = new VersionControlClient(this);
		}
		return versionControlClient;
	}

	/** Returns the work item client. */
	public synchronized WorkItemClient getWorkItemClient() {
		if (workItemClient == null) {
			workItemClient = new WorkItemClient(this);
		}
		return workItemClient;
	}
}
