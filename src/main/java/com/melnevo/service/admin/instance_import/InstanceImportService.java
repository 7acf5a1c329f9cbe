/*
 * Serves the admin-only instance import endpoint and sends each request to a handler based on its
 * target. All handlers share one persistent state machine, the progress state stored in the global
 * InstanceImportIndex. The PUT handler for credentials validates and stores the credentials and
 * moves UNCONFIGURED to CREDENTIALS_PRESENT. The fetch handlers check the current state, schedule
 * a trigger job on the WorkerIndex and mark the state as scheduled. The triggers later move the
 * state on to started and finished, and the disconnect handler clears the whole index. The GET
 * targets only read the stored credentials, progress or project states.
 */
package com.melnevo.service.admin.instance_import;

import com.melnevo.index.admin.instance_import.EInstanceImportState;
import com.melnevo.index.admin.instance_import.InstanceImportCredentials;
import com.melnevo.index.admin.instance_import.InstanceImportIndex;
import com.melnevo.index.admin.instance_import.InstanceImportProgress;
import com.melnevo.index.admin.instance_import.ProjectImportState;

import java.util.Arrays;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.client.ServerDetails;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.client.ServiceClient;
import org.solmerio.engine.service.shared.data.ERole;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;

@ASolmeRioService(id = "instance-import/", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@AMelnevoServiceCriticalEvent(method = EHttpMethod.POST, message = "Instance import event")
@ASolmeRioServiceDoc(description = "This service implements a process for importing settings from another melnevo instance. The import process follows a fixed set of steps: "
		+ "First, credentials for the source instance must be stored (PUT credentials), "
		+ "second, global information must be imported (POST fetch-global),"
		+ "third, project information can be imported (POST fetch project), "
		+ "and finally, the stored credentials should be cleared (POST disconnect).")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Target: \"credentials\"; Stores the given credentials for the following instance-import commands."
				+ " The credentials must be given as InstanceImportCredentials Object in the Query data.", returnValue = "Success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, description = "Target: \"credentials\"; Removes the stored credentials.", returnValue = "Success"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Target: \"credentials\"; Returns the stored credentials.\n"
				+ "Target: \"progress\"; Returns the current progress state in this instance-import process.\n"
				+ "Target: \"projects\"; Returns the import state of all projects known on the source instance.", returnValue = "The queried information."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Target: \"fetch-global\"; Starts fetching global data from the source instance.\n"
				+ "Target: \"fetch project\"; Starts fetching project data from the source instance. The list of project names that should be fetched must be given in the POST data (comma-separated).\n"
				+ "Target: \"disconnect\"; Deletes all information stored about this instance-import process.", returnValue = "Success.")
})
public class InstanceImportService extends SolmeRioServiceBase {

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The admin check runs before target dispatch, so it applies to every target, including
		// read-only ones.
		getPermissions().checkAdmin();

		switch (query.getTarget()) {
		case "credentials":
			return processCredentials(query);
		case "progress":
			return processProgress(query);
		case "projects":
			return processProjects(query);
		case "fetch-global":
			return processFetchGlobal(query);
		case "fetch-projects":
			return processFetchProjects(query);
		case "disconnect":
			return disconnectFromSourceInstance(query);
		default:
			return null;
		}
	}

	/** Process "fetch-global" target */
	private HttpResult processFetchGlobal(HttpQuery query)
			throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		// Global data can be fetched again after an earlier global or project import has finished,
		// but not while a job is scheduled or started, because those states are not in this list.
		expectState(EInstanceImportState.CREDENTIALS_PRESENT, EInstanceImportState.GLOBAL_IMPORT_FINISHED,
				EInstanceImportState.PROJECT_IMPORT_FINISHED);

		// The job is scheduled first and the state is set second. The trigger's first step
		// requires GLOBAL_IMPORT_SCHEDULED, and any other state makes it throw.
		scheduleTrigger(GlobalDataImportTrigger.class);
		setState(EInstanceImportState.GLOBAL_IMPORT_SCHEDULED);
		return SUCCESS;
	}

	/** Process "fetch-projects" target */
	private HttpResult processFetchProjects(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.POST);
		// Project import needs a finished global import. For example, a request made in
		// CREDENTIALS_PRESENT is rejected with a BadRequestException.
		expectState(EInstanceImportState.GLOBAL_IMPORT_FINISHED, EInstanceImportState.PROJECT_IMPORT_FINISHED);

		String postData = HttpRequestUtils.cleanHTTPPostContent(query.getContent());
		// The names are used exactly as split, with no trimming. For example, "alpha, beta" yields
		// "alpha" and " beta", and each name is stored as its own project state.
		String[] projects = postData.split(",");

		if (projects != null) {
			for (String project : projects) {
				// Marking a project SCHEDULED_FOR_IMPORT is what makes ProjectDataImportTrigger
				// pick it up. That trigger imports only projects in this state.
				openInstanceImportIndex().setProjectState(
						new ProjectImportState(project, ProjectImportState.EProjectImportState.SCHEDULED_FOR_IMPORT));
			}
		}

		scheduleTrigger(ProjectDataImportTrigger.class);
		setState(EInstanceImportState.PROJECT_IMPORT_SCHEDULED);
		return SUCCESS;
	}

	/** Process "disconnect" target */
	private HttpResult disconnectFromSourceInstance(HttpQuery query)
			throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.POST);
		// Disconnect is allowed from any configured state, including the scheduled and started
		// states.
		expectOtherStateThan(EInstanceImportState.UNCONFIGURED);

		openInstanceImportIndex().clearIndex();
		return SUCCESS;
	}

	/** Schedule given trigger for immediate execution */
	private void scheduleTrigger(Class<? extends PrivilegedTriggerBase> triggerClass) throws StorageException {
		// Wraps the trigger class in a job with the name shown and no commit descriptor, then
		// hands it to the global WorkerIndex as an external job.
		JobDescriptor job = new JobDescriptor("##maintenance##", triggerClass, (CommitDescriptor) null);
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		workerIndex.scheduleExternalJob(job);
	}

	/** Check that the current state is one of the given ones */
	private void expectState(EInstanceImportState ... expectedStates)
			throws StorageException, BadRequestException {
		// Matches the current state against the list. The message names both the allowed states
		// and the actual state.
		if (!Arrays.asList(expectedStates).contains(currentState())) {
			throw new BadRequestException(
					"Expected to be in states " + Arrays.toString(expectedStates) + ", but was in state " + currentState());
		}
	}

	/** Check that the current state is different from the given one */
	private void expectOtherStateThan(EInstanceImportState notExpectedState)
			throws StorageException, BadRequestException {
		if (currentState() == notExpectedState) {
			throw new BadRequestException(
					"Expected to be not in state " + notExpectedState + ", but was in state " + currentState());
		}
	}

	/** Process "credentials" target */
	private HttpResult processCredentials(HttpQuery query)
			throws StorageException, ServiceException {

		switch (query.getMethod()) {
		case GET:
			// Returns the stored credentials without the token. If no credentials are stored, null
			// is passed to serialization.
			return serializeObjectToHttp(
					openInstanceImportIndex().getCredentials()
							.map(InstanceImportCredentials::getWithoutToken).orElse(null),
					query);
		case DELETE:
			// Removes only the credentials and leaves the progress state unchanged. A trigger that
			// runs afterwards throws a StorageException because it finds no credentials.
			openInstanceImportIndex().clearCredentials();
			return SUCCESS;
		case PUT:
			try {
				// Both accepted and rejected credentials produce a plain-text result: either
				// "success" or the reason for the rejection. Communication failures become plain
				// text too, through the catch below.
				return new HttpResult(EMimeType.PLAIN, validateAndStoreCredentials(query));
			} catch (ServiceCallException e) {
				// communication problems are reported as plain text result instead of an error
				return new HttpResult(EMimeType.PLAIN, "Could not communicate with remote server: " + e.getMessage());
			}
		default:
			throw new MethodNotSupportedException(query);
		}
	}

	/**
	 * Validate given credentials against source instance and
	 * store them if they are ok.
	 *
	 * @return "success" if ok, otherwise error message
	 */
	private String validateAndStoreCredentials(HttpQuery query)
			throws StorageException, ServiceException, ServiceCallException {
		InstanceImportCredentials credentials =
				parseObjectFromHttp(query, InstanceImportCredentials.class);

		ServiceClient client = new ServiceClient();
		ServerDetails serverDetails = credentials.toServerDetails();

		// Checks run in this order: connection, current user, admin group. The credentials are
		// stored only after all three pass.
		if (!client.canConnect(serverDetails)) {
			return "Can not connect to server " + credentials.getMelnevoUrl() + "! Invalid URL or account info?";
		}

		User user = client.getCurrentUser(serverDetails);

		if (user == null) {
			return "User not found!";
		}
		if (!userIsAdmin(user, client, serverDetails)) {
			return "User is not in an administration group!";
		}

		openInstanceImportIndex().setCredentials(credentials);
		// The state advances only from UNCONFIGURED. Replacing the credentials in a later state
		// keeps the current import progress.
		if (currentState() == EInstanceImportState.UNCONFIGURED) {
			setState(EInstanceImportState.CREDENTIALS_PRESENT);
		}

		return "success";
	}

	/** Set "import progress" state */
	private void setState(EInstanceImportState to) throws StorageException {
		openInstanceImportIndex().setImportProgress(
				new InstanceImportProgress(to));
	}

	/** Retrieve "import progress" state */
	private EInstanceImportState currentState()
			throws StorageException {
		// Reads the state from the index on every call with no caching. expectState may therefore
		// read it twice for one check.
		return
				openInstanceImportIndex().getImportProgress().getState();
	}

	/** Check if given {@link User} is in a group with ADMIN role on given {@link ServerDetails}. */
	private static boolean userIsAdmin(User user, ServiceClient client, ServerDetails serverDetails)
			throws ServiceCallException {
		// Returns true at the first group that has the ADMIN role. Groups the source returns as
		// null are skipped, and a user with no groups gets false.
		for (String groupId : user.getGroupIds()) {
			UserGroup group = client.getUserGroup(groupId,
					serverDetails);
			if (group != null && group.getRole() == ERole.ADMIN) {
				return true;
			}
		}
		return false;
	}

	/** Process "progress" target */
	private HttpResult processProgress(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		return serializeObjectToHttp(
				openInstanceImportIndex().getImportProgress(), query);
	}

	/** Process "projects" target */
	private HttpResult processProjects(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);

		return serializeObjectToHttp(
				openInstanceImportIndex().getProjectStates(), query);
	}

	/** Open the {@link InstanceImportIndex} */
	private InstanceImportIndex openInstanceImportIndex()
			throws StorageException {
		return openGlobalIndex(InstanceImportIndex.class, null);
	}
}
