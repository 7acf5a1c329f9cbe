package eu.galriro.check.abap;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for checks on the use of ABAP system fields ({@code SY-...} or {@code SYST-...}) from a configurable
 * list. Works on the tokens; statements are delimited by the period.
 */
public abstract class SystemVariablesCheckBase extends CheckImplementationBase {

	/** Pattern of a system field token; group 1 is the field name. */
	private static final Pattern SYSTEM_FIELD = Pattern.compile("!?(?:sy|syst)-(\\w+)", Pattern.CASE_INSENSITIVE);

	/** Keywords starting control statements. */
	private static final Set<String> CONTROL_KEYWORDS = CollectionUtils.asHashSet("IF", "ELSEIF", "CASE", "WHEN",
			"WHILE", "CHECK", "LOOP");

	/** The tokens of the current element that belong to control statements. */
	private final Set<IToken> controlStatementTokens = Collections.newSetFromMap(new IdentityHashMap<>());

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// For example, " tabix, Index ,," gives {TABIX, INDEX}; entries are upper-cased and empty
		// ones dropped, matching the upper-cased group at the check.
		Set<String> fields = Stream.of(getFieldsToCheck().split(",")).map(field -> field.trim().toUpperCase())
				.filter(field -> !field.isEmpty()).collect(Collectors.toSet());
		// Cleared per run so that tokens of a previously checked element never count as control
		// tokens. Identity is used rather than token equality.
		controlStatementTokens.clear();
		boolean statementStart = true;
		boolean inControlStatement = false;
		for (IToken token : context.getTokens()) {
			if (statementStart) {
				// The first token of a statement decides for the whole statement, up to and
				// including its period.
				inControlStatement = CONTROL_KEYWORDS.contains(token.getText().toUpperCase());
				statementStart = false;
			}
			if (inControlStatement) {
				// Added before performSystemVariableCheck runs, so the callback can already ask
				// about the current token.
				controlStatementTokens.add(token);
			}
			Matcher matcher = SYSTEM_FIELD.matcher(token.getText());
			// Group 1 excludes the prefix, so "!syst-tabix" is looked up as TABIX.
			if (matcher.matches() && fields.contains(matcher.group(1).toUpperCase())) {
				performSystemVariableCheck(token);
			}
			// The period itself still belongs to the statement it ends; the next token starts a
			// new one.
			statementStart = token.getType() == ETokenType.DOT;
		}
	}

	/** Returns whether the token belongs to a control statement (e.g. IF, CASE, WHILE, CHECK). */
	protected boolean isInControlStatement(IToken token) {
		return controlStatementTokens.contains(token);
	}

	/** Returns the comma-separated names of the system fields to check (without the SY- prefix). */
	protected abstract String getFieldsToCheck();

	/** Checks a token that uses one of the system fields to check. */
	protected abstract void performSystemVariableCheck(IToken token) throws CheckException;
}
