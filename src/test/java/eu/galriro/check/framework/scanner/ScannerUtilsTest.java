package eu.galriro.check.framework.scanner;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Tests the table-driven scanner through {@link ScannerUtils}. */
public class ScannerUtilsTest {

	/** Java: keywords, identifiers, literals, class literal, skipped comments, offsets and lines. */
	@Test
	public void testJava() {
		String code = "int x = 0x1F; // note\n/* c */ s = \"a\\\"b\" + Foo.class;";
		List<IToken> tokens = ScannerUtils.getTokens(code, ELanguage.JAVA, "a.java");
		assertEquals("INT IDENTIFIER EQ INTEGER_LITERAL SEMICOLON IDENTIFIER EQ STRING_LITERAL PLUS IDENTIFIER DOT "
				+ "CLASS_LITERAL SEMICOLON", types(tokens));
		IToken string = tokens.get(7);
		assertEquals("\"a\\\"b\"", string.getText());
		assertEquals(code.indexOf('"'), string.getOffset());
		assertEquals(code.indexOf('"') + 5, string.getEndOffset());
		assertEquals(1, string.getLineNumber());
		assertEquals("a.java", string.getOriginId());
	}

	/** Fixed-format COBOL: sequence area and comment lines blanked, hyphenated keywords, PIC clause. */
	@Test
	public void testCobol() {
		String code = "000100* comment line\n000200 01 ws-count pic 9(3)V99 value zeros.\n"
				+ "       perform until ws-count > 1 end-perform.";
		List<IToken> tokens = ScannerUtils.getTokens(code, ELanguage.COBOL);
		assertEquals("INTEGER_LITERAL IDENTIFIER PICTURE_CLAUSE VALUE ZERO DOT PERFORM UNTIL IDENTIFIER GT "
				+ "INTEGER_LITERAL END_PERFORM DOT", types(tokens));
		assertEquals("pic 9(3)V99", tokens.get(2).getText());
		assertEquals(2, tokens.get(6).getLineNumber());
		assertEquals(code.indexOf("ws-count"), tokens.get(1).getOffset());
	}

	/**
	 * A quote or slash starts a literal only where an operand may start: MATLAB strings and transposes,
	 * JavaScript regular expressions and divisions. SQL statement words are keywords.
	 */
	@Test
	public void testOperandLiteralsAndSqlKeywords() {
		assertEquals("IDENTIFIER EQ STRING_LITERAL IDENTIFIER TRANSPOSE PLUS STRING_LITERAL",
				types(ScannerUtils.getTokens("s = 'it''s' a' + 'q'", ELanguage.MATLAB)));
		assertEquals("IDENTIFIER EQ REGEX_LITERAL SEMICOLON IDENTIFIER DIV IDENTIFIER DIV IDENTIFIER",
				types(ScannerUtils.getTokens("r = /\"[/]/g; a / b / c", ELanguage.JAVASCRIPT)));
		assertEquals("BEGIN DECLARE IDENTIFIER CURSOR FOR SELECT IDENTIFIER FROM IDENTIFIER SEMICOLON END",
				types(ScannerUtils.getTokens("Begin Declare c1 Cursor For Select a From t; End", ELanguage.SQLSCRIPT)));
	}

	/** Rust: a lifetime is an identifier and does not open a character literal. */
	@Test
	public void testRustLifetimes() {
		assertEquals("IDENTIFIER LT IDENTIFIER GT LPAREN IDENTIFIER COLON AND IDENTIFIER IDENTIFIER RPAREN STRING_LITERAL",
				types(ScannerUtils.getTokens("f<'a>(x: &'a str) 'c'", ELanguage.RUST)));
	}

	/**
	 * Ada: an apostrophe after a name is the tick of an attribute or qualified expression, elsewhere it starts a
	 * character literal; based numbers are literals.
	 */
	@Test
	public void testAdaTicks() throws Exception {
		List<IToken> tokens = new ArrayList<>();
		List<ScannerException> exceptions = new ArrayList<>();
		ScannerUtils.readTokens(ScannerFactory.newScanner(ELanguage.ADA,
				"N := A'First + T'(X) + 16#FF#; C := Character'('a'); D := '''; E := '(';", null), tokens, exceptions);
		assertEquals(0, exceptions.size());
		assertEquals("IDENTIFIER COLON EQ IDENTIFIER APOSTROPHE IDENTIFIER PLUS IDENTIFIER APOSTROPHE LPAREN IDENTIFIER "
				+ "RPAREN PLUS INTEGER_LITERAL SEMICOLON IDENTIFIER COLON EQ IDENTIFIER APOSTROPHE LPAREN "
				+ "CHARACTER_LITERAL RPAREN SEMICOLON IDENTIFIER COLON EQ CHARACTER_LITERAL SEMICOLON IDENTIFIER COLON "
				+ "EQ CHARACTER_LITERAL SEMICOLON", types(tokens));
	}

	/** Lexical errors are collected and scanning continues after them. */
	@Test
	public void testErrors() throws Exception {
		List<IToken> tokens = new ArrayList<>();
		List<ScannerException> exceptions = new ArrayList<>();
		ScannerUtils.readTokens(ScannerFactory.newScanner(ELanguage.JAVA, "a #\nb /* open", null), tokens,
				exceptions);
		assertEquals("IDENTIFIER IDENTIFIER", types(tokens));
		assertEquals(2, exceptions.size());
		assertEquals(1, exceptions.get(1).getLineNumber());
	}

	/** Returns the token types separated by blanks. */
	private static String types(List<IToken> tokens) {
		StringBuilder result = new StringBuilder();
		for (IToken token : tokens) {
			result.append(result.length() == 0 ? "" : " ").append(token.getType());
		}
		return result.toString();
	}
}
