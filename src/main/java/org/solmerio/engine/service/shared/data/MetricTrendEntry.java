package org.solmerio.engine.service.shared.data;

import java.io.Serializable;

/** One point of a metric trend: a timestamp and the metric values at that time. */
public class MetricTrendEntry implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The timestamp. */
	private final long timestamp;

	/** The metric values (in schema order). */
	private final Object[] value;

	/** Constructor. */
	public MetricTrendEntry(long timestamp, Object[] value) {
		this.timestamp = timestamp;
		// The array is stored and later returned without copying, so changes by the caller or a
		// reader show up here.
		this.value = value;
	}

	/** Returns the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Returns the metric values. */
	public Object[] getValue() {
		return value;
	}
}
