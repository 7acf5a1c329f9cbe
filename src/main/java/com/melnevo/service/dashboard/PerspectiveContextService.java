/*
 * Answers a GET request with a perspective context that lists the projects the caller may see,
 * split by analysis state. PerspectiveContextUtils goes through the visible projects and puts each
 * one into initialProjects if its analysis is still in the initial state, otherwise into projects.
 * The context is then serialized into the HTTP result.
 */
package com.melnevo.service.dashboard;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

@ASolmeRioService(id = "perspective-context", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the most up-to-date information about completed and currently-analyzed projects in a perspective context for dashboards")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "PerspectiveContext", description = "Returns the most up-to-date information about completed and currently-analyzed projects in a perspective context for dashboards.")
public class PerspectiveContextService extends SolmeRioServiceBase {

    @Override
    public HttpResult process(HttpQuery query) throws StorageException {
        List<String> projects = new ArrayList<>();
        List<String> initialProjects = new ArrayList<>();

        PerspectiveContextUtils.populateProjects(projects, initialProjects, info);

        // Only the fourth and sixth constructor arguments are set; every other field of the
        // context is null in the response.
        return serializeObjectToHttp(
                new PerspectiveContext(null, null, null, projects, null, initialProjects, null, null, null, null, null,
                        null, null),
                query);
    }
}
