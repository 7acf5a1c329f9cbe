package org.solmerio.engine.index.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.text.filter.base.ITextFilter;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.engine.sourcecode.resource.TokenContainer;
import org.solmerio.engine.sourcecode.resource.TokenElement;
import org.solmerio.engine.sourcecode.resource.TokenResourceSelector;
import org.solmerio.lib.commons.clone.DeepCloneException;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** {@SolmeRio.Doc} */
@ASolmeRioProcessor(description = "This processor provides a scope of token elements based on the delta of a token element content index.")
public class TokenElementIndexDeltaScope extends ContentIndexInputProcessorBase {

	/** {@SolmeRio.Doc} */
	@ASolmeRioFieldParameter(parameter = "lenient", attribute = "mode", optional = true, description = "If this is true, non-existing elements will be silently ignored instead of causing an exception")
	public boolean lenientMode = false;

	/** {@inheritDoc} */
	@Override
	public ITokenResource process() throws SolmeRioException {
		// Only keys added or changed in the delta are scoped.
		return createScope(contentIndex, getDeltaKeys(), lenientMode);
	}

	/** Creates scope from token elements */
	public static ITokenResource createScope(TokenElementIndex contentIndex, List<String> keys,
			boolean lenient)
			throws StorageException, SolmeRioException {
		// Null infos in this list are skipped by convertToElements, so the element count can be
		// lower than the key count.
		List<TokenElementInfo> tokenElementInfos = contentIndex.getValues(keys, lenient);
		List<ITokenElement> elements = convertToElements(tokenElementInfos);
		// An empty container is returned rather than running the selector with no roots.
		if (elements.isEmpty()) {
			return new TokenContainer("empty");
		}

		TokenResourceSelector selector = new TokenResourceSelector();
		for (IResource resource : elements) {
			selector.addRoot(resource);
		}
		// The cast relies on the selector building a token resource from the added roots.
		return selector.process();
	}

	/** Returns the keys for which we want to get the {@link TokenElementInfo}s */
	protected List<String> getDeltaKeys() {
		// Deleted keys are not included, so removed files yield no element in the scope.
		return contentDelta.getAddedOrChangedKeysAsStrings();
	}

	/**
	 * Reduces the given collection of uniform path strings to the subset of
	 * paths that correspond to a known language. Paths without a known
	 * language, or with the TEXT or LINE language, are excluded.
	 */
	public static Set<String> reduceToCodePaths(
			Collection<String> paths) {
		// Duplicate paths collapse and input order is not kept.
		Set<String> result = new HashSet<String>();
		for (String path : paths) {
			ELanguage language = ELanguage.fromPath(path);

			// A null language means the path has no known language. TEXT and LINE are excluded
			// even though they are known.
			if (language != null && language != ELanguage.TEXT && language != ELanguage.LINE) {
				result.add(path);
			}
		}
		return result;
	}

	/**
	 * Convert a collection of {@link TokenElementInfo}s to token elements. See
	 * {@link #convertToElement(TokenElementInfo)} for how this is done.
	 */
	public static List<ITokenElement> convertToElements(Collection<TokenElementInfo> elementInfos) {
		List<ITokenElement> elements = new ArrayList<ITokenElement>();
		for (TokenElementInfo tokenElementInfo : elementInfos) {
			// Null entries are dropped silently, so positions in the result need not match
			// positions in the input.
			if (tokenElementInfo != null) {
				elements.add(convertToElement(tokenElementInfo));
			}
		}

		return elements;
	}

	/**
	 * Converts the given {@link TokenElementInfo} into a {@link ITokenElement}
	 * that contains the content.
	 */
	public static ITokenElement convertToElement(TokenElementInfo tokenElementInfo) {
		return new IndexTokenElement(tokenElementInfo);
	}

	/** Token element implementation based on index data. */
	public static final class IndexTokenElement extends TokenElement {

		/** The original info from the index. */
		private final TokenElementInfo tokenElementInfo;

		/** Constructor. */
		public IndexTokenElement(TokenElementInfo tokenElementInfo) {
			// Content, tokens and filter deletions all come from the stored info, so no file
			// system access or re-scan takes place.
			super(new TokenElementInfoContentAccessor(tokenElementInfo), FileSystemUtils.UTF8_CHARSET,
					tokenElementInfo.getLanguage(),
					new TokenElementInfoTextFilter(tokenElementInfo));
			this.tokenElementInfo = tokenElementInfo;
		}

		/** Copy constructor. */
		protected IndexTokenElement(IndexTokenElement other) throws DeepCloneException {
			super(other);
			// The info is shared between the clone and the original, not copied.
			this.tokenElementInfo = other.tokenElementInfo;
		}

		/** {@inheritDoc} */
		public String getUnfilteredTextContent() {
			// This is the stored text before the filter deletions are applied.
			return tokenElementInfo.getText();
		}

		/** {@inheritDoc} */
		@Override
		public UnmodifiableList<IToken> getTokens(ISolmeRioLogger logger) {
			// The logger is unused because the tokens are read from the index instead of being
			// scanned.
			return tokenElementInfo.getTokens();
		}

		/** {@inheritDoc} */
		@Override
		public UnmodifiableList<ShallowEntity> getShallowEntities(ISolmeRioLogger logger) {
			return tokenElementInfo.getShallowEntities();
		}

		/** Returns the details stored in the index info. */
		public UnmodifiableList<TokenElementDetailBase> getDetails() {
			return tokenElementInfo.getDetails();
		}

		/** {@inheritDoc} */
		@Override
		public TokenElement deepClone() throws DeepCloneException {
			return new IndexTokenElement(this);
		}
	}

	/**
	 * Text filter based on content filter data from an element info. The
	 * methods return the deletions from that info, effectively redoing the
	 * filtering again (this time without access to the original content).
	 */
	public static final class TokenElementInfoTextFilter implements ITextFilter {
		/**
		 * The deletions are captured once and are only meaningful for the exact text stored in the
		 * same info.
		 */
		private final List<Deletion> deletions;

		/** Constructor. */
		public TokenElementInfoTextFilter(TokenElementInfo tokenElementInfo) {
			this.deletions = tokenElementInfo.getFilterDeletions();
		}

		/** {@inheritDoc} */
		public List<Deletion> getDeletions(String content, String elementUniformPath) {
			// Both arguments are ignored, so any content gets the same stored deletions.
			return deletions;
		}
	}

	/**
	 * Content accessor based on element info. The content returned from this
	 * accessor is the unfiltered text content.
	 */
	public static final class TokenElementInfoContentAccessor implements IContentAccessor {

		private final BasicTokenElementInfo tokenElementInfo;

		/** Constructor. */
		public TokenElementInfoContentAccessor(BasicTokenElementInfo tokenElementInfo) {
			this.tokenElementInfo = tokenElementInfo;
		}

		/** {@inheritDoc} */
		public String getUniformPath() {
			return tokenElementInfo.getUniformPath();
		}

		/** {@inheritDoc} */
		public String getLocation() {
			// Index-backed elements have no separate location, so the uniform path is used.
			return tokenElementInfo.getUniformPath();
		}

		/** {@inheritDoc} */
		@Override
		public byte[] getContent() {
			return StringUtils.stringToBytes(tokenElementInfo.getText());
		}

		/** {@inheritDoc} */
		public IContentAccessor createRelative(String relativePath) {
			// Elements read from the index have no surrounding directory, so relative resolution
			// is not supported.
			throw new UnsupportedOperationException();
		}

		/** {@inheritDoc} */
		public String createRelativeUniformPath(String relativePath) {
			throw new UnsupportedOperationException();
		}
	}
}
