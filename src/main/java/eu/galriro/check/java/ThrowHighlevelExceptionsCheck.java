/*
 * Reports throw statements that construct a high-level exception type directly. Throw statements
 * are selected by the query below. A statement is reported only when its first three own start
 * tokens are throw, new, and a name from the catch check's set.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Reports throw statements that create a high-level exception such as Exception or RuntimeException. */
@ACheck(name = "Throw of high-level exceptions", description = "Throwing high-level exceptions (Exception, "
		+ "RuntimeException, Throwable, Error) forces callers to catch high-level exceptions. Throw specific "
		+ "exceptions instead.", groupName = "Exception Handling", languages = { ELanguage.JAVA }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ThrowHighlevelExceptionsCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[name-matches('throw')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// The size guard keeps get(2) in range. Rethrows like throw e have no NEW token, and a
		// qualified name such as java.lang.Exception puts java at index 2, so neither is reported.
		if (tokens.size() > 2 && tokens.get(0).getType() == ETokenType.THROW
				&& tokens.get(1).getType() == ETokenType.NEW
				&& CatchHighLevelExceptionCheck.HIGH_LEVEL_EXCEPTIONS.contains(tokens.get(2).getText())) {
			// For example, throw new RuntimeException("x") produces "Throw of high-level exception
			// RuntimeException".
			createFindingOnFirstLine("Throw of high-level exception " + tokens.get(2).getText(), entity);
		}
	}
}
