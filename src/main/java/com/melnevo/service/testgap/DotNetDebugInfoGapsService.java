/*
 * Lists the files at the default branch head that are not referenced by any .NET method mapping,
 * as sorted text with one uniform path per line. It takes all keys of the "content" token element
 * index and removes every uniform path that appears in a mapping entry of the method mapping
 * index. When no mapping index exists, it returns a fixed message instead of the list.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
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
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service that returns a list of all uniform paths of a project for which no
 * binary source mapping is available for the last uploaded version.
 */
@ASolmeRioService(id = DotNetDebugInfoGapsService.NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a list of all uniform paths of a project for which no binary source mapping is available for the last uploaded version.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "String", description = "Returns a list of all uniform paths of a project for which no binary source mapping is available for the last uploaded version.")
public class DotNetDebugInfoGapsService extends SolmeRioServiceBase {

	/** Name of the service. */
	public static final String NAME = "dotnet-debug-info-gaps";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException {
		return createTextResult(getVersionInfos());
	}

	/**
	 * Returns the sorted uniform paths without a method mapping, one per line.
	 */
	public String getVersionInfos() throws StorageException {
		// Without this check, every path would be reported as unmapped for a project that has
		// never uploaded mappings.
		if (!projectIndexExists("dot-net-method-mappings")) {
			return "No .NET method mappings available";
		}
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readHead(getDefaultBranchName()));
		// The keys are copied into a mutable HashSet because removeAll below changes the set in
		// place.
		HashSet<String> allUniformPaths = new HashSet<>(tokenElementIndex.getAllKeys());

		DotNetMethodMappingIndex index = openProjectIndex(DotNetMethodMappingIndex.class,
				HistoryAccessOption.readHead(getDefaultBranchName()));
		// currently, this requires to load all mappings into memory.
		Set<String> uniformPaths = index.getAllEntries().stream().map(entry -> entry.getSecond().getUniformPath())
				.collect(Collectors.toSet());
		// Set difference: a path stays only if no mapping entry refers to it.
		allUniformPaths.removeAll(uniformPaths);
		// Sorting gives a stable output order, because HashSet iteration order is not defined.
		List<String> unmappedPathsSorted = CollectionUtils.asSortedUnmodifiableList(allUniformPaths);
		// Paths are joined with the line separator, so [a, b, c] becomes a, b and c on three
		// lines. An empty set produces "" through orElse.
		return unmappedPathsSorted.stream()
				.reduce((firstPath, secondPath) -> firstPath + StringUtils.LINE_SEPARATOR + secondPath).orElse("");
	}
}
