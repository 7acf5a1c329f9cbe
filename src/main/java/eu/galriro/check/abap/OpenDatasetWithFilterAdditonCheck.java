/*
 * Flags ABAP OPEN DATASET statements whose FILTER addition is followed by at least one more token.
 * The XPath string picks statements of subtype open, and processEntity then requires DATASET as
 * the second token, finds the first FILTER token and reads the token after it as a character
 * literal. If that literal matches any pattern in the allowed-commands option, no finding is made.
 * Otherwise the finding goes on the whole statement, and the command text is added when it could
 * be read.
 */
package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.ACheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;

@ACheck(
		name = OpenDatasetWithFilterAdditonCheck.CHECK_NAME,
		description = "<p>When used with the addtion FILTER, OPEN DATASET allows to execute any operating system command. Thus, the FILTER addtion should be avoided in general. The <a href=\"https://help.sap.com/abapdocu_750/en/abenabap_system_commands_appl_sxpg.htm\">SXPG framework</a> should be used for OS calls instead.</p>",
		groupName = "Security",
		languages = {ELanguage.ABAP},
		parameters = {ECheckParameter.ABSTRACT_SYNTAX_TREE})
public class OpenDatasetWithFilterAdditonCheck extends EntityCheckBase {

	static final String CHECK_NAME = "Suspicious usage of OPEN DATASET";

	// Each entry is a regular expression tested with String.matches, so it must cover the whole
	// unquoted command. The set is empty by default, so every FILTER use is reported.
	@ACheckOption(name = CHECK_NAME + " - Allowed OS commands",
			description = "Comma separted list of operating systemcommands (regular expressions) which are allowed for FILTER addtion in OPEN DATASET.")
	private Set<String> osCommandWhitelist = Collections.emptySet();


	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT[subtype('open')]";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();

		if (tokens.size() < 2 || tokens.get(1).getType() != ETokenType.DATASET) {
			return; // no open dataset statement
		}

		int filterTokenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.FILTER);

		// firstTokenOfType gives -1 when there is no FILTER. The size test requires a token after
		// FILTER: with 6 tokens and FILTER at index 5, nothing is reported.
		if (filterTokenIndex == -1 || tokens.size() <= filterTokenIndex + 1) {
			return; // no filter addition with an argument found
		}

		// found finding
		String findingsMessage = "Usage of OPEN DATASET with FILTER addition";

		// try to get text of OS call
		String osCommand = AbapCheckUtils
				.getUnquotedTextForCharcterLiteral(tokens.get(filterTokenIndex + 1));

		// When the helper yields no text, the allow-list is skipped and the finding is reported
		// without a command name.
		if (osCommand != null) {
			// One matching pattern is enough to suppress the finding, e.g. an entry "ls .*"
			// accepts the command "ls -l".
			if (osCommandWhitelist.stream().anyMatch(s -> osCommand.matches(s))) {
				return;
			}
			findingsMessage += " '" + osCommand + "'";
		}


		createFinding(findingsMessage, entity);
	}
}
