package eu.galriro.check.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.framework.util.abap.AbapCheckUtils;
import eu.galriro.check.framework.util.abap.AbapLanguageFeatureParser;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Class representing an OpenSQL access that may target an internal table, nested classes represent a concrete statement.
 */
public abstract class OpenSqlStatement {

	protected List<IToken> tokens;
	protected ShallowEntity entity;
	protected ITypeResolution typeResolution;

	/** Constructor */
	private OpenSqlStatement(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
		this.entity = entity;
		// The token list is wrapped so that subclasses cannot change it after construction.
		this.tokens = new UnmodifiableList<IToken>(tokens);
		this.typeResolution = typeResolution;
	}

	/** Returns the token naming the accessed table */
	protected IToken getTableToken() {
		// Subclasses override this when a keyword such as FROM or INTO sits between the command
		// and the table name.
		return tokens.get(1); // token 0 is always the command
	}

	/** Returns true if the statement is a clearly internal table statement (although the table itself is unknown) */
	protected abstract boolean hasSureITabSyntax();

	/** Returns true if the OpenSQL access targets an internal table */
	public boolean targetsInternalTable() {
		// Syntax that can only belong to an internal table settles the question without consulting
		// type resolution.
		if (hasSureITabSyntax()) {
			return true;
		}
		String tableName = getTableName();
		return AbapCheckUtils.isVariable(tableName, entity, typeResolution);
	}
	
	/** The statements first token */
	public IToken getStatementStartToken() {
		return tokens.get(0);
	}

	/** Normalized name of the table that is accessed by this statement */
	public String getTableName() {
		return AbapLanguageFeatureParser.normalizeVariable(getTableToken().getText());
	}

	/** Returns true, if the given table name follows the naming convention for customized/extension tables */
	public boolean hasNameOfNonStandardTable() {
		// The table name is normalized a second time here, although getTableName already returns a
		// normalized name.
		String currentTableName = AbapLanguageFeatureParser.normalizeVariable(getTableName());
		if (StringUtils.startsWithOneOf(currentTableName, "/", "y", "z")) {
			return true; // table names with /, Y* and Z* are reserved for SAP customers
		} else if (currentTableName.equals("extract") || currentTableName.equals("total")) {
			// The names are compared in lower case, which relies on normalization having lowered
			// the text.
			return true; // these are not existing as a DB table
		}
		return false;
	}

	/**
	 * Factory method for creating an {@link OpenSqlStatement} matching the given statement.
	 */
	public static OpenSqlStatement create(ShallowEntity entity, List<IToken> tokens,
			ITypeResolution typeResolution) {
		// Callers must pass a list starting with INSERT, MODIFY, UPDATE or DELETE; any other first
		// token throws. Null is returned for forms that do not access a table at all.
		ETokenType type = tokens.get(0).getType();
		switch (type) {
		case INSERT:
			if (TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.REPORT)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.LPAREN)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.TEXTPOOL)) {
				return null; // not a statement on internal tables
			}
			return new OpenSqlInsert(entity, tokens, typeResolution);
		case MODIFY:
			if (TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.SCREEN)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.LINE)) {
				return null; // not a statement on internal tables
			}
			return new OpenSqlModify(entity, tokens, typeResolution);
		case UPDATE:
			return new OpenSqlUpdate(entity, tokens, typeResolution);
		case DELETE:
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.DATASET)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.DYNPRO)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.REPORT)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.TEXTPOOL)) {
				return null; // not a statement on internal tables
			}
			// Deletions from shared buffer or memory are cluster operations, not table accesses,
			// so no statement object is created.
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.SHARED, ETokenType.BUFFER)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.SHARED, ETokenType.MEMORY)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM, ETokenType.MEMORY)) {
				return null; // not a statement on internal tables
			}
			return new OpenSqlDelete(entity, tokens, typeResolution);
		default:
			throw new IllegalArgumentException("Unsupported statement type " + type);
		}
	}

	/** OpenSQL statement class representing an DELETE statment */
	private static class OpenSqlDelete extends OpenSqlStatement {

		/** Constructor */
		public OpenSqlDelete(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		protected IToken getTableToken() {
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.FROM)) {
				return tokens.get(2); // 'from' comes before table name
			}
			return tokens.get(1); // standard case
		}

		@Override
		public boolean hasSureITabSyntax() {
			if (TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.TABLE)
					|| TokenStreamUtils.startsWith(tokens, ETokenType.DELETE, ETokenType.ADJACENT, ETokenType.DUPLICATES)
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX)
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.USING, ETokenType.KEY)) {
				return true; // keywords present that only occur for internal tables
			}
			// Delete from table idx (where table is an internal table and idx is an integer literal)
			int indexOfFrom = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.FROM);
			if (indexOfFrom != -1) {
				// This reads the token after FROM without a bounds check, so a statement ending in
				// FROM would throw IndexOutOfBoundsException.
				String text = tokens.get(indexOfFrom + 1).getText();
				// An all-digit token after FROM is an index into an internal table, e.g. "DELETE
				// itab FROM 3". An empty token text would also pass, since allMatch is true on an
				// empty stream.
				return text.chars().allMatch(Character::isDigit);
			}

			return false;
		}
	}

	/** OpenSQL statement class representing an INSERT statment */
	private static class OpenSqlInsert extends OpenSqlStatement {

		/** Constructor */
		public OpenSqlInsert(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		protected IToken getTableToken() {
			if (TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.INTO)) {
				return tokens.get(2); // 'into' comes before table name
			}
			return tokens.get(1); // standard case
		}

		@Override
		public boolean hasSureITabSyntax() {
			// e.g. insert <p> into <table> or insert <p> into <table> index <num>
			boolean hasInsertIntoConsecutive = TokenStreamUtils.startsWith(tokens, ETokenType.INSERT, ETokenType.INTO);
			boolean hasInsertIntoAnywhere = TokenStreamUtils.containsAll(tokens, 0, tokens.size() - 1, ETokenType.INSERT,
							ETokenType.INTO);
			// INTO later in the statement, as in "INSERT wa INTO itab", indicates an internal
			// table, whereas "INSERT INTO dbtab" is the database form; INDEX anywhere also marks
			// an internal table.
			return (hasInsertIntoAnywhere && !hasInsertIntoConsecutive) || TokenStreamUtils.containsAny(tokens, ETokenType.INDEX);
		}
	}

	/** OpenSQL statement class representing an MODIFY statment */
	private static class OpenSqlModify extends OpenSqlStatement {

		/** Constructor */
		protected OpenSqlModify(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		public boolean hasSureITabSyntax() {
			// modify table ... or other keywords unique to internal table
			// access
			return TokenStreamUtils.startsWith(tokens, ETokenType.MODIFY, ETokenType.TABLE)
					|| TokenStreamUtils.containsAny(tokens, ETokenType.INDEX, ETokenType.TRANSPORTING,
							ETokenType.ASSIGNING, ETokenType.WHERE)
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.REFERENCE, ETokenType.INTO)
					|| TokenStreamUtils.containsSequence(tokens, 0, tokens.size() - 1, ETokenType.USING, ETokenType.KEY);
		}
	}

	/** OpenSQL statement class representing an UPDATE statment */
	private static class OpenSqlUpdate extends OpenSqlStatement {

		/** Constructor */
		protected OpenSqlUpdate(ShallowEntity entity, List<IToken> tokens, ITypeResolution typeResolution) {
			super(entity, tokens, typeResolution);
		}

		@Override
		public boolean hasSureITabSyntax() {
			// UPDATE has no syntax unique to internal tables, so the decision is left entirely to
			// the table-name lookup.
			return false;
		}

	}

}
