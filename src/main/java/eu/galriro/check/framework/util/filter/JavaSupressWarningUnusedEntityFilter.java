package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * This filter tries to detect Strings with a content of "unused" in annotations
 * named "SuppressWarnings". If both conditions hold, the
 * {@link ShallowEntity} is filtered.
 *
 */
public class JavaSupressWarningUnusedEntityFilter extends JavaAnnotatedEntityFilter {

	/** String to filter */
	public static final String SUPPRESS_WARNINGS_UNUSED = "\"unused\"";

	/** Annotations to filter */
	public static final Set<String> SUPPRESS_WARNINGS_ANNOTATIONS = new HashSet<>(
			Arrays.asList("SuppressWarnings", "java.lang.SuppressWarnings"));

	/**
	 * Creates a new Filter for
	 * {@code (java.lang.)?SuppressWarnings("unused")} annotations
	 *
	 */
	public JavaSupressWarningUnusedEntityFilter() {
		// Both the simple and the fully qualified name are passed because the base class compares
		// names literally.
		super(SUPPRESS_WARNINGS_ANNOTATIONS);
	}

	/**
	 * Checks whether the {@link ShallowEntity} has a {@link #SUPPRESS_WARNINGS_UNUSED}
	 * {@link IToken} in its own start tokens.
	 *
	 * @return true, if suppress unused warnings, false otherwise
	 */
	private static boolean isSuppressWarningsUnused(ShallowEntity entity) {
		// Only the annotation's own start tokens are scanned, so any occurrence of "unused" among
		// them counts, including one inside an array such as {"unused", "rawtypes"}.
		for (IToken token : entity.ownStartTokens()) {
			// The token text keeps its quotes, so only the literal "unused" matches; a constant or
			// a differently cased value is not recognized.
			if (token.getText().equals(SUPPRESS_WARNINGS_UNUSED)) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected boolean matchesFilteringAnnotation(String filteringAnnotation, ShallowEntity entityAnnotation) {
		// The name test runs first and short-circuits, so the token scan only happens for
		// annotations whose name already matches.
		return super.matchesFilteringAnnotation(filteringAnnotation, entityAnnotation)
				&& isSuppressWarningsUnused(entityAnnotation);
	}

}
