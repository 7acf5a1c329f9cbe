package org.solmerio.engine.html_presentation.javascript.soy;

import java.util.List;
import java.util.Set;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Singleton;
import com.google.template.soy.jssrc.restricted.JsExpr;
import com.google.template.soy.jssrc.restricted.SoyJsSrcPrintDirective;

/**
 * Print directive '|legacyEscapeUri' that URI-encodes the printed value with
 * encodeURIComponent, as older templates expect (unlike Soy's own escaping it
 * does not filter unsafe URIs).
 */
@Singleton
public class LegacyEscapeUriDirective implements SoyJsSrcPrintDirective {

	/** {@inheritDoc} */
	@Override
	public String getName() {
		// Templates use the name with its leading bar, as in {$x |legacyEscapeUri}.
		return "|legacyEscapeUri";
	}

	/** {@inheritDoc} */
	@Override
	public Set<Integer> getValidArgsSizes() {
		return ImmutableSet.of(0);
	}

	/** {@inheritDoc} */
	@Override
	public JsExpr applyForJsSrc(JsExpr value, List<JsExpr> args) {
		// A function call binds tightest, so Integer.MAX_VALUE lets the expression be embedded
		// without parentheses; String() turns the value into text before encoding.
		return new JsExpr("encodeURIComponent(String(" + value.getText() + "))", Integer.MAX_VALUE);
	}
}
