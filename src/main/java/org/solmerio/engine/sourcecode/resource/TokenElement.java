/*
 * Wraps a source text element with a language and lazily computes, then caches, its scanner tokens
 * and shallow parse. getShallowEntities parses the list from getTokens, so the first call of
 * either method triggers the scan. The copy constructor does not carry over either cache, so a
 * deep clone scans and parses again on first use. Scanner problems do not fail a call; they are
 * only logged as warnings when the static switch is on and a logger is given.
 */
package org.solmerio.engine.sourcecode.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerException;
import eu.galriro.check.framework.scanner.ScannerFactory;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.text.TextElement;
import org.solmerio.engine.resource.text.filter.base.ITextFilter;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.clone.IDeepCloneable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A text element of source code in a given language. Tokens and shallow entities are computed lazily. */
public class TokenElement extends TextElement implements ITokenElement, IDeepCloneable {

	/** Whether scanner problems are logged as warnings (may be switched off globally). */
	public static boolean logScannerWarnings = true;

	/** The language. */
	private final ELanguage language;

	/** Cached tokens (null until scanned). */
	private UnmodifiableList<IToken> tokens;

	/** Cached shallow entities (null until parsed). */
	private UnmodifiableList<ShallowEntity> shallowEntities;

	/** Constructor. */
	public TokenElement(IContentAccessor accessor, Charset encoding, ELanguage language, ITextFilter filter) {
		super(accessor, encoding, filter);
		this.language = language;
	}

	/** Copy constructor. */
	protected TokenElement(TokenElement other) throws DeepCloneException {
		super(other);
		this.language = other.language;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<IToken> getTokens(ISolmeRioLogger logger) throws SolmeRioException {
		// Null means not yet scanned; later calls return the cached list and ignore their logger,
		// so warnings appear only for the first scan.
		if (tokens == null) {
			List<IToken> result = new ArrayList<>();
			List<ScannerException> problems = new ArrayList<>();
			try {
				// Scanner problems are collected into the problems list rather than thrown; only
				// an IOException aborts, wrapped with the path.
				ScannerUtils.readTokens(ScannerFactory.newScanner(language, getTextContent(), getUniformPath()),
						result, problems);
			} catch (IOException e) {
				throw new SolmeRioException("Could not scan " + getUniformPath() + ": " + e.getMessage(), e);
			}
			// A null logger is allowed and simply suppresses the warnings.
			if (logScannerWarnings && logger != null) {
				for (ScannerException problem : problems) {
					logger.warn("Scanner problem in " + getUniformPath() + ": " + problem.getMessage());
				}
			}
			// The cache is set only after a successful scan, so a thrown exception leaves it null
			// and the next call retries.
			tokens = CollectionUtils.asUnmodifiable(result);
		}
		return tokens;
	}

	/** {@inheritDoc} */
	@Override
	public UnmodifiableList<ShallowEntity> getShallowEntities(ISolmeRioLogger logger) throws SolmeRioException {
		if (shallowEntities == null) {
			// Unsupported languages get a cached empty list without scanning at all.
			if (!ShallowParserFactory.supportsLanguage(language)) {
				shallowEntities = CollectionUtils.emptyList();
			} else {
				try {
					// The logger only matters here if the tokens were not scanned before.
					shallowEntities = CollectionUtils.asUnmodifiable(
							ShallowParserFactory.createParser(language).parseTopLevel(getTokens(logger)));
				} catch (ShallowParserException e) {
					// On failure the cache stays null, so a later call parses again.
					throw new SolmeRioException("Could not parse " + getUniformPath() + ": " + e.getMessage(), e);
				}
			}
		}
		return shallowEntities;
	}

	/** Returns null as elements have no children. */
	@Override
	public ITokenResource[] getChildren() {
		// Returns null, not an empty array, since elements are leaves.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public TokenElement deepClone() throws DeepCloneException {
		return new TokenElement(this);
	}
}
