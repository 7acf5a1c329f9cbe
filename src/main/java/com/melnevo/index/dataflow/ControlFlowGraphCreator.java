package com.melnevo.index.dataflow;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.controlflowgraph.CFGConstructor;
import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.heuristics.DataFlowHeuristicFactory;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.resource.analysis.ElementAnalyzerBase;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;

/**
 * Stores the shallow entities (key {@value #SHALLOW_ENTITIES_KEY}) and the control flow graphs of all executables
 * (key {@value #CFGS_KEY}) at each element whose language has a data flow heuristic; the data flow analyses read
 * them from there. Before parsing, the configured token transformations of the element's language are applied: each
 * occurrence of a search pattern is replaced by the replacement pattern, where "$name" stands for a balanced token
 * sequence (e.g. "assertNotNull($a)" to "if ($a == null) {return;}"). Replaced tokens keep the position of the first
 * matched token, tokens bound to variables keep their own. Elements whose graphs cannot be built are logged and left
 * without graphs.
 */
@ASolmeRioProcessor(description = "Stores the shallow entities and control flow graphs at the elements.")
public class ControlFlowGraphCreator extends ElementAnalyzerBase<ITokenResource, ITokenElement> {

	/** Key of the shallow entities at an element. */
	public static final String SHALLOW_ENTITIES_KEY = "ShallowEntities";

	/** Key of the control flow graphs at an element. */
	public static final String CFGS_KEY = "CFGs";

	/** Pattern variables ("$a"), replaced by identifiers before scanning. */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$(\\w+)");

	/** Prefix of the identifiers standing for pattern variables. */
	private static final String VARIABLE_PREFIX = "melnevoPatternVariable_";

	/** Maximal number of tokens bound to one variable. */
	private static final int MAX_VARIABLE_TOKENS = 200;

	/** The token transformations. */
	private final List<Transformation> transformations = new ArrayList<>();

	/** A token transformation: in files of the language, the search tokens are replaced by the replacement. */
	private static record Transformation(ELanguage language, List<IToken> search, List<IToken> replacement) {
		// data only
	}

	/** Adds a token transformation. */
	@ASolmeRioParameter(name = "transformation", description = "Token transformation applied before parsing.")
	public void addTransformation(@ASolmeRioAttribute(name = "language", description = "The language.") ELanguage language,
			@ASolmeRioAttribute(name = "searchPattern", description = "The searched tokens.") String searchPattern,
			@ASolmeRioAttribute(name = "replacementPattern", description = "The replacement.") String replacementPattern) {
		// Both patterns are scanned once here, not per element. Transformations run in the order
		// they were added.
		transformations.add(new Transformation(language, scanPattern(searchPattern, language),
				scanPattern(replacementPattern, language)));
	}

	/** Scans the pattern, variables becoming identifiers with {@link #VARIABLE_PREFIX}. */
	private static List<IToken> scanPattern(String pattern, ELanguage language) {
		// "$a" becomes "melnevoPatternVariable_a", so the scanner sees an ordinary identifier.
		// Only word characters belong to the name, so "$a.b" is variable a followed by ".b".
		return ScannerUtils.getTokens(VARIABLE_PATTERN.matcher(pattern).replaceAll(VARIABLE_PREFIX + "$1"), language);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyzeElement(ITokenElement element) {
		ELanguage language = element.getLanguage();
		if (!DataFlowHeuristicFactory.supportsLanguage(language)) {
			return;
		}
		try {
			// These are copies, so the transformations never change the element's own token and
			// entity lists.
			List<ShallowEntity> entities = new ArrayList<>(element.getShallowEntities(getLogger()));
			List<IToken> tokens = new ArrayList<>(element.getTokens(getLogger()));
			boolean transformed = false;
			for (Transformation transformation : transformations) {
				if (transformation.language() == language) {
					// Each transformation sees the tokens produced by the earlier ones. The |=
					// keeps the flag set once any of them has matched.
					transformed |= transform(tokens, transformation.search(), transformation.replacement());
				}
			}
			if (transformed) {
				// Reparsed only when the tokens changed; otherwise the element's entities are used
				// as they are.
				entities = ShallowParserFactory.createParser(language).parseTopLevel(tokens);
			}
			element.setValue(SHALLOW_ENTITIES_KEY, entities);
			element.setValue(CFGS_KEY, new ArrayList<ControlFlowGraph>(new CFGConstructor()
					.getControlFlowGraphs(language, element.getUniformPath(), entities, getLogger())));
		} catch (Exception e) {
			// If building the graphs fails, the shallow entities may already be stored while no
			// graphs are.
			getLogger().error("Could not build control flow graphs of " + element.getUniformPath() + ": "
					+ e.getMessage(), e);
		}
	}

	/** Replaces all occurrences of the search tokens in the list; returns whether one was found. */
	private static boolean transform(List<IToken> tokens, List<IToken> search, List<IToken> replacement) {
		boolean found = false;
		for (int start = 0; start < tokens.size(); start++) {
			Map<String, List<IToken>> bindings = new HashMap<>();
			int end = match(tokens, start, search, 0, bindings);
			if (end < 0) {
				continue;
			}
			List<IToken> replaced = new ArrayList<>();
			// All literal replacement tokens take the position of the first matched token.
			IToken first = tokens.get(start);
			for (IToken token : replacement) {
				List<IToken> bound = bindings.get(token.getText());
				if (bound != null) {
					replaced.addAll(bound);
				} else {
					replaced.add(new PositionedToken(token, first));
				}
			}
			// end is exclusive: the matched tokens are removed, then the replacement is inserted
			// at the same index.
			tokens.subList(start, end).clear();
			tokens.addAll(start, replaced);
			// Skips past the inserted tokens, so a replacement is never matched again. With an
			// empty replacement, start goes back by one, and the loop re-examines the token that
			// now follows the removed match.
			start += replaced.size() - 1;
			found = true;
		}
		return found;
	}

	/**
	 * Matches the search tokens from the index on at the token position, binding variables to the shortest balanced
	 * token sequences for which the rest matches; returns the end position or -1.
	 */
	private static int match(List<IToken> tokens, int position, List<IToken> search, int index,
			Map<String, List<IToken>> bindings) {
		// All search tokens matched; position is the exclusive end of the match.
		if (index == search.size()) {
			return position;
		}
		String text = search.get(index).getText();
		if (!text.startsWith(VARIABLE_PREFIX)) {
			if (position < tokens.size() && tokens.get(position).getText().equals(text)) {
				return match(tokens, position + 1, search, index + 1, bindings);
			}
			return -1;
		}
		int depth = 0;
		// A variable binds at most 200 tokens, which bounds the backtracking.
		for (int end = position; end < tokens.size() && end - position < MAX_VARIABLE_TOKENS; end++) {
			ETokenType type = tokens.get(end).getType();
			if (type == ETokenType.LPAREN || type == ETokenType.LBRACK || type == ETokenType.LBRACE) {
				depth++;
			} else if (type == ETokenType.RPAREN || type == ETokenType.RBRACK || type == ETokenType.RBRACE) {
				depth--;
			}
			// A binding never spans a semicolon or a closing bracket it did not open. For example,
			// "assertNotNull($a)" on "assertNotNull(x.y())" binds a to "x.y()", because shorter
			// candidates fail when the next token is not ")".
			if (depth < 0 || type == ETokenType.SEMICOLON) {
				return -1;
			}
			if (depth == 0) {
				bindings.put(text, new ArrayList<>(tokens.subList(position, end + 1)));
				int result = match(tokens, end + 1, search, index + 1, bindings);
				if (result >= 0) {
					return result;
				}
				// Discards the failed binding before trying a longer sequence.
				bindings.remove(text);
			}
		}
		return -1;
	}

	/** A token of a replacement, placed at the position of the first replaced token. */
	private static class PositionedToken implements IToken {

		/** The replacement token (type and text). */
		private final IToken token;

		/** The token giving the position. */
		private final IToken position;

		/** Constructor. */
		private PositionedToken(IToken token, IToken position) {
			this.token = token;
			this.position = position;
		}

		/** {@inheritDoc} */
		@Override
		public ETokenType getType() {
			return token.getType();
		}

		/** {@inheritDoc} */
		@Override
		public String getText() {
			return token.getText();
		}

		/** {@inheritDoc} */
		@Override
		public int getOffset() {
			return position.getOffset();
		}

		/** {@inheritDoc} */
		@Override
		public int getEndOffset() {
			return position.getEndOffset();
		}

		/** {@inheritDoc} */
		@Override
		public int getLineNumber() {
			return position.getLineNumber();
		}

		/** {@inheritDoc} */
		@Override
		public ELanguage getLanguage() {
			return position.getLanguage();
		}

		/** {@inheritDoc} */
		@Override
		public String getOriginId() {
			return position.getOriginId();
		}
	}
}
