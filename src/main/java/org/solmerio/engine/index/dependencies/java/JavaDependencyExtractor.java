package org.solmerio.engine.index.dependencies.java;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import org.solmerio.engine.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.java.library.JavaLibrary;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Java type dependency extractor.
 */
public class JavaDependencyExtractor extends DependencyExtractorBase {

	/** Should references to third party libraries be included? */
	private boolean includeThirdPartyDependencies;

	/** List of all 'on demand' imports (.*) */
	private final Set<String> starImports = new HashSet<>();

	/** List of all 'explicit' imports paired with the corresponding location. */
	private final PairList<String, TextRegionLocation> typeImports = new PairList<>();

	/** Own package */
	private String ownPackage;

	/** Own type name */
	private String ownTypeName;

	/** Reference to last read keyword, if any */
	private ETokenType lastKeyword;

	/** We are in an import */
	private boolean inImport;

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			boolean includeThirdPartyDependencies, ISolmeRioLogger logger) throws SolmeRioException {

		// Import and package state is held in instance fields, so leftovers from the previous file
		// are cleared first.
		reset();

		// Used in collectDependencies to drop references to the file's own type.
		ownTypeName = JavaLibrary.getFQClassName(uniformPath, tokenElementInfo.getText());

		this.includeThirdPartyDependencies = includeThirdPartyDependencies;

		List<IToken> tokens = getFilteredTokens(tokenElementInfo);

		for (IToken token : tokens) {
			switch (token.getType()) {
			case IDENTIFIER:
				handleIdentifier(token);
				break;
			case DOT:
				addNamespaceSeparatorIfInIdentifier(token);
				break;
			case MULT:
				handleMult(token);
				break;
			case CLASS_LITERAL:
				handleClassLiteral();
				break;
			case IMPORT:
				// Falls through so the import keyword also finishes any pending identifier and
				// becomes lastKeyword.
				inImport = true;
				// $FALL-THROUGH$
			default:
				handleToken(token);
				break;
			}

			// Updated after handling, because the handlers compare against the token before the
			// current one, such as MULT after DOT.
			previousTokenType = token.getType();
		}

		return collectDependencies();
	}

	/**
	 * Generic control flow for other tokens
	 */
	private void handleToken(IToken token) {
		if (inIdentifier) {
			if (ETokenType.PACKAGE == lastKeyword) {
				ownPackage = getCurrentIdentifierText();
				lastKeyword = null;

			} else if (ETokenType.IMPORT == lastKeyword) {
				// For "import a.b.*" handleMult appended the '*', so the stored text is "a.b.*".
				if (ETokenType.MULT == previousTokenType) {
					starImports.add(getCurrentIdentifierText());
				} else {
					typeImports.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
				}

				lastKeyword = null;

			} else if (ETokenType.STATIC == lastKeyword && inImport) {
				// we will add both the class and the accessed methods/fields
				removeLastPartOfCurrentIdentifier(ETokenType.DOT);
				typeImports.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));

			} else {
				addCurrentIdentifier(uniformPath);
			}
			currentIdentifierTokens.clear();
		}

		inIdentifier = false;
		if (token.getType() != ETokenType.STATIC) {
			// after an import static statement, we may access the declared identifiers
			inImport = false;
		}

		// Only keywords update lastKeyword, so it survives identifiers and punctuation until the
		// next keyword.
		if (token.getType().getTokenClass() == ETokenType.ETokenClass.KEYWORD) {
			lastKeyword = token.getType();
		}
	}

	/**
	 * Handle class literals like {@code Object.class}, {@code String.class} etc.
	 */
	private void handleClassLiteral() {
		inImport = false;

		// In "Foo.class" the pending tokens end with the DOT; dropping it records "Foo".
		if (inIdentifier && previousTokenType == ETokenType.DOT) {
			// we skip visiting the literal in order to enable the identification path
			currentIdentifierTokens.remove(currentIdentifierTokens.size() - 1);
			addCurrentIdentifier(uniformPath);
			currentIdentifierTokens.clear();
			inIdentifier = false;
		}
	}

	/**
	 * Check whether we have a star import or static star import.
	 */
	private void handleMult(IToken multToken) {
		if (inIdentifier && ETokenType.IMPORT == lastKeyword && ETokenType.DOT == previousTokenType) {
			currentIdentifierTokens.add(multToken);
		}

		// For "import static a.B.*" the trailing DOT is removed and "a.B" is recorded as a type
		// import.
		if (inIdentifier && ETokenType.STATIC == lastKeyword && ETokenType.DOT == previousTokenType) {
			// we will add both the class and the accessed methods/fields
			currentIdentifierTokens.remove(currentIdentifierTokens.size() - 1);
			typeImports.add(getCurrentIdentifierText(), createLocation(uniformPath, currentIdentifierTokens));
		}
	}

	/**
	 * Reset imports, own package and own type name
	 */
	private void reset() {
		typeImports.clear();
		starImports.clear();
		ownPackage = null;
		ownTypeName = null;
	}

	/**
	 * Collect dependencies
	 */
	private List<TypeDependencies> collectDependencies() throws SolmeRioException {
		ListMap<String, TextRegionLocation> dependencies = new ListMap<>();

		// Try to resolve all fully qualified imports to actual dependencies
		for (int i = 0; i < typeImports.size(); i++) {
			String resolved = resolveImportedType(typeImports.getFirst(i));
			// Self-references and unresolvable imports are dropped.
			if (resolved != null && !resolved.equals(ownTypeName)) {
				dependencies.add(resolved, typeImports.getSecond(i));
			}
		}

		// Try to resolve all identifiers to dependencies
		for (int i = 0; i < identifiers.size(); i++) {
			String resolvedType = resolveType(identifiers.getFirst(i), ownPackage,
					new HashSet<>(typeImports.extractFirstList()), starImports);
			if (resolvedType != null && !resolvedType.equals(ownTypeName)) {
				dependencies.add(resolvedType, identifiers.getSecond(i));
			}
		}

		return Collections.singletonList(new TypeDependencies(ownTypeName, dependencies));
	}

	/**
	 * Checks if {@code importedType} is known in the environment. If not, we go
	 * upwards, as the given string might denote an inner class or a static member,
	 * and check the containing names one by one.
	 */
	private String resolveImportedType(String importedType) {
		if (typeLookupEnvironment.isKnownType(importedType)) {
			return importedType;
		}

		String containingClass = importedType;
		// Walks outward one segment at a time: "a.b.C.D" tries "a.b.C", then "a.b", then "a", and
		// returns the first known name.
		while (containingClass.indexOf('.') != -1) {
			containingClass = StringUtils.removeLastPart(containingClass, '.');
			if (typeLookupEnvironment.isKnownType(containingClass)) {
				return containingClass;
			}
		}

		// An unknown import is kept in full only when third-party dependencies are wanted.
		if (includeThirdPartyDependencies) {
			return importedType;
		}

		return null;
	}

	/**
	 * Recursively resolves an identifier to a type name. References are searched in
	 * declared imports, in package scope and in star imports.
	 *
	 * @param typeImports
	 *            List of declared imports
	 */
	private String resolveType(String identifier, String ownPackage, Set<String> typeImports, Set<String> starImports)
			throws SolmeRioException {

		boolean qualifiedIdentifier = identifier.indexOf('.') != -1;

		// Unqualified types and relative types without deeper layers
		if (!qualifiedIdentifier) {
			return resolveUnqualifiedType(identifier, ownPackage, starImports, typeImports);
		}

		// the qualified identifier may already be a known type
		if (typeLookupEnvironment.isKnownType(identifier)) {
			return identifier;
		}

		/*
		 * The identifier contains a '.', thus it might be a specified inner class, a
		 * class which requires further resolving, or a field/method from an fully
		 * specified import. Recursively remove the last part of the identifier and
		 * check again.
		 */
		return resolveType(StringUtils.removeLastPart(identifier, '.'), ownPackage, typeImports, starImports);
	}

	/** See {@link #resolveType(String,String,Set,Set)} */
	private String resolveUnqualifiedType(String identifier, String ownPackage, Set<String> starImports,
			Set<String> typeImports) throws SolmeRioException {

		// check import list
		for (String typeImport : typeImports) {
			// Matching on "." plus the name stops "List" from matching an import of
			// "java.util.ArrayList".
			if (typeImport.endsWith("." + identifier)) {
				return resolveType(typeImport, ownPackage, typeImports, starImports);
			}
		}

		// check package scope
		String type = ownPackage + '.' + identifier;
		if (typeLookupEnvironment.isKnownType(type)) {
			return type;
		}

		// check star imports
		for (String starImport : starImports) {
			// The trailing '*' is cut off, so "java.util.*" and "List" give "java.util.List".
			type = starImport.substring(0, starImport.length() - 1) + identifier;
			if (typeLookupEnvironment.isKnownType(type)) {
				return type;
			}
		}

		// Null means unresolved; the caller drops the identifier.
		return null;
	}

}
