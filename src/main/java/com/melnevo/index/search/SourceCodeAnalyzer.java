package com.melnevo.index.search;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

/**
 * Analyzer for source code: terms are identifiers, keywords and numbers (letters,
 * digits and underscores, in COBOL also hyphens); other characters separate
 * terms. Terms are lower-cased, so searches are case-insensitive.
 */
public class SourceCodeAnalyzer extends Analyzer {

	/** The language of the analyzed code. */
	private final ELanguage language;

	/** Constructor. */
	public SourceCodeAnalyzer(ELanguage language) {
		// A null language only disables the COBOL hyphen rule; the comparison below does not fail
		// on it.
		this.language = language;
	}

	/** {@inheritDoc} */
	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		// A new tokenizer per call, capturing this analyzer's language.
		Tokenizer source = new CharTokenizer(Version.LUCENE_4_10_4, reader) {
			/** Letters, digits and underscores (in COBOL also hyphens) form terms. */
			@Override
			protected boolean isTokenChar(int character) {
				// For example WS-TOTAL+1 gives ws-total and 1 in COBOL, but ws, total and 1 in
				// other languages.
				return Character.isLetterOrDigit(character) || character == '_'
						|| (character == '-' && language == ELanguage.COBOL);
			}
		};
		// Lower-casing runs after splitting, so case never affects where terms break.
		TokenStream result = new LowerCaseFilter(Version.LUCENE_4_10_4, source);
		return new TokenStreamComponents(source, result);
	}
}
