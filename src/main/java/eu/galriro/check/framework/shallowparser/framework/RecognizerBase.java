package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Base class of the recognizers that make up the parsing rules. A recognizer matches some tokens locally (see
 * {@link #matchesLocally(ParserState, List, int)}) and then continues with its successors, which are the
 * alternatives created by calling the DSL methods (such as {@link #sequence(Object...)}) on it; they are tried in
 * creation order and the first that matches wins. Each DSL method appends a new successor and returns it.
 * <p>
 * Match terms (in sequence, optional, ...) are token types, token classes, strings (compared to the token text
 * ignoring case) or collections of these (any element matches).
 */
public abstract class RecognizerBase<STATE extends Enum<STATE>> {

	/** Return value of the match methods if no match was found. */
	protected static final int NO_MATCH = -1;

	/** The successors (alternatives continuing this recognizer). */
	private final List<RecognizerBase<STATE>> successors = new ArrayList<>();

	/**
	 * Matches this recognizer (without successors) at the given offset. Returns the offset after the matched
	 * tokens or {@link #NO_MATCH}.
	 */
	protected abstract int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset);

	/** Matches this recognizer and its successors. Returns the offset after the match or {@link #NO_MATCH}. */
	/* package */ int matches(ParserState<STATE> parserState, List<IToken> tokens, int offset) {
		int next = matchesLocally(parserState, tokens, offset);
		if (next == NO_MATCH) {
			return NO_MATCH;
		}
		return matchSuccessors(parserState, tokens, next);
	}

	/** Tries the successors in order; the state is reset after each failed one. */
	/* package */ int matchSuccessors(ParserState<STATE> parserState, List<IToken> tokens, int offset) {
		if (successors.isEmpty()) {
			return offset;
		}
		for (RecognizerBase<STATE> successor : successors) {
			Object snapshot = parserState.snapshot();
			int next = successor.matches(parserState, tokens, offset);
			if (next != NO_MATCH) {
				return next;
			}
			parserState.restore(snapshot);
		}
		return NO_MATCH;
	}

	/** Appends the given recognizer as successor and returns it. */
	private RecognizerBase<STATE> append(RecognizerBase<STATE> successor) {
		successors.add(successor);
		return successor;
	}

	/** Appends a recognizer that matches locally with the given matcher. */
	private RecognizerBase<STATE> append(ILocalMatcher<STATE> matcher) {
		return append(new LocalRecognizer<>(matcher));
	}

	/** Matches the given terms in sequence. */
	public RecognizerBase<STATE> sequence(Object... matchTerms) {
		return append((state, tokens, offset) -> matchSequence(matchTerms, tokens, offset));
	}

	/** Checks that the given terms follow in sequence, but does not consume them. */
	public RecognizerBase<STATE> sequenceBefore(Object... matchTerms) {
		return append((state, tokens, offset) -> matchSequence(matchTerms, tokens, offset) == NO_MATCH ? NO_MATCH
				: offset);
	}

	/** Matches the sequence of the given terms if present. */
	public RecognizerBase<STATE> optional(Object... matchTerms) {
		return append((state, tokens, offset) -> {
			int next = matchSequence(matchTerms, tokens, offset);
			return next == NO_MATCH ? offset : next;
		});
	}

	/** Matches the sequence of the given terms any number of times. */
	public RecognizerBase<STATE> repeated(Object... matchTerms) {
		return append((state, tokens, offset) -> {
			int next = matchSequence(matchTerms, tokens, offset);
			while (next != NO_MATCH && next > offset) {
				offset = next;
				next = matchSequence(matchTerms, tokens, offset);
			}
			return offset;
		});
	}

	/** Skips tokens up to and including the first occurrence of the sequence of the given terms. */
	public RecognizerBase<STATE> skipTo(Object... matchTerms) {
		return append((state, tokens, offset) -> {
			for (int i = offset; i < tokens.size(); ++i) {
				int next = matchSequence(matchTerms, tokens, i);
				if (next != NO_MATCH) {
					return next;
				}
			}
			return NO_MATCH;
		});
	}

	/** Skips tokens up to (excluding) the first occurrence of the sequence of the given terms. */
	public RecognizerBase<STATE> skipBefore(Object... matchTerms) {
		return append((state, tokens, offset) -> {
			for (int i = offset; i < tokens.size(); ++i) {
				if (matchSequence(matchTerms, tokens, i) != NO_MATCH) {
					return i;
				}
			}
			return NO_MATCH;
		});
	}

	/** Skips all tokens whose types are in the given set. */
	public RecognizerBase<STATE> skipAny(Set<?> tokenTypes) {
		return append((state, tokens, offset) -> {
			while (offset < tokens.size() && tokenTypes.contains(tokens.get(offset).getType())) {
				offset += 1;
			}
			return offset;
		});
	}

	/**
	 * If the next token is the opening one, skips up to and including the matching closing token (considering
	 * nesting). Does nothing if the next token is not the opening one.
	 */
	public RecognizerBase<STATE> skipNested(Object open, Object close) {
		return skipNested(open, close, null);
	}

	/**
	 * Same as {@link #skipNested(Object, Object)}, but within the nested tokens the given sub-recognizer is tried
	 * at each position (e.g. to parse lambdas in conditions).
	 */
	public RecognizerBase<STATE> skipNested(Object open, Object close, RecognizerBase<STATE> subRecognizer) {
		return append((state, tokens, offset) -> {
			if (offset >= tokens.size() || !matchesTerm(open, tokens.get(offset))) {
				return offset;
			}
			int depth = 0;
			int i = offset;
			while (i < tokens.size()) {
				if (subRecognizer != null && depth > 0) {
					Object snapshot = state.snapshot();
					int next = subRecognizer.matches(state, tokens, i);
					if (next != NO_MATCH && next > i) {
						i = next;
						continue;
					}
					state.restore(snapshot);
				}
				IToken token = tokens.get(i++);
				if (matchesTerm(open, token)) {
					depth += 1;
				} else if (matchesTerm(close, token) && --depth == 0) {
					return i;
				}
			}
			return NO_MATCH;
		});
	}

	/** Skips up to and including the first token matching the end term outside of nested open/close tokens. */
	public RecognizerBase<STATE> skipToWithNesting(Object end, Object open, Object close) {
		return append((state, tokens, offset) -> {
			int index = findWithNesting(state, tokens, offset, end, open, close, null);
			return index == NO_MATCH ? NO_MATCH : index + 1;
		});
	}

	/** Skips up to (excluding) the first token matching the end term outside of nested open/close tokens. */
	public RecognizerBase<STATE> skipBeforeWithNesting(Object end, Object open, Object close) {
		return skipBeforeWithNesting(end, open, close, null);
	}

	/**
	 * Same as {@link #skipBeforeWithNesting(Object, Object, Object)}, but the given sub-recognizer (may be null) is
	 * tried at each position (e.g. to parse lambdas in statements); the tokens it matches are skipped.
	 */
	public RecognizerBase<STATE> skipBeforeWithNesting(Object end, Object open, Object close,
			RecognizerBase<STATE> subRecognizer) {
		return append((state, tokens, offset) -> findWithNesting(state, tokens, offset, end, open, close,
				subRecognizer));
	}

	/** Marks the current position as base for positive token indices used by createNode. */
	public RecognizerBase<STATE> markStart() {
		return append((state, tokens, offset) -> {
			state.markStart(offset);
			return offset;
		});
	}

	/** Creates the node of the rule with the given type and subtype (see {@link ParserState#createNode}). */
	public RecognizerBase<STATE> createNode(EShallowEntityType type, Object subtype) {
		return createNode(type, subtype, null);
	}

	/** Creates the node of the rule with the given type, subtype and name (see {@link ParserState#createNode}). */
	public RecognizerBase<STATE> createNode(EShallowEntityType type, Object subtype, Object name) {
		return append((state, tokens, offset) -> {
			state.createNode(type, subtype, name, offset);
			return offset;
		});
	}

	/** Ends the node at the current position. */
	public RecognizerBase<STATE> endNode() {
		return append((state, tokens, offset) -> {
			state.endNode(offset, true, false);
			return offset;
		});
	}

	/** Ends the node at the current position; the next entity parsed in the same state continues it. */
	public RecognizerBase<STATE> endNodeWithContinuation() {
		return append((state, tokens, offset) -> {
			state.endNode(offset, true, true);
			return offset;
		});
	}

	/** Parses exactly one entity (with its continuations) in the given state. */
	public RecognizerBase<STATE> parseOnce(STATE subState) {
		return append((state, tokens, offset) -> state.parse(subState, tokens, offset));
	}

	/**
	 * Parses entities in the given state until the successors match. If the tokens end before, the node is
	 * ended there as incomplete.
	 */
	public RecognizerBase<STATE> parseUntil(STATE subState) {
		return append(new ParseUntilRecognizer<>(subState, false));
	}

	/** Same as {@link #parseUntil(Enum)}, but the end of the tokens also completes the node. */
	public RecognizerBase<STATE> parseUntilOrEof(STATE subState) {
		return append(new ParseUntilRecognizer<>(subState, true));
	}

	/** Continues only if the given recognizer matches here; it consumes no tokens and creates no entities. */
	public RecognizerBase<STATE> preCondition(RecognizerBase<STATE> condition) {
		return append((state, tokens, offset) -> {
			Object snapshot = state.snapshot();
			int next = condition.matches(state, tokens, offset);
			state.restore(snapshot);
			return next == NO_MATCH ? NO_MATCH : offset;
		});
	}

	/** Matches the given recognizer exactly once. */
	public RecognizerBase<STATE> subRecognizer(RecognizerBase<STATE> subRecognizer) {
		return subRecognizer(subRecognizer, 1, 1);
	}

	/** Matches the given recognizer once if possible. */
	public RecognizerBase<STATE> optionalSubRecognizer(RecognizerBase<STATE> subRecognizer) {
		return subRecognizer(subRecognizer, 0, 1);
	}

	/** Matches the given recognizer as often as possible. */
	public RecognizerBase<STATE> repeatedSubRecognizer(RecognizerBase<STATE> subRecognizer) {
		return subRecognizer(subRecognizer, 0, Integer.MAX_VALUE);
	}

	/** Matches the given recognizer (greedily) between min and max times. */
	public RecognizerBase<STATE> subRecognizer(RecognizerBase<STATE> subRecognizer, int minOccurrences,
			int maxOccurrences) {
		return append((state, tokens, offset) -> {
			int count = 0;
			while (count < maxOccurrences) {
				Object snapshot = state.snapshot();
				int next = subRecognizer.matches(state, tokens, offset);
				if (next == NO_MATCH) {
					state.restore(snapshot);
					break;
				}
				count += 1;
				if (next == offset) {
					break;
				}
				offset = next;
			}
			return count < minOccurrences ? NO_MATCH : offset;
		});
	}

	/** Returns the offset after the sequence of terms matched at the offset, or {@link #NO_MATCH}. */
	private static int matchSequence(Object[] matchTerms, List<IToken> tokens, int offset) {
		for (Object term : matchTerms) {
			if (offset >= tokens.size() || !matchesTerm(term, tokens.get(offset))) {
				return NO_MATCH;
			}
			offset += 1;
		}
		return offset;
	}

	/** Returns whether the token matches the term (see class comment). */
	private static boolean matchesTerm(Object term, IToken token) {
		if (term instanceof Collection) {
			for (Object element : (Collection<?>) term) {
				if (matchesTerm(element, token)) {
					return true;
				}
			}
			return false;
		}
		if (term instanceof ETokenClass) {
			return token.getType().getTokenClass() == term;
		}
		if (term instanceof String) {
			return token.getText().equalsIgnoreCase((String) term);
		}
		return token.getType() == term;
	}

	/**
	 * Returns the index of the first token from the offset that matches the end term and is not nested in
	 * open/close tokens (each of which may be a term or a list of terms), or {@link #NO_MATCH}. Tokens matched by the
	 * sub-recognizer (may be null) are skipped.
	 */
	private static <STATE extends Enum<STATE>> int findWithNesting(ParserState<STATE> state, List<IToken> tokens,
			int offset, Object end, Object open, Object close, RecognizerBase<STATE> subRecognizer) {
		int depth = 0;
		for (int i = offset; i < tokens.size(); ++i) {
			IToken token = tokens.get(i);
			if (depth == 0 && matchesTerm(end, token)) {
				return i;
			}
			if (subRecognizer != null) {
				Object snapshot = state.snapshot();
				int next = subRecognizer.matches(state, tokens, i);
				if (next != NO_MATCH && next > i) {
					i = next - 1;
					continue;
				}
				state.restore(snapshot);
			}
			if (matchesTerm(open, token)) {
				depth += 1;
			} else if (matchesTerm(close, token) && depth > 0) {
				depth -= 1;
			}
		}
		return NO_MATCH;
	}

	/** Local matching as a function. */
	@FunctionalInterface
	private interface ILocalMatcher<STATE extends Enum<STATE>> {

		/** See {@link RecognizerBase#matchesLocally(ParserState, List, int)}. */
		int match(ParserState<STATE> parserState, List<IToken> tokens, int offset);
	}

	/** Recognizer delegating to an {@link ILocalMatcher}. */
	private static class LocalRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** The matcher. */
		private final ILocalMatcher<STATE> matcher;

		/** Constructor. */
		private LocalRecognizer(ILocalMatcher<STATE> matcher) {
			this.matcher = matcher;
		}

		/** {@inheritDoc} */
		@Override
		protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
			return matcher.match(parserState, tokens, startOffset);
		}
	}

	/** Recognizer parsing entities until its successors match. */
	private static class ParseUntilRecognizer<STATE extends Enum<STATE>> extends RecognizerBase<STATE> {

		/** The state to parse in. */
		private final STATE subState;

		/** Whether the end of the tokens completes the node. */
		private final boolean endOfTokensCompletes;

		/** Constructor. */
		private ParseUntilRecognizer(STATE subState, boolean endOfTokensCompletes) {
			this.subState = subState;
			this.endOfTokensCompletes = endOfTokensCompletes;
		}

		/** {@inheritDoc} */
		@Override
		protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
			return startOffset;
		}

		/** Alternates between trying the successors and parsing one entity (or skipping one token). */
		@Override
		/* package */ int matches(ParserState<STATE> parserState, List<IToken> tokens, int offset) {
			while (true) {
				Object snapshot = parserState.snapshot();
				int next = matchSuccessors(parserState, tokens, offset);
				if (next != NO_MATCH) {
					return next;
				}
				parserState.restore(snapshot);
				if (offset >= tokens.size()) {
					if (!parserState.hasNode()) {
						return NO_MATCH;
					}
					parserState.endNode(offset, endOfTokensCompletes, false);
					return offset;
				}
				next = parserState.parse(subState, tokens, offset);
				offset = next == NO_MATCH ? offset + 1 : next;
			}
		}
	}
}
