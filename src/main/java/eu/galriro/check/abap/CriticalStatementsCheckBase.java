package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.Set;

/**
 * Base class for checks reporting ABAP statements (or blocks) that start with one of a configurable list of keyword
 * sequences, e.g. {@code CALL TRANSACTION}. Keywords are compared ignoring case.
 */
public abstract class CriticalStatementsCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected String getXPathSelectionString() {
		// Every entity is selected, but only its own start tokens are compared, so a nested
		// statement is matched as its own entity and not through its parent.
		return "//*";
	}

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		for (String statement : getStatements()) {
			// For example, "  call   transaction " splits into the words "call" and "transaction".
			String[] words = statement.trim().split("\\s+");
			// A blank entry would split into one empty word, which is why blank statements are
			// skipped before matching.
			if (!statement.isBlank() && startsWith(tokens, words)) {
				createFinding(getFindingsMessage() + String.join(" ", words).toUpperCase(), entity);
				// At most one finding per entity: the first matching statement in the set's
				// iteration order wins.
				return;
			}
		}
	}

	/** Returns whether the token texts start with the words (ignoring case). */
	private static boolean startsWith(List<IToken> tokens, String[] words) {
		if (tokens.size() < words.length) {
			return false;
		}
		for (int i = 0; i < words.length; i++) {
			if (!tokens.get(i).getText().equalsIgnoreCase(words[i])) {
				return false;
			}
		}
		return true;
	}

	/** Returns the statements to report, each as keywords separated by blanks. */
	protected abstract Set<String> getStatements();

	/** Returns the prefix of the finding message, to which the matched statement is appended. */
	protected abstract String getFindingsMessage();
}
