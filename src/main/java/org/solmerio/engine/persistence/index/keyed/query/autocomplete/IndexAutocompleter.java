package org.solmerio.engine.persistence.index.keyed.query.autocomplete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryLexer;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Suggests completions of the last token of a query from the newest objects of a {@link KeyedObjectIndexBase}: after a
 * comparison operator (or inside an "in" list) the values of the attribute, otherwise attribute names.
 */
public class IndexAutocompleter {

	/** Operators after which a value follows. */
	private static final Set<EQueryTokenType> VALUE_OPERATORS = EnumSet.of(EQueryTokenType.EQUALS,
			EQueryTokenType.LIKE, EQueryTokenType.SMALLER_THAN, EQueryTokenType.SMALLER_THAN_OR_EQUAL,
			EQueryTokenType.GREATER_THAN, EQueryTokenType.GREATER_THAN_OR_EQUAL);

	/** The index. */
	private final KeyedObjectIndexBase<?> index;

	/** The maximal number of suggestions. */
	private final int maxSuggestions;

	/** Constructor. */
	public IndexAutocompleter(KeyedObjectIndexBase<?> index, int maxSuggestions) {
		this.index = index;
		// The limit is not checked: zero or a negative value makes every call return no
		// suggestions.
		this.maxSuggestions = maxSuggestions;
	}

	/** Returns the suggestions for the query; none if the query cannot be split into tokens. */
	public AutocompletionResult getSuggestions(String query) throws StorageException {
		List<QueryToken> tokens;
		try {
			tokens = QueryLexer.tokenize(query);
		} catch (QueryParsingException e) {
			// A query the lexer rejects, such as one with an open quote, gets no suggestions,
			// anchored at its end.
			return new AutocompletionResult(query.length(), Collections.emptyList());
		}
		String prefix = "";
		int start = query.length();
		// A trailing space means the last token is finished, so a new token starts at the end with
		// an empty prefix: "Owner = " offers all values.
		boolean endsInToken = !query.isEmpty() && !Character.isWhitespace(query.charAt(query.length() - 1));
		// Only a literal is completed. A query ending in an operator or keyword also completes
		// from its end.
		if (endsInToken && !tokens.isEmpty() && tokens.get(tokens.size() - 1).getType() == EQueryTokenType.LITERAL) {
			// Removing the literal exposes the operator or list before it. For a quoted literal
			// the start is the opening quote and the prefix excludes the quotes.
			QueryToken last = tokens.remove(tokens.size() - 1);
			prefix = last.getText();
			start = last.getPosition();
		}
		return new AutocompletionResult(start, collect(index, findAttributeOfValue(tokens), prefix));
	}

	/** Returns the attribute whose value is completed after the tokens, or null if an attribute name is completed. */
	private static String findAttributeOfValue(List<QueryToken> tokens) {
		int i = tokens.size() - 1;
		// In "Owner = ab", once ab is removed the tokens end in "=", so Owner is the attribute.
		// The token before the operator is not type-checked.
		if (i >= 1 && VALUE_OPERATORS.contains(tokens.get(i).getType())) {
			return tokens.get(i - 1).getText();
		}
		// Steps back over the values already listed; for example "Owner in <x, y," reaches "<".
		while (i >= 0 && (tokens.get(i).getType() == EQueryTokenType.COMMA
				|| tokens.get(i).getType() == EQueryTokenType.LITERAL)) {
			i--;
		}
		if (i >= 2 && tokens.get(i).getType() == EQueryTokenType.BRACKET_OPEN
				&& tokens.get(i - 1).getType() == EQueryTokenType.IN) {
			return tokens.get(i - 2).getText();
		}
		return null;
	}

	/** Collects the attribute names (or values of the attribute) starting with the prefix (ignoring case). */
	private <T> List<String> collect(KeyedObjectIndexBase<T> index, String attribute, String prefix)
			throws StorageException {
		IKeyedObjectDescriber<T> describer = index.getDescriber();
		// The sorted set drops duplicates across objects and orders suggestions by case-sensitive
		// string order, upper case before lower case.
		TreeSet<String> candidates = new TreeSet<>();
		// Every call reads all newest objects, so the cost grows with the index.
		for (T object : index.getAllNewestVersions()) {
			if (attribute == null) {
				candidates.addAll(describer.getKeys(object));
			} else {
				String value = describer.getValueAccessor(attribute).apply(object);
				if (value != null) {
					candidates.add(value);
				}
			}
		}
		List<String> result = new ArrayList<>();
		for (String candidate : candidates) {
			// The limit applies after sorting, so the first matches in sort order are kept. An
			// empty prefix matches everything.
			if (result.size() < maxSuggestions && candidate.toLowerCase().startsWith(prefix.toLowerCase())) {
				result.add(candidate);
			}
		}
		return result;
	}
}
