package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.abap.AbapTypeInfoExtractor;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Creates the {@link ITypeInfoExtractor} for a language. */
public class TypeInfoExtractorFactory {

	/** The C-like languages whose method parameters are written as {@code Type name} in parentheses. */
	private static final Set<ELanguage> CLIKE_LANGUAGES = EnumSet.of(ELanguage.JAVA, ELanguage.CS, ELanguage.CPP,
			ELanguage.OPEN_CL, ELanguage.GROOVY, ELanguage.XTEND, ELanguage.GOSU, ELanguage.JAVASCRIPT,
			ELanguage.PHP);

	/** Returns whether an extractor exists for the language. */
	public static boolean supportsLanguage(ELanguage language) {
		return language == ELanguage.ABAP || CLIKE_LANGUAGES.contains(language);
	}

	/**
	 * Returns the extractor for the language. The entities of the file are needed only where declarations are
	 * looked up elsewhere in the file (ABAP method implementations) and may be null.
	 */
	public static ITypeInfoExtractor getTypeInfoExtractor(ELanguage language, List<ShallowEntity> entities) {
		// ABAP is the only language whose extractor uses the file's entities.
		if (language == ELanguage.ABAP) {
			return new AbapTypeInfoExtractor(entities);
		}
		if (CLIKE_LANGUAGES.contains(language)) {
			return new CLikeParameterExtractor();
		}
		// Callers must check supportsLanguage first, because any other language throws here.
		throw new IllegalArgumentException("No type info extractor for " + language);
	}

	/**
	 * Extracts the parameters of C-like methods: the name is the last identifier before an initializer, the type
	 * the remaining text without annotations and modifiers (which become the variable's modifiers).
	 */
	private static class CLikeParameterExtractor implements ITypeInfoExtractor {

		/** Token types treated as parameter modifiers. */
		private static final Set<ETokenType> MODIFIERS = EnumSet.of(ETokenType.FINAL, ETokenType.CONST,
				ETokenType.READONLY, ETokenType.IN, ETokenType.THIS, ETokenType.VAR);

		/** {@inheritDoc} */
		@Override
		public List<TypedVariable> extract(ShallowEntity entity) {
			List<TypedVariable> parameters = new ArrayList<>();
			// For C-like languages only method parameters are extracted. Other entities declare
			// nothing here.
			if (entity.getType() != EShallowEntityType.METHOD) {
				return parameters;
			}
			// The Java parser serves every C-like language. Splitting the first parentheses does
			// not depend on its variable-length marker.
			for (List<IToken> parameter : LanguageFeatureParser.JAVA.getSplitParameterTokens(entity)) {
				List<IToken> typeTokens = new ArrayList<>();
				Set<ETokenType> modifiers = EnumSet.noneOf(ETokenType.class);
				IToken name = null;
				// Tokens from '=' onwards form the default value and are ignored.
				for (int i = 0; i < parameter.size() && parameter.get(i).getType() != ETokenType.EQ; i++) {
					IToken token = parameter.get(i);
					if (token.getType() == ETokenType.AT_OPERATOR) {
						// This returns the annotation's last index, and the loop's i++ then moves
						// past it.
						i = skipAnnotation(parameter, i);
					} else if (MODIFIERS.contains(token.getType())) {
						modifiers.add(token.getType());
					} else {
						// A pending identifier followed by another non-modifier token belonged to
						// the type. In "List<String> items", List and String move into the type
						// and items stays the name.
						if (name != null) {
							typeTokens.add(name);
							name = null;
						}
						if (token.getType() == ETokenType.IDENTIFIER) {
							name = token;
						} else {
							typeTokens.add(token);
						}
					}
				}
				// If the last token was not an identifier, the last identifier in the type is
				// taken back as the name. "int a[]" gives the name a and the type "int[]".
				for (int i = typeTokens.size() - 1; name == null && i >= 0; i--) {
					if (typeTokens.get(i).getType() == ETokenType.IDENTIFIER) {
						name = typeTokens.remove(i);
					}
				}
				// Parameters without any identifier are dropped.
				if (name != null) {
					parameters.add(new TypedVariable(name.getText(),
							typeTokens.stream().map(IToken::getText).collect(Collectors.joining()), modifiers, entity));
				}
			}
			return parameters;
		}

		/** Returns the index of the last token of the annotation starting at the given index. */
		private static int skipAnnotation(List<IToken> tokens, int start) {
			int end = start + 1;
			// Without '(' right after the name, the annotation is only '@' plus one token.
			// "@Named(\"x\")" is skipped up to its ')'.
			if (end + 1 < tokens.size() && tokens.get(end + 1).getType() == ETokenType.LPAREN) {
				int depth = 0;
				for (int i = end + 1; i < tokens.size(); i++) {
					if (tokens.get(i).getType() == ETokenType.LPAREN) {
						depth++;
					} else if (tokens.get(i).getType() == ETokenType.RPAREN && --depth == 0) {
						return i;
					}
				}
			}
			// If the parentheses never close, only the annotation name is skipped.
			return end;
		}
	}
}
