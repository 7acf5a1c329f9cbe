/*
 * Serves a code search treemap from a search regex and a list of token classes read from the
 * query. Both are kept in fields and handed, together with the inherited treemap settings, to a
 * new CodeSearchTreeMapBuilder for each requested path. loadTreemapParameters must run before
 * computeTreemapNode, because the builder reads the compiled pattern and token class set stored
 * there.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreeMapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ETokenType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * The code search treemap service for audits. Given a project and a search term, creates an output treemap
 * where matching files are colored blue and files without token information red.
 */
@ASolmeRioService(id = "code-search-treemap", scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = CodeSearchTreeMapService.SEARCH_TERM, methods = EHttpMethod.GET, description = "The search term as a regular expression.", required = true),
		@ASolmeRioServiceParameterDoc(name = CodeSearchTreeMapService.TOKEN_CLASSES, methods = EHttpMethod.GET, description = "Comma-separated list of token classes included in the search", required = true)})
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, description = "Service to retrieve a treemap showing code search results.", returnValue = "TreeMapNode|String")
public class CodeSearchTreeMapService extends TreeMapServiceBase<TreeMapNode> {
	/** Parameter name in URL. */
	public static final String SEARCH_TERM = "search-term";
	/** Parameter name in URL. */
	public static final String TOKEN_CLASSES = "token-classes";

	/** Regular expression search term. */
	private Pattern searchPattern;

	/** Token classes included in the search. */
	private Set<ETokenType.ETokenClass> tokenClasses;

	/** {@inheritDoc} */
	@Override
	protected void loadTreemapParameters(HttpQuery query)
			throws BadRequestException, StorageException, InternalServiceException {
		// The inherited parameter loading runs first, then the search-specific parameters are
		// read.
		super.loadTreemapParameters(query);

		try {
			// A missing search term defaults to the empty pattern, for which the builder labels
			// each file No search term.
			searchPattern = Pattern.compile(query.getStringParameter(SEARCH_TERM, ""));
		} catch (PatternSyntaxException e) {
			// A malformed regex is reported to the client as a bad request rather than an internal
			// error.
			throw new BadRequestException("Invalid Regex for Search Term", e);
		}

		tokenClasses = convertToTokenClassSet(query.getStringListParameter(TOKEN_CLASSES));
	}

	private static Set<ETokenType.ETokenClass> convertToTokenClassSet(List<String> tokenClassStrings) {
		Set<ETokenType.ETokenClass> result = new HashSet<>();
		for (String tokenClassString : tokenClassStrings) {
			// Names are matched ignoring case, so keyword and KEYWORD give the same class; names
			// that yield null are dropped without error, and duplicates collapse in the set.
			ETokenType.ETokenClass tokenClass = EnumUtils.valueOfIgnoreCase(ETokenType.ETokenClass.class,
					tokenClassString);
			if (tokenClass != null) {
				result.add(tokenClass);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode computeTreemapNode(String uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {

		// Token data is opened at the same history option as the metric directory, so search
		// results and areas refer to the same state of the code.
		TokenElementIndex tokenIndex = openProjectIndex(TokenElementIndex.class, "content",
				historyAccessOption);

		// A new builder is created per call, carrying this request's pattern and token classes.
		CodeSearchTreeMapBuilder codeSearchTreemapBuilder = new CodeSearchTreeMapBuilder(includePattern, excludePattern,
				openMetricDirectoryIndex(uniformPath, historyAccessOption), areaMetricIndex, colorMetricIndex,
				colorMetricDefaultValue, baseColor, searchPattern, tokenIndex, tokenClasses);

		return codeSearchTreemapBuilder.buildTreeMap(uniformPath);
	}
}
