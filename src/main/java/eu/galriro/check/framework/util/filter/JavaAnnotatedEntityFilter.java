package eu.galriro.check.framework.util.filter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This class can be used to filter {@link ShallowEntity}s by annotations in the
 * Java language. If any of the provided filtering annotations match any
 * annotation preceding the given {@link ShallowEntity}, isFiltered returns
 * true.
 * <p>
 * Definition of "an annotation matches the filter".
 * <p>
 * Every {@link #filteringAnnotations} is a valid annotation by the following
 * regular expression:
 * <p>
 * {@code (\p{L}\d_)+(\.\p{L}\d_)*} camel case annotation with optionally dot
 * separated packages; <br>
 * e.g. "java.lang.SuppressWarnings". <br>
 * Commonly the correct (full) annotation name can be retrieved from the import
 * list at the beginning of a file. <br>
 * Import list needs to be parsed from a separate file, or checked outside of
 * scope of the {@link ShallowEntity}ought to be filtered.
 *
 */
public class JavaAnnotatedEntityFilter {

	/**
	 * {@link #filteringAnnotations} as provided through
	 * {@link #JavaAnnotatedEntityFilter(Collection)} in a processing friendly format.
	 */
	private final Set<String> filteringAnnotations;

	/**
	 * Creates a filter that applies when any of the provided annotations match the
	 * actual annotation coming before an entity. Entities preceded by matching
	 * annotations are filtered.
	 *
	 * @param filteringAnnotations {@link ShallowEntity}s preceded by any of these
	 *                             annotations are filtered.
	 */
	public JavaAnnotatedEntityFilter(Collection<String> filteringAnnotations) {
		CCSMAssert.isNotNull(filteringAnnotations);
		// Copying into a HashSet drops duplicate names and keeps later changes to the caller's
		// collection from affecting this filter.
		this.filteringAnnotations = new HashSet<>(filteringAnnotations);
	}

	/**
	 * A {@link ShallowEntity} can be filtered by an annotation when the full package
	 * qualified name match with: {@code #filteringAnnotation}.
	 * <p>
	 * This definition of a "simple annotation match" is subject to change, and
	 * problematic, consider the edge cases, although not now.<br>
	 * java.lang.SuppressWarnings is not the same as SuppressWarnings when
	 * {@code import com.company.SuppressWarnings;} is triggered before
	 * {@code import java.lang.*;}<br>
	 * But, you should not do that anyways.
	 */
	protected boolean matchesFilteringAnnotation(String filteringAnnotation, ShallowEntity entityAnnotation) {
		// Exact, case-sensitive string equality: "SuppressWarnings" does not match
		// "java.lang.SuppressWarnings", so both spellings must be listed to catch either form.
		return entityAnnotation.getName().equals(filteringAnnotation);
	}

	/**
	 * Filter an entity by a previous provided set of filtering annotations.
	 *
	 * @return true, if any of the provided filtering annotations match the
	 *         annotation in the entity, false otherwise.
	 */
	public final boolean isFiltered(ShallowEntity entity) {
		// The annotations are collected once per call and then scanned for every filtering name,
		// so the cost grows with filter count times annotation count.
		List<ShallowEntity> annotationsOnEntity = LanguageFeatureParser.JAVA.getAnnotations(entity, true);

		// An empty filter set or an entity without annotations yields false; the result is true as
		// soon as any single pair matches.
		return filteringAnnotations.stream().anyMatch(filteringAnnotation -> annotationsOnEntity.stream()
				.anyMatch(entityAnnotation -> matchesFilteringAnnotation(filteringAnnotation, entityAnnotation)));
	}
}
