/*
 * Answers a GET by looking up the finding type description whose key is the request target in the
 * project's findings schema index, then serializes it. An ID the index does not know produces a
 * description built from an empty string instead of null, so the client always receives an object.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * This provides detail information on a finding type. Clients must append the
 * finding type ID to the path.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the descriptor for a given finding type ID. Returns an empty description on unknown IDs.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "FindingTypeDescription", description = "Returns the descriptor for type ID provided after the slash.")
public class FindingTypeDescriptorService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		// The index is opened anew for each request, and nothing is cached between calls.
		FindingsSchemaIndex index = openProjectIndex(
				FindingsSchemaIndex.class, null);

		FindingTypeDescription info = index
				.getValue(query.getTarget());
		// Falling back to an empty description keeps unknown IDs from producing a null response
		// body.
		if (info == null) {
			info = new FindingTypeDescription("");
		}
		return serializeObjectToHttp(info, query);
	}
}
