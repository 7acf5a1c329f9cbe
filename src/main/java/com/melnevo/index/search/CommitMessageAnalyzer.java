/*
 * Splits commit messages and issue texts on whitespace and cuts one trailing punctuation character
 * from each token. It then applies StandardFilter, lower-cases the tokens and drops English stop
 * words. For example, "Fixed the Parser." becomes the tokens "Fixed", "the", "Parser." on
 * whitespace, then "Parser" after the punctuation filter, then "fixed", "the", "parser" after
 * lower-casing, and finally "fixed", "parser".
 */
package com.melnevo.index.search;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.StopAnalyzer;
import org.apache.lucene.analysis.core.StopFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.standard.StandardFilter;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.util.Version;

/** Analyzer for commit messages and issue texts. */
public class CommitMessageAnalyzer extends Analyzer {

	/** Removes trailing punctuation of the tokens. */
	private class PunctuationFilter extends TokenFilter {

		/** Term attribute. */
		private final CharTermAttribute termAttribute;

		/** Array storing the punctuation characters. */
		private final char[] punctuationCharacters = new char[] { '.', ',', ':', ';', '?', '!', '"', '\'' };

		/** Public constructor. */
		public PunctuationFilter(TokenStream input) {
			super(input);
			termAttribute = addAttribute(CharTermAttribute.class);

			// binarySearch requires a sorted array, so the characters are sorted once per filter
			// instance before any lookup.
			Arrays.sort(punctuationCharacters);
		}

		/** {@inheritDoc}. */
		@Override
		public boolean incrementToken() throws IOException {
			if (!input.incrementToken()) {
				return false;
			}

			char[] buffer = termAttribute.buffer();
			int bufferLength = termAttribute.length();

			// Only the last character is checked, so "done!!" becomes "done!". The length check
			// guards against empty tokens.
			if (bufferLength >= 1 && shouldBeRemoved(buffer[bufferLength - 1])) {
				termAttribute.setLength(bufferLength - 1);
			}
			return true;
		}

		/** Checks if a character is a punctuation character and should be removed. */
		private boolean shouldBeRemoved(char c) {
			return Arrays.binarySearch(punctuationCharacters, c) >= 0;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected TokenStreamComponents createComponents(String fieldName, Reader reader) {
		new StandardTokenizer(Version.LUCENE_43, reader);

		@SuppressWarnings("resource")
		Tokenizer whitespaceSource = new WhitespaceTokenizer(Version.LUCENE_43, reader);

		TokenStream result = whitespaceSource;
		result = new PunctuationFilter(result);
		result = new StandardFilter(Version.LUCENE_43, result);
		result = new LowerCaseFilter(Version.LUCENE_43, result);
		result = new StopFilter(Version.LUCENE_43, result, StopAnalyzer.ENGLISH_STOP_WORDS_SET);

		// The whitespace tokenizer is the source, the component Lucene gives a new reader when it
		// reuses these components, and result is the filtered end of the chain.
		return new TokenStreamComponents(whitespaceSource, result);
	}

}
