package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;

import java.util.List;

import org.solmerio.lib.commons.logging.ILogger;

/**
 * The data of the element a check is run on, and the sink for the findings the check creates. The context is set
 * on the check before {@link CheckImplementationBase#execute()} runs.
 */
public interface ICheckContext {

	/** Returns the analysed element as the running engine represents it. */
	Object getTokenElement();

	/** Returns the language of the element. */
	ELanguage getLanguage();

	/** Returns the uniform path of the element. */
	String getUniformPath();

	/** Returns the (filtered) tokens of the element. */
	List<IToken> getTokens() throws CheckException;

	/** Returns the (filtered) text of the element. */
	String getTextContent() throws CheckException;

	/** Returns the text of the element without filtering. */
	String getUnfilteredTextContent() throws CheckException;

	/** Returns whether the shallow entities of the element are available. */
	boolean hasAbstractSyntaxTree();

	/** Returns a root entity whose children are the top-level entities of the element. */
	ShallowEntity getRootEntity();

	/** Returns the top-level shallow entities of the element. */
	List<ShallowEntity> getAbstractSyntaxTree();

	/** Returns the root entity built without region filtering (may be null if not provided). */
	ShallowEntity getUnfilteredRootEntity();

	/** Returns whether type resolution is available. */
	boolean hasTypeTracking();

	/** Returns the type resolution (null if {@link #hasTypeTracking()} is false). */
	ITypeResolution getTypeResolution();

	/** Returns the type resolution built without region filtering (may be null if not provided). */
	ITypeResolution getUnfilteredTypeResolution();

	/** Returns the logger to report problems to. */
	ILogger getLogger();

	/** Creates a finding for the whole element. */
	void createFindingForElement(String message);

	/** Creates a finding for the given lines of the (filtered) element text. */
	void createFindingForLines(String message, int startLine, int endLine) throws CheckException;

	/** Creates a finding for the given character offsets (end inclusive) of the (filtered) element text. */
	void createFindingForOffsets(String message, int startOffset, int endOffset) throws CheckException;
}
