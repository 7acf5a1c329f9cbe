/*
 * Builds one treemap node per metric directory entry and colours it by whether the file's tokens
 * match a search regular expression. createNode looks up the file's token element info, joins the
 * text of tokens whose class is in the selected set, and runs the pattern over that string. The
 * node's area still comes from the inherited area metric.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.awt.Color;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Builds the code search treemap.
 */
public class CodeSearchTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	private final Pattern searchPattern;
	private final TokenElementIndex tokenIndex;
	private final Set<ETokenType.ETokenClass> tokenClasses;

	/**
	 * Creates a new treemap builder for code search.
	 */
	protected CodeSearchTreeMapBuilder(Pattern includePattern, Pattern excludePattern,
			MetricDirectoryIndex metricDirectoryIndex, int areaMetricIndex, int colorMetricIndex,
			Object colorMetricDefault, Color baseColor, Pattern searchPattern, TokenElementIndex tokenIndex,
			Set<ETokenType.ETokenClass> tokenClasses) {
		super(includePattern, excludePattern, metricDirectoryIndex, areaMetricIndex, colorMetricIndex,
				colorMetricDefault, baseColor);
		this.searchPattern = searchPattern;
		this.tokenIndex = tokenIndex;
		this.tokenClasses = tokenClasses;
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) throws StorageException {
		Color nodeColor = Color.WHITE;
		String searchResult = "Not found.";

		// An empty pattern skips the index lookup and leaves every node white with No search term.
		if (searchPattern.toString().isEmpty()) {
			searchResult = "No search term.";
		} else {
			TokenElementInfo tokenElementInfo = tokenIndex.getValue(entry.getUniformPath());
			// A file with no token info is shown red with an error label.
			if (tokenElementInfo == null) {
				nodeColor = Color.RED;
				searchResult = "Error: No Token Element.";
			} else {
				if (tokensContainSearchPattern(tokenElementInfo)) {
					nodeColor = Color.BLUE;
					searchResult = "Matches " + searchPattern.toString();
				}
			}
		}

		// Only matching nodes turn blue, and the rest stay white with Not found.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				searchResult, nodeColor);
	}

	private boolean tokensContainSearchPattern(TokenElementInfo tokenElementInfo) {
		List<IToken> tokens = tokenElementInfo.getTokens();
		String tokenString = getFilteredTokenString(tokens);
		// find succeeds on a match anywhere in the string, not only on a whole-string match.
		return searchPattern.matcher(tokenString).find();
	}

	private String getFilteredTokenString(List<IToken> tokens) {
		StringBuilder builder = new StringBuilder();
		for (IToken token : tokens) {
			if (tokenClasses.contains(token.getType().getTokenClass())) {
				// Each kept token is preceded by one space, so tokens int and x give " int x" and
				// a pattern can span token boundaries; with no selected class the string is empty.
				builder.append(" ").append(token.getText());
			}
		}
		return builder.toString();
	}
}
