/*
 * Lists the names of Structured Text blocks declared in a file. It scans the tokens and takes each
 * identifier that directly follows an algorithm, function, function block or program keyword.
 */
package org.solmerio.engine.index.dependencies.iec;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.dependencies.ITypeExtractor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Type extraction for "IEC 61131-3" StructuredText files.
 */
public class StructuredTextTypeExtractor implements ITypeExtractor {

	/**
	 * Block types that we associate tokens with.
	 */
	/* package */static final Set<ETokenType> TYPE_DECLARATION_KEYWORDS = CollectionUtils.asHashSet(ETokenType.ALGORITHM,
			ETokenType.ALGORITHM_BLOCK, ETokenType.FUNCTION, ETokenType.FUNCTION_BLOCK, ETokenType.PROGRAM);

	@Override
	public List<String> extractTypes(String uniformPath, String content) {
		List<String> types = new ArrayList<>();

		List<IToken> tokens = ScannerUtils.getTokens(content, ELanguage.IEC61131);
		IToken previousToken = null;
		for (IToken token : tokens) {
			// Only the token right after the keyword counts, so anything in between means no name
			// is taken; several declarations give several names in token order.
			if (token.getType().isIdentifier() && (previousToken != null)
					&& TYPE_DECLARATION_KEYWORDS.contains(previousToken.getType())) {
				types.add(token.getText());
			}

			previousToken = token;
		}

		return types;
	}
}
