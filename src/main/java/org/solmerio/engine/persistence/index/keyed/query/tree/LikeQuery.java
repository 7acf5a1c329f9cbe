package org.solmerio.engine.persistence.index.keyed.query.tree;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;

/**
 * Operator providing a like comparison, which is only supported for String
 * attributes and allows for the usage of regular expressions.
 */
public class LikeQuery extends BasicQueryBase {

	/** Creates a new instance. */
	public LikeQuery(String attribute, String value) {
		super(attribute, value);
	}

	/** {@inheritDoc} */
	@Override
	protected String getReadableOperator() {
		return "~";
	}

	/** {@inheritDoc} */
	@Override
	public <T> Predicate<T> compile(ICompilationContext<T> context) throws QueryCompilationException {
		EKeyedObjectType type = context.getAttributeType(attribute);
		// Checked before fetching the accessor or compiling the pattern, so a wrong type fails
		// first.
		if (type != EKeyedObjectType.STRING) {
			throw new QueryCompilationException(
					"Like operation only supported for string attributes, but used for " + attribute
							+ " which is of type " + type + "!");
		}

		// Null related value: a regex cannot serve as a cache key.
		Function<T, String> valueAccessor = context.getAttributeAccessor(attribute, null);
		Pattern pattern;
		try {
			// Compiled once per query rather than per object; invalid syntax becomes a compilation
			// error.
			pattern = Pattern.compile(value);
		} catch (PatternSyntaxException e) {
			throw new QueryCompilationException("Not a valid regular expression: " + value + ": " + e.getMessage());
		}
		// matches() requires the whole value to match, so "ab" does not match "abc"; use ".*ab.*"
		// to search within it. An object lacking the attribute does not match.
		return object -> {
			String text = valueAccessor.apply(object);
			return text != null && pattern.matcher(text).matches();
		};
	}

}
