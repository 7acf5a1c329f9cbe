package org.solmerio.engine.index.resource.metrics.values;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Optional;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;

/**
 * Wraps numeric values to make their display text consistent.
 */
public class NumericMetricValue extends MetricValueBase<Double> {

	/** The number format pattern used for displaying metric values. */
	private static final String NUMERIC_NUMBER_FORMAT_PATTERN_FOR_VALUE = "###.###";

	/** Constructor. */
	public NumericMetricValue(MetricDirectorySchemaEntry schemaEntry, Optional<Double> value) {
		super(schemaEntry, value);
	}

	/** {@inheritDoc} */
	@Override
	public EMetricValueType getValueType() {
		return EMetricValueType.NUMERIC;
	}

	/** {@inheritDoc} */
	@Override
	public String toDisplayText(String textForNullValue) {
		if (!isValuePresent()) {
			return textForNullValue;
		}

		// A new format is built per call because DecimalFormat is not thread-safe; the pattern
		// keeps at most three fraction digits, e.g. 2.34567 shows as "2.346" and 5.0 as "5".
		return createNumberFormat(NUMERIC_NUMBER_FORMAT_PATTERN_FOR_VALUE).format(getRaw());
	}

	/** Creates a decimal format with the given pattern. */
	public static DecimalFormat createNumberFormat(String pattern) {
		// The US locale fixes the decimal separator to a dot whatever the default locale is.
		DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.applyPattern(pattern);
		return decimalFormat;
	}
}
