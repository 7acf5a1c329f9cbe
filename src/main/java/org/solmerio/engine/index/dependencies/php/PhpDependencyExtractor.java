package org.solmerio.engine.index.dependencies.php;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.StringUtils;

/** {@link IDependencyExtractor} for PHP. */
public class PhpDependencyExtractor extends DependencyExtractorBase {

	/**
	 * Subtypes of meta statements which may contain include/require statement with
	 * the path of the included/required file.
	 */
	private static final Set<String> REQUIRE_SUBTYPES = new HashSet<>(
			Arrays.asList("require", "require_once", "include", "include_once"));

	/**
	 * The token types which should be ignored if they directly precede an
	 * identifier.
	 */
	private static final EnumSet<ETokenType> IGNORED_IDENTIFIER_PREDECESSORS = EnumSet.of(ETokenType.ARROW,
			ETokenType.CLASS, ETokenType.FUNCTION, ETokenType.DOUBLE_COLON);

	/** Constructor. */
	public PhpDependencyExtractor() {
		// The backslash joins the parts of a qualified PHP name into one identifier.
		super(ETokenType.BACKSLASH);
	}

	/** The extracted dependencies. */
	private final List<TypeDependencies> dependencies = new ArrayList<>();

	/** {@inheritDoc} */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) {
		DependencyExtractingPhpShallowEntityVisitor visitor = new DependencyExtractingPhpShallowEntityVisitor(
				tokenElementInfo);
		ShallowEntity.traverse(tokenElementInfo.getRawShallowEntities(), visitor);
		ListMap<String, TextRegionLocation> globalDependencies = visitor.getGlobalDependencies();
		// File-level dependencies are reported under the uniform path, and only if there are any.
		if (!globalDependencies.getKeys().isEmpty()) {
			dependencies.add(new TypeDependencies(tokenElementInfo.getUniformPath(), globalDependencies));
		}
		return dependencies;
	}

	/** Visits a PHP shallow entity tree and extracts dependencies. */
	private class DependencyExtractingPhpShallowEntityVisitor extends PhpShallowEntityVisitorBase {

		/**
		 * A list of fully-qualified identifiers that are explicitly designated by a
		 * use entity.
		 */
		private final List<String> usedEntities = new ArrayList<>();

		/** Maps aliases introduced by use entities to the fully-qualified names. */
		private final Map<String, String> aliases = new HashMap<>();

		/** The analyzed file. */
		private final TokenElementInfo tokenElementInfo;

		/** The tokens of the file, scanned when the first use statement is handled. */
		private List<IToken> fileTokens;

		/** End offset of the use statement handled last; its further use entities start before it. */
		private int useStatementEndOffset = -1;

		/** Constructor. */
		public DependencyExtractingPhpShallowEntityVisitor(TokenElementInfo tokenElementInfo) {
			this.tokenElementInfo = tokenElementInfo;
		}

		/** Global dependencies; used if we are not inside a class or method. */
		private final ListMap<String, TextRegionLocation> globalDependencies = new ListMap<>();

		/** {@inheritDoc} */
		@Override
		public boolean visit(ShallowEntity entity) {
			// Each handled case returns false, so children are not visited and no token is
			// collected twice.
			switch (entity.getType()) {
			case META:
				if (isUseStatement(entity)) {
					handleUseStatement(entity);
				} else if (isRequireStatement(entity)) {
					handleRequireStatement(entity);
				}
				return false;
			case METHOD:
				// A method reached here lies outside any type, because TYPE entities do not
				// descend into their members. Its dependencies therefore count as global.
				handleTokens(entity.includedTokens());
				globalDependencies.addAll(collectDependencies());
				return false;
			case TYPE:
				handleTokens(entity.includedTokens());
				String qualifiedTypeName = getQualifiedName(entity.getName());
				ListMap<String, TextRegionLocation> typeDependencies = collectDependencies();
				// This drops the type's dependency on itself.
				typeDependencies.removeCollection(qualifiedTypeName);
				dependencies.add(new TypeDependencies(qualifiedTypeName, typeDependencies));
				return false;
			case STATEMENT:
				handleTokens(entity.includedTokens());
				globalDependencies.addAll(collectDependencies());
				return false;
			default:
				return super.visit(entity);
			}
		}

		/**
		 * Collects all identifiers in the scope as dependencies and resets the scope.
		 */
		private ListMap<String, TextRegionLocation> collectDependencies() {
			// Identifiers that cannot be resolved are dropped. Clearing them afterwards makes the
			// next entity start from an empty scope.
			ListMap<String, TextRegionLocation> typeDependencies = new ListMap<>();
			for (int i = 0; i < identifiers.size(); i++) {
				String identifier = identifiers.getFirst(i);
				TextRegionLocation location = identifiers.getSecond(i);
				String resolvedType = resolveType(identifier, getCurrentNamespace());
				if (resolvedType != null) {
					typeDependencies.add(resolvedType, location);
				}
			}
			identifiers.clear();
			return typeDependencies;
		}

		/** Return the global dependencies. */
		public ListMap<String, TextRegionLocation> getGlobalDependencies() {
			return globalDependencies;
		}

		/** Handles a use statement. */
		private void handleUseStatement(ShallowEntity useStatement) {
			// Only identifiers and backslashes are concatenated, so "use Foo\Bar;" gives
			// "Foo\Bar".
			// The parser gives each used name an entity of its own, without alias, braces and commas, so the
			// tokens of the whole statement are read from the file, once per statement.
			if (useStatement.getStartOffset() <= useStatementEndOffset) {
				return;
			}
			StringBuilder usedEntity = new StringBuilder();
			List<IToken> tokens = getStatementTokens(useStatement);
			String groupPrefix = "";
			String alias = null;
			boolean readingAlias = false;
			for (IToken token : tokens) {
				ETokenType type = token.getType();
				if (type == ETokenType.LBRACE) {
					groupPrefix = usedEntity.toString();
					usedEntity.setLength(0);
				} else if (type == ETokenType.COMMA || type == ETokenType.RBRACE) {
					addUsedEntity(groupPrefix, usedEntity, alias);
					usedEntity.setLength(0);
					alias = null;
					readingAlias = false;
				} else if ("as".equalsIgnoreCase(token.getText())) {
					readingAlias = true;
				} else if (type == ETokenType.IDENTIFIER && readingAlias) {
					alias = token.getText();
				} else if (type == ETokenType.IDENTIFIER || type == ETokenType.BACKSLASH) {
					usedEntity.append(token.getText());
				}
			}
			addUsedEntity(groupPrefix, usedEntity, alias);
		}

		/** Returns the tokens from the start of the use entity up to the semicolon ending its statement. */
		private List<IToken> getStatementTokens(ShallowEntity useStatement) {
			if (fileTokens == null) {
				fileTokens = tokenElementInfo.getRawTokens();
			}
			List<IToken> tokens = new ArrayList<>();
			for (IToken token : fileTokens) {
				if (token.getOffset() < useStatement.getStartOffset()) {
					continue;
				}
				if (token.getType() == ETokenType.SEMICOLON) {
					break;
				}
				tokens.add(token);
				useStatementEndOffset = token.getEndOffset();
			}
			return tokens;
		}

		/** Records one used entity, either by its alias or as a plain used name. */
		private void addUsedEntity(String groupPrefix, StringBuilder usedEntity, String alias) {
			if (usedEntity.length() == 0) {
				return;
			}
			String entity = groupPrefix + usedEntity;
			if (alias != null) {
				aliases.put(alias, entity);
			} else {
				usedEntities.add(entity);
			}
		}

		/** Handles a require statement. */
		private void handleRequireStatement(ShallowEntity requireStatement) {
			StringBuilder usedEntity = new StringBuilder();
			List<IToken> tokens = requireStatement.includedTokens();

			for (IToken token : tokens) {
				if (token.getType() == ETokenType.STRING_LITERAL) {
					String text = token.getText();

					// This strips the surrounding quotes, so the literal 'lib/a.php' yields the
					// path lib/a.php as written.
					globalDependencies.add(text.substring(1, text.length() - 1),
							createLocation(uniformPath, token));
				}
			}
			usedEntities.add(usedEntity.toString());
		}

		/** Checks whether the given entity is a use statement. */
		private boolean isUseStatement(ShallowEntity entity) {
			// This relies on META entities always having a subtype.
			return entity.getType() == EShallowEntityType.META && entity.getSubtype().equals("use");
		}

		/** Checks whether the given entity is a require statement. */
		private boolean isRequireStatement(ShallowEntity entity) {
			return entity.getType() == EShallowEntityType.META && REQUIRE_SUBTYPES.contains(entity.getSubtype());
		}

		/**
		 * Iterates over the given tokens and adds identifiers to
		 * {@link PhpDependencyExtractor#identifiers}.
		 */
		private void handleTokens(Collection<IToken> tokens) {
			for (IToken token : tokens) {
				switch (token.getType()) {
				case IDENTIFIER:
					if (!shouldIgnoreIdentifier(token)) {
						PhpDependencyExtractor.this.handleIdentifier(token);
					}
					break;
				case BACKSLASH:
					// A backslash extends the current name, so Foo\Bar is collected as one
					// qualified identifier.
					currentIdentifierTokens.add(token);
					break;
				default:
					// Any other token ends the name being built and records it.
					if (!currentIdentifierTokens.isEmpty()) {
						addCurrentIdentifier(uniformPath);
						currentIdentifierTokens.clear();
					}
					break;
				}
				previousTokenType = token.getType();
			}
		}

		/**
		 * Checks whether the given identifier can be ignored. Identifiers should be
		 * ignored if they are variables or if they are preceded by a
		 * dereferencing/scope resolution token.
		 */
		private boolean shouldIgnoreIdentifier(IToken identifier) {
			// This skips variables, and names after ->, ::, class or function. Those are member
			// accesses or declarations, not type references.
			return isVariable(identifier) || IGNORED_IDENTIFIER_PREDECESSORS.contains(previousTokenType);
		}

		/**
		 * Checks whether the text of the given identifier starts with {@literal $}.
		 */
		private boolean isVariable(IToken token) {
			return token.getText().startsWith("$");
		}

		/**
		 * Tries to resolve the given identifier to a known type of our dependency
		 * subgraph.
		 * <ul>
		 * <li>If the identifier starts with {@literal '\'}, it can only reference a
		 * type that is in the global namespace.
		 * <li>Otherwise, we first try to interpret the identifier as an absolute
		 * identifier, then as relative to the current namespace and finally resolving
		 * it via use statements.
		 * </ul>
		 *
		 *
		 * @param identifier
		 *            The identifier.
		 * @param ownNamespace
		 *            The current namespace.
		 * @return The resolved type identifier, or {@code null} if the identifier
		 *         could not be resolved.
		 */
		private String resolveType(String identifier, String ownNamespace) {
			// A leading backslash marks a fully qualified name. After it is stripped, only an
			// exact known type matches.
			if (identifier.startsWith("\\")) {
				identifier = identifier.substring(1);
				if (typeLookupEnvironment.isKnownType(identifier)) {
					return identifier;
				}

				return null;
			}

			// An unprefixed identifier is first tried as an absolute name.
			if (typeLookupEnvironment.isKnownType(identifier)) {
				return identifier;
			}

			String type = resolveUnqualifiedType(identifier, ownNamespace);
			if (type != null) {
				return type;
			}

			return null;
		}

		/**
		 * Attempts to resolve the given unqualified identifier by interpreting it as
		 * relative to the current namespace or via the use statements.
		 *
		 *
		 * @param identifier
		 *            The identifier.
		 * @param ownNamespace
		 *            The current namespace.
		 * @return The resolved type identifier, or {@code null} if the identifier
		 *         could not be resolved.
		 */
		private String resolveUnqualifiedType(String identifier, String ownNamespace) {
			// The current namespace is tried before the use statements. Within the use statements,
			// the first match in order of appearance wins.
			if (!StringUtils.isEmpty(ownNamespace)) {
				String type = PhpDependencyAnalysisUtils.toQualifiedName(ownNamespace, identifier);
				if (typeLookupEnvironment.isKnownType(type)) {
					return type;
				}
			}

			int separator = identifier.indexOf('\\');
			String aliasName = separator < 0 ? identifier : identifier.substring(0, separator);
			String aliased = aliases.get(aliasName);
			if (aliased != null) {
				String type = aliased + identifier.substring(aliasName.length());
				if (typeLookupEnvironment.isKnownType(type)) {
					return type;
				}
			}

			for (String usedEntity : usedEntities) {
				// This matches a use entity whose last part is the identifier; for example "use
				// A\B;" resolves B to A\B.
				if (usedEntity.endsWith("\\" + identifier) && typeLookupEnvironment.isKnownType(usedEntity)) {
					return usedEntity;
				}
				// Otherwise the used name is taken as a prefix of the identifier.
				String type = PhpDependencyAnalysisUtils.toQualifiedName(usedEntity, identifier);
				if (typeLookupEnvironment.isKnownType(type)) {
					return type;
				}
			}

			return null;
		}

	}

}
