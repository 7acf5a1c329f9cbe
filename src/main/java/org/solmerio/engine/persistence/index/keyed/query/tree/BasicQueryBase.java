package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** Base class for binary operands, containing attribute name and plain text value. */
public abstract class BasicQueryBase implements IQuery {

	/** The name of the attribute. */
	protected final String attribute;

	/** The value. */
	protected final String value;

	/** Set fields. */
	public BasicQueryBase(String attribute, String value) {
		this.attribute = attribute;
		this.value = value;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Shown as "(attribute op value)", e.g. "(size >= 10)"; the value is not quoted.
		return "(" + attribute + " " + getReadableOperator() + " " + value + ")";
	}

	/** Returns the human readable representation of the operator. */
	protected abstract String getReadableOperator();

	/** Parses the given string as a long value. */
	protected static long parseNumber(String value) throws QueryCompilationException {
		try {
			// Empty, null, non-numeric or out-of-range input all raise NumberFormatException here
			// and surface as a compilation error.
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new QueryCompilationException("Could not convert " + value + " to a number!");
		}
	}

	/**
	 * Normalize the given string, which should represent a date, so that string
	 * comparison can be used.
	 */
	protected static String normalizeDate(String value) throws QueryCompilationException {
		try {
			// Only strict ISO input parses, e.g. 2020-01-05; 2020-1-5 throws and becomes a
			// compilation error.
			LocalDate date = LocalDate.parse(value);
			// ISO_LOCAL_DATE pads to yyyy-MM-dd, so within four-digit years lexical order equals
			// chronological order.
			return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
		} catch (DateTimeParseException e) {
			throw new QueryCompilationException("Could not parse " + value + " to a date!");
		}
	}
}
