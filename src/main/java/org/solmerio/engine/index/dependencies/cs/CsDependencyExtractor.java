/*
 * Builds, for each C# type declaration in a file, the list of other known types it refers to, each
 * with the locations of its references. A visitor walks the shallow entities. Using directives
 * fill the imported-namespace list and the alias map. Each type's tokens are scanned into dotted
 * identifier chains, which are resolved against the type lookup environment. Resolution reads the
 * imports and aliases collected so far, so a using directive only affects types visited after it.
 * State is held on the extractor and reset on each call.
 */
package org.solmerio.engine.index.dependencies.cs;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This class extracts dependencies from C# {@link ShallowEntity} objects.
 */
public class CsDependencyExtractor extends DependencyExtractorBase {

	/** The token types that define primitive types. */
	private static final EnumSet<ETokenType> PRIMITIVE_TYPE_KEYWORDS = EnumSet.of(ETokenType.BYTE, ETokenType.SBYTE,
			ETokenType.INT, ETokenType.UINT, ETokenType.SHORT, ETokenType.USHORT, ETokenType.LONG, ETokenType.ULONG,
			ETokenType.FLOAT, ETokenType.DOUBLE, ETokenType.CHAR, ETokenType.BOOL, ETokenType.OBJECT, ETokenType.STRING,
			ETokenType.DECIMAL);

	/** The keywords that are used to declare entities of some type. */
	private static final EnumSet<ETokenType> TYPE_DECLARATION_KEYWORDS = EnumSet.of(ETokenType.CLASS, ETokenType.VOID,
			ETokenType.INTERFACE, ETokenType.ENUM);

	/**
	 * Namespaces imported by using directives, with the location of the
	 * directive.
	 */
	private final PairList<String, TextRegionLocation> importedElements = new PairList<>();

	/** Collects the using aliases */
	private final Map<String, String> usingAliases = new HashMap<>();

	/**
	 * Set on each call before traversal; when true, imported namespaces that prefix no known type
	 * are also recorded as dependencies.
	 */
	private boolean includeThirdPartyDependencies;

	/**
	 * Returned directly by extractDependencies and cleared by reset, so the list handed out by one
	 * call is emptied and refilled by the next call.
	 */
	private final List<TypeDependencies> typeDependencies = new ArrayList<>();

	/**
	 * Extracts all dependencies from the {@link ShallowEntity} objects of the
	 * element passed. The method returns a list of the dependencies for each
	 * type. The dependencies contain the corresponding location in the file.
	 */
	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		this.includeThirdPartyDependencies = includeThirdPartyDependencies;
		// Clears imports and aliases from a previous file, which would otherwise take part in
		// resolving names in this one.
		reset();
		ShallowEntity.traverse(tokenElementInfo.getRawShallowEntities(), new DependencyExtractingTypeVisitor());
		return typeDependencies;
	}

	/** Resets all internal state. */
	private void reset() {
		typeDependencies.clear();
		usingAliases.clear();
		importedElements.clear();
	}

	/** The actual visitor that traverses the entities. */
	private class DependencyExtractingTypeVisitor extends CsTypeVisitorBase {

		/** Constructor. */
		protected DependencyExtractingTypeVisitor() {
			super(false);
		}

		/** Keeps track of whether we are in a class constructor call. */
		private boolean inClassConstructorCall = false;

		/**
		 * Set by a typeof token so the next finished identifier is recorded even if its text
		 * matches an attribute name of the current type.
		 */
		private boolean inTypeOfExpression = false;

		/**
		 * Names of the current type's attribute children, recomputed in visitType; chains starting
		 * with one of these are treated as member access rather than type references.
		 */
		private Set<String> attributes = CollectionUtils.emptySet();

		@Override
		public boolean visit(ShallowEntity entity) {
			super.visit(entity);
			if (isUsingStatement(entity)) {
				visitUsingStatement(entity);
			} else if (isAnnotation(entity)) {
				// Annotation identifiers stay pending in identifiers until the next visitType, so
				// they are attributed to the type visited after them.
				collectIdentifiers(entity);
			}

			// Returning true lets the traversal continue into children, so nested types reach
			// visitType too.
			return true;
		}

		/**
		 * Skips the first and last token, so for "using Col = System.Collections;" the loop sees
		 * Col, =, System, ., Collections. At EQ the alias "Col" is taken and the parts restart,
		 * leaving "System.Collections" as the target.
		 */
		private void visitUsingStatement(ShallowEntity entity) {
			List<String> parts = new ArrayList<>();
			UnmodifiableList<IToken> tokens = entity.includedTokens();
			String alias = null;
			boolean staticUsing = false;
			for (int i = 1; i < tokens.size() - 1; i++) {
				IToken token = tokens.get(i);
				if (token.getType() == ETokenType.EQ) {
					alias = StringUtils.concat(parts, "");
					parts.clear();
				} else if (token.getType() == ETokenType.STATIC) {
					staticUsing = true;
				} else {
					parts.add(token.getText());
				}
			}
			String importedElement = StringUtils.concat(parts, "");
			// An alias equal to its target, as in "using A = A;", falls through and is handled
			// like a plain import.
			if (alias != null && !alias.equals(importedElement)) {
				usingAliases.put(alias, importedElement);
			} else if (staticUsing) {
				collectIdentifiers(entity);
			} else {
				importedElements.add(resolveImportedNamespace(getCurrentNamespace(), importedElement),
						createLocation(uniformPath, tokens));
			}
		}

		/**
		 * If no known type starts with the imported name, it is qualified with the current
		 * namespace and then each outer one. For current "Co.App" and import "Data" it tries
		 * "Co.App.Data", then "Co.Data", and otherwise returns "Data" unchanged.
		 */
		private String resolveImportedNamespace(String currentNamespace, String importedNamespace) {
			if (!typeLookupEnvironment.hasTypeWithPrefix(importedNamespace + '.')) {
				if (!StringUtils.isEmpty(currentNamespace)) {
					String qualifiedNamespace = toQualifiedName(currentNamespace, importedNamespace);
					if (typeLookupEnvironment.hasTypeWithPrefix(qualifiedNamespace + '.')) {
						return qualifiedNamespace;
					}
					if (currentNamespace.indexOf('.') != -1) {
						return resolveImportedNamespace(StringUtils.removeLastPart(currentNamespace, '.'),
								importedNamespace);
					}
				}
			}
			return importedNamespace;

		}

		/** Checks whether the current entity is a using statement */
		private boolean isUsingStatement(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META
					&& entity.getSubtype().equals(ETokenType.USING.name().toLowerCase());
		}

		private boolean isAnnotation(ShallowEntity entity) {
			return (entity.getType() == EShallowEntityType.META) && entity.getSubtype().equals("annotation");
		}

		@Override
		protected void visitType(ShallowEntity entity) {
			// Must run before collectIdentifiers, because handleIdentifier and handleToken consult
			// attributes while scanning tokens.
			attributes = getAttributes(entity);
			collectIdentifiers(entity);
			String namespace = getCurrentNamespace();
			String currentType = toQualifiedName(namespace, entity.getName());
			ListMap<String, TextRegionLocation> dependencies = new ListMap<>();
			// References that resolve to the type being visited are dropped, so a type never
			// depends on itself.
			collectDependenciesFromIdentifiers(namespace, currentType, dependencies);
			if (includeThirdPartyDependencies) {
				collectThirdPartyDependencies(dependencies);
			}
			typeDependencies.add(new TypeDependencies(currentType, dependencies));

			// Clears the scanner state so the next type starts with no pending identifier chain.
			inIdentifier = false;
			currentIdentifierTokens.clear();
			identifiers.clear();
		}

		private void collectThirdPartyDependencies(ListMap<String, TextRegionLocation> dependencies) {
			for (int i = 0; i < importedElements.size(); i++) {
				String importedNamespace = importedElements.getFirst(i);
				// An import counts as third-party only when no known type has it as a prefix;
				// every such import is added for every type in the file.
				if (!typeLookupEnvironment.hasTypeWithPrefix(importedNamespace + '.')) {
					dependencies.add(importedNamespace, importedElements.getSecond(i));
				}
			}
		}

		private void collectDependenciesFromIdentifiers(String namespace, String currentType,
				ListMap<String, TextRegionLocation> dependencies) {
			for (int i = 0; i < identifiers.size(); i++) {
				String identifier = identifiers.getFirst(i);
				Optional<String> resolvedType = resolveType(identifier, namespace);
				if (resolvedType.isPresent() && !resolvedType.get().equals(currentType)) {
					dependencies.add(resolvedType.get(), identifiers.getSecond(i));
				}
			}
		}

		private Set<String> getAttributes(ShallowEntity type) {
			List<ShallowEntity> attributes = ShallowEntityTraversalUtils.listEntitiesOfType(type.getChildren(),
					EShallowEntityType.ATTRIBUTE);
			return new HashSet<String>(CollectionUtils.filterAndMap(attributes,
					attribute -> !StringUtils.isEmpty(attribute.getName()), ShallowEntity::getName));
		}

		/** Collects all identifiers from within the entity passed. */
		private void collectIdentifiers(ShallowEntity entity) {
			// Start tokens, then children, then end tokens are fed in that order so
			// previousTokenType links neighbouring tokens as they appear in the source.
			for (IToken token : entity.ownStartTokens()) {
				visitToken(token);
			}

			for (ShallowEntity childEntity : entity.getChildren()) {
				// Nested types are skipped here because the traversal hands them to visitType on
				// their own.
				if (isType(childEntity)) {
					continue;
				}

				List<IToken> includedTokens = childEntity.includedTokens();
				// The first token of each enum literal is dropped; the remaining tokens are still
				// scanned.
				if (isEnumLiteral(childEntity) && !includedTokens.isEmpty()) {
					includedTokens = includedTokens.subList(1, includedTokens.size());
				}

				for (IToken token : includedTokens) {
					visitToken(token);
				}
			}

			for (IToken token : entity.ownEndTokens()) {
				visitToken(token);
			}
		}

		private boolean isEnumLiteral(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.ATTRIBUTE && entity.getSubtype().equals("enum literal");
		}

		private boolean isType(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.TYPE && TYPE_SUBTYPES.contains(entity.getSubtype());
		}

		private void visitToken(IToken token) {
			switch (token.getType()) {
			case IDENTIFIER:
				handleIdentifier(token);
				break;
			case DOT:
				addNamespaceSeparatorIfInIdentifier(token);
				break;
			// Clears the constructor flag without ending the chain, because handleToken is not
			// called, so a later "(" counts as a method call.
			case LBRACK:
				inClassConstructorCall = false;
				break;
			default:
				handleToken(token);
			}
			previousTokenType = token.getType();
		}

		private void handleIdentifier(IToken identifierToken) {
			// In "Foo x", Foo is recorded when x arrives and the chain is cleared; x then waits
			// for the next terminating token.
			if (previousTokenType == ETokenType.IDENTIFIER && !currentIdentifierTokens.isEmpty()) {
				// Two identifiers in a row, e.g. a type followed by a
				// variable name:
				// NotificationResult n1 = new NotificationResult();
				addCurrentIdentifier(uniformPath);
				currentIdentifierTokens.clear();
			} else if (PRIMITIVE_TYPE_KEYWORDS.contains(previousTokenType)
					|| TYPE_DECLARATION_KEYWORDS.contains(previousTokenType)) {
				// the identifier is a declared name, not a type reference
				currentIdentifierTokens.clear();
			} else if (previousTokenType == ETokenType.DOT) {
				// For "count.Value", where count is an attribute name, the chain is dropped, so
				// member access on a field is not taken as a type.
				String previousIdentifier = StringUtils.stripSuffix(getCurrentIdentifierText(), ".");
				if (attributes.contains(previousIdentifier)) {
					currentIdentifierTokens.clear();
				} else if (currentIdentifierTokens.size() > 0) {
					currentIdentifierTokens.add(identifierToken);
				}
			} else {
				currentIdentifierTokens.clear();
				currentIdentifierTokens.add(identifierToken);
			}
			inIdentifier = true;
		}

		private void handleToken(IToken token) {
			if (token.getType() == ETokenType.NEW) {
				inClassConstructorCall = true;
			}
			if (token.getType() == ETokenType.TYPEOF) {
				inTypeOfExpression = true;
			}

			if (inIdentifier && !currentIdentifierTokens.isEmpty()) {
				// For "Util.Helper.Run(" the last part is stripped and "Util.Helper" is recorded.
				// For "new Foo.Bar(" the whole "Foo.Bar" is kept. An undotted call such as "Run("
				// records nothing.
				boolean isMethodCall = token.getType() == ETokenType.LPAREN && !inClassConstructorCall;
				if (isMethodCall || token.getType() == ETokenType.EQ) {
					if (TokenStreamUtils.lastTokenOfType(currentIdentifierTokens, ETokenType.DOT) != -1) {
						// strip the called or assigned member and keep its
						// qualifier
						removeLastPartOfCurrentIdentifier(ETokenType.DOT);
						if (!currentIdentifierTokens.isEmpty()) {
							addCurrentIdentifier(uniformPath);
						}
					}
				} else {
					// Any other terminator records the chain unless its text is an attribute name;
					// inside typeof it is recorded regardless.
					if (inTypeOfExpression || !attributes.contains(getCurrentIdentifierText())) {
						addCurrentIdentifier(uniformPath);
					}
				}
				// Both flags last only for the chain they preceded.
				inClassConstructorCall = false;
				inTypeOfExpression = false;
				currentIdentifierTokens.clear();
			}
			inIdentifier = false;
		}

		/**
		 * Checks if a given identifier is known as qualified name or checks for
		 * same namespace dependencies or using directive alias usage.
		 */
		private Optional<String> resolveType(String identifier, String ownNamespace) {
			// Order of attempts: exact known name, whole-identifier alias, own namespace and its
			// outer namespaces and imports, alias prefix, the identifier with its last part
			// removed, then outer namespaces prefixed to the full identifier.
			if (typeLookupEnvironment.isKnownType(identifier)) {
				return Optional.of(identifier);
			}

			// check for usage of using alias
			if (usingAliases.containsKey(identifier)) {
				return resolveAliasTarget(identifier, usingAliases.get(identifier), ownNamespace);
			}

			Optional<String> type = resolveUnqualifiedType(identifier, ownNamespace);
			if (type.isPresent()) {
				return type;
			}

			type = resolveTypeViaNamespaceAlias(identifier, ownNamespace);
			if (type.isPresent()) {
				return type;
			}

			// "Outer.Inner.Member" retries as "Outer.Inner", so a member access on a known type
			// still resolves to that type.
			if (identifier.indexOf('.') != -1) {
				type = resolveType(StringUtils.removeLastPart(identifier, '.'), ownNamespace);
				if (type.isPresent()) {
					return type;
				}
			}

			String namespace = ownNamespace;
			while (namespace.indexOf('.') != -1) {
				namespace = StringUtils.removeLastPart(namespace, '.');
				String qualifiedName = namespace + '.' + identifier;
				if (typeLookupEnvironment.isKnownType(qualifiedName)) {
					return Optional.of(qualifiedName);
				}
			}

			return Optional.empty();
		}

		private Optional<String> resolveTypeViaNamespaceAlias(String identifier, String ownNamespace) {
			// Alias keys are checked in HashMap iteration order; the first one that prefixes the
			// identifier is used.
			for (String alias : usingAliases.keySet()) {
				if (identifier.startsWith(alias + ".")) {
					String namespace = usingAliases.get(alias);
					// With alias Col for "System.Collections", "Col.List" becomes
					// "System.Collections.List".
					String typeName = namespace + StringUtils.stripPrefix(identifier, alias);

					return resolveAliasTarget(alias, typeName, ownNamespace);
				}
			}
			return Optional.empty();
		}

		/**
		 * Resolves the expansion of the given alias. An expansion that starts with the alias itself is expanded only
		 * once, as resolving it in full would expand the alias again.
		 */
		private Optional<String> resolveAliasTarget(String alias, String typeName, String ownNamespace) {
			// For "using A = A.B;" full resolution of "A.B" would match alias A again and recurse,
			// so only a direct lookup and an unqualified lookup are tried.
			if (usingAliases.get(alias).startsWith(alias + ".")) {
				if (typeLookupEnvironment.isKnownType(typeName)) {
					return Optional.of(typeName);
				}
				return resolveUnqualifiedType(typeName, ownNamespace);
			}
			return resolveType(typeName, ownNamespace);
		}

		private Optional<String> resolveUnqualifiedType(String identifier, String ownNamespace) {
			// Tries the identifier inside ownNamespace, then inside each import, then repeats with
			// the next outer namespace until no dot remains.
			String type = toQualifiedName(ownNamespace, identifier);
			if (typeLookupEnvironment.isKnownType(type)) {
				return Optional.of(type);
			}

			for (String importedNamespace : importedElements.extractFirstList()) {
				type = toQualifiedName(importedNamespace, identifier);
				if (typeLookupEnvironment.isKnownType(type)) {
					return Optional.of(type);
				}
			}

			if (ownNamespace.indexOf('.') != -1) {
				return resolveUnqualifiedType(identifier, StringUtils.removeLastPart(ownNamespace, '.'));
			}
			return Optional.empty();
		}

	}
}
