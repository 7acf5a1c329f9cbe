package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.assessment.RangeBasedAssessorBase.AssessedRange;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.lib.commons.assessment.Assessment;

/**
 * Metric source assessing a numeric metric by ranges: the color of the range containing the value is counted with the
 * element's size (another metric). Values outside all ranges give an empty assessment.
 */
public class DoubleAssessorMetricSource implements IMetricSource {

	private static final long serialVersionUID = 1L;

	/** Position of the assessed metric. */
	private final int offset;

	/** Position of the size metric. */
	private final int sizeOffset;

	/** The ranges. */
	private final ArrayList<AssessedRange> ranges;

	/** Constructor. */
	public DoubleAssessorMetricSource(int offset, int sizeOffset, List<AssessedRange> ranges) {
		this.offset = offset;
		this.sizeOffset = sizeOffset;
		// The list is copied so that later changes by the caller do not affect the ranges.
		this.ranges = new ArrayList<>(ranges);
	}

	/** {@inheritDoc} */
	@Override
	public void init(int offset, MetricDirectorySchema schema) {
		// the positions of the inputs are given at construction
	}

	/** {@inheritDoc} */
	@Override
	public Object computeValue(Object[] values, Object indexValue) {
		double value = IMetricSource.toDouble(values[offset]);
		Assessment assessment = new Assessment();
		// Ranges are checked in list order and only the first match counts, so with overlapping
		// ranges the earlier one wins.
		for (AssessedRange range : ranges) {
			if (range.contains(value)) {
				// The size is rounded to an int, so a size of 12.6 adds 13 to the color.
				assessment.add(range.getColor(), (int) Math.round(IMetricSource.toDouble(values[sizeOffset])));
				break;
			}
		}
		return assessment;
	}
}
