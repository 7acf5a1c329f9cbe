package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.string.StringUtils;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

/**
 * Returns the content of an element (content/&lt;path&gt;) as
 * {@link TokenElementInfo}. With parameter "pretty" the text is pretty
 * printed (one statement per line, indented by braces); with parameter
 * "code-links" the links of the registered {@link ICodeLinkProvider}s are
 * returned instead.
 */
public class TokenElementService extends SolmeRioServiceBase {

	/** Factories of the code link providers. */
	private static final List<Supplier<? extends ICodeLinkProvider>> CODE_LINK_PROVIDER_FACTORIES = new CopyOnWriteArrayList<>();

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkRead();
		// Cleaning and dropping a trailing slash makes "a/b/" and "a/b" look up the same index
		// key.
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// Architecture artifact paths are looked up by the path left after removing the
		// architecture prefix.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		// The same history option is used for reading the element and for the code link providers,
		// so the links refer to the same state.
		HistoryAccessOption historyAccessOption = determineHistoryOption(query);
		TokenElementInfo info = readElement(uniformPath, historyAccessOption, getProjectStorageSystem());
		if (info == null) {
			throw new ServiceNotFoundException("No element " + uniformPath + " found.");
		}

		// "code-links" takes precedence: if both it and "pretty" are set, only the links are
		// returned.
		if (query.getBooleanParameter("code-links")) {
			List<String> links = new ArrayList<>();
			// Iterating the copy-on-write list sees a snapshot, so a concurrent registration never
			// breaks this loop. Each request gets fresh provider instances from the factories.
			for (Supplier<? extends ICodeLinkProvider> factory : CODE_LINK_PROVIDER_FACTORIES) {
				links.addAll(factory.get().getCodeLinks(info, getProjectStorageSystem(), historyAccessOption));
			}
			return serializeObjectToHttp(links, query);
		}
		// The rebuilt info carries the pretty text. Locations found in the stored text map onto it
		// through getPrettyPrintingAdjuster.
		if (query.getBooleanParameter("pretty")) {
			info = new TokenElementInfo(info.getUniformPath(), info.getLanguage(), prettyPrint(info),
					Collections.emptyList());
		}
		return serializeObjectToHttp(info, query);
	}

	/** Registers a factory for providers of code links. */
	public static void registerCodeLinkProviderFactory(Supplier<? extends ICodeLinkProvider> factory) {
		// Registration is static and applies to all service instances. Duplicates are not
		// filtered, so registering a factory twice duplicates its links.
		CODE_LINK_PROVIDER_FACTORIES.add(factory);
	}

	/**
	 * Returns the adjuster mapping locations in the original text of the
	 * element to the pretty printed text.
	 */
	public static LocationAdjuster getPrettyPrintingAdjuster(String uniformPath,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem projectStorageSystem)
			throws StorageException, ServiceNotFoundException {
		TokenElementInfo info = readElement(uniformPath, historyAccessOption, projectStorageSystem);
		if (info == null) {
			throw new ServiceNotFoundException("No element " + uniformPath + " found.");
		}
		// The adjuster must see exactly the text the "pretty" request returns, which holds as long
		// as prettyPrint gives the same output for the same info.
		return new LocationAdjuster(info.getText(), prettyPrint(info), uniformPath);
	}

	/** Reads the element from the content index (null if not found). */
	private static TokenElementInfo readElement(String uniformPath, HistoryAccessOption historyAccessOption,
			SchemaAwareStorageSystem projectStorageSystem) throws StorageException {
		return IndexUtils.openTokenElementIndex(projectStorageSystem, historyAccessOption).getValue(uniformPath);
	}

	/**
	 * Pretty prints the text of the element: tokens are separated by single
	 * spaces, statements (";" outside parentheses), braces and line comments
	 * end lines, and lines are indented by the brace depth.
	 */
	private static String prettyPrint(TokenElementInfo info) {
		List<IToken> tokens = ScannerUtils.getTokens(info.getText(), info.getLanguage(), info.getUniformPath());
		StringBuilder builder = new StringBuilder();
		int braceDepth = 0;
		int parenthesisDepth = 0;
		boolean lineStart = true;
		for (IToken token : tokens) {
			ETokenType type = token.getType();
			// A closing brace lowers the depth before indenting, so it lines up with the line that
			// opened the block. The clamp at 0 keeps an unbalanced "}" from passing a negative
			// count to repeat, which would throw.
			if (type == ETokenType.RBRACE) {
				braceDepth = Math.max(0, braceDepth - 1);
				// A closing brace always starts its own line.
				if (!lineStart) {
					builder.append('\n');
					lineStart = true;
				}
			}
			if (lineStart) {
				builder.append("\t".repeat(braceDepth));
			} else {
				builder.append(' ');
			}
			// Whitespace inside a token's text is trimmed, so spacing comes only from this
			// printer.
			builder.append(token.getText().trim());
			lineStart = false;
			if (type == ETokenType.LPAREN) {
				parenthesisDepth++;
			} else if (type == ETokenType.RPAREN) {
				// Clamped like the brace depth, so a stray ")" cannot make later semicolons count
				// as inside parentheses.
				parenthesisDepth = Math.max(0, parenthesisDepth - 1);
			} else if (type == ETokenType.LBRACE) {
				braceDepth++;
			}
			// Semicolons inside parentheses, such as in a for header, do not end the line. A line
			// comment must end the line, or the next token would become part of the comment.
			// Example: "if (a) { b; }" gives "if ( a ) {\n\tb ;\n}\n".
			if (type == ETokenType.LBRACE || type == ETokenType.RBRACE
					|| (type == ETokenType.SEMICOLON && parenthesisDepth == 0) || token.getText().startsWith("//")) {
				builder.append('\n');
				lineStart = true;
			}
		}
		return builder.toString();
	}

	/**
	 * Provides links from an element to related elements, e.g. from generated
	 * code to the model elements it was generated from.
	 */
	public interface ICodeLinkProvider {

		/** Returns the links of the element (empty if the provider does not apply). */
		List<String> getCodeLinks(TokenElementInfo element, SchemaAwareStorageSystem projectStorageSystem,
				HistoryAccessOption historyAccessOption) throws StorageException;
	}
}
