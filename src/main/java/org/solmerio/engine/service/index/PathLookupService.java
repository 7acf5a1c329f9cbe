/*
 * Resolves a batch of path fragments to unique paths in one request. process deserializes the body
 * as an XML String array and opens the project PathLookupIndex at the time chosen by the query's
 * history option. It then maps each fragment through lookupUniquePath and returns the results as
 * an array in input order, with null where no unique match was found.
 */
package org.solmerio.engine.service.index;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.index.core.PathLookupIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Path lookup service. Looks up unique uniform paths based on the given path fragments.
 */
@ASolmeRioServiceDoc(description = "Looks up paths in Melnevo based on path fragments.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.POST, description = "Expects the request body to be an XML serialized array of paths. Tries to look those up and find a unique matching file in Melnevo.", returnValue = "The found matching unique uniform paths as a String[]. Entries for which no or more than one result was found contain null instead.")
@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
public class PathLookupService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		List<String> paths;
		try {
			// Any deserialization IOException becomes a BadRequestException, with the original as
			// its cause.
			paths = Arrays.asList(XmlSerializationUtils.deserializeFromXML(query.getContent(), String[].class));
		} catch (IOException e) {
			throw new BadRequestException("Could not deserialize request content to array of paths", e);
		}
		// The history option comes from the query, which selects the time (and optionally the
		// branch) the lookup runs against.
		PathLookupIndex index = openProjectIndex(PathLookupIndex.class, determineHistoryOption(query));

		// mapWithException lets the lambda propagate the index's checked exception. orElse(null)
		// keeps positions aligned, so an input of two fragments where only the second resolves
		// gives [null, path].
		List<String> fixedPaths = CollectionUtils.mapWithException(paths,
				path -> index.lookupUniquePath(path).orElse(null));

		// The list is turned back into a String[] so the response has the same shape as the
		// request.
		return serializeObjectToHttp(CollectionUtils.toArray(fixedPaths, String.class), query);
	}

}
