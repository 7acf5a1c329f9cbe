package eu.galriro.check.framework.shallowparser.languages.magik;

import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_EXPRESSION;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.IN_METHOD;
import static eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates.TOP_LEVEL;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;
import eu.galriro.check.framework.shallowparser.languages.base.EGenericParserStates;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for Magik. Exemplar and mixin definitions ({@code def_slotted_exemplar(:name, ...)} and the like)
 * are TYPEs with the defining procedure as subtype and the symbol as name; methods ({@code _method type.name ...
 * _endmethod}) are METHODs of subtype "method" named "type.name"; procedures ({@code _proc @name ... _endproc}) are
 * METHODs of subtype "procedure" within the statement defining them. {@code _package} and {@code _pragma} give META
 * entities; control structures ({@code _if}, loops, {@code _block}, {@code _protect}, {@code _try}, ...) are
 * STATEMENTs with their bodies as children.
 */
public class MagikShallowParser extends ShallowParserBase<EGenericParserStates> {

	/** The keyword starting a procedure. */
	/* package */ static final String PROC = "_proc";

	/** The procedures defining types. */
	private static final List<String> TYPE_DEFINITIONS = Arrays.asList("def_slotted_exemplar",
			"def_indexed_exemplar", "def_mixin", "def_enumeration");

	/** Modifiers of methods. */
	private static final List<String> METHOD_MODIFIERS = Arrays.asList("_private", "_abstract", "_iter");

	/** Keywords that continue or close a block and thus never start a statement. */
	private static final Set<String> BLOCK_KEYWORDS = Set.of("_then", "_elif", "_else", "_loop", "_finally",
			"_protection", "_when", "_with", "_over");

	/** Constructor. */
	public MagikShallowParser() {
		super(EGenericParserStates.class, TOP_LEVEL);
		inState(TOP_LEVEL).sequence("_package", ETokenType.IDENTIFIER).createNode(EShallowEntityType.META, "package", 1)
				.endNode();
		inState(TOP_LEVEL, IN_METHOD).sequence("_pragma").skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.createNode(EShallowEntityType.META, "pragma").endNode();
		// The optional identifier and colon lie before markStart, so offset 0 is still the
		// defining procedure and -1 the symbol. def_mixin(:m, ...) gives subtype def_mixin and
		// name m.
		inState(TOP_LEVEL, IN_METHOD).optional(ETokenType.IDENTIFIER, ETokenType.COLON).markStart()
				.sequence(TYPE_DEFINITIONS, ETokenType.LPAREN, ETokenType.COLON, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, 0, -1)
				.skipToWithNesting(ETokenType.RPAREN, ETokenType.LPAREN, ETokenType.RPAREN).endNode();
		// Methods are recognized only at top level. Region(1, -1) runs from the type through the
		// method name and any QUESTION, XOR or LSHIFT suffix. The parameter list is skipped to the
		// line end with parentheses nested.
		inState(TOP_LEVEL).repeated(METHOD_MODIFIERS).markStart()
				.sequence("_method", ETokenType.IDENTIFIER, ETokenType.DOT, ETokenType.IDENTIFIER)
				.optional(ETokenType.QUESTION).optional(ETokenType.XOR).optional(ETokenType.LSHIFT)
				.createNode(EShallowEntityType.METHOD, "method", new Region(1, -1))
				.skipBeforeWithNesting(ETokenType.EOL, ETokenType.LPAREN, ETokenType.RPAREN).parseUntil(IN_METHOD)
				.sequence("_endmethod").endNode();
		// Both procedure rules share the _proc prefix. The first takes the name after @, the
		// second leaves the procedure unnamed.
		RecognizerBase<EGenericParserStates> proc = inState(IN_EXPRESSION).sequence(PROC);
		proc.sequence(ETokenType.AT_OPERATOR, ETokenType.IDENTIFIER).createNode(EShallowEntityType.METHOD, "procedure", -1)
				.skipNested(ETokenType.LPAREN, ETokenType.RPAREN).parseUntil(IN_METHOD).sequence("_endproc").endNode();
		proc.createNode(EShallowEntityType.METHOD, "procedure").skipNested(ETokenType.LPAREN, ETokenType.RPAREN)
				.parseUntil(IN_METHOD).sequence("_endproc").endNode();
		createStatementRules();
	}

	/** Creates the rules for control structures and simple statements. */
	private void createStatementRules() {
		// The condition is skipped up to _then. The branch body then runs until one of the endings
		// added by endIfBranch.
		RecognizerBase<EGenericParserStates> ifBody = inState(TOP_LEVEL, IN_METHOD).sequence("_if")
				.createNode(EShallowEntityType.STATEMENT, "if").skipTo("_then").parseUntil(IN_METHOD);
		endIfBranch(ifBody);
		endIfBranch(inState(TOP_LEVEL, IN_METHOD).sequence("_elif").createNode(EShallowEntityType.STATEMENT, "else if")
				.skipTo("_then").parseUntil(IN_METHOD));
		// _else has no continuation and closes the whole chain with _endif.
		inState(TOP_LEVEL, IN_METHOD).sequence("_else").createNode(EShallowEntityType.STATEMENT, "else")
				.parseUntil(IN_METHOD).sequence("_endif").endNode();
		createLoopRule("_for", "for");
		createLoopRule("_while", "while");
		inState(TOP_LEVEL, IN_METHOD).sequence("_loop").createNode(EShallowEntityType.STATEMENT, "loop")
				.optional(ETokenType.AT_OPERATOR, ETokenType.IDENTIFIER).parseUntil(IN_METHOD).sequence("_endloop")
				.endNode();
		// Each keyword pairs with its own end keyword, e.g. _protect with _endprotect. The subtype
		// is the word without underscore.
		for (String block : Arrays.asList("block", "protect", "try", "catch", "lock")) {
			inState(TOP_LEVEL, IN_METHOD).sequence("_" + block).createNode(EShallowEntityType.STATEMENT, block)
					.parseUntil(IN_METHOD).sequence("_end" + block).endNode();
		}
		inState(TOP_LEVEL, IN_METHOD).sequenceBefore(Arrays.asList(ETokenType.ETokenClass.IDENTIFIER,
				ETokenType.ETokenClass.KEYWORD, ETokenType.ETokenClass.LITERAL, ETokenType.ETokenClass.OPERATOR,
				ETokenType.LPAREN, ETokenType.LBRACE, ETokenType.COLON, ETokenType.DOT))
				.subRecognizer(new MagikSimpleStatementRecognizer())
				.endNode();
	}

	/** Ends an if or elif branch before a following elif or else (continuation) or with the closing keyword. */
	private static void endIfBranch(RecognizerBase<EGenericParserStates> branch) {
		// _elif and _else stay unconsumed, so the next rule starts at them and continues the
		// chain.
		branch.sequenceBefore(Arrays.asList("_elif", "_else")).endNodeWithContinuation();
		branch.sequence("_endif").endNode();
	}

	/** Creates the rule of a loop introduced by the keyword, whose body follows "_loop". */
	private void createLoopRule(String keyword, String subtype) {
		// Everything between the keyword and _loop, such as the iteration clause, is skipped.
		inState(TOP_LEVEL, IN_METHOD).sequence(keyword).createNode(EShallowEntityType.STATEMENT, subtype)
				.skipTo("_loop").optional(ETokenType.AT_OPERATOR, ETokenType.IDENTIFIER).parseUntil(IN_METHOD)
				.sequence("_endloop").endNode();
	}

	/** Returns whether the token continues or closes a block (and thus ends a statement). */
	/* package */ static boolean isBlockKeyword(IToken token) {
		// Locale.ROOT keeps the lower-casing independent of the default locale, so keywords match
		// in any case. Any word starting with _end counts, covering _endif, _endloop, _endmethod
		// and the like.
		String text = token.getText().toLowerCase(Locale.ROOT);
		return text.startsWith("_end") || BLOCK_KEYWORDS.contains(text);
	}
}
