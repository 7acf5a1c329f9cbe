package eu.galriro.check.framework.shallowparser.languages.cobol;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ParserState;
import eu.galriro.check.framework.shallowparser.framework.RecognizerBase;

import java.util.List;

/**
 * Pre-condition for a paragraph header "name .", which is matched at the offset after the period. Such a header
 * starts a line and follows the end of a sentence (a period), so the last name of a statement is not taken as
 * paragraph.
 */
/* package */ class ParagraphRecognizer extends RecognizerBase<ECobolParserState> {

	/** {@inheritDoc} */
	@Override
	protected int matchesLocally(ParserState<ECobolParserState> parserState, List<IToken> tokens, int startOffset) {
		// The name lies two tokens before the offset. For example, offset 5 puts the name at 3 and
		// its period at 4. An offset below 2 leaves no room for "name .".
		int nameIndex = startOffset - 2;
		if (nameIndex < 0) {
			return NO_MATCH;
		}
		// A name at the very first token has no preceding sentence, so no period is required.
		if (nameIndex == 0) {
			return startOffset;
		}
		IToken previous = tokens.get(nameIndex - 1);
		// The period must be on an earlier line than the name, so the name starts its line.
		if (previous.getType() == ETokenType.DOT
				&& previous.getLineNumber() < tokens.get(nameIndex).getLineNumber()) {
			return startOffset;
		}
		return NO_MATCH;
	}
}
