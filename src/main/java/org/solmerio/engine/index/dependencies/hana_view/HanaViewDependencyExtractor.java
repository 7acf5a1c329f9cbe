/*
 * Finds which types a Hana view XML file references and where they appear. The content is first
 * SAX-parsed into two instance sets, resource URIs and table ids. Each entry is then mapped to a
 * type name, filtered, and located in the raw text by regex, giving one TypeDependencies entry for
 * the view's own type. The loops read the sets, so parseXmlContent must run before them, and each
 * call replaces the previous call's sets.
 */
package org.solmerio.engine.index.dependencies.hana_view;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.IDependencyExtractor;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extraction of type dependencies for Hana view artifacts.
 */
public class HanaViewDependencyExtractor implements IDependencyExtractor {

	// at end of attribute value (ends in quote) or for references
	// in text nodes (ends in < as start of next tag)
	private static final String ATTRIBUTE_OR_TEXT_NODE_END = "(?:\"|\\s*<)";

	/**
	 * Both sets are reassigned by parseXmlContent on every call and describe only the content of
	 * the current extractDependencies call.
	 */
	private Set<String> refernecedResourceUris;
	private Set<String> referencedTableIds;

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			ITypeLookupEnvironment typeLookupEnvironment, boolean includeThirdPartyDependencies, ISolmeRioLogger logger)
			throws SolmeRioException {
		String content = tokenElementInfo.getText();
		ListMap<String, TextRegionLocation> referencedTypes = new ListMap<>();
		LineOffsetConverter offsetConverter = new LineOffsetConverter(content);
		String uniformPath = tokenElementInfo.getUniformPath();

		parseXmlContent(content);

		// get location information from regex matches
		for (String resourceUri : refernecedResourceUris) {
			// The type name is derived first because the known-type check works on type names, not
			// on raw URIs.
			String referencedTypeName = HanaViewDependenciesUtils.resourceUriToTypeName(resourceUri);
			// keep all dependencies when including third-party dependencies, but only
			// known types when restricting analysis to workspace
			if (includeThirdPartyDependencies || typeLookupEnvironment.isKnownType(referencedTypeName)) {
				referencedTypes.addAll(referencedTypeName,
						getLocations(uniformPath, content, resourceUri, offsetConverter));
			}
		}

		// get location information from regex matches
		for (String tableId : referencedTableIds) {
			// Unlike resource URIs, table ids are filtered inside the mapping, which gets the
			// third-party flag and returns null for ids to drop.
			String referencedTypeName = HanaViewDependenciesUtils.tableIdToTypeName(tableId,
					includeThirdPartyDependencies);
			if (referencedTypeName == null) {
				continue;
			}

			// Locations are searched with the raw table id rather than the mapped type name, since
			// only the id appears in the XML text.
			referencedTypes.addAll(referencedTypeName, getLocations(uniformPath, content, tableId, offsetConverter));
		}

		String ownTypeName = HanaViewDependenciesUtils.uniformPathToTypeName(uniformPath);
		return Arrays.asList(new TypeDependencies(ownTypeName, referencedTypes));
	}

	private void parseXmlContent(String content) throws SolmeRioException {
		try {
			HanaDependencyExtractionHandler handler = new HanaDependencyExtractionHandler();
			// The handler gathers references while parsing; its getters are read only after the
			// parse finished without an exception.
			XMLUtils.parseSAX(new InputSource(new StringReader(content)), handler);
			refernecedResourceUris = handler.getReferencedResourceUris();
			referencedTableIds = handler.getReferencedTableIds();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Error while parsing XML content", e);
		}
	}

	/**
	 * Utility method to extract location information for a dependency identified
	 * via its {@code rawDependencyReference}.
	 */
	private static Set<TextRegionLocation> getLocations(String uniformPath, String content,
			String rawDependencyReference, LineOffsetConverter offsetConverter) {
		Set<TextRegionLocation> locations = new HashSet<>();
		// The reference is quoted so any regex characters in it match literally, and it must be
		// followed by a quote or by optional whitespace and a tag start, so uri="X" matches
		// starting at X.
		Matcher matcher = Pattern.compile(Pattern.quote(rawDependencyReference) + ATTRIBUTE_OR_TEXT_NODE_END)
				.matcher(content);
		while (matcher.find()) {
			int startOffset = matcher.start();
			// The end comes from the reference length, leaving out the quote or whitespace and <
			// that the match also consumed; X found at offset 10 gives the region 10 to 11.
			int endOffset = startOffset + rawDependencyReference.length();

			locations.add(new TextRegionLocation(uniformPath, uniformPath, startOffset, endOffset,
					offsetConverter.getLine(startOffset), offsetConverter.getLine(endOffset)));
		}
		// Empty when the reference never appears with one of the accepted endings.
		return locations;

	}
}
