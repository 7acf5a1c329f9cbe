package eu.galriro.check.framework.shallowparser.languages.python;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.List;

/**
 * Parses the block following a compound statement's header: the rest of the line, or the indented lines below,
 * which end before the first line indented less than the block's first line. The block's trailing line end is left
 * to the caller, so that the statement ends with its last line. The Python scanner's line end tokens span the blank
 * and comment lines following them, so the indentation of a line is the distance of its first token to the end of
 * the preceding line end token.
 */
/* package */class PythonBlockRecognizer extends RecognizerBase<EPythonParserState> {

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<EPythonParserState> parserState, List<IToken> tokens, int startOffset) {
		int offset = startOffset;
		// Anything other than a line end right after the header, e.g. "if x: pass", makes the
		// block the rest of the line: a single entity.
		if (offset >= tokens.size() || tokens.get(offset).getType() != ETokenType.EOL) {
			return parseEntity(parserState, tokens, offset);
		}
		offset += 1;
		// The first block line sets the indentation. Every later line with at least this
		// indentation belongs to the block, and so does every token that does not start a line.
		int blockIndentation = indentation(tokens, offset);
		while (offset < tokens.size() && indentation(tokens, offset) >= blockIndentation) {
			offset = parseEntity(parserState, tokens, offset);
		}
		// Give back the block's last line end, but never the header's own line end (offset is
		// startOffset + 1 when nothing followed it).
		if (offset > startOffset + 1 && tokens.get(offset - 1).getType() == ETokenType.EOL) {
			return offset - 1;
		}
		return offset;
	}

	/** Parses an entity at the offset (skipping a token if none matches) and returns the offset after it. */
	private static int parseEntity(ParserState<EPythonParserState> parserState, List<IToken> tokens, int offset) {
		int next = parserState.parse(EPythonParserState.IN_BLOCK, tokens, offset);
		// Skipping one token on no match keeps the loop above advancing.
		if (next == NO_MATCH) {
			return offset + 1;
		}
		return next;
	}

	/**
	 * Returns the indentation of the token at the offset if it starts a line, else the largest value (it continues
	 * the current block).
	 */
	private static int indentation(List<IToken> tokens, int offset) {
		if (offset == 0) {
			return 0;
		}
		IToken lineEnd = tokens.get(offset - 1);
		// Past the end, or in the middle of a line, the maximum keeps the token within the current
		// block.
		if (offset >= tokens.size() || lineEnd.getType() != ETokenType.EOL) {
			return Integer.MAX_VALUE;
		}
		// This is the column after the last newline of the line end token. A token at 29 after a
		// line end at 20 with text "\n# c\n" (last newline at index 4) gives 29 - 20 - 4 - 1 = 4.
		return tokens.get(offset).getOffset() - lineEnd.getOffset() - lineEnd.getText().lastIndexOf('\n') - 1;
	}
}
