/*
 * Reports each switch entity that has no default case, placing the finding through the
 * entity-finding base. The check is off by default and is declared for Java, C# and Xtend.
 */
package eu.galriro.check.clike;

import eu.galriro.check.base.EntityFindingCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/**
 * This check determines switch statements with a missing default block.
 */
@ACheck(name = "Switch/case without default",

        description = "Switch/Case statements must have a default case.",

        groupName = "Bad practice",

        defaultEnablement = EFindingEnablement.OFF,

        languages = { ELanguage.JAVA, ELanguage.CS, ELanguage.XTEND },

        parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class SwitchMustHaveDefaultCheck extends EntityFindingCheckBase {

    @Override
    protected String getXPathSelectionString() {
        // The wildcard accepts any entity type with subtype switch. The default test applies only
        // to nodes directly below the switch, so a default nested deeper is not counted.
        return "//*[subtype('switch') and not(node()[subtype('default')])]";
    }

    @Override
    protected String getFindingMessage(ShallowEntity entity) {
        // The same message is used for every finding, whichever switch is reported.
        return "Switch/case statements must have default value!";
    }

}
