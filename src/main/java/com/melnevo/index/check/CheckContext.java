package com.melnevo.index.check;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Contains the context used for checks based on CCS. The context can be reset
 * to the next {@link ITokenElement} if needed in order to keep overhead low.
 */
public class CheckContext implements ICheckContext {

	/** Name of the key for the property Check in {@link IndexFinding}s. */
	public static final String CHECK_NAME_FINDING_PROPERTY_KEY = "Check";

	/** Logger used while the check is executed. */
	private final ISolmeRioLogger logger;

	/** The current token element. */
	private ITokenElement tokenElement = null;

	/** The root entity for the code elements. Set together with the AST. */
	private DocumentRootShallowEntity rootEntity;

	/** Children of the root entity. */
	private List<ShallowEntity> abstractSyntaxTree;

	/** Elements found by this check. */
	private final ListMap<String, IndexFinding> uniformPathToFindings = new ListMap<>();

	/** Type tracking data. */
	private ITypeResolution typeResolution = null;

	/**
	 * Root entity without filtering applied. Is only set if
	 * {@link #setUnfilteredAbstractSyntaxTree(List)} is set.
	 */
	private DocumentRootShallowEntity unfilteredRootEntity;

	/**
	 * Same as {@link #abstractSyntaxTree}, just without region filtering applied.
	 * Is only set if {@link #setUnfilteredAbstractSyntaxTree(List)} is set.
	 */
	private List<ShallowEntity> unfilteredAbstractSyntaxTree;

	/**
	 * Same as {@link #typeResolution}, just without region filtering applied. Is
	 * only set if {@link #setUnfilteredTypeResolution(ITypeResolution)} is set.
	 */
	private ITypeResolution unfilteredTypeResolution;

	/**
	 * Same as the tokens of {@link #tokenElement}, just without filtering
	 * applied. Is only set if {@link #setUnfilteredTokens(List)} is set.
	 */
	private List<IToken> unfilteredTokens;

	/** Current simple check name. */
	private String checkName = null;

	/** Creates a new instance. */
	public CheckContext(ISolmeRioLogger logger) {
		// The logger is passed to every token lookup and returned by getLogger, so it must never
		// be null.
		CCSMAssert.isNotNull(logger);
		this.logger = logger;
	}

	/** Resets the context for the given element . */
	public void reset(ITokenElement tokenElement) {
		// Only the per-element state is cleared here, including the unfiltered AST, root entity,
		// tokens and type resolution. Collected findings and the check name persist across elements.
		CCSMAssert.isNotNull(tokenElement);
		this.tokenElement = tokenElement;
		abstractSyntaxTree = null;
		typeResolution = null;
		rootEntity = null;
		unfilteredAbstractSyntaxTree = null;
		unfilteredRootEntity = null;
		unfilteredTokens = null;
		unfilteredTypeResolution = null;
	}

	/** {@inheritDoc} */
	@Override
	public ITokenElement getTokenElement() {
		return tokenElement;
	}

	/** {@inheritDoc} */
	@Override
	public ELanguage getLanguage() {
		return tokenElement.getLanguage();
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return tokenElement.getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public List<IToken> getTokens() throws CheckException {
		try {
			return tokenElement.getTokens(logger);
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getTextContent() throws CheckException {
		try {
			return tokenElement.getTextContent();
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String getUnfilteredTextContent() throws CheckException {
		try {
			return tokenElement.getUnfilteredTextContent();
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasAbstractSyntaxTree() {
		return abstractSyntaxTree != null;
	}

	/** Sets the AST. */
	public void setAbstractSyntaxTree(List<ShallowEntity> abstractSyntaxTree) {
		CCSMAssert.isNotNull(abstractSyntaxTree);
		this.abstractSyntaxTree = abstractSyntaxTree;

		// The root entity is named after the current token element, so reset must run before this
		// setter; otherwise tokenElement is null and this line throws.
		rootEntity = new DocumentRootShallowEntity(tokenElement.getName());
		rootEntity.setChildren(abstractSyntaxTree);
	}

	/**
	 * Sets the unfiltered {@link #unfilteredAbstractSyntaxTree AST} and
	 * {@link #unfilteredRootEntity root entity}.
	 */
	public void setUnfilteredAbstractSyntaxTree(List<ShallowEntity> unfilteredAbstractSyntaxTree) {
		CCSMAssert.isNotNull(unfilteredAbstractSyntaxTree);
		this.unfilteredAbstractSyntaxTree = unfilteredAbstractSyntaxTree;

		// Same ordering requirement as setAbstractSyntaxTree: reset must have set the token
		// element first.
		unfilteredRootEntity = new DocumentRootShallowEntity(tokenElement.getName());
		unfilteredRootEntity.setChildren(unfilteredAbstractSyntaxTree);
	}

	/** Sets the {@link #unfilteredTokens}. */
	public void setUnfilteredTokens(List<IToken> unfilteredTokens) {
		CCSMAssert.isNotNull(unfilteredTokens);
		this.unfilteredTokens = unfilteredTokens;
	}

	/** {@inheritDoc} */
	@Override
	public ShallowEntity getRootEntity() {
		// Fails if setAbstractSyntaxTree was not called since the last reset, because reset clears
		// the root entity.
		CCSMAssert.isNotNull(rootEntity);
		return rootEntity;
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> getAbstractSyntaxTree() {
		// Callers should check hasAbstractSyntaxTree first; the assertion fails after a reset
		// until an AST is set.
		CCSMAssert.isNotNull(abstractSyntaxTree);
		return abstractSyntaxTree;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasTypeTracking() {
		return typeResolution != null;
	}

	/** Sets the type tracking data. */
	public void setTypeResolution(ITypeResolution typeResolution) {
		CCSMAssert.isNotNull(typeResolution);
		this.typeResolution = typeResolution;
	}

	/** Sets the {@link #unfilteredTypeResolution}. */
	public void setUnfilteredTypeResolution(ITypeResolution unfilteredTypeResolution) {
		CCSMAssert.isNotNull(unfilteredTypeResolution);
		this.unfilteredTypeResolution = unfilteredTypeResolution;
	}

	/** Sets the current check name. */
	public void setCheckName(String checkName) {
		CCSMAssert.isNotNull(checkName);
		this.checkName = checkName;
	}

	/** Returns the current check name. */
	public String getCheckName() {
		return checkName;
	}

	/** {@inheritDoc} */
	@Override
	public ITypeResolution getTypeResolution() {
		// May be null; callers should check hasTypeTracking first.
		return typeResolution;
	}

	/** {@inheritDoc} */
	@Override
	public ILogger getLogger() {
		return logger;
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForElement(String message) {
		// Covers the whole element rather than a text region, so no filtered line or offset
		// conversion is needed.
		ElementLocation location = new ElementLocation(tokenElement.getLocation(), tokenElement.getUniformPath());
		createFindingForLocation(message, location);
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForLines(String message, int startLine, int endLine) throws CheckException {
		try {
			// Line numbers are interpreted against the filtered content, matching the tokens and
			// AST that the checks see.
			createFindingForLocation(message,
					ResourceUtils.createTextRegionLocationForFilteredLines(tokenElement, startLine, endLine));
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void createFindingForOffsets(String message, int startOffset, int endOffset) throws CheckException {
		try {
			createFindingForLocation(message,
					ResourceUtils.createTextRegionLocationForFilteredOffsets(tokenElement, startOffset, endOffset));
		} catch (SolmeRioException e) {
			throw new CheckException(e);
		}
	}

	/**
	 * Creates a finding.
	 *
	 * @see #uniformPathToFindings
	 */
	private void createFindingForLocation(String message, ElementLocation location) {
		// The check name is used as the finding's group and also stored as a property. If
		// setCheckName was never called, both are null. The category is always "Code Anomalies".
		IndexFinding finding = new IndexFinding(checkName, "Code Anomalies", message, location);
		finding.setProperty(CHECK_NAME_FINDING_PROPERTY_KEY, checkName);
		// Findings are keyed by the location's uniform path, not by the current element, and they
		// accumulate across resets until the caller takes them.
		uniformPathToFindings.add(location.getUniformPath(), finding);
	}

	/**
	 * Returns the unfiltered root entity.
	 *
	 * @see #unfilteredRootEntity
	 */
	public ShallowEntity getUnfilteredRootEntity() {
		return unfilteredRootEntity;
	}

	/**
	 * Returns the unfiltered AST.
	 *
	 * @see #unfilteredAbstractSyntaxTree
	 */
	public List<ShallowEntity> getUnfilteredAbstractSyntaxTree() {
		return unfilteredAbstractSyntaxTree;
	}

	/**
	 * Returns the unfiltered tokens.
	 *
	 * @see #unfilteredTokens
	 */
	public List<IToken> getUnfilteredTokens() {
		// Returns an unmodifiable view, so checks cannot change the shared token list.
		return CollectionUtils.asUnmodifiable(unfilteredTokens);
	}

	/**
	 * Returns the unfiltered type tracking data.
	 *
	 * @see #unfilteredTypeResolution
	 */
	public ITypeResolution getUnfilteredTypeResolution() {
		return unfilteredTypeResolution;
	}

	/**
	 * Returns the {@link IndexFinding}s created by the checks, grouped by
	 * uniform path.
	 *
	 * @see #uniformPathToFindings
	 */
	public ListMap<String, IndexFinding> getUniformPathToFindings() {
		// Returns the live map, so the caller can see or change findings that are added later.
		return uniformPathToFindings;
	}

}
