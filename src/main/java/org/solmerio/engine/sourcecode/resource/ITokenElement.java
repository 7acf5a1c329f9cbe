package org.solmerio.engine.sourcecode.resource;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A text element of source code that can be scanned into tokens and shallow parsed. */
public interface ITokenElement extends ITextElement, ITokenResource {

	/** Returns the language of the element. */
	ELanguage getLanguage();

	/** Returns the tokens of the filtered text. Scanner problems are logged to the logger. */
	UnmodifiableList<IToken> getTokens(ISolmeRioLogger logger) throws SolmeRioException;

	/** Returns the shallow entities of the filtered text (empty if the language can not be parsed). */
	UnmodifiableList<ShallowEntity> getShallowEntities(ISolmeRioLogger logger) throws SolmeRioException;
}
