package eu.galriro.check.framework.shallowparser.util;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Utility methods for interpreting parsed {@link ShallowEntity}s of C-like languages. */
public class ShallowParsingUtils {

	/** Subtypes of the parts of branching statements. */
	private static final List<String> BRANCHING_SUBTYPES = Arrays.asList("if", "else if", "elseif", "elsif", "else",
			"switch", "try", "catch", "finally");

	/** Subtypes that continue an if (else branches). */
	private static final List<String> IF_CONTINUATIONS = Arrays.asList("else if", "elseif", "elsif", "else");

	/** Subtypes that continue a try. */
	private static final List<String> TRY_CONTINUATIONS = Arrays.asList("catch", "finally");

	/** Opening tokens considered when splitting parameter lists. */
	private static final List<ETokenType> OPENING = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE, ETokenType.LT);

	/** Closing tokens considered when splitting parameter lists. */
	private static final List<ETokenType> CLOSING = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE, ETokenType.GT);

	/**
	 * Returns the name tokens of the parameters of a method, i.e. the last identifier of each parameter
	 * declaration (before a default value).
	 */
	public static List<IToken> extractParameterNameTokens(ShallowEntity method) {
		List<IToken> parameterTokens = TokenStreamUtils.tokensBetweenWithNesting(method.ownStartTokens(),
				ETokenType.LPAREN, ETokenType.RPAREN);
		List<IToken> names = new ArrayList<>();
		if (parameterTokens.isEmpty()) {
			return names;
		}
		// Commas nested in brackets or angle brackets do not split a parameter, so "Map<K, V> m"
		// stays one parameter.
		for (List<IToken> parameter : TokenStreamUtils.splitWithNesting(parameterTokens, ETokenType.COMMA, OPENING,
				CLOSING)) {
			// Identifiers in a default value are not names, so "int x = y" yields x.
			int end = TokenStreamUtils.firstTokenOfType(parameter, ETokenType.EQ);
			List<IToken> declaration = end == -1 ? parameter : parameter.subList(0, end);
			int nameIndex = TokenStreamUtils.lastTokenOfType(declaration, ETokenType.IDENTIFIER);
			// A parameter without an identifier adds nothing, so the result may be shorter than
			// the parameter list.
			if (nameIndex != -1) {
				names.add(declaration.get(nameIndex));
			}
		}
		return names;
	}

	/** Returns all types (including nested ones) whose lines enclose the given (one-based) line range. */
	public static List<ShallowEntity> getClassEntities(List<ShallowEntity> entities, int startLine, int endLine) {
		return ShallowEntityTraversalUtils.selectEntities(entities,
				entity -> entity.getType() == EShallowEntityType.TYPE && entity.getStartLine() <= startLine
						&& entity.getEndLine() >= endLine);
	}

	/** Returns the names of the attributes declared directly in the given types. */
	public static List<String> getClassAttributes(List<ShallowEntity> classEntities) {
		List<String> names = new ArrayList<>();
		for (ShallowEntity classEntity : classEntities) {
			for (ShallowEntity attribute : classEntity.getChildrenOfType(EShallowEntityType.ATTRIBUTE)) {
				// Unnamed attributes are left out. Duplicate names from different types are all
				// kept.
				if (attribute.getName() != null) {
					names.add(attribute.getName());
				}
			}
		}
		return names;
	}

	/**
	 * Returns the statement together with the statements continuing it (the else branches of an if or the catch
	 * and finally blocks of a try).
	 */
	public static List<ShallowEntity> getCompleteStatement(ShallowEntity statement) {
		List<ShallowEntity> result = new ArrayList<>();
		result.add(statement);
		// The else branches are the default. A try, catch or finally collects catch and finally
		// blocks instead.
		List<String> continuations = IF_CONTINUATIONS;
		if (TRY_CONTINUATIONS.contains(statement.getSubtype()) || "try".equals(statement.getSubtype())) {
			continuations = TRY_CONTINUATIONS;
		}
		// Only later siblings are collected. Starting at a catch returns that catch and the blocks
		// after it, but never the try before it.
		ShallowEntity next = nextSibling(statement);
		// Collection stops at the first sibling that does not continue the statement, so a
		// separate if that follows is not included.
		while (next != null && continuations.contains(next.getSubtype())) {
			result.add(next);
			next = nextSibling(next);
		}
		return result;
	}

	/** Returns the next sibling of the entity or null. */
	private static ShallowEntity nextSibling(ShallowEntity entity) {
		// Entities without a parent have no siblings.
		if (entity.getParent() == null) {
			return null;
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		int index = siblings.indexOf(entity);
		if (index + 1 < siblings.size()) {
			return siblings.get(index + 1);
		}
		return null;
	}

	/**
	 * Returns the entity (if it is a statement) and all statements nested in it, excluding those in nested
	 * methods and types.
	 */
	public static List<ShallowEntity> getStatements(ShallowEntity entity) {
		List<ShallowEntity> result = new ArrayList<>();
		if (entity.getType() == EShallowEntityType.STATEMENT) {
			result.add(entity);
		}
		for (ShallowEntity child : entity.getChildren()) {
			// Methods and types are never descended into, even when they are nested in a
			// statement.
			if (child.getType() != EShallowEntityType.METHOD && child.getType() != EShallowEntityType.TYPE) {
				result.addAll(getStatements(child));
			}
		}
		return result;
	}

	/** Returns whether the entity is a loop with a condition. */
	public static boolean isLoop(ShallowEntity entity) {
		return Arrays.asList(SubTypeNames.LOOP_SUB_TYPE_NAMES).contains(entity.getSubtype());
	}

	/** Returns whether the entity is a part of a branching statement (such as an if, else, try or catch). */
	public static boolean isSubpartOfBranchingStatement(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && BRANCHING_SUBTYPES.contains(entity.getSubtype());
	}

	/**
	 * Returns whether the entity is a C++ constructor, i.e. a method named like its enclosing type or defined as
	 * "Name::Name(...)".
	 */
	public static boolean isCppConstructor(ELanguage language, ShallowEntity method) {
		// Only named C++ methods can be constructors.
		if (language != ELanguage.CPP || method.getType() != EShallowEntityType.METHOD || method.getName() == null) {
			return false;
		}
		ShallowEntity parent = method.getParent();
		// Inside a type, a constructor is a method named like that type.
		if (parent != null && parent.getType() == EShallowEntityType.TYPE
				&& method.getName().equals(parent.getName())) {
			return true;
		}
		// For out-of-class definitions, the token before '(' is the name and the two tokens before
		// it must be "Name ::". In "Foo :: Foo (" the name index is 2. Only these two tokens are
		// checked, so "ns :: Foo :: Foo (" matches too.
		List<IToken> tokens = method.ownStartTokens();
		int nameIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.LPAREN) - 1;
		// The check nameIndex >= 2 also keeps the indexes in range when no '(' is found.
		return nameIndex >= 2 && tokens.get(nameIndex - 1).getType() == ETokenType.DOUBLE_COLON
				&& tokens.get(nameIndex - 2).getText().equals(method.getName())
				&& tokens.get(nameIndex).getText().equals(method.getName());
	}
}
