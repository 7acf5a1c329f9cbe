package com.melnevo.service.admin.instance_import;

import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.client.ServiceClientUtils;
import org.solmerio.lib.commons.collections.Pair;

/** Client for the remote instance an import is taken from: downloads its global and project backups. */
public class InstanceImportClient extends ServiceClient {

	/** The backup download service. */
	private static final String BACKUP_SERVICE = "melnevo-backup.zip";

	/** Returns the backup of the global data of the remote instance (null if not found). */
	public byte[] loadGlobalBackup(ServerDetails server) throws ServiceCallException {
		// The parameter matches the download service; include-global alone requests global data
		// with no projects.
		return ServiceClientUtils.simpleGetCall(BACKUP_SERVICE, byte[].class, null, server,
				new Pair<>("include-global", true));
	}

	/** Returns the backup of the project of the remote instance (null if not found). */
	public byte[] loadProjectBackup(String projectName, ServerDetails server) throws ServiceCallException {
		// One project per call and no global data, so the remote side names the download after
		// that project.
		return ServiceClientUtils.simpleGetCall(BACKUP_SERVICE, byte[].class, null, server,
				new Pair<>("include-project", projectName));
	}
}
