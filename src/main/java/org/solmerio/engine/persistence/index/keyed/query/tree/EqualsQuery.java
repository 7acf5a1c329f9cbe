package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/** Operator providing an equals comparison. */
public class EqualsQuery extends BasicQueryBase {

	/** Creates a new instance. */
	public EqualsQuery(String attribute, String value) {
		super(attribute, value);
	}

	/** {@inheritDoc} */
	@Override
	protected String getReadableOperator() {
		return "=";
	}

	/** {@inheritDoc} */
	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		EKeyedObjectType type = context.getAttributeType(attribute);
		// The operand is passed as related value and may be used for caching; NotQuery masks it
		// for negated queries.
		Function<T, String> valueAccessor = context.getAttributeAccessor(attribute, value);

		switch (type) {
		case NUMBER:
			long longValue = parseNumber(value);
			// A non-numeric stored value throws NumberFormatException when the predicate runs, not
			// at compile time. An object lacking the attribute does not match.
			return object -> {
				String stringValue = valueAccessor.apply(object);
				return stringValue != null && longValue == Long.parseLong(stringValue);
			};
		case STRING:
			// the comparison is case-insensitive
			return object -> value.equalsIgnoreCase(valueAccessor.apply(object));
		case DATE:
			// before comparing, normalize the date to the ISO format, such that
			// string comparison can be used
			String normalizedDate = normalizeDate(value);
			// The stored value must already be in ISO form; the query side alone is normalized.
			return object -> normalizedDate.equals(valueAccessor.apply(object));
		default:
			throw new QueryCompilationException("Unknown type: " + type);
		}
	}

}
