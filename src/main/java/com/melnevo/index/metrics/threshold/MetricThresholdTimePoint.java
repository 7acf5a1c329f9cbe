package com.melnevo.index.metrics.threshold;

import java.io.Serializable;
import java.util.Date;

/** A threshold value valid from a point in time on (one point of a {@link MetricThresholdTimeCourse}). */
public class MetricThresholdTimePoint implements Serializable {

	/**
	 * Fixed so that stored instances stay readable. Changing it makes stored instances unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/** The date from which on the value is valid. */
	private final Date date;

	/** The threshold value. */
	private final double value;

	/** Constructor. */
	public MetricThresholdTimePoint(Date date, double value) {
		this.date = date;
		this.value = value;
	}
}
