/*
 * Flags each statement whose name matches goto and reports it on the statement's first line, for
 * C++ and C#.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFirstLineFindingCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

@ACheck(name = "Usage of goto",

        description = "The usage of goto is discouraged as it leads to code that is hard to read.",

        groupName = "Bad practice",

        defaultEnablement = EFindingEnablement.RED,

        languages = { ELanguage.CPP, ELanguage.CS },

        parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class GoToCheck extends EntityFirstLineFindingCheckBase {

    @Override
    protected String getXPathSelectionString() {
        // Only the statement name is tested, so every statement the parser names goto is selected,
        // whatever its subtype.
        return "//STATEMENT[name-matches('goto')]";
    }

    @Override
    protected String getFindingMessage(ShallowEntity entity) {
        // The message is fixed and ignores the entity.
        return "goto statement should not be used.";
    }

}
