package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of token based dependency extractors. Collects (qualified) identifiers from the tokens: identifiers
 * joined by the namespace separator form one name, which is recorded with its location in {@link #identifiers}.
 */
public abstract class DependencyExtractorBase implements IDependencyExtractor {

	/** The token separating the parts of qualified names. */
	private final ETokenType namespaceSeparator;

	/** The uniform path of the analyzed element. */
	protected String uniformPath;

	/** The types visible to the analyzed element. */
	protected ITypeLookupEnvironment typeLookupEnvironment;

	/** The identifiers found, with their locations. */
	protected final PairList<String, TextRegionLocation> identifiers = new PairList<>();

	/** The tokens of the identifier currently read. */
	protected final List<IToken> currentIdentifierTokens = new ArrayList<>();

	/** Whether an identifier is currently read. */
	protected boolean inIdentifier = false;

	/** The type of the previous token. */
	protected ETokenType previousTokenType;

	/** Constructor for languages separating namespaces by dots. */
	protected DependencyExtractorBase() {
		this(ETokenType.DOT);
	}

	/** Constructor. */
	protected DependencyExtractorBase(ETokenType namespaceSeparator) {
		this.namespaceSeparator = namespaceSeparator;
	}

	/** {@inheritDoc} Resets the state and delegates to {@link #extractDependencies(TokenElementInfo, boolean, ISolmeRioLogger)}. */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			ITypeLookupEnvironment typeLookupEnvironment, boolean includeThirdPartyDependencies,
			ISolmeRioLogger logger) throws SolmeRioException {
		// These fields hold per-call state, so they are reset before each element. Without the
		// reset, names from the previous element would leak into this one. For the same reason,
		// one instance must not serve two calls at once.
		this.uniformPath = tokenElementInfo.getUniformPath();
		this.typeLookupEnvironment = typeLookupEnvironment;
		identifiers.clear();
		currentIdentifierTokens.clear();
		inIdentifier = false;
		previousTokenType = null;
		return extractDependencies(tokenElementInfo, includeThirdPartyDependencies, logger);
	}

	/** Extracts the dependencies of the element (the state is reset and the lookup environment set). */
	protected abstract List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException;

	/** Returns the tokens of the (filtered) element without whitespace tokens. */
	protected static List<IToken> getFilteredTokens(TokenElementInfo tokenElementInfo) {
		List<IToken> result = new ArrayList<>();
		for (IToken token : tokenElementInfo.getTokens()) {
			// Only tokens of the whitespace class are dropped; tokens of every other class are
			// kept.
			if (token.getType().getTokenClass() != ETokenType.ETokenClass.WHITESPACE) {
				result.add(token);
			}
		}
		return result;
	}

	/**
	 * Handles an identifier token: it continues the current name if it follows a namespace separator, otherwise the
	 * current name (if any) is recorded and a new one started.
	 */
	protected void handleIdentifier(IToken token) {
		// This method never updates previousTokenType, so the subclass must set it to the type of
		// the preceding token. Example with dot separators: for "a . b c", the token "b" follows a
		// dot and extends the name. The token "c" does not, so "a.b" is recorded and "c" starts a
		// new name.
		if (inIdentifier && previousTokenType != namespaceSeparator && !currentIdentifierTokens.isEmpty()) {
			addCurrentIdentifier(uniformPath);
			currentIdentifierTokens.clear();
			inIdentifier = false;
		}
		if (!inIdentifier) {
			currentIdentifierTokens.clear();
			inIdentifier = true;
		}
		currentIdentifierTokens.add(token);
	}

	/** Adds a namespace separator token to the current name, if a name is read. */
	protected void addNamespaceSeparatorIfInIdentifier(IToken token) {
		// A separator outside a name is dropped, so a name never starts with a separator.
		if (inIdentifier) {
			currentIdentifierTokens.add(token);
		}
	}

	/** Returns the text of the current name. */
	protected String getCurrentIdentifierText() {
		StringBuilder text = new StringBuilder();
		for (IToken token : currentIdentifierTokens) {
			text.append(token.getText());
		}
		return text.toString();
	}

	/** Removes the last part (from the last separator of the given type on) of the current name. */
	protected void removeLastPartOfCurrentIdentifier(ETokenType separator) {
		// The scan goes from the end and removes the separator itself too. Example: "a . b . c"
		// becomes "a . b". With no separator of that type, all tokens are removed.
		for (int i = currentIdentifierTokens.size() - 1; i >= 0; i--) {
			boolean isSeparator = currentIdentifierTokens.get(i).getType() == separator;
			currentIdentifierTokens.remove(i);
			if (isSeparator) {
				return;
			}
		}
	}

	/** Records the current name with its location. */
	protected void addCurrentIdentifier(String uniformPath) {
		// The current name must not be empty, because building the location reads its last token.
		// The text joins the token texts without spaces.
		identifiers.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
	}

	/** Creates the location of a token. */
	protected static TextRegionLocation createLocation(String uniformPath, IToken token) {
		return createLocation(uniformPath, List.of(token));
	}

	/** Creates the location spanning the tokens. */
	protected static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens) {
		return createLocation(uniformPath, tokens, 0);
	}

	/** Creates the location from the token at the start index to the last token. */
	protected static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startIndex) {
		IToken last = tokens.get(tokens.size() - 1);
		return createLocation(uniformPath, tokens, startIndex, tokens.get(startIndex).getLineNumber() + 1,
				last.getLineNumber() + 1);
	}

	/** Creates the location from the token at the start index to the last token with the given (1-based) lines. */
	protected static TextRegionLocation createLocation(String uniformPath, List<IToken> tokens, int startIndex,
			int startLine, int endLine) {
		IToken last = tokens.get(tokens.size() - 1);
		// The region runs from the start offset of the start token to the end offset of the last
		// token. An empty token list throws.
		return new TextRegionLocation(uniformPath, uniformPath, tokens.get(startIndex).getOffset(),
				last.getEndOffset(), startLine, endLine);
	}
}
