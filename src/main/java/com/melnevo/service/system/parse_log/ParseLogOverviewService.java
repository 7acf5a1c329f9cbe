/*
 * Builds, for each project the caller can see, a flag telling whether its parse log holds any
 * entries, and returns that list serialized over HTTP. The single method checks the system status,
 * then opens the global project index to resolve names to projects. For each project it wraps that
 * project's partition of the root storage system in a schema-aware storage system and opens the
 * project's parse-log index there. It then asks that index whether it has entries. Each returned
 * entry keeps the name exactly as the visible-project list gave it, which may be an alias.
 */
package com.melnevo.service.system.parse_log;

import com.melnevo.index.parse_log.ParseLogIndex;

import java.util.ArrayList;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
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
 * Service that provides the information for every project if there have been
 * any scanner or parser problems. Only cares about whether there have been any
 * problems in the whole project and not what exactly the problems are.
 *
 */
@ASolmeRioService(id = ParseLogOverviewService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that provides the information for every project if there have been any scanner or parser problems.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Returns a list with ParseLogOverviewEntry objects.", description = "List of every projects with a boolean, that signals if there have been problems.")
public class ParseLogOverviewService extends SolmeRioServiceBase {

	/** {@value #SERVICE_NAME} */
	public static final String SERVICE_NAME = "parse-log-overview";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		getPermissions().checkSystemStatus();
		// The global project index is opened once, before the loop, and reused to resolve every
		// visible name.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
		ArrayList<ParseLogOverviewEntry> overview = new ArrayList<>();
		// The name is resolved through the project index before its partition is looked up, while
		// the overview entry below keeps the unresolved name.
		for (String projectOrAlias : getVisibleProjects(true)) {
			SchemaAwareStorageSystem projectPartition = new SchemaAwareStorageSystem(
					getServiceInfo().getRootStorageSystem().getPartition(projectIndex.resolveAlias(projectOrAlias)));
			// The parse-log index is opened on the project's own partition, because this service
			// has global scope and covers many projects in one request.
			ParseLogIndex parseLogIndex = projectPartition.openProjectIndex(ParseLogIndex.class, null);
			ParseLogOverviewEntry entry = new ParseLogOverviewEntry(projectOrAlias, parseLogIndex.hasEntries());
			overview.add(entry);
		}
		// If no project is visible, an empty list is serialized.
		return serializeObjectToHttp(overview, query);
	}
}
