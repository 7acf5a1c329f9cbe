/*
 * Collapses all test gap infos of one ABAP BW uniform path into a single info that spans from
 * offset 0 to the largest region end, carries the newest tested and changed timestamps and the
 * oldest creation timestamp, and uses one shared region for both the info and its method info.
 */
package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.TestGapInfo;

import java.util.List;

import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Aggregate ABAP BW {@link TestGapInfo}. */
public class AbapBwTestGapInfoAggregator extends AbapBwAggregatorBase<TestGapInfo> {

	public static final AbapBwTestGapInfoAggregator INSTANCE = new AbapBwTestGapInfoAggregator();

	@Override
	protected String getUniformPath(TestGapInfo entity) {
		return entity.getUniformPath();
	}

	@Override
	protected TestGapInfo createAggregatedAbapBwEntity(String uniformPath, List<TestGapInfo> abapBwEntitiesToAggregate) {
		// The start values let the first entry win: 0 and -1 lie below any real end offset or
		// timestamp for the maxima, and Long.MAX_VALUE lies above any creation time for the
		// minimum; an empty list would keep these values unchanged.
		int aggregatedEndOffset = 0;
		long aggregatedLastTestedTimestamp = -1;
		long aggregatedLastChangedTimestamp = -1;
		long aggregatedCreationTimestamp = Long.MAX_VALUE;
		for (TestGapInfo info : abapBwEntitiesToAggregate) {
			aggregatedEndOffset = Math.max(info.getAssociatedRegion().getEnd(), aggregatedEndOffset);
			aggregatedLastTestedTimestamp = Math.max(info.getLastTestedTimestamp(), aggregatedLastTestedTimestamp);
			aggregatedLastChangedTimestamp = Math.max(info.getMethodInfo().getLastChangedTimestamp(),
					aggregatedLastChangedTimestamp);
			// Example: creation timestamps 500 and 300 give 300, while last changed 700 and 900
			// give 900.
			aggregatedCreationTimestamp = Math.min(info.getMethodInfo().getCreationTimestamp(),
					aggregatedCreationTimestamp);
		}
		MethodInfo aggregatedMethodInfo = MethodInfo.createMethodInfoForAbapBwObjects(aggregatedCreationTimestamp,
				aggregatedLastChangedTimestamp);
		// The region is always anchored at 0, so regions ending at 120 and 340 give one region
		// from 0 to 340.
		OffsetBasedRegion aggregatedRegion = new OffsetBasedRegion(0, aggregatedEndOffset);
		return new TestGapInfo(uniformPath, aggregatedRegion, aggregatedLastTestedTimestamp,
				new AssociatedMethodInfo(uniformPath, aggregatedRegion, aggregatedMethodInfo));
	}
}
