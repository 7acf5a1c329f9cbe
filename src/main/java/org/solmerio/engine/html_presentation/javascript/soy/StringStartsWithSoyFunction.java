/*
 * Provides a pure Soy function named "startsWith" for templates compiled to JavaScript; it accepts
 * exactly two arguments and turns them into a call to the Closure Library's
 * goog.string.startsWith.
 */
package org.solmerio.engine.html_presentation.javascript.soy;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcFunction;
import com.google.template.soy.shared.restricted.SoyPureFunction;

import java.util.List;
import java.util.Set;

/**
 * An actual soyfunction implementation. Basically
 * goog.string.startsWith(aString, prefix) from the Closure Library.
 */
@Singleton
@SoyPureFunction
public class StringStartsWithSoyFunction implements SoyJsSrcFunction {

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return "startsWith";
	}

	/** {@inheritDoc} */
	@Override
	public Set<Integer> getValidArgsSizes() {
		return ImmutableSet.of(2);
	}

	/** {@inheritDoc} */
	@Override
	public JsExpr computeForJsSrc(List<JsExpr> args) {
		String string = args.get(0).getText();
		String prefix = args.get(1).getText();

		// The argument texts are pasted in unchanged, so s and 'ab' give
		// goog.string.startsWith(s,'ab'); Integer.MAX_VALUE marks the call as an atom that needs
		// no parentheses.
		return new JsExpr("goog.string.startsWith(" + string + "," + prefix
				+ ")", Integer.MAX_VALUE);
	}

}
