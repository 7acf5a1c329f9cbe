package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** An operator providing a greater, greater equals, less or less equals comparisons. */
public class ComparisonQuery extends BasicQueryBase {

	private final boolean greater;

	private final boolean includeEquals;

	/** Creates a new instance. */
	public ComparisonQuery(String attribute, String value, boolean includeEquals, boolean greater) {
		super(attribute, value);
		this.greater = greater;
		this.includeEquals = includeEquals;
	}

	/** {@inheritDoc} */
	@Override
	protected String getReadableOperator() {
		// Yields one of <, <=, > or >=.
		String operator = "<";
		if (greater) {
			operator = ">";
		}
		if (includeEquals) {
			operator += "=";
		}
		return operator;
	}

	/** {@inheritDoc} */
	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		EKeyedObjectType type = context.getAttributeType(attribute);
		// Null related value, so the accessor is never tuned to the operand.
		Function<T, String> valueAccessor = context.getAttributeAccessor(attribute, null);

		switch (type) {
		case NUMBER:
			Long longValue = parseNumber(value);
			// The query value is parsed once at compile time; the attribute value is parsed per
			// object, so a non-numeric stored value throws NumberFormatException during
			// evaluation.
			return object -> {
				String stringValue = valueAccessor.apply(object);
				return compare(stringValue == null ? null : Long.valueOf(stringValue), longValue);
			};
		case STRING:
			// Plain compareTo, so unlike equality this ordering is case-sensitive.
			return object -> compare(valueAccessor.apply(object), value);
		case DATE:
			// before comparing, normalize the date to the ISO format, such that
			// string comparison can be used
			String normalizedDate = normalizeDate(value);
			return object -> compare(valueAccessor.apply(object), normalizedDate);
		default:
			throw new QueryCompilationException("Unknown type: " + type);
		}

	}

	private <T extends Comparable<T>> boolean compare(T left, T right) {
		// An object lacking the attribute does not match.
		if (left == null) {
			return false;
		}
		int result = left.compareTo(right);
		// Equality is decided first, so greater only picks the direction of strict inequality.
		if (result == 0) {
			return includeEquals;
		}
		if (greater) {
			return result > 0;
		}
		return result < 0;
	}

}
