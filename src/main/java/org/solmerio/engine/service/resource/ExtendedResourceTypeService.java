/*
 * Looks up the extended type string for a resource in the project's extended resource type index
 * at the history point given by the query. A non-recursive query returns the single stored value,
 * and a recursive query returns the values of every entry returned for the path prefix.
 */
package org.solmerio.engine.service.resource;

import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Service for retrieving the extended resource type for a resource.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns the extended type for a resource.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "The type string.")
public class ExtendedResourceTypeService extends ResourceServiceBase {

	/** {@inheritDoc} */
	@Override
	protected Object processQuery(HttpQuery query, String uniformPath, HistoryAccessOption historyAccessOption,
			boolean recursive) throws StorageException {

		ExtendedResourceTypeIndex extendedTypeIndex = openProjectIndex(ExtendedResourceTypeIndex.class,
				historyAccessOption);

		if (recursive) {
			// Keys are dropped, so the list gives no direct way to tell which resource each type
			// belongs to.
			return extendedTypeIndex.getEntriesStartingWith(uniformPath).extractSecondList();
		}
		// Unlike ElementClonesService, a missing value is not replaced here; whatever the index
		// returns for the path is serialized as is.
		return extendedTypeIndex.getValue(uniformPath);
	}

}
