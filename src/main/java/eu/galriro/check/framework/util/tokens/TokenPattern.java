package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * A pattern on token lists, built as a sequence of parts, e.g.
 * {@code new TokenPattern().sequence(ETokenType.IDENTIFIER).group(0).sequence(ETokenType.LPAREN)}. Arguments of the
 * builder methods are {@link ETokenType}s (one token of that type), sets of {@link ETokenType}s (one token of any of
 * the types) or other patterns. Repetitions are greedy but give back tokens if the rest of the pattern fails.
 */
public class TokenPattern extends TokenPatternBase {

	/** The parts matched one after the other. */
	private final List<TokenPatternBase> parts = new ArrayList<>();

	/** Appends the given elements, one after the other. */
	public TokenPattern sequence(Object... elements) {
		parts.add(new SequencePattern(convert(elements)));
		return this;
	}

	/** Appends a part matching the first of the given elements that matches. */
	public TokenPattern alternative(Object... elements) {
		parts.add(new AlternativePattern(convert(elements)));
		return this;
	}

	/** Appends a part matching the sequence of the given elements any number of times (also never). */
	public TokenPattern repeated(Object... elements) {
		parts.add(new RepeatedPattern(new SequencePattern(convert(elements))));
		return this;
	}

	/**
	 * Appends a part matching a nested region from the open token to its matching close token. If the next token is
	 * no open token, the part matches nothing if optional and fails otherwise.
	 */
	public TokenPattern skipNested(ETokenType open, ETokenType close, boolean optional) {
		parts.add(new StepPattern("Nested " + open + " " + close, stream -> {
			if (stream.isExhausted() || stream.peek().getType() != open) {
				return optional ? stream.getPosition() : -1;
			}
			// Depth starts at zero and the first token is the open token, so it becomes one. For
			// "( a ( b ) ) c" the part ends just before c.
			int depth = 0;
			for (int i = stream.getPosition(); i < stream.size(); i++) {
				ETokenType type = stream.getTokens(i, i + 1).get(0).getType();
				if (type == open) {
					depth++;
				} else if (type == close && --depth == 0) {
					return i + 1;
				}
			}
			// An unclosed region fails even when optional, because the open token was present.
			return -1;
		}));
		return this;
	}

	/** Appends a part that matches (without consuming) if the next token is none of the given types. */
	public TokenPattern notFollowedBy(Set<ETokenType> types) {
		// At the end of the stream this part matches, since no token follows.
		parts.add(new StepPattern("Not followed by " + types,
				stream -> !stream.isExhausted() && types.contains(stream.peek().getType()) ? -1 : stream.getPosition()));
		return this;
	}

	/** Appends a part that matches only at the beginning of the token list. */
	public TokenPattern beginningOfStream() {
		// Consumes nothing; the position stays at 0.
		parts.add(new StepPattern("Beginning", stream -> stream.getPosition() == 0 ? 0 : -1));
		return this;
	}

	/** Appends a part that matches only at the end of the token list. */
	public TokenPattern endOfStream() {
		parts.add(new StepPattern("End", stream -> stream.isExhausted() ? stream.getPosition() : -1));
		return this;
	}

	/** Makes the last appended part capture its tokens in the given group. */
	public TokenPattern group(int index) {
		// Called before any part is appended, this throws because there is no last part.
		parts.get(parts.size() - 1).groupIndex = index;
		return this;
	}

	/** Returns the first (leftmost) match in the tokens or null. */
	public TokenPatternMatch findFirstMatch(List<IToken> tokens) {
		List<TokenPatternMatch> matches = find(tokens, true);
		if (matches.isEmpty()) {
			return null;
		}
		return matches.get(0);
	}

	/** Returns all non-overlapping matches in the tokens, from left to right. */
	public List<TokenPatternMatch> findAll(List<IToken> tokens) {
		return find(tokens, false);
	}

	/** Finds the first or all non-overlapping matches. */
	private List<TokenPatternMatch> find(List<IToken> tokens, boolean firstOnly) {
		List<TokenPatternMatch> matches = new ArrayList<>();
		TokenStream stream = new TokenStream(tokens, 0);
		int start = 0;
		// The bound includes tokens.size() so that parts matching nothing, such as endOfStream,
		// can still match after the last token.
		while (start <= tokens.size() && !(firstOnly && !matches.isEmpty())) {
			stream.setPosition(start);
			TokenPatternMatch match = matches(stream);
			if (match == null) {
				start++;
			} else {
				matches.add(match);
				// Moving at least one step keeps an empty match from repeating at the same start.
				// A match over tokens 2 to 5 continues at 5; an empty match at 3 continues at 4.
				start = Math.max(start + 1, stream.getPosition());
			}
		}
		return matches;
	}

	/** {@inheritDoc} */
	@Override
	public TokenPatternMatch matchesLocally(TokenStream stream) {
		return matchParts(0, stream);
	}

	/** Matches the parts from the given index on, backtracking into repetitions. */
	private TokenPatternMatch matchParts(int index, TokenStream stream) {
		if (index == parts.size()) {
			return createMatch(stream);
		}
		TokenPatternBase part = parts.get(index);
		// Only repetitions backtrack. Any other part is matched once and is not retried with
		// another choice, so if the rest fails the whole attempt fails.
		if (!(part instanceof RepeatedPattern)) {
			TokenPatternMatch match = part.matches(stream);
			TokenPatternMatch rest = null;
			if (match != null) {
				rest = matchParts(index + 1, stream);
			}
			if (rest == null) {
				return null;
			}
			match.mergeFrom(rest);
			return match;
		}
		int start = stream.getPosition();
		List<TokenPatternMatch> repetitions = ((RepeatedPattern) part).matchAll(stream);
		// Tries the greedy count first and gives back one repetition at a time. For
		// repeated(IDENTIFIER) followed by IDENTIFIER on "a b c", three repetitions leave nothing
		// for the last part, so two are kept.
		for (int count = repetitions.size(); count >= 0; count--) {
			int end = start;
			if (count > 0) {
				end = repetitions.get(count - 1).getEndIndex();
			}
			// A failed attempt at the rest may have moved the stream, so the position is reset for
			// each count.
			stream.setPosition(end);
			TokenPatternMatch rest = matchParts(index + 1, stream);
			if (rest != null) {
				TokenPatternMatch match = new TokenPatternMatch(start);
				repetitions.subList(0, count).forEach(match::mergeFrom);
				if (part.groupIndex >= 0) {
					match.addToGroup(part.groupIndex, stream.getTokens(start, end));
				}
				match.mergeFrom(rest);
				return match;
			}
		}
		return null;
	}

	/** Converts builder arguments to patterns. */
	private static TokenPatternBase[] convert(Object[] elements) {
		TokenPatternBase[] patterns = new TokenPatternBase[elements.length];
		for (int i = 0; i < elements.length; i++) {
			if (elements[i] instanceof TokenPatternBase) {
				patterns[i] = (TokenPatternBase) elements[i];
			} else if (elements[i] instanceof ETokenType) {
				patterns[i] = tokenOfTypes(EnumSet.of((ETokenType) elements[i]));
			} else if (elements[i] instanceof Set) {
				Set<ETokenType> types = EnumSet.noneOf(ETokenType.class);
				for (Object type : (Set<?>) elements[i]) {
					// Elements of any other type in the set fail with a ClassCastException.
					types.add((ETokenType) type);
				}
				patterns[i] = tokenOfTypes(types);
			} else {
				throw new IllegalArgumentException("Unsupported pattern element " + elements[i]);
			}
		}
		return patterns;
	}

	/** Creates a part matching one token of any of the types. */
	private static TokenPatternBase tokenOfTypes(Set<ETokenType> types) {
		return new StepPattern(types.toString(), stream -> !stream.isExhausted()
				&& types.contains(stream.peek().getType()) ? stream.getPosition() + 1 : -1);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Pattern " + parts;
	}

	/** A part that matches by computing the position after the match (negative for no match). */
	private static class StepPattern extends TokenPatternBase {

		/** Description for {@link #toString()}. */
		private final String description;

		/** Computes the position after the match from the stream. */
		private final ToIntFunction<TokenStream> step;

		/** Constructor. */
		private StepPattern(String description, ToIntFunction<TokenStream> step) {
			this.description = description;
			this.step = step;
		}

		/** {@inheritDoc} */
		@Override
		public TokenPatternMatch matchesLocally(TokenStream stream) {
			int next = step.applyAsInt(stream);
			if (next < 0) {
				return null;
			}
			TokenPatternMatch match = createMatch(stream);
			stream.setPosition(next);
			return match;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return description;
		}
	}

	/** A part that matches its element as often as possible (also never). */
	private static class RepeatedPattern extends TokenPatternBase {

		/** The repeated element. */
		private final TokenPatternBase element;

		/** Constructor. */
		private RepeatedPattern(TokenPatternBase element) {
			this.element = element;
		}

		/** Matches the element as often as possible; the stream is left after the last repetition. */
		private List<TokenPatternMatch> matchAll(TokenStream stream) {
			List<TokenPatternMatch> repetitions = new ArrayList<>();
			while (true) {
				int before = stream.getPosition();
				TokenPatternMatch match = element.matches(stream);
				// Stopping on a match that consumed nothing keeps an element that can match empty
				// from looping forever.
				if (match == null || stream.getPosition() == before) {
					// A failed match may have moved the stream, so it is put back to the end of
					// the last repetition.
					stream.setPosition(before);
					return repetitions;
				}
				repetitions.add(match);
			}
		}

		/** {@inheritDoc} */
		@Override
		public TokenPatternMatch matchesLocally(TokenStream stream) {
			TokenPatternMatch match = createMatch(stream);
			matchAll(stream).forEach(match::mergeFrom);
			return match;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "Repeated " + element;
		}
	}
}
