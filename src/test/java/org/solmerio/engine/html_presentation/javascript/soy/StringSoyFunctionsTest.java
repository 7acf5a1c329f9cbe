/*
 * Checks the startsWith and endsWith soy functions. For each one it tests the name and the
 * JavaScript call that it generates from the same two argument expressions. The generated call
 * passes the argument texts in order, separated by a comma with no blank.
 */
package org.solmerio.engine.html_presentation.javascript.soy;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import com.google.template.soy.jssrc.restricted.JsExpr;

/** Tests the startsWith/endsWith soy functions. */
public class StringSoyFunctionsTest {

	/** The functions have the expected names and delegate to the closure string functions. */
	@Test
	public void testGeneratedJavaScript() {
		// Both arguments carry the highest int precedence, and the same list serves both
		// functions.
		List<JsExpr> args = List.of(new JsExpr("opt_data.path", Integer.MAX_VALUE), new JsExpr("'/'", Integer.MAX_VALUE));

		StringStartsWithSoyFunction startsWith = new StringStartsWithSoyFunction();
		assertEquals("startsWith", startsWith.getName());
		// Argument texts are joined by a bare comma in their given order.
		assertEquals("goog.string.startsWith(opt_data.path,'/')", startsWith.computeForJsSrc(args).getText());

		StringEndsWithSoyFunction endsWith = new StringEndsWithSoyFunction();
		assertEquals("endsWith", endsWith.getName());
		assertEquals("goog.string.endsWith(opt_data.path,'/')", endsWith.computeForJsSrc(args).getText());
		// The call expression carries the highest int precedence.
		assertEquals(Integer.MAX_VALUE, endsWith.computeForJsSrc(args).getPrecedence());
	}
}
