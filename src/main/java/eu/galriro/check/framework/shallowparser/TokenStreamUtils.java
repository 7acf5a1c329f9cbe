package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Utility methods for searching and matching token types in token lists. Indices returned are -1 if not found. */
public class TokenStreamUtils {

	/** Value returned if nothing was found. */
	private static final int NOT_FOUND = -1;

	/** Returns whether the tokens start with the given sequence of types. */
	public static boolean startsWith(List<IToken> tokens, ETokenType... types) {
		return tokenTypesAt(tokens, 0, types);
	}

	/** Returns whether the types of the tokens are exactly the given types. */
	public static boolean hasTypes(List<IToken> tokens, ETokenType... types) {
		// The size check makes this an exact match. startsWith alone also accepts extra trailing
		// tokens.
		return tokens.size() == types.length && startsWith(tokens, types);
	}

	/** Returns whether the tokens starting at the offset have the given sequence of types. */
	public static boolean tokenTypesAt(List<IToken> tokens, int offset, ETokenType... types) {
		// A negative offset or a sequence running past the end yields false rather than an
		// exception. An empty sequence at any offset from 0 to size yields true.
		if (offset < 0 || offset + types.length > tokens.size()) {
			return false;
		}
		for (int i = 0; i < types.length; ++i) {
			if (tokens.get(offset + i).getType() != types[i]) {
				return false;
			}
		}
		return true;
	}

	/** Same as {@link #tokenTypesAt(List, int, ETokenType...)}. */
	public static boolean hasTokenTypeSequence(List<IToken> tokens, int offset, ETokenType... types) {
		return tokenTypesAt(tokens, offset, types);
	}

	/** Returns whether a token of the given type is contained. */
	public static boolean tokenStreamContains(List<IToken> tokens, ETokenType type) {
		return firstTokenOfType(tokens, type) != NOT_FOUND;
	}

	/** Returns whether a token of any of the given types is contained. */
	public static boolean containsAny(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, types) != NOT_FOUND;
	}

	/** Returns whether a token of any of the given types is contained. */
	public static boolean containsAny(List<IToken> tokens, Set<ETokenType> types) {
		return indexOfAny(tokens, 0, tokens.size(), types) != NOT_FOUND;
	}

	/** Returns whether tokens of all given types are contained. */
	public static boolean containsAll(List<IToken> tokens, ETokenType... types) {
		return containsAll(tokens, 0, tokens.size(), types);
	}

	/** Returns whether tokens of all given types are contained between start (inclusive) and end (exclusive). */
	public static boolean containsAll(List<IToken> tokens, int start, int end, ETokenType... types) {
		for (ETokenType type : types) {
			// Each type is searched on its own, so order does not matter. An empty types array
			// yields true.
			if (indexOfAny(tokens, start, end, EnumSet.of(type)) == NOT_FOUND) {
				return false;
			}
		}
		return true;
	}

	/** Returns whether the sequence of types occurs between start (inclusive) and end (exclusive). */
	public static boolean containsSequence(List<IToken> tokens, int start, int end, ETokenType... types) {
		return firstTokenOfTypeSequence(tokens, start, end, types) != NOT_FOUND;
	}

	/** Returns the index of the first token of any of the given types. */
	public static int firstTokenOfType(List<IToken> tokens, ETokenType... types) {
		return firstTokenOfType(tokens, 0, types);
	}

	/** Returns the index of the first token from the start index of any of the given types. */
	public static int firstTokenOfType(List<IToken> tokens, int start, ETokenType... types) {
		// An empty types array gives an empty set, so the result is always NOT_FOUND.
		return indexOfAny(tokens, start, tokens.size(), typeSet(types));
	}

	/** Returns the index of the last token of any of the given types. */
	public static int lastTokenOfType(List<IToken> tokens, ETokenType... types) {
		Set<ETokenType> typeSet = typeSet(types);
		for (int i = tokens.size() - 1; i >= 0; --i) {
			if (typeSet.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the indices of all tokens of the given types. */
	public static List<Integer> findAll(List<IToken> tokens, Set<ETokenType> types) {
		List<Integer> result = new ArrayList<>();
		for (int i = 0; i < tokens.size(); ++i) {
			if (types.contains(tokens.get(i).getType())) {
				result.add(i);
			}
		}
		return result;
	}

	/** Returns the start index of the first occurrence of the type sequence from the start index. */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int start, ETokenType... types) {
		return firstTokenOfTypeSequence(tokens, start, tokens.size(), types);
	}

	/**
	 * Returns the start index of the first occurrence of the type sequence that lies completely between start
	 * (inclusive) and end (exclusive).
	 */
	public static int firstTokenOfTypeSequence(List<IToken> tokens, int start, int end, ETokenType... types) {
		// start is clamped to 0 and end to the list size. The condition makes the whole sequence
		// fit before end, so for tokens A B C, start 0 and end 2, the sequence B C is not found.
		for (int i = Math.max(0, start); i + types.length <= Math.min(end, tokens.size()); ++i) {
			if (tokenTypesAt(tokens, i, types)) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the start indices of all (non-overlapping) occurrences of the type sequence from the start index. */
	public static List<Integer> firstTokenOfTypeSequences(List<IToken> tokens, int start, ETokenType... types) {
		List<Integer> result = new ArrayList<>();
		int index = firstTokenOfTypeSequence(tokens, start, types);
		while (index != NOT_FOUND) {
			result.add(index);
			// Skipping past the whole match keeps matches non-overlapping, so A A in A A A gives
			// only [0]. The minimum step of 1 stops an endless loop for an empty sequence, which
			// matches at every index.
			index = firstTokenOfTypeSequence(tokens, index + Math.max(1, types.length), types);
		}
		return result;
	}

	/**
	 * Returns the index of the closing token that matches an (already consumed) opening token, searching from
	 * the start index and considering nested open/close pairs.
	 */
	public static int findMatchingClosingToken(List<IToken> tokens, int start, ETokenType open, ETokenType close) {
		// start must point just after the opening token. With "a ( b ) )" after the opener, the
		// second ")" is returned. If open equals close, the first such token wins because close is
		// tested first.
		int depth = 0;
		for (int i = Math.max(0, start); i < tokens.size(); ++i) {
			ETokenType type = tokens.get(i).getType();
			if (type == close) {
				if (depth == 0) {
					return i;
				}
				depth -= 1;
			} else if (type == open) {
				depth += 1;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Returns the index of the opening token that matches a closing token after the start index, searching
	 * backwards from the start index and considering nested open/close pairs.
	 */
	public static int findMatchingOpeningToken(List<IToken> tokens, int start, ETokenType open, ETokenType close) {
		int depth = 0;
		// start is clamped to the last index and is itself examined, so a start that is the
		// opening token returns start.
		for (int i = Math.min(start, tokens.size() - 1); i >= 0; --i) {
			ETokenType type = tokens.get(i).getType();
			if (type == open) {
				if (depth == 0) {
					return i;
				}
				depth -= 1;
			} else if (type == close) {
				depth += 1;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the index of the first token of the type that is not nested in open/close tokens. */
	public static int findFirstTopLevel(List<IToken> tokens, ETokenType type, List<ETokenType> openTypes,
			List<ETokenType> closeTypes) {
		return findFirstTopLevel(tokens, 0, EnumSet.of(type), openTypes, closeTypes);
	}

	/** Returns the index of the first token of the types that is not nested in open/close tokens. */
	public static int findFirstTopLevel(List<IToken> tokens, Set<ETokenType> types, List<ETokenType> openTypes,
			List<ETokenType> closeTypes) {
		return findFirstTopLevel(tokens, 0, types, openTypes, closeTypes);
	}

	/**
	 * Returns the index of the first token from the start index of the types that is not nested in open/close
	 * tokens.
	 */
	public static int findFirstTopLevel(List<IToken> tokens, int start, Set<ETokenType> types,
			List<ETokenType> openTypes, List<ETokenType> closeTypes) {
		int depth = 0;
		for (int i = Math.max(0, start); i < tokens.size(); ++i) {
			ETokenType type = tokens.get(i).getType();
			// This is tested before depth changes, so an opening type that is also wanted is found
			// at depth 0. Unmatched closers never push depth below 0, so they do not hide later
			// matches.
			if (depth == 0 && types.contains(type)) {
				return i;
			}
			// Open and close types are not paired: any opener raises depth and any closer lowers
			// it, so "(" followed by "]" counts as balanced.
			if (openTypes.contains(type)) {
				depth += 1;
			} else if (closeTypes.contains(type) && depth > 0) {
				depth -= 1;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the tokens between the first opening token and its matching closing token (both excluded). */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, ETokenType open, ETokenType close) {
		return tokensBetweenWithNesting(tokens, 0, open, close);
	}

	/**
	 * Returns the tokens between the first opening token from the start index and its matching closing token
	 * (both excluded). Returns an empty list if there is no such pair.
	 */
	public static List<IToken> tokensBetweenWithNesting(List<IToken> tokens, int start, ETokenType open,
			ETokenType close) {
		int openIndex = firstTokenOfType(tokens, start, open);
		if (openIndex == NOT_FOUND) {
			return Collections.emptyList();
		}
		// The search starts after the opener so that depth begins at 0 for the matching close.
		int closeIndex = findMatchingClosingToken(tokens, openIndex + 1, open, close);
		if (closeIndex == NOT_FOUND) {
			return Collections.emptyList();
		}
		// subList returns a view backed by tokens, so later structural changes to tokens make it
		// invalid.
		return tokens.subList(openIndex + 1, closeIndex);
	}

	/** Splits the tokens at separators that are not nested in open/close tokens. Separators are dropped. */
	public static List<List<IToken>> splitWithNesting(List<IToken> tokens, ETokenType separator,
			List<ETokenType> openTypes, List<ETokenType> closeTypes) {
		List<List<IToken>> result = new ArrayList<>();
		int depth = 0;
		int partStart = 0;
		for (int i = 0; i < tokens.size(); ++i) {
			ETokenType type = tokens.get(i).getType();
			// The separator test comes first, so a type that is both separator and opener splits
			// at depth 0.
			if (depth == 0 && type == separator) {
				result.add(tokens.subList(partStart, i));
				partStart = i + 1;
			} else if (openTypes.contains(type)) {
				depth += 1;
			} else if (closeTypes.contains(type) && depth > 0) {
				depth -= 1;
			}
		}
		// The last part is always added: empty input gives one empty part, a trailing separator
		// gives an empty last part, and n top-level separators give n+1 parts.
		result.add(tokens.subList(partStart, tokens.size()));
		return result;
	}

	/** Returns the index of the first token between start and end (exclusive) whose type is in the set. */
	private static int indexOfAny(List<IToken> tokens, int start, int end, Set<ETokenType> types) {
		for (int i = Math.max(0, start); i < Math.min(end, tokens.size()); ++i) {
			if (types.contains(tokens.get(i).getType())) {
				return i;
			}
		}
		return NOT_FOUND;
	}

	/** Returns the given types as set. */
	private static Set<ETokenType> typeSet(ETokenType... types) {
		if (types.length == 0) {
			// EnumSet.copyOf rejects an empty collection because it cannot infer the enum type, so
			// the empty case needs noneOf.
			return EnumSet.noneOf(ETokenType.class);
		}
		return EnumSet.copyOf(Arrays.asList(types));
	}
}
