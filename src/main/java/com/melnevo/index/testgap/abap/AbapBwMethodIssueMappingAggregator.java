/*
 * Merges the issue mappings of all methods whose method IDs resolve to the same ABAP BW uniform
 * path into one mapping, using the partition-and-group step of the base class.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodIssueMapping;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodIssueMapping;

import java.util.List;

/** Aggregate ABAP BW {@link AssociatedMethodIssueMapping}. */
public class AbapBwMethodIssueMappingAggregator extends AbapBwAggregatorBase<AssociatedMethodIssueMapping> {

	public static final AbapBwMethodIssueMappingAggregator INSTANCE = new AbapBwMethodIssueMappingAggregator();

	@Override
	protected String getUniformPath(AssociatedMethodIssueMapping mapping) {
		// Uses the path part of the method ID, so mappings of different methods in one BW file
		// fall into the same group.
		return MethodInfoIndex.getUniformPath(mapping.getMethodId());
	}

	@Override
	protected AssociatedMethodIssueMapping createAggregatedAbapBwEntity(String uniformPath,
			List<AssociatedMethodIssueMapping> abapBwEntitiesToAggregate) {
		// Starts from an empty mapping and folds each grouped mapping into it with mergeWith, so
		// the result is keyed by the uniform path rather than by any single method.
		MethodIssueMapping result = new MethodIssueMapping();
		for (AssociatedMethodIssueMapping mapping : abapBwEntitiesToAggregate) {
			result.mergeWith(mapping);
		}
		return new AssociatedMethodIssueMapping(uniformPath, result);
	}
}
