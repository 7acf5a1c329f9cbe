package org.solmerio.engine.service.issue;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.EQueryTokenType;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * A preprocessor class that expands query token sequences of the form
 * "MembersOf(&lt;group name&gt;)" to a list of usernames.
 */
public class GroupExpansionPreprocessor implements IQueryPreprocessor {

	/** Keyword recognized by the preprocessor. */
	private static final String GROUP_KEYWORD = "membersof";

	/** The global storage system used to open the indices. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** Indices. */
	private UserIndex userIndex;

	/** Indices. */
	private UserGroupIndex groupIndex;

	/** Constructor. */
	public GroupExpansionPreprocessor(SchemaAwareStorageSystem globalStorageSystem) {
		// The indices are opened lazily on first use, so building a preprocessor does no storage
		// access.
		this.globalStorageSystem = globalStorageSystem;
	}

	/** {@inheritDoc} */
	@Override
	public List<QueryToken> preprocessQuery(List<QueryToken> tokens) throws QueryParsingException {
		List<QueryToken> result = new ArrayList<>();

		for (int i = 0; i < tokens.size(); i++) {
			QueryToken token = tokens.get(i);
			// The keyword matches case-insensitively, e.g. MEMBERSOF and membersOf both expand.
			if (isGroupKeyword(token)) {
				// the keyword must be followed by an expression of the form
				// "(" "group name" ")", which is checked during extraction

				String groupName = extractGroupName(tokens, i + 1);

				// Skips the three tokens "(", name and ")" that extraction has already checked;
				// the loop's own increment then moves past the closing parenthesis.
				i += 3;

				UserGroup group = resolveGroup(groupName);
				List<String> userNames = resolveUsers(group);

				// All inserted tokens take the keyword's position, so later errors point at the
				// keyword.
				insertUsernames(userNames, token.getPosition(), result);
			} else {
				result.add(token);
			}
		}

		return result;
	}

	/** Checks if the given token is the group keyword. */
	private static boolean isGroupKeyword(QueryToken token) {
		return token.getType() == EQueryTokenType.LITERAL
				&& GROUP_KEYWORD.equalsIgnoreCase(token.getText());
	}

	/** Extracts and returns the group name from a query token list. */
	private static String extractGroupName(List<QueryToken> tokens, int start) throws QueryParsingException {
		assertTokenType(tokens, start, EQueryTokenType.PAREN_OPEN);
		assertTokenType(tokens, start + 1, EQueryTokenType.LITERAL);
		assertTokenType(tokens, start + 2, EQueryTokenType.PAREN_CLOSE);

		String groupName = tokens.get(start + 1).getText();
		// Removes every double quote, not only enclosing ones, so a quoted literal like "devs"
		// gives devs.
		groupName = groupName.replaceAll("[\"]", "");
		return groupName;
	}

	/**
	 * Asserts that there is a token of the given type at the given position in
	 * the list. If no such token exists, a {@link QueryParsingException} is
	 * thrown.
	 */
	private static void assertTokenType(List<QueryToken> tokens, int index, EQueryTokenType expectedType)
			throws QueryParsingException {
		// A missing token is treated as a wrong type, so a query ending right after the keyword
		// fails with a parse error instead of an index error.
		if (index >= tokens.size() || tokens.get(index).getType() != expectedType) {
			throw new QueryParsingException("Expected token type " + expectedType + " after " + GROUP_KEYWORD);
		}
	}

	/** Resolves the given group, throwing an exception if it does not exist. */
	private UserGroup resolveGroup(String groupName) throws QueryParsingException {
		try {
			if (groupIndex == null) {
				groupIndex = globalStorageSystem.openGlobalIndex(UserGroupIndex.class, null);
			}
			UserGroup group = groupIndex.getValue(groupName);
			if (group == null) {
				throw new QueryParsingException("Group " + groupName + " does not exist!");
			}
			return group;
		} catch (StorageException e) {
			throw new QueryParsingException("Failed to access group index!", e);
		}
	}

	/**
	 * Resolves the users of the given group. Returned list includes the username
	 * and, for known users, the associated email address and aliases of all
	 * group members.
	 */
	private List<String> resolveUsers(UserGroup group) throws QueryParsingException {
		try {
			if (userIndex == null) {
				userIndex = globalStorageSystem.openGlobalIndex(UserIndex.class, null);
			}
			List<String> usernames = new ArrayList<>(group.getUserNames());

			List<User> users = userIndex.getValues(usernames);

			List<String> result = new ArrayList<>();
			// Assumes getValues returns one entry per requested name in the same order, with null
			// for unknown users, who then contribute only their name.
			for (int i = 0; i < usernames.size(); i++) {
				result.add(usernames.get(i));
				if (users.get(i) != null) {
					// For a known user the list holds name, email, then aliases, e.g. two known
					// members with one alias each give six entries.
					result.add(users.get(i).getEmailAddress());
					result.addAll(users.get(i).getAliases());
				}
			}
			return result;
		} catch (StorageException e) {
			throw new QueryParsingException("Failed to access user index!", e);
		}
	}

	/**
	 * Inserts the given usernames into the token list. The resulting tokens will
	 * be interpreted an array literal.
	 */
	private static void insertUsernames(List<String> userNames, int tokenPosition, List<QueryToken> tokens) {
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_OPEN, "[", tokenPosition));
		// Commas go only between literals; an empty group yields the empty array "[" "]".
		boolean first = true;
		for (String userName : userNames) {
			if (!first) {
				tokens.add(new QueryToken(EQueryTokenType.COMMA, ",", tokenPosition));
			}
			first = false;
			tokens.add(new QueryToken(EQueryTokenType.LITERAL, userName, tokenPosition));
		}
		tokens.add(new QueryToken(EQueryTokenType.BRACKET_CLOSE, "]", tokenPosition));

	}

}
