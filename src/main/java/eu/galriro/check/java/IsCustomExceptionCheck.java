package eu.galriro.check.java;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Reports each class that extends an exception type (its superclass name ends with Exception, Error or is
 * Throwable), so that the custom exceptions of a system can be counted.
 */
@ACheck(name = "Custom exception", description = "Marks classes defining custom exceptions, i.e. classes extending "
		+ "an exception type.", groupName = "Exception Handling", defaultEnablement = EFindingEnablement.YELLOW,
		languages = { ELanguage.JAVA }, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class IsCustomExceptionCheck extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Only entities of subtype class are inspected.
		return "//TYPE[subtype('class')]";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// The bound keeps the lookahead at i + 1 in range; an extends as the last token is
		// ignored.
		for (int i = 0; i + 1 < tokens.size(); i++) {
			if (tokens.get(i).getText().equals("extends")) {
				// Only the single token directly after extends is taken as the superclass name.
				String superclass = tokens.get(i + 1).getText();
				// Matching is by suffix, so names such as MyBaseException or AssertionError also
				// count as exception types.
				if (superclass.endsWith("Exception") || superclass.endsWith("Error")
						|| superclass.equals("Throwable")) {
					createFindingOnFirstLine("Custom exception " + entity.getName(), entity);
				}
				// The scan stops at the first extends, whether or not its name matched.
				return;
			}
		}
	}
}
