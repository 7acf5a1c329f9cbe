package eu.galriro.check.framework.shallowparser.languages.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;
import eu.galriro.check.framework.shallowparser.languages.cpp.CppShallowParser;

import java.util.EnumSet;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for Java. It reuses the C-like rules of the {@link CppShallowParser} and differs in the meta
 * entities (package, imports and annotations, which are META entities of subtype "annotation"; no preprocessor),
 * qualified and generic types, initializer blocks, synchronized blocks, anonymous classes (TYPE "anonymous class")
 * and block lambdas (METHOD "lambda").
 */
public class JavaShallowParser extends CppShallowParser {

	/** The primitive types (the C-like ones and boolean). */
	private static final EnumSet<ETokenType> JAVA_PRIMITIVE_TYPES = EnumSet.of(ETokenType.BOOLEAN);

	/** The primitive types and identifiers. */
	private static final EnumSet<ETokenType> JAVA_TYPE_OR_IDENTIFIER = EnumSet.of(ETokenType.IDENTIFIER);

	/** Modifiers of type, method and field declarations (the C-like ones, transient and default methods). */
	private static final EnumSet<ETokenType> JAVA_MODIFIERS = EnumSet.of(ETokenType.TRANSIENT, ETokenType.DEFAULT);

	static {
		// Superclass static initialization completes first, so the C-like sets are filled here.
		// Only the Java copies grow.
		JAVA_PRIMITIVE_TYPES.addAll(PRIMITIVE_TYPES);
		JAVA_TYPE_OR_IDENTIFIER.addAll(JAVA_PRIMITIVE_TYPES);
		JAVA_MODIFIERS.addAll(METHOD_AND_TYPE_DECLARATION_MODIFIERS);
	}

	/** {@inheritDoc} */
	@Override
	protected EnumSet<ETokenType> getPrimitiveTypes() {
		return JAVA_PRIMITIVE_TYPES;
	}

	/** {@inheritDoc} */
	@Override
	protected EnumSet<ETokenType> getTypeOrIdentifier() {
		return JAVA_TYPE_OR_IDENTIFIER;
	}

	/** {@inheritDoc} */
	@Override
	public EnumSet<ETokenType> getMethodAndTypeDeclarationModifiers() {
		return JAVA_MODIFIERS;
	}

	/** Returns a recognizer parsing anonymous classes and block lambdas (rules of the expression state). */
	@Override
	protected RecognizerBase<EGenericParserStates> getSubExpressionRecognizer() {
		// Any expression-state rule may match here, anonymous class or block lambda, not only one
		// starting with '['. Each call builds a new recognizer.
		RecognizerBase<EGenericParserStates> recognizer = emptyRecognizer();
		recognizer.parseOnce(EGenericParserStates.IN_EXPRESSION);
		return recognizer;
	}

	/** Extends the recognizer by a (qualified, generic or array) type. */
	@Override
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> recognizer) {
		// For example, "java.util.Map<K, V>[]" matches with its dot qualification, type arguments
		// and array brackets.
		return recognizer.repeated(getMethodAndTypeDeclarationModifiers()).sequence(getTypeOrIdentifier())
				.repeated(ETokenType.DOT, ETokenType.IDENTIFIER).skipNested(ETokenType.LT, ETokenType.GT)
				.repeated(ETokenType.LBRACK, ETokenType.RBRACK);
	}

	/** Creates the rules for the package declaration, imports and annotations. */
	@Override
	protected void createMetaRules() {
		// The name runs from the second token to the one before the semicolon. For example,
		// "import java.util.List;" gives "java.util.List".
		inState(EGenericParserStates.TOP_LEVEL).sequence(EnumSet.of(ETokenType.PACKAGE, ETokenType.IMPORT))
				.skipTo(ETokenType.SEMICOLON).createNode(EShallowEntityType.META, 0, new Region(1, -2)).endNode();
		// Annotations are also matched inside method bodies. The name spans the qualified
		// identifier after '@', before its arguments are skipped.
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE, EGenericParserStates.IN_ENUM,
				EGenericParserStates.IN_METHOD).sequence(ETokenType.AT_OPERATOR, ETokenType.IDENTIFIER)
				.repeated(ETokenType.DOT, ETokenType.IDENTIFIER).createNode(EShallowEntityType.META, "annotation", new Region(1, -1))
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).endNode();
	}

	/** Adds the rule for (static) initializer blocks to the type rules. */
	@Override
	protected void createTypeRules() {
		// A type-level '{', optionally after static, is an initializer method. It is created
		// before the inherited type rules.
		inState(EGenericParserStates.IN_TYPE).optional(ETokenType.STATIC).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "initializer").parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();
		super.createTypeRules();
	}

	/** Creates the rules for anonymous classes and block lambdas. */
	@Override
	protected void createSubExpressionRules() {
		// The name is the type after NEW, with qualification, type arguments and constructor
		// arguments skipped.
		inState(EGenericParserStates.IN_EXPRESSION).sequence(ETokenType.NEW, ETokenType.IDENTIFIER)
				.repeated(ETokenType.DOT, ETokenType.IDENTIFIER).skipNested(ETokenType.LT, ETokenType.GT)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.TYPE, "anonymous class", 1).parseUntil(EGenericParserStates.IN_TYPE)
				.sequence(ETokenType.RBRACE).endNode();
		// Only lambdas with a braced body create a node; expression lambdas stay part of the
		// statement.
		inState(EGenericParserStates.IN_EXPRESSION).sequence(ETokenType.ARROW, ETokenType.LBRACE)
				.createNode(EShallowEntityType.METHOD, "lambda").parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();
	}

	/** Adds the rule for synchronized blocks to the statement rules. */
	@Override
	protected void createStatementRules() {
		completeBlock(inState(EGenericParserStates.IN_METHOD).sequence("synchronized")
				.createNode(EShallowEntityType.STATEMENT, 0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, getSubExpressionRecognizer()), null);
		super.createStatementRules();
	}
}
