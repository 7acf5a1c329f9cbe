/*
 * Fetches the custom fields that an issue tracker offers for a connector configuration sent in a
 * PUT body. process checks admin rights and parses the configuration. It then loads the connector
 * with the global server options and, if it is a bug-tracker connector, asks it for its custom
 * fields. Every outcome, including failures and wrong methods, is returned as a serialized
 * IssueCustomFieldResult rather than as an HTTP error.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.BugTrackerException;
import com.melnevo.index.issues.IssueCustomFieldResult;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides access to the custom fields defined for a given issue tracker
 * connector.
 */
@ASolmeRioService(id = "issue-custom-fields", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Provides access to the custom fields provided by issue trackers.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "IssueCustomFieldResult", description = "Returns the list of all available custom fields")
public class IssueCustomFieldService extends SolmeRioServiceBase {

	/** Error message text. */
	private static final String ERROR_MESSAGE = "Error while fetching custom fields from issue tracker";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) {
		// Other methods still get a normal serialized result that carries only the message; for
		// example, a GET yields "Method not supported: GET".
		if (query.getMethod() != EHttpMethod.PUT) {
			return serializeObjectToHttp(new IssueCustomFieldResult("Method not supported: " + query.getMethod().name()),
					query);
		}

		try {
			// process declares no checked exceptions, so any checked exception thrown from here
			// on, including by this permission check, must be one of the caught types and ends as
			// an error result.
			getPermissions().checkAdminProjects();

			ConnectorConfiguration connectorConfiguration = parseObjectFromHttp(query, ConnectorConfiguration.class);
			ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class, null);
			ConnectorDescriptorBase connector = ConnectorUtils.loadConnector(connectorConfiguration, serverOptionIndex,
					null);
			// Only bug-tracker connectors can list custom fields; any other descriptor type is
			// reported by name in the result message.
			if (!(connector instanceof BugTrackerConnectorDescriptorBase)) {
				return serializeObjectToHttp(new IssueCustomFieldResult("Service called with invalid connector descriptor: "
						+ connector.getName()), query);
			}
			return serializeObjectToHttp(new IssueCustomFieldResult(
					((BugTrackerConnectorDescriptorBase) connector).fetchCustomFields()), query);
		} catch (ProjectConfigurationException | StorageException | ServiceException | IOException
				| URISyntaxException | BugTrackerException e) {
			// The full exception goes to the log, while the caller sees only the fixed message, a
			// colon, a line break and the exception's own message.
			getLogger().error(ERROR_MESSAGE, e);
			return serializeObjectToHttp(new IssueCustomFieldResult(ERROR_MESSAGE + ":\n" + e.getMessage()), query);
		}
	}
}
