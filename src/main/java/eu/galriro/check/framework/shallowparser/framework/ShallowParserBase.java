package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.IShallowParser;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for shallow parsers. Subclasses register rules (recognizers) per parser state in their constructor
 * using {@link #inState(Enum...)}; parsing starts in the initial state and tries the rules of the current state in
 * registration order.
 */
public abstract class ShallowParserBase<STATE extends Enum<STATE>> implements IShallowParser {

	/** The rules per state. */
	private final Map<STATE, List<RecognizerBase<STATE>>> rules;

	/** The state parsing starts in. */
	private final STATE initialState;

	/** The class of the states. */
	private final Class<STATE> stateClass;

	/** Constructor. */
	protected ShallowParserBase(Class<STATE> stateClass, STATE initialState) {
		this.stateClass = stateClass;
		this.initialState = initialState;
		// Every state gets its own empty list up front, so inState and inAnyState can add to any
		// state without a null check.
		this.rules = new EnumMap<>(stateClass);
		for (STATE state : stateClass.getEnumConstants()) {
			rules.put(state, new ArrayList<>());
		}
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> parseTopLevel(List<IToken> tokens) {
		// Each call creates its own ParserState over the rule map that all calls share.
		return new ParserState<>(rules, tokens).parseAll(initialState);
	}

	/** Creates a new rule that is tried in the given states. */
	@SafeVarargs
	protected final RecognizerBase<STATE> inState(STATE... states) {
		// The same recognizer object is added to every listed state, so the calls chained on it
		// later define the rule for all of them. Registration order is the order in which the
		// rules are tried.
		RecognizerBase<STATE> recognizer = emptyRecognizer();
		for (STATE state : states) {
			rules.get(state).add(recognizer);
		}
		return recognizer;
	}

	/** Creates a new rule that is tried in all states. */
	protected RecognizerBase<STATE> inAnyState() {
		RecognizerBase<STATE> recognizer = emptyRecognizer();
		for (STATE state : EnumSet.allOf(stateClass)) {
			rules.get(state).add(recognizer);
		}
		return recognizer;
	}

	/** Creates a recognizer that matches nothing by itself and is not registered as rule (e.g. for sub-rules). */
	protected RecognizerBase<STATE> emptyRecognizer() {
		return new RecognizerBase<STATE>() {
			/** {@inheritDoc} */
			@Override
			protected int matchesLocally(ParserState<STATE> parserState, List<IToken> tokens, int startOffset) {
				// Succeeds without consuming any token.
				return startOffset;
			}
		};
	}

	/**
	 * Ends the node of the recognizer, where the node is continued by the next entity if one of the
	 * continuation tokens follows (these may be null).
	 */
	protected static <STATE extends Enum<STATE>> void endWithPossibleContinuation(RecognizerBase<STATE> recognizer,
			Set<?> continuationTokens) {
		// A null set adds no continuation branch, so the node can only end plainly.
		if (continuationTokens != null) {
			recognizer.sequenceBefore(continuationTokens).endNodeWithContinuation();
		}
		recognizer.endNode();
	}

	/**
	 * Completes a block statement with a braced body or a single statement, both parsed in the body state, followed
	 * by a possible continuation (see {@link #endWithPossibleContinuation}).
	 */
	protected static <STATE extends Enum<STATE>> void completeBracedBlock(RecognizerBase<STATE> recognizer,
			STATE bodyState, Set<?> continuationTokens) {
		// Two alternatives on the same recognizer: a braced body is tried first, otherwise a
		// single statement is parsed with parseOnce.
		endWithPossibleContinuation(recognizer.sequence(ETokenType.LBRACE).parseUntil(bodyState)
				.sequence(ETokenType.RBRACE), continuationTokens);
		endWithPossibleContinuation(recognizer.parseOnce(bodyState), continuationTokens);
	}
}
