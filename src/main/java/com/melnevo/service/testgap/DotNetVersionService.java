/*
 * Lists every .NET program version held in the project's version index, serialized by the base
 * class for the given query. Each index entry, a version paired with its stored value, becomes one
 * DotNetVersionInfo. When no index of that name exists, an empty list is returned without opening
 * one.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionInfo;

import java.util.List;
import java.util.stream.Collectors;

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
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Returns history of project versions with dotnet .pdb files uploaded
 * 
 */
@ASolmeRioService(id = DotNetVersionService.NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a list of all versions of a project known by "
		+ "uploaded PDBs. In case no version is known, an empty list is returned.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<DotNetVersionInfo>", description = "Returns a list of all versions of a project known by "
		+ "uploaded PDBs. In case no version is known, an empty list is returned.")
public class DotNetVersionService extends SolmeRioServiceBase {

	/** Name of this service. */
	public static final String NAME = "dot-net-versions";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		return serializeObjectToHttp(getVersionInfos(), query);
	}

	/** Returns all version infos from the index */
	public List<DotNetVersionInfo> getVersionInfos() throws StorageException {
		// A project that has never had a version recorded has no such index, so the existence
		// check comes before opening it.
		if (!projectIndexExists("dot-net-program-versions")) {
			return CollectionUtils.emptyList();
		}
		DotNetVersionIndex index = openProjectIndex(DotNetVersionIndex.class, null);
		// The first element of each pair is the version string and the second is its value, which
		// the stored-mappings service reads as a timestamp; list order follows the index's entry
		// order.
		return index.getAllEntries().stream()
				.map(pair -> new DotNetVersionInfo(pair.getFirst(), pair.getSecond()))
				.collect(Collectors.toList());
	}
}
