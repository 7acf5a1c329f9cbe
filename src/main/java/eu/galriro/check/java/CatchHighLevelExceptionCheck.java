/*
 * Reports catch clauses whose header names a high-level exception type. Catch statements are
 * selected by the query below, and each clause's own start tokens are scanned for an identifier
 * whose text is in a set of simple type names. That set is also used by the throw check. At most
 * one finding is created per clause, placed on its first line.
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

import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;

/** Reports catch clauses that catch a high-level exception type such as Exception or Throwable. */
@ACheck(name = "Catch of high-level exceptions", description = "Catching high-level exceptions (Exception, "
		+ "RuntimeException, Throwable, Error) also catches unexpected errors and hides them. Catch the specific "
		+ "exceptions instead.", groupName = "Exception Handling", languages = { ELanguage.JAVA }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class CatchHighLevelExceptionCheck extends EntityCheckBase {

	/** Simple names of the high-level exception types. */
	static final Set<String> HIGH_LEVEL_EXCEPTIONS = CollectionUtils.asHashSet("Exception", "RuntimeException",
			"Throwable", "Error");

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('catch')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// Only the clause's own start tokens are scanned, so statements inside the catch body are
		// not matched again.
		for (IToken token : entity.ownStartTokens()) {
			// Matching is by simple name, so in catch (IOException | Exception e) the finding is
			// for Exception.
			if (token.getType() == ETokenType.IDENTIFIER && HIGH_LEVEL_EXCEPTIONS.contains(token.getText())) {
				createFindingOnFirstLine("Catch of high-level exception " + token.getText(), entity);
				// Stops at the first hit, so catch (Error | Exception e) yields one finding, for
				// Error.
				return;
			}
		}
	}
}
