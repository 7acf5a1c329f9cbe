package org.solmerio.engine.index.dependencies.javascript;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Component to extract dependencies from Javascript (including Google Closure
 * Library hints).
 */
public class JavascriptDependencyExtractor extends DependencyExtractorBase {

	/** Referenced types, including their locations. */
	private PairList<String, TextRegionLocation> referencedTypes;

	/** List of the types defined in the file */
	private List<String> types;

	/** Results. Maps a dependent type to dependencies. */
	private final Map<String, ListMap<String, TextRegionLocation>> dependencies = new HashMap<String, ListMap<String, TextRegionLocation>>();

	/** {@inheritDoc} */
	@Override
	public List<TypeDependencies> extractDependencies(
			TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {

		// The fields are reset at the start of each call, so types and references from a
		// previously processed element do not carry over into this one.
		referencedTypes = new PairList<String, TextRegionLocation>();
		types = new ArrayList<String>();
		dependencies.clear();

		List<ShallowEntity> entities = tokenElementInfo.getRawShallowEntities();

		// Types must be detected before the identifiers are processed, because processDependencies
		// is called once per provided type.
		detectTypeAndImports(entities);
		handleToken(tokenElementInfo);

		// Without any goog.provide, identifiers produce no dependencies and only goog.inherits
		// entries are reported.
		if (!types.isEmpty()) {
			for (String type : types) {
				processDependencies(type);
			}
		}

		// Transform to result format
		List<TypeDependencies> result = new ArrayList<TypeDependencies>();
		// Produces one result per source type. A goog.inherits source may be a type that is not
		// provided in this file.
		for (String fromType : dependencies.keySet()) {
			TypeDependencies typeDependencies = new TypeDependencies(fromType, dependencies.get(fromType));
			result.add(typeDependencies);
		}
		return result;
	}

	protected void processDependencies(String qualifiedType) {
		List<String> firstElementIdentifers = identifiers.extractFirstList();
		List<String> requiredTypes = referencedTypes.extractFirstList();

		// Traverse the collected identifiers
		for (int i = 0; i < identifiers.size(); i++) {
			// This is the simple name, the last dot-separated part; for example "a.b.Foo" gives
			// "Foo". It is used to keep the type from depending on itself.
			String typeName = StringUtils.getLastPart(qualifiedType, '.');
			String identifier = identifiers.getFirst(i);
			resolveTypeFromIdentifier(qualifiedType, typeName, requiredTypes, firstElementIdentifers, identifier, i);
		}
	}

	/** Adds a dependency from the source type to the target type. */
	private void addDependency(String sourceType, String targetType, TextRegionLocation location) {
		if (!dependencies.containsKey(sourceType)) {
			dependencies.put(sourceType, new ListMap<String, TextRegionLocation>());
		}
		dependencies.get(sourceType).add(targetType, location);
	}

	/**
	 * Resolves an identifier to a type.
	 */
	private void resolveTypeFromIdentifier(String qualifiedType, String className, List<String> requiredClasses,
			List<String> firstElementIdentifiers, String identifier, int index) {

		// Identifiers without a dot never produce a dependency.
		boolean qualifiedIdentifier = identifier.indexOf('.') != -1;

		// Check if the type identifier could reference a known type
		if (qualifiedIdentifier) {
			// An identifier ending in the own simple name records no dependency.
			if (typeLookupEnvironment.isKnownType(identifier) && !identifier.endsWith(className) && index != -1) {
				addDependency(qualifiedType, identifier, identifiers.getSecond(index));
			} else {
				// Recursively cut type part of identifier until
				// we have a type.
				resolveTypeFromIdentifier(qualifiedType, className, requiredClasses, firstElementIdentifiers,
						StringUtils.removeLastPart(identifier, '.'), index);
			}
		}
	}

	/** Handles the filtered tokens of the given element. */
	private void handleToken(TokenElementInfo tokenElementInfo) {
		List<IToken> statementTokens = getFilteredTokens(tokenElementInfo);
		for (IToken token : statementTokens) {

			// Identifiers and dots extend the identifier being built. Any other token closes it
			// and records it.
			switch (token.getType()) {
			case IDENTIFIER:
				handleIdentifier(token);
				break;
			case DOT:
				addNamespaceSeparatorIfInIdentifier(token);
				break;
			default:
				if (inIdentifier) {
					addCurrentIdentifier(uniformPath);
					currentIdentifierTokens.clear();
				}
				inIdentifier = false;
				break;
			}

			// This is kept for the handling of the next token.
			previousTokenType = token.getType();
		}
	}

	/**
	 * This method detects the types defined in the current file and also handles
	 * details that are only relevant for specific frameworks, like e.g. the
	 * parent types in Goog.
	 */
	private void detectTypeAndImports(List<ShallowEntity> entities) {
		List<ShallowEntity> metaEntities = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.META);

		for (ShallowEntity entity : metaEntities) {
			if (entity.getName() == null) {
				continue;
			}
			String cleanEntityName = cleanStringToken(entity.getName());
			// A goog.provide names a type defined here. A goog.inherits records a dependency from
			// the child type to the parent type.
			if (entitySubTypeStartsWith(entity, "goog.provide")) {
				types.add(cleanEntityName);

			} else if (entitySubTypeStartsWith(entity, "goog.inherits")) {
				// This expects the cleaned name to have the form "Child,Parent". With no comma,
				// index 1 throws.
				String[] inheritsParts = cleanEntityName.split(",");
				addDependency(inheritsParts[0], inheritsParts[1],
						createLocationForInheritedType(uniformPath, entity.includedTokens()));

			}
		}
	}

	/**
	 * Helper method to remove quotation marks from text
	 */
	static String cleanStringToken(String tokenText) {
		// Removes every single and double quote, not only those at the ends.
		return tokenText.replace("'", "").replace("\"", "");
	}

	/**
	 * Helper method for prefix comparison of entity type names
	 */
	static boolean entitySubTypeStartsWith(ShallowEntity entity, String prefix) {
		// A null subtype never matches.
		return entity.getSubtype() != null && entity.getSubtype().startsWith(prefix);
	}

	/** Stores the current identifier with the location of its class token. */
	@Override
	protected void addCurrentIdentifier(String uniformPath) {
		identifiers.add(getCurrentIdentifierText(),
				createLocation(uniformPath, currentIdentifierTokens, getClassTokenIndex(currentIdentifierTokens)));
	}

	/*
	 * This might either return the index of the last token or the one before the
	 * last, depending on the naming convention of the last part of the identifier
	 * e.g. classes should be CameCase whereas attribute naming is usually
	 * SNAKE_UPPER_CASE.
	 */
	private static int getClassTokenIndex(List<IToken> tokens) {
		// Only identifiers longer than four tokens are scanned, such as the five tokens of
		// this.x.Y. Shorter ones point at token 0.
		if (tokens.size() > 4) { // 'this.x.Y'
			for (int i = tokens.size() - 1; i >= 0; i--) {
				String text = tokens.get(i).getText();
				// The scan goes from the end to the first part that is neither a lowercase-started
				// word nor an all-caps constant. For this.a.Foo.BAR the result is index 4 ("Foo").
				// Single-character parts match neither pattern, so they are taken as the class
				// token.
				if (!text.equals(".") && !Pattern.matches("[a-z]+\\w+", text)
						&& !Pattern.matches("[A-Z_][A-Z0-9_]+", text)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Location points to the name of the inherited type
	 */
	private TextRegionLocation createLocationForInheritedType(String uniformPath, List<IToken> tokens) {
		// The superclass name is the token just before the first closing parenthesis; for example
		// goog.inherits(a.B, c.D) points at D.
		int superClassTokenIndex = TokenStreamUtils.firstTokenOfType(tokens, ETokenType.RPAREN) - 1;
		int startLine = 1 + tokens.get(superClassTokenIndex).getLineNumber();
		int endLine = 1 + CollectionUtils.getLast(tokens).getLineNumber();
		return createLocation(uniformPath, tokens, superClassTokenIndex, startLine, endLine);
	}
}
