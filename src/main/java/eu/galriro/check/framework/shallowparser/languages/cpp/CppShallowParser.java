package eu.galriro.check.framework.shallowparser.languages.cpp;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for C/C++ (also used for other C-like languages with braces, such as C#). It recognizes
 * namespaces, types, methods (definitions and declarations; subtype "function" outside of types), attributes,
 * preprocessor directives and the statements within method bodies, including block statements with their
 * continuations (else, catch, ...).
 */
public class CppShallowParser extends ShallowParserBase<EGenericParserStates> {

	/** The primitive types. */
	public static final EnumSet<ETokenType> PRIMITIVE_TYPES = EnumSet.of(ETokenType.VOID, ETokenType.BOOL,
			ETokenType.CHAR, ETokenType.SHORT, ETokenType.INT, ETokenType.LONG, ETokenType.FLOAT, ETokenType.DOUBLE,
			ETokenType.BYTE, ETokenType.SBYTE, ETokenType.DECIMAL);

	/** The primitive types and identifiers, i.e. the tokens a type can start with. */
	public static final EnumSet<ETokenType> BASE_TYPE_OR_IDENTIFIER = EnumSet.copyOf(PRIMITIVE_TYPES);

	/** Modifiers that can appear in type and method declarations. */
	public static final EnumSet<ETokenType> METHOD_AND_TYPE_DECLARATION_MODIFIERS = EnumSet.of(ETokenType.STATIC,
			ETokenType.CONST, ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.PROTECTED, ETokenType.INTERNAL,
			ETokenType.ABSTRACT, ETokenType.OVERRIDE, ETokenType.FINAL);

	static {
		// IDENTIFIER is added to the copy only, so PRIMITIVE_TYPES itself never contains it.
		BASE_TYPE_OR_IDENTIFIER.add(ETokenType.IDENTIFIER);
	}

	/** Tokens opening a nesting within statements. */
	private static final List<ETokenType> OPENING = Arrays.asList(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.LBRACE);

	/** Tokens closing a nesting within statements. */
	private static final List<ETokenType> CLOSING = Arrays.asList(ETokenType.RPAREN, ETokenType.RBRACK,
			ETokenType.RBRACE);

	/** Constructor. */
	public CppShallowParser() {
		// These calls run overridable methods from the constructor, before any subclass instance
		// fields are initialized. Overrides may therefore use only static state.
		super(EGenericParserStates.class, EGenericParserStates.TOP_LEVEL);
		createMetaRules();
		createTypeRules();
		createSubExpressionRules();
		createMethodAndAttributeRules();
		createStatementRules();
	}

	/** Returns the primitive types. */
	protected EnumSet<ETokenType> getPrimitiveTypes() {
		return PRIMITIVE_TYPES;
	}

	/** Returns the tokens a type can start with. */
	protected EnumSet<ETokenType> getTypeOrIdentifier() {
		return BASE_TYPE_OR_IDENTIFIER;
	}

	/** Returns the modifiers of type and method declarations. */
	public EnumSet<ETokenType> getMethodAndTypeDeclarationModifiers() {
		return METHOD_AND_TYPE_DECLARATION_MODIFIERS;
	}

	/** Returns a recognizer for sub-expressions (lambdas) within conditions. */
	protected RecognizerBase<EGenericParserStates> getSubExpressionRecognizer() {
		return new CppLambdaRecognizer();
	}

	/** Extends the recognizer by a type (with modifiers, qualification, template arguments and pointers). */
	protected RecognizerBase<EGenericParserStates> typePattern(RecognizerBase<EGenericParserStates> recognizer) {
		// For example, "const std::vector<int>*" gives modifier const, base std, the "::vector"
		// qualification, the skipped "<int>" and one pointer.
		return recognizer.repeated(getMethodAndTypeDeclarationModifiers()).sequence(getTypeOrIdentifier())
				.repeated(EnumSet.of(ETokenType.SCOPE, ETokenType.DOUBLE_COLON), ETokenType.IDENTIFIER)
				.skipNested(ETokenType.LT, ETokenType.GT)
				.repeated(EnumSet.of(ETokenType.MULT, ETokenType.AND));
	}

	/** Creates the rules for preprocessor directives, imports, annotations and namespaces. */
	protected void createMetaRules() {
		// Directives are matched in every state, including method bodies. They are named by the
		// directive token.
		inAnyState().sequence(EnumSet.of(ETokenType.PREPROCESSOR_DIRECTIVE, ETokenType.PREPROCESSOR_INCLUDE))
				.createNode(EShallowEntityType.META, 0).endNode();
		// Region(1, -2) runs from the token after USING to the one before the semicolon. For
		// example, "using namespace std;" is named "namespace std".
		inState(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.USING).skipTo(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.META, 0, new Region(1, -2)).endNode();
		// Brackets nest, so "[A([1])]" is one annotation.
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE, EGenericParserStates.IN_ENUM)
				.sequence(ETokenType.LBRACK).skipToWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK)
				.createNode(EShallowEntityType.META, "annotation").endNode();
		// Access specifiers such as "public:" become separate META entities, not modifiers of the
		// following member.
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE)
				.sequence(EnumSet.of(ETokenType.PUBLIC, ETokenType.PRIVATE, ETokenType.PROTECTED), ETokenType.COLON)
				.createNode(EShallowEntityType.META, 0).endNode();
		// template headers produce no node, the following declaration is parsed on its own
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE).sequence("template")
				.skipNested(ETokenType.LT, ETokenType.GT);
		// The name spans everything between "namespace" and '{'. The contents use the top-level
		// rules, so namespaces can nest.
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE).sequence("namespace")
				.skipBefore(ETokenType.LBRACE).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.MODULE, 0, new Region(1, -2)).parseUntil(EGenericParserStates.TOP_LEVEL)
				.sequence(ETokenType.RBRACE).endNode();
		// the contents of linkage blocks (extern "C" { ... }) are added to the enclosing level
		inState(EGenericParserStates.TOP_LEVEL).sequence("extern", ETokenType.STRING_LITERAL, ETokenType.LBRACE)
				.parseUntil(EGenericParserStates.TOP_LEVEL).sequence(ETokenType.RBRACE);
	}

	/** Creates the rules for types (classes, structs, unions, interfaces and enums). */
	protected void createTypeRules() {
		// a type defined in a typedef is named by the typedef (the identifier after the body)
		for (boolean isEnum : new boolean[] { true, false }) {
			// The keyword is either one token type or a list of alternatives. Enum bodies use the
			// enum state, struct and union bodies the type state.
			Object keyword = ETokenType.ENUM;
			EGenericParserStates bodyState = EGenericParserStates.IN_ENUM;
			if (!isEnum) {
				keyword = Arrays.asList(ETokenType.UNION, "struct");
				bodyState = EGenericParserStates.IN_TYPE;
			}
			inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE, EGenericParserStates.IN_METHOD)
					.sequence("typedef").markStart().sequence(keyword).optional(ETokenType.IDENTIFIER)
					.sequence(ETokenType.LBRACE).parseUntil(bodyState).sequence(ETokenType.RBRACE)
					.repeated(ETokenType.MULT).sequence(ETokenType.IDENTIFIER)
					.createNode(EShallowEntityType.TYPE, 0, -1).skipTo(ETokenType.SEMICOLON).endNode();
		}

		// typeStart is shared by the definition and the forward declaration below. Only the token
		// after the identifier decides between them.
		for (boolean isEnum : new boolean[] { true, false }) {
			RecognizerBase<EGenericParserStates> typeStart = inState(EGenericParserStates.TOP_LEVEL,
					EGenericParserStates.IN_TYPE, EGenericParserStates.IN_METHOD)
							.repeated(getMethodAndTypeDeclarationModifiers()).markStart();
			// skipAny lets "enum class E" match like "enum E".
			if (isEnum) {
				typeStart = typeStart.sequence(ETokenType.ENUM).skipAny(EnumSet.of(ETokenType.CLASS));
			} else {
				typeStart = typeStart.sequence(Arrays.asList(ETokenType.CLASS, ETokenType.UNION,
						ETokenType.INTERFACE, "struct"));
			}
			typeStart = typeStart.sequence(ETokenType.IDENTIFIER);
			// subtype is the keyword (marked start), name the identifier (last matched token)
			RecognizerBase<EGenericParserStates> body = typeStart.createNode(EShallowEntityType.TYPE, 0, -1)
					.skipBefore(EnumSet.of(ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.RBRACE))
					.sequence(ETokenType.LBRACE);
			// body now ends after the literals, so the two rules that follow branch from the same
			// point.
			if (isEnum) {
				// the enum literals come first; members may follow after a semicolon
				body = body.parseUntil(EGenericParserStates.IN_ENUM);
				// This is the enum form with members after a semicolon; the literal-only form ends
				// in the shared rule below.
				body.sequence(ETokenType.SEMICOLON).parseUntil(EGenericParserStates.IN_TYPE)
						.sequence(ETokenType.RBRACE).optional(ETokenType.SEMICOLON).endNode();
			} else {
				body = body.parseUntil(EGenericParserStates.IN_TYPE);
			}
			// For non-enum types this is the only ending; for enums it is the form without
			// members.
			body.sequence(ETokenType.RBRACE).optional(ETokenType.SEMICOLON).endNode();
			// This matches only when ';' directly follows the name, as in "class Foo;". A
			// declaration with anything in between is not taken as one.
			typeStart.createNode(EShallowEntityType.META, "forward declaration", -1).sequence(ETokenType.SEMICOLON)
					.endNode();
		}

		// an enum literal with its arguments, class body or value
		inState(EGenericParserStates.IN_ENUM).sequence(ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.ATTRIBUTE, "enum literal", 0)
				.skipBeforeWithNesting(EnumSet.of(ETokenType.COMMA, ETokenType.SEMICOLON, ETokenType.RBRACE), OPENING,
						CLOSING)
				.optional(ETokenType.COMMA).endNode();
	}

	/** Creates the rules for sub-expressions, i.e. lambdas. */
	protected void createSubExpressionRules() {
		// The capture list nests brackets, then the parameters are skipped. Anything up to '{',
		// such as "mutable" or a return type, is skipped too. Stopping at ';' or ')' keeps a
		// subscript like "a[i])" from matching.
		inState(EGenericParserStates.IN_EXPRESSION).sequence(ETokenType.LBRACK)
				.skipToWithNesting(ETokenType.RBRACK, ETokenType.LBRACK, ETokenType.RBRACK)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.skipBefore(EnumSet.of(ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.RPAREN))
				.sequence(ETokenType.LBRACE).createNode(EShallowEntityType.METHOD, "lambda")
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
	}

	/** Creates the rules for methods and attributes (in types and at top level). */
	private void createMethodAndAttributeRules() {
		// The same rules serve both levels and differ only in the subtype.
		createMethodRules(EGenericParserStates.TOP_LEVEL, "function");
		createMethodRules(EGenericParserStates.IN_TYPE, "method");

		// the name is the token before the initializer, the end of the declaration or a property body
		RecognizerBase<EGenericParserStates> attribute = typePattern(
				inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE))
						.skipBefore(EnumSet.of(ETokenType.EQ, ETokenType.SEMICOLON, ETokenType.LBRACK,
								ETokenType.COMMA, ETokenType.LBRACE, ETokenType.LPAREN, ETokenType.RBRACE))
						.createNode(EShallowEntityType.ATTRIBUTE, "attribute", -1);
		// A braced body after the name, such as a C# property "{ get; set; }", is skipped as a
		// whole.
		attribute.sequence(ETokenType.LBRACE).skipToWithNesting(ETokenType.RBRACE, ETokenType.LBRACE,
				ETokenType.RBRACE).endNode();
		// A comma ends one declarator, so "int a = 1, b;" gives two attributes. Lambdas in the
		// initializer become children.
		attribute.skipBeforeWithNesting(EnumSet.of(ETokenType.SEMICOLON, ETokenType.COMMA, ETokenType.RBRACE),
				OPENING, CLOSING, getSubExpressionRecognizer())
				.optional(EnumSet.of(ETokenType.SEMICOLON, ETokenType.COMMA)).endNode();
	}

	/**
	 * Creates the rules for method definitions (of the given subtype) and declarations (subtype with suffix
	 * " declaration") in the state. Type parameters before the head (Java generic methods) are skipped.
	 */
	private void createMethodRules(EGenericParserStates state, String subtype) {
		// Anything after the parameter list, such as "const" or "= 0", is skipped until one of
		// these tokens.
		EnumSet<ETokenType> headEnd = EnumSet.of(ETokenType.LBRACE, ETokenType.SEMICOLON, ETokenType.RBRACE);
		// sequenceBefore only checks that a type, identifier or '~' (destructor) comes next. The
		// skip stops at '=' so "int x = f();" is not taken as a method head.
		RecognizerBase<EGenericParserStates> methodHead = inState(state)
				.repeated(getMethodAndTypeDeclarationModifiers()).skipNested(ETokenType.LT, ETokenType.GT)
				.sequenceBefore(Arrays.asList(getTypeOrIdentifier(), ETokenType.TILDE))
				.skipBefore(EnumSet.of(ETokenType.LPAREN, ETokenType.SEMICOLON, ETokenType.LBRACE, ETokenType.RBRACE,
						ETokenType.EQ))
				.sequence(ETokenType.LPAREN);
		// the name is the token before the parameter list
		methodHead.createNode(EShallowEntityType.METHOD, subtype, -2)
				.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN).skipBefore(headEnd)
				.sequence(ETokenType.LBRACE).parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE)
				.endNode();
		// The '(' is the last matched token, so -2 names the method by the token before it. A ';'
		// instead of a body makes this a declaration.
		methodHead.createNode(EShallowEntityType.METHOD, subtype + " declaration", -2)
				.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN).skipBefore(headEnd)
				.sequence(ETokenType.SEMICOLON).endNode();
	}

	/** Creates the rules for statements in method bodies. */
	protected void createStatementRules() {
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.SEMICOLON)
				.createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.LBRACE)
				.createNode(EShallowEntityType.STATEMENT, "block").parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE).endNode();

		EnumSet<ETokenType> elseContinuation = EnumSet.of(ETokenType.ELSE);
		EnumSet<ETokenType> catchContinuation = EnumSet.of(ETokenType.CATCH, ETokenType.FINALLY);
		// Both keywords are matched together, so an else-if is one entity that may be continued by
		// a further else.
		completeBlock(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.ELSE, ETokenType.IF)
				.createNode(EShallowEntityType.STATEMENT, "else if")
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, getSubExpressionRecognizer()), elseContinuation);
		completeBlock(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.IF)
				.createNode(EShallowEntityType.STATEMENT, 0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, getSubExpressionRecognizer()), elseContinuation);
		// A null continuation means nothing may follow these statements as part of them.
		completeBlock(inState(EGenericParserStates.IN_METHOD)
				.sequence(Arrays.asList(ETokenType.WHILE, ETokenType.FOR, ETokenType.SWITCH, "foreach"))
				.createNode(EShallowEntityType.STATEMENT, 0)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN, getSubExpressionRecognizer()), null);
		// A bare else or finally ends its chain, so it takes no continuation.
		completeBlock(inState(EGenericParserStates.IN_METHOD).sequence(EnumSet.of(ETokenType.ELSE, ETokenType.FINALLY))
				.createNode(EShallowEntityType.STATEMENT, 0), null);
		// the parentheses hold the resources of a Java try-with-resources
		completeBlock(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.TRY)
				.createNode(EShallowEntityType.STATEMENT, 0).skipNested(ETokenType.LPAREN, ETokenType.RPAREN),
				catchContinuation);
		// A catch may be followed by another catch or by finally.
		completeBlock(inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.CATCH)
				.createNode(EShallowEntityType.STATEMENT, 0).skipNested(ETokenType.LPAREN, ETokenType.RPAREN),
				catchContinuation);

		// A do loop has either a braced body or one statement, each followed by "while (...)" and
		// an optional semicolon.
		RecognizerBase<EGenericParserStates> doLoop = inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.DO)
				.createNode(EShallowEntityType.STATEMENT, 0);
		doLoop.sequence(ETokenType.LBRACE).parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE,
				ETokenType.WHILE).skipNested(ETokenType.LPAREN, ETokenType.RPAREN).optional(ETokenType.SEMICOLON)
				.endNode();
		doLoop.parseOnce(EGenericParserStates.IN_METHOD).sequence(ETokenType.WHILE)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).optional(ETokenType.SEMICOLON).endNode();

		// Parentheses are skipped, so the colon in "case (a ? b : c):" does not end the label.
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.CASE)
				.skipToWithNesting(ETokenType.COLON, ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, 0).endNode();
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.DEFAULT, ETokenType.COLON)
				.createNode(EShallowEntityType.META, 0).endNode();
		inState(EGenericParserStates.IN_METHOD).sequence(ETokenType.IDENTIFIER, ETokenType.COLON)
				.createNode(EShallowEntityType.META, "label", 0).endNode();

		completeSimpleStatement(inState(EGenericParserStates.IN_METHOD).sequence(EnumSet.of(ETokenType.RETURN,
				ETokenType.BREAK, ETokenType.CONTINUE, ETokenType.GOTO, ETokenType.THROW))
				.createNode(EShallowEntityType.STATEMENT, "simple statement", 0));
		// Only primitive types are recognized here. Declarations of class-typed locals fall
		// through to the generic simple statement below.
		completeSimpleStatement(inState(EGenericParserStates.IN_METHOD)
				.repeated(getMethodAndTypeDeclarationModifiers()).sequence(getPrimitiveTypes())
				.createNode(EShallowEntityType.STATEMENT, "local variable"));
		// sequenceBefore does not consume the first token, so it is included in the statement.
		completeSimpleStatement(inState(EGenericParserStates.IN_METHOD)
				.sequenceBefore(Arrays.asList(ETokenType.ETokenClass.IDENTIFIER, ETokenType.ETokenClass.KEYWORD,
						ETokenType.ETokenClass.LITERAL, ETokenType.ETokenClass.OPERATOR, ETokenType.LPAREN))
				.createNode(EShallowEntityType.STATEMENT, "simple statement"));
	}

	/** Completes a block statement with a braced body or a single statement, followed by a possible continuation. */
	protected static void completeBlock(RecognizerBase<EGenericParserStates> recognizer,
			EnumSet<ETokenType> continuationTokens) {
		// There are two alternatives: a braced body, or a single statement parsed once. Both may
		// then be continued by the given tokens.
		endWithPossibleContinuation(recognizer.sequence(ETokenType.LBRACE).parseUntil(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.RBRACE), continuationTokens);
		endWithPossibleContinuation(recognizer.parseOnce(EGenericParserStates.IN_METHOD), continuationTokens);
	}

	/**
	 * Completes a statement that ends with a semicolon (or before the closing brace of the block); sub-expressions
	 * (lambdas) within it are parsed as its children.
	 */
	private void completeSimpleStatement(RecognizerBase<EGenericParserStates> recognizer) {
		// The statement also ends before '}' so a final statement without a semicolon does not
		// consume the block's closing brace.
		recognizer.skipBeforeWithNesting(EnumSet.of(ETokenType.SEMICOLON, ETokenType.RBRACE), OPENING, CLOSING,
				getSubExpressionRecognizer()).optional(ETokenType.SEMICOLON).endNode();
	}
}
