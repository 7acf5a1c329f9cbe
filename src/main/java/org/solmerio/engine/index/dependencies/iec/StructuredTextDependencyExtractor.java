/*
 * Builds, for each Structured Text block, the list of types it calls, in one pass over its tokens.
 * An identifier after a declaration keyword opens a block with a fresh target map, and a closing
 * keyword files that block as a TypeDependencies entry. An identifier followed by ( counts as a
 * call, with local variable names replaced by their declared type. Variable declaration metadata
 * must be attached to the element, or nothing is extracted.
 */
package org.solmerio.engine.index.dependencies.iec;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.element_details.VariableDeclarationDetail;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Dependency extraction for "IEC 61131-3" StructuredText files.
 */
public class StructuredTextDependencyExtractor extends DependencyExtractorBase {

	/** These tokens will serve as demarcations for types. */
	/* package */static final Set<ETokenType> TYPE_CLOSING_KEYWORDS = CollectionUtils.asHashSet(
			ETokenType.END_ALGORITHM, ETokenType.END_ALGORITHM_BLOCK, ETokenType.END_FUNCTION,
			ETokenType.END_FUNCTION_BLOCK, ETokenType.END_PROGRAM);

	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		VariableDeclarationDetail variableDetail = tokenElementInfo
				.getFirstDetailOfType(VariableDeclarationDetail.class);
		// Without this metadata, calls through local variables cannot be mapped to types, so the
		// error is logged and an empty list returned.
		if (variableDetail == null) {
			logger.error("Cannot extract dependencies for " + uniformPath
					+ ", because there is no variable declaration metadata.");
			return CollectionUtils.emptyList();
		}

		return extractControlDependencies(tokenElementInfo, includeThirdPartyDependencies, variableDetail);
	}

	/**
	 * A Structured Text block depends on each type it invokes, either directly by
	 * name or through a local variable of that type.
	 */
	private List<TypeDependencies> extractControlDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, VariableDeclarationDetail variableDeclarationDetails) {
		List<TypeDependencies> dependencies = new ArrayList<>();

		String currentType = null;
		ListMap<String, TextRegionLocation> targets = new ListMap<>();

		IToken previousToken = null;
		for (IToken token : tokenElementInfo.getTokens()) {
			// Uses the same keyword set as the type extractor, so the blocks opened here match the
			// type names it reports.
			if (token.getType().isIdentifier() && (previousToken != null)
					&& StructuredTextTypeExtractor.TYPE_DECLARATION_KEYWORDS.contains(previousToken.getType())) {
				currentType = token.getText();
				targets = new ListMap<>();
			} else if (TYPE_CLOSING_KEYWORDS.contains(token.getType())) {
				// A block is emitted only when its closing keyword is reached; a block that never
				// closes contributes nothing.
				dependencies.add(new TypeDependencies(currentType, targets));
				currentType = null;
			} else if (token.getType() == ETokenType.LPAREN && previousToken != null
					&& previousToken.getType().isIdentifier()) {

				String target = previousToken.getText();

				// For a call fb1( where fb1 is a local declared as MyFB, the target becomes MyFB;
				// when no local type is found, the name stays as written.
				String type = variableDeclarationDetails.getTypeOfLocalVariable(target);
				if (type != null) {
					target = type;
				}

				if (typeLookupEnvironment.isKnownType(target) || includeThirdPartyDependencies) {
					// The location points at the ( token, not at the called name.
					targets.add(target, createLocation(uniformPath, token));
				}
			}

			previousToken = token;
		}

		return dependencies;
	}

}
