/*
 * Turns a comma-separated list of aliases in the query target into user names. It looks each alias
 * up in global storage and returns the results in the same order as the input. An empty target is
 * rejected with an error before any lookup.
 */
package com.melnevo.service.user;

import java.util.Arrays;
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
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Resolves user aliases.
 */
@ASolmeRioServiceDoc(description = "Resolves a users on aliases.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<String>", description =
		"Returns the user names for the supplied aliases given after the slash (separated by commas). For users which "
				+ "cannot be resolved, the supplied alias is returned back.")
@ASolmeRioService(id = "alias-resolution", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
public class UserAliasResolutionService extends SolmeRioServiceBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		String target = query.getTarget();
		// Guards against both a null and an empty target, so the split below never sees null.
		if (StringUtils.isEmpty(target)) {
			throw new InternalServiceException("Expected one or more aliases after the slash");
		}

		// One lookup instance serves every alias in the request.
		UserAliasLookup userLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		// Aliases are not trimmed, and split drops trailing empty parts: a,,b gives three entries,
		// the middle one empty; a,b, gives two; a target of only a comma gives an empty list.
		List<String> result = CollectionUtils.map(Arrays.asList(target.split(",")),
				alias -> userLookup.resolveAlias(alias));
		// The list is serialized in the input order, one entry for each alias after splitting, so
		// clients can pair results with inputs by position.
		return serializeObjectToHttp(result, query);
	}
}
