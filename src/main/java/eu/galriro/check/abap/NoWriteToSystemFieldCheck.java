package eu.galriro.check.abap;

import eu.galriro.check.base.EntityCheckBase;
import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.regex.Pattern;

@ACheck(name = "No write access to system fields", description = "System fields (Sy-xxxx, fields of structure SYST) should only be read (as they are set by the runtime environment).", groupName = "Bad practice", languages = { ELanguage.ABAP }, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoWriteToSystemFieldCheck extends EntityCheckBase {

	/**
	 * Finding text format
	 */
	private static final String FINDINGS_TEXT = "Write to system fields are forbidden but write to system field '%s' found.";

	/** regex matching system field names, optionally prefixed with ! (Pattern is flagged insensitive) */
	private static final Pattern PATTERN_SYSTEM_FIELD = Pattern.compile("!?(sy|syst)-.*", Pattern.CASE_INSENSITIVE);
	
	// Every statement entity is visited; which kind of write is looked for is decided per
	// statement from its own start tokens.
	@Override
	protected String getXPathSelectionString() {
		return "//STATEMENT";
	}

	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Branch order matters: a statement holding several of these tokens is analysed only by
		// the first matching branch, so an EQ anywhere wins over MOVE, CLEAR and WRITE; an INTO
		// next to an EQ is still examined.
		if (TokenStreamUtils.containsAny(tokens, ETokenType.EQ)) {
			checkAssignmentStatement(entity);
			if (TokenStreamUtils.containsAny(tokens, ETokenType.INTO)) {
				checkStatementWithIntoToken(entity);
			}
		} else if (TokenStreamUtils.containsAny(tokens, ETokenType.MOVE)) {
			checkMoveStatement(entity);
		} else if (TokenStreamUtils.containsAny(tokens, ETokenType.CLEAR)) {
			checkClearStatement(entity);
		} else if (TokenStreamUtils.containsAny(tokens, ETokenType.WRITE)) {
			checkWriteStatement(entity);
		} else if (TokenStreamUtils.containsAny(tokens, ETokenType.INTO)) {
			checkStatementWithIntoToken(entity);
		}
	}

	/**
	 * Tries to find a write to system field access in a move statement.
	 * <br>
	 * Example ABAP code: 'MOVE sy-tabix TO bar.' or 'MOVE relid TO sy-REPID'
	 */
	private void checkMoveStatement(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// The target is read at a fixed index 3, which assumes exactly one source token between
		// MOVE and TO; a longer source expression shifts the target and it is not examined.
		if(tokens.size() < 4) {
			return; //not enough tokens to find write access
		}
		//analyze token after TO operator to find write access (Example ABAP code: MOVE sy-index TO field1)
		checkIdentifier(tokens.get(3));
	}


	/** Checks if the given token is a identifier for a system variable and if yes adds a finding. */
	private void checkIdentifier(IToken currentToken) throws CheckException {
		String identifierText = currentToken.getText();
		// The pattern must match the whole token text, so "sy-tabix" and "!SY-REPID" match while
		// "my_sy-x" does not.
		if (PATTERN_SYSTEM_FIELD.matcher(identifierText).matches()) {
			createFinding(String.format(FINDINGS_TEXT, identifierText), currentToken);
		}

	}

	/**
	 * Tries to find a write to system field access in an assignment statement.
	 * <br>
	 * Example ABAP code: 'sy-tabix = 5.' or 'sy-tabix = sy-index.'
	 */
	private void checkAssignmentStatement(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		
		// In these statements "=" is a comparison, not an assignment, so the left operand is not
		// being written.
		if (TokenStreamUtils.startsWith(tokens, ETokenType.IF, ETokenType.ELSEIF, ETokenType.CHECK, ETokenType.WHILE, ETokenType.ASSERT)) {
			return; // do not check that as it leads to false positive results
		}
		// Guards against an empty token list before reading index 0.
		if (tokens.size() < 1) {
			return; //not enough tokens to find write access
		}
		//analyze first token to find write access(Example ABAP code: 'sy-tabix = 5.')
		checkIdentifier(tokens.get(0));
	}

	/**
	 * Tries to find a write to system field access in a CLEAR statement.
	 * <br>
	 * Example ABAP code: 'CLEAR sy-tabix.'
	 */
	private void checkClearStatement(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Only the first operand after CLEAR is examined; further operands of the same statement
		// are not checked.
		if(tokens.size() >= 2) {
			//analyze second token to find write access(Example ABAP code: 'CLEAR field1.')
			checkIdentifier(tokens.get(1));
		}
	}
	
	/**
	 * Tries to find a write to system field access in a Write statement.
	 * <br>
	 * Example Abap Code: 'WRITE value TO sy-tabix.'
	 */
	private void checkWriteStatement(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		
		// analyze token following the To operator for a system field write access.
		int positionOfToToken = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.TO);
		// The target is the token right after TO, so at least TO plus one token must exist; e.g.
		// TO at index 2 needs a size of 4 or more.
		if (positionOfToToken == -1 || tokens.size() < positionOfToToken + 2) {
			return; //not enough tokens to find write access
		}
		checkIdentifier(tokens.get(positionOfToToken + 1));
	} 
	
	/**
	 * Tries to find a write to system field access in a statment containing an INTO token.
	 * <br>
	 * Example ABAP code: 'SELECT field1 INTO sy-tabix FROM table WHERE add_field = @true.'
	 */
	private void checkStatementWithIntoToken(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		
		int positionOfIntoToken = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.INTO);
		// Same bound as for TO: with INTO at index 2 the list must hold at least 4 tokens, and
		// only the first INTO of the statement is considered.
		if (positionOfIntoToken == -1 || tokens.size() < positionOfIntoToken + 2) {
			return; //not enough tokens to find write access
		}
		checkIdentifier(tokens.get(positionOfIntoToken + 1));
	}
}
