package eu.galriro.check.framework.util;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The language feature parsers of C-like languages that mark variable-length parameters with a token. */
public class LanguageFeatureParser extends CLikeLanguageFeatureParserBase {

	/** Parser for Java ({@code String... args}). */
	public static final LanguageFeatureParser JAVA = new LanguageFeatureParser(ETokenType.ELLIPSIS);

	/** Token type marking a variable-length parameter. */
	private final ETokenType variableLengthMarker;

	/** Constructor. */
	private LanguageFeatureParser(ETokenType variableLengthMarker) {
		this.variableLengthMarker = variableLengthMarker;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasVariableLengthArgumentList(ShallowEntity method) {
		// Any parameter containing the marker counts, wherever it stands in the list, as ELLIPSIS
		// does in "String... args".
		return getSplitParameterTokens(method).stream()
				.anyMatch(parameter -> parameter.stream().anyMatch(token -> token.getType() == variableLengthMarker));
	}

	/**
	 * Returns the annotation entities (META entities of subtype "annotation") directly preceding the entity among
	 * its siblings, in source order. If ignoreOtherMeta is true, other META entities between them are skipped;
	 * otherwise they end the search.
	 */
	public List<ShallowEntity> getAnnotations(ShallowEntity entity, boolean ignoreOtherMeta) {
		List<ShallowEntity> annotations = new ArrayList<>();
		// Entities without a parent have no preceding siblings.
		if (entity.getParent() == null) {
			return annotations;
		}
		List<ShallowEntity> siblings = entity.getParent().getChildren();
		// The search walks backwards from the entity. The first non-META sibling always ends it,
		// so annotations separated by another entity are not collected.
		for (int i = siblings.indexOf(entity) - 1; i >= 0; i--) {
			ShallowEntity sibling = siblings.get(i);
			if (sibling.getType() != EShallowEntityType.META) {
				break;
			}
			if (sibling.getSubtype().equals("annotation")) {
				annotations.add(sibling);
			} else if (!ignoreOtherMeta) {
				break;
			}
		}
		// Annotations are collected nearest-first, so the list is reversed into source order.
		Collections.reverse(annotations);
		return annotations;
	}
}
