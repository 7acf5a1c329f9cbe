package eu.galriro.check.framework.shallowparser.languages.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowParserBase;

import java.util.Arrays;

import org.solmerio.lib.commons.region.Region;

/**
 * Shallow parser for Python. Imports are META entities "import" and "from", decorators META "decorator", classes
 * TYPEs "class" and functions METHODs "function", each holding its indented block. Compound statements (if, elif,
 * else, for, while, try, except, finally, with) are STATEMENTs typed by their keyword and holding their blocks; the
 * parts of a compound statement are siblings. All other statements are "simple statement"s ending with their
 * logical line. Entities end with their last line, before its line end token.
 */
public class PythonShallowParser extends ShallowParserBase<EPythonParserState> {

	/** Keywords of compound statements. */
	private static final String[] COMPOUND_KEYWORDS = { "if", "elif", "else", "for", "while", "try", "except",
			"finally", "with" };

	/** Constructor. */
	public PythonShallowParser() {
		super(EPythonParserState.class, EPythonParserState.IN_BLOCK);
		// Line ends left between entities are consumed without creating a node.
		inState(EPythonParserState.IN_BLOCK).sequence(ETokenType.EOL);
		// The name runs from after the keyword to the last token of the logical line. The line end
		// is consumed after the node ends, so it stays outside the entity.
		inState(EPythonParserState.IN_BLOCK).sequence(ETokenType.IMPORT).subRecognizer(new PythonLineRecognizer(false))
				.createNode(EShallowEntityType.META, "import", new Region(1, -1)).endNode().optional(ETokenType.EOL);
		inState(EPythonParserState.IN_BLOCK).sequence(ETokenType.FROM).subRecognizer(new PythonLineRecognizer(false))
				.createNode(EShallowEntityType.META, "from", new Region(1, -1)).endNode().optional(ETokenType.EOL);
		// A decorator is a node of its own, a sibling before the class or function it decorates.
		inState(EPythonParserState.IN_BLOCK).sequence(ETokenType.AT_OPERATOR)
				.subRecognizer(new PythonLineRecognizer(false))
				.createNode(EShallowEntityType.META, "decorator", new Region(1, -1)).endNode().optional(ETokenType.EOL);
		completeBlock(inState(EPythonParserState.IN_BLOCK).sequence(ETokenType.CLASS, ETokenType.IDENTIFIER)
				.createNode(EShallowEntityType.TYPE, "class", 1));
		// "async" lies before the mark, so the function node starts at "def"; token 1 is its name.
		completeBlock(inState(EPythonParserState.IN_BLOCK).optional("async").markStart()
				.sequence(ETokenType.FUNCTION, ETokenType.IDENTIFIER).createNode(EShallowEntityType.METHOD, "function", 1));
		for (String keyword : COMPOUND_KEYWORDS) {
			// Here "async" is not excluded, so an async for or with starts at "async"; the keyword
			// is the subtype.
			completeBlock(inState(EPythonParserState.IN_BLOCK).optional("async").sequence(keyword)
					.createNode(EShallowEntityType.STATEMENT, keyword));
		}
		// The node is created before any token is consumed, so its name is the statement's first
		// token.
		inState(EPythonParserState.IN_BLOCK).createNode(EShallowEntityType.STATEMENT, "simple statement", 0)
				.subRecognizer(new PythonLineRecognizer(false)).endNode().optional(ETokenType.EOL);
	}

	/** Completes a compound statement, class or function with the rest of its header and its block. */
	private static void completeBlock(RecognizerBase<EPythonParserState> recognizer) {
		// The header recognizer fails without a colon, and then this rule does not match. The
		// block recognizer gives back the block's last line end, which is consumed here after the
		// node ends.
		recognizer.subRecognizer(new PythonLineRecognizer(true)).subRecognizer(new PythonBlockRecognizer()).endNode()
				.optional(ETokenType.EOL);
	}
}
