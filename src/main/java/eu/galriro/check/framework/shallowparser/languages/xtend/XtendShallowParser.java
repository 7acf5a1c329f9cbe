/*
 * Builds every Xtend parsing rule once, in the constructor, grouped by parser state. TOP_LEVEL
 * holds package, import and type rules. A type's braces switch to IN_TYPE for members, and a
 * method's braced body switches to IN_METHOD for statements. Statements, locals and fields that
 * end with their line are handed to XtendStatementRecognizer, which decides where they stop.
 * Within each state the catch-all rules for fields and simple statements are registered last,
 * after the keyword-led rules.
 */
package eu.galriro.check.framework.shallowparser.languages.xtend;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for Xtend. Package and imports are META entities, annotations META "annotation"; classes,
 * interfaces, enums and annotation types are TYPEs; methods (def, override) and constructors are METHODs, other
 * members ATTRIBUTEs. In method bodies, if, else if, else, for, while, do, switch, try, catch, finally and blocks are
 * STATEMENTs holding their bodies; case and default labels of a switch are META entities "case" and "default"
 * among its children; all other statements and local variables end with their line.
 */
public class XtendShallowParser extends ShallowParserBase<EGenericParserStates> {

	/** Modifiers of types and members. */
	private static final List<Object> MODIFIERS = Arrays.asList(ETokenType.PUBLIC, ETokenType.PRIVATE,
			ETokenType.PROTECTED, ETokenType.STATIC, ETokenType.FINAL, ETokenType.ABSTRACT, "dispatch", "package",
			"synchronized");

	/** Tokens before which the head of a method ends if it has no braced body. */
	private static final List<Object> HEAD_ENDS = Arrays.asList(ETokenType.LBRACE, ETokenType.STRING_LITERAL,
			ETokenType.RBRACE, ETokenType.AT_OPERATOR, "def", "override", "val", "var", ETokenType.NEW,
			ETokenClass.IDENTIFIER, ETokenClass.KEYWORD);

	/** Constructor. */
	public XtendShallowParser() {
		// Parsing begins in TOP_LEVEL.
		super(EGenericParserStates.class, EGenericParserStates.TOP_LEVEL);
		// Package and import share one rule shape, and the subtype is the lower-cased enum name.
		// The dotted name may end in a star, as in foo.bar.*, because each DOT may be followed by
		// IDENTIFIER or MULT.
		for (ETokenType keyword : new ETokenType[] { ETokenType.PACKAGE, ETokenType.IMPORT }) {
			inState(EGenericParserStates.TOP_LEVEL).sequence(keyword).markStart().optional(ETokenType.STATIC)
					.optional("extension").sequence(ETokenType.IDENTIFIER)
					.repeated(ETokenType.DOT, Arrays.asList(ETokenType.IDENTIFIER, ETokenType.MULT))
					.createNode(EShallowEntityType.META, keyword.name().toLowerCase(Locale.ROOT), new Region(0, -1))
					.optional(ETokenType.SEMICOLON).endNode();
		}
		// Annotations are matched in any state, so they appear before types, members and
		// statements alike. The name region starts at index 1, after the at sign. A parenthesized
		// argument list, including nested parentheses, is skipped as part of the annotation.
		inAnyState().sequence(ETokenType.AT_OPERATOR, ETokenType.IDENTIFIER).repeated(ETokenType.DOT,
				ETokenType.IDENTIFIER).createNode(EShallowEntityType.META, "annotation", new Region(1, -1))
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).endNode();
		// The rule is active in IN_TYPE as well as TOP_LEVEL, so types can nest. After markStart,
		// index 0 (the kind keyword) gives the subtype and index 1 gives the name.
		inState(EGenericParserStates.TOP_LEVEL, EGenericParserStates.IN_TYPE).repeated(MODIFIERS).markStart()
				.sequence(Arrays.asList(ETokenType.CLASS, ETokenType.INTERFACE, ETokenType.ENUM, "annotation"),
						ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, 0, 1).skipTo(ETokenType.LBRACE)
				.parseUntil(EGenericParserStates.IN_TYPE).sequence(ETokenType.RBRACE).endNode();
		createMemberRules();
		createStatementRules();
	}

	/** Creates the rules for methods, constructors and fields. */
	private void createMemberRules() {
		// Modifiers may appear before and after def or override. The name index -2 picks the token
		// just before the matched opening parenthesis.
		RecognizerBase<EGenericParserStates> method = inState(EGenericParserStates.IN_TYPE).repeated(MODIFIERS)
				.sequence(Arrays.asList("def", "override")).repeated(MODIFIERS).skipBefore(ETokenType.LPAREN)
				.sequence(ETokenType.LPAREN).createNode(EShallowEntityType.METHOD, "method", -2);
		completeMethod(method);
		// Constructors take their name from index 0, the new keyword.
		completeMethod(inState(EGenericParserStates.IN_TYPE).repeated(MODIFIERS).sequence(ETokenType.NEW,
				ETokenType.LPAREN).createNode(EShallowEntityType.METHOD, "constructor", 0));
		// sequenceBefore does not consume the first word, so the statement recognizer sees the
		// whole field declaration.
		inState(EGenericParserStates.IN_TYPE).sequenceBefore(Arrays.asList(ETokenClass.IDENTIFIER,
				ETokenClass.KEYWORD)).subRecognizer(new XtendStatementRecognizer(EShallowEntityType.ATTRIBUTE,
						"attribute")).endNode();
	}

	/** Completes a method after the opening parenthesis: braced body, template body or none (abstract). */
	private static void completeMethod(RecognizerBase<EGenericParserStates> recognizer) {
		// The head skips the parameter list up to its matching parenthesis and then an optional
		// throws clause. It then skips to the first token in HEAD_ENDS. Because HEAD_ENDS contains
		// identifiers and keywords, a method with no body stops before the next member.
		RecognizerBase<EGenericParserStates> head = recognizer
				.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN)
				.optional("throws", ETokenType.IDENTIFIER)
				.repeated(Arrays.asList(ETokenType.DOT, ETokenType.COMMA), ETokenType.IDENTIFIER).skipBefore(HEAD_ENDS);
		// Three alternatives branch from the same head: a braced body, a template string, or no
		// body at all.
		head.sequence(ETokenType.LBRACE).parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE)
				.endNode();
		head.sequence(ETokenType.STRING_LITERAL).endNode();
		head.endNode();
	}

	/** Creates the rules for statements in method bodies. */
	private void createStatementRules() {
		// An if or else if ends with a continuation when else follows.
		EnumSet<ETokenType> elseContinuation = EnumSet.of(ETokenType.ELSE);
		// A try or catch ends with a continuation when catch or finally follows.
		EnumSet<ETokenType> catchContinuation = EnumSet.of(ETokenType.CATCH, ETokenType.FINALLY);
		// The two-token else if rule is registered before the single-token if and else rules.
		completeBracedBlock(statement(ETokenType.ELSE, ETokenType.IF).createNode(EShallowEntityType.STATEMENT,
				"else if").skipNested(ETokenType.LPAREN, ETokenType.RPAREN), EGenericParserStates.IN_METHOD,
				elseContinuation);
		completeBracedBlock(statement(ETokenType.IF).createNode(EShallowEntityType.STATEMENT, "if")
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN), EGenericParserStates.IN_METHOD, elseContinuation);
		completeBracedBlock(statement(ETokenType.ELSE).createNode(EShallowEntityType.STATEMENT, "else"),
				EGenericParserStates.IN_METHOD, null);
		// For and while share one rule, and index 0 puts the keyword into the subtype.
		completeBracedBlock(statement(EnumSet.of(ETokenType.FOR, ETokenType.WHILE))
				.createNode(EShallowEntityType.STATEMENT, 0).skipNested(ETokenType.LPAREN, ETokenType.RPAREN),
				EGenericParserStates.IN_METHOD, null);
		// The do body is parsed as exactly one IN_METHOD entity, for example a block, and is
		// followed by its while condition.
		statement(ETokenType.DO).createNode(EShallowEntityType.STATEMENT, "do").parseOnce(EGenericParserStates.IN_METHOD)
				.sequence(ETokenType.WHILE).skipNested(ETokenType.LPAREN, ETokenType.RPAREN).endNode();
		completeBracedBlock(statement(ETokenType.TRY).createNode(EShallowEntityType.STATEMENT, "try"),
				EGenericParserStates.IN_METHOD, catchContinuation);
		completeBracedBlock(statement(ETokenType.CATCH).createNode(EShallowEntityType.STATEMENT, "catch")
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN), EGenericParserStates.IN_METHOD, catchContinuation);
		completeBracedBlock(statement(ETokenType.FINALLY).createNode(EShallowEntityType.STATEMENT, "finally"),
				EGenericParserStates.IN_METHOD, null);
		// The switch body is parsed in IN_METHOD, so case and default labels become its children.
		statement(ETokenType.SWITCH).createNode(EShallowEntityType.STATEMENT, "switch").skipBefore(ETokenType.LBRACE)
				.sequence(ETokenType.LBRACE).parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE)
				.endNode();
		// A case label runs to its colon, and colons inside parentheses are skipped.
		statement(ETokenType.CASE).skipToWithNesting(ETokenType.COLON, ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, "case").endNode();
		statement(ETokenType.DEFAULT, ETokenType.COLON).createNode(EShallowEntityType.META, "default").endNode();
		statement(ETokenType.LBRACE).createNode(EShallowEntityType.STATEMENT, "block")
				.parseUntil(EGenericParserStates.IN_METHOD).sequence(ETokenType.RBRACE).endNode();
		statement(ETokenType.SEMICOLON).createNode(EShallowEntityType.STATEMENT, "empty statement").endNode();
		// Local variables are matched by val or var ahead of the general statement rule.
		inState(EGenericParserStates.IN_METHOD).sequenceBefore(Arrays.asList("val", "var"))
				.subRecognizer(new XtendStatementRecognizer(EShallowEntityType.STATEMENT, "local variable")).endNode();
		// This catch-all starts a simple statement at almost any token, so it comes last.
		inState(EGenericParserStates.IN_METHOD).sequenceBefore(Arrays.asList(ETokenClass.IDENTIFIER,
				ETokenClass.KEYWORD, ETokenClass.LITERAL, ETokenClass.OPERATOR, ETokenType.LPAREN, ETokenType.LBRACK))
				.subRecognizer(new XtendStatementRecognizer(EShallowEntityType.STATEMENT,
						XtendStatementRecognizer.SIMPLE_STATEMENT))
				.endNode();
	}

	/** Returns a rule of the method state starting with the terms. */
	private RecognizerBase<EGenericParserStates> statement(Object... start) {
		// Every statement rule is bound to IN_METHOD.
		return inState(EGenericParserStates.IN_METHOD).sequence(start);
	}
}
