/*
 * Serves a project's finding delta as an SVG badge over HTTP GET. processQuery first runs the
 * inherited delta query for the same path, commit range and history option. It casts that result
 * to a FindingDelta and hands it to one shared badge creator. The badge text becomes the body of
 * an SVG result. An IOException while building the badge, which the message ties to the template,
 * is turned into an internal service error.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.service.findings.FindingDeltaService;

import java.io.IOException;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Provides a badge which reports the number of findings in modified code.
 */
@ASolmeRioService(id = "finding-badge.svg/", type = ESolmeRioServiceType.WEB_UI, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "A service which creates badges for a findings delta, i.e. for its number of findings (newly added, unmodified, and deleted findings).")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "SVG", description = "Returns a SVG badge.")
public class FindingBadgeService extends FindingDeltaService {

	/**
	 * A single static creator is built once when the class loads and is used by every query of
	 * this service.
	 */
	private static final FindingBadgeCreator FIDING_BADGE_CREATOR = new FindingBadgeCreator();

	@Override
	protected HttpResult processQuery(HttpQuery query, String uniformPath, CommitDescriptor start, CommitDescriptor end,
			HistoryAccessOption historyAccessOption) throws StorageException, ServiceException {

		// The cast relies on the parent's processQuery returning a FindingDelta for these
		// arguments. Any other result type fails here with a ClassCastException.
		FindingDelta findingSummary = (FindingDelta) super.processQuery(query, uniformPath, start, end,
				historyAccessOption);
		try {
			return new HttpResult(EMimeType.SVG, FIDING_BADGE_CREATOR.createBadge(findingSummary));
		} catch (IOException e) {
			// The checked IOException is wrapped so the failure leaves processQuery as a
			// ServiceException, as its signature allows.
			throw new InternalServiceException("Template of finding badge could not be found", e);
		}
	}

}
