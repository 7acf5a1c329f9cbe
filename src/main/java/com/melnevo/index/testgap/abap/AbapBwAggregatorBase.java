package com.melnevo.index.testgap.abap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for aggregating relevant ABAP BW information. */
public abstract class AbapBwAggregatorBase<T> {

	/**
	 * For the given list of the given entities, this filters the given entities
	 * by all ABAP BW paths. These filtered elements are then aggregated by
	 * their uniform path.
	 */
	public List<T> aggregateAbapBwEntities(List<T> entities) {
		// partitioningBy always yields both the true and false keys, so the gets below never
		// return null even when one side is empty.
		Map<Boolean, List<T>> partitionedEntities = entities.stream()
				.collect(Collectors.partitioningBy(entity -> AbapCoreUtils.isBwTransformedPath(getUniformPath(entity))));

		List<T> abapBwInfos = partitionedEntities.get(true);
		// Every BW entity sharing a uniform path collapses into one aggregated entity; non-BW
		// entities pass through unchanged.
		Map<String, List<T>> abapBwEntitiesByUniformPath = abapBwInfos.stream()
				.collect(Collectors.groupingBy(entity -> getUniformPath(entity)));
		List<T> aggregatedBwInfos = CollectionUtils.map(abapBwEntitiesByUniformPath.entrySet(),
				entry -> createAggregatedAbapBwEntity(entry.getKey(), entry.getValue()));

		// Non-BW entities come first, followed by one aggregated entity per BW path in the
		// grouping map's iteration order.
		List<T> aggregatedEntities = new ArrayList<>();
		aggregatedEntities.addAll(partitionedEntities.get(false));
		aggregatedEntities.addAll(aggregatedBwInfos);

		return aggregatedEntities;
	}

	/** Retrieves the uniform path of the given entity. */
	protected abstract String getUniformPath(T entity);

	/**
	 * Returns the aggregated entity of the given uniform path of the aggregated
	 * entities. All entities refer to this path before being aggregated and
	 * consist of the given list of ABAP BW entities which are aggregated.
	 */
	protected abstract T createAggregatedAbapBwEntity(String uniformPath, List<T> abapBwEntitiesToAggregate);
}
