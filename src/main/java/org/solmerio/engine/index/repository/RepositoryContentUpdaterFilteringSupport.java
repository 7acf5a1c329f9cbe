package org.solmerio.engine.index.repository;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.PatternList;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ISolmeRioParameterObject;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class contains functions needed for filtering content as it is read in the {@link RepositoryContentUpdater}.
 * The following filters are supported:
 * <ul>
 * <li>{@link #filterGeneratedCsMethods}: Filters (removes) the generated method InitializeComponent from C#-code </li>
 * <li>{@link #isContentExcluded}: Exclude the full file content on match (only store information that it is a file of
 * certain type)</li>
 * <li>Content Patterns: Exclude elements matching certain patterns</li>
 * </ul>
 */
public class RepositoryContentUpdaterFilteringSupport implements ISolmeRioParameterObject {

	/** Name of the generated method that should be filtered in C#-sources. */
	private static final String CS_GENERATED_METHOD_NAME = "InitializeComponent";

	/**
	 * Value stored in the {@link #resourceTypeIndex} for resources whose content has been fully excluded.
	 */
	public static final String CONTENT_EXCLUDED_RESOURCE = "Content Excluded Resource";

	/**
	 * If a file matches one of these patterns the file is not read for content. Still, information is stored, that the
	 * file exists.
	 */
	@ASolmeRioFieldParameter(parameter = "content-exclude-patterns", attribute = "ref", description = ""
			+ "Patterns for full content exclusion.") //
	public PatternList contentExcludePatterns;

	/**
	 * Patterns used for filtering the text content as it is retrieved from a repository.
	 */
	@ASolmeRioFieldParameter(parameter = "filter-patterns", attribute = "ref", description = ""
			+ "Patterns used for filtering the text content.") //
	public PatternList filterPatterns;

	/**
	 * Index to store whether a file's content has been fully excluded.
	 */
	@ASolmeRioFieldParameter(parameter = "ext-resource-type", attribute = "rw-index", description = ""
			+ "Index to store content-exclude information.")
	public ExtendedResourceTypeIndex resourceTypeIndex;

	/**
	 * Returns a list of {@link Deletion}s determined according to the filtering parameters. Based on its result, the
	 * content is not read at all, returns one big deletion of the full text length or a list of many smaller deletions
	 * or an empty list.
	 */
	public List<Deletion> determineDeletions(String uniformPath, String textContent, ELanguage language)
			throws StorageException {
		// Deletions from the C# filter and every filter pattern are collected here, possibly
		// overlapping, and merged only at the end.
		List<Deletion> deletions = new ArrayList<Deletion>();
		PairList<String, String> contentExcludedPaths = new PairList<String, String>();

		// A full exclusion takes precedence: filter patterns and C# method filtering are not
		// applied to excluded content.
		if (isContentExcluded(textContent)) {
			// A single deletion covering the whole text, e.g. 0 to 120 for a 120-character file,
			// so nothing of the content survives.
			deletions.add(new Deletion(0, textContent.length(), true));
			contentExcludedPaths.add(uniformPath, CONTENT_EXCLUDED_RESOURCE);
		} else {
			if (language == ELanguage.CS) {
				filterGeneratedCsMethods(textContent, deletions);
			}

			// Each pattern is run over the original text, not over text already reduced by earlier
			// deletions, so offsets stay valid.
			for (Pattern filterPattern : filterPatterns) {
				Matcher matcher = filterPattern.matcher(textContent);
				while (matcher.find()) {
					deletions.add(new Deletion(matcher.start(), matcher.end(), true));
				}
			}
		}

		// Called on both branches; when the content is not excluded the pair list is empty and no
		// index value is written.
		resourceTypeIndex.setValues(contentExcludedPaths);
		// Matches of different patterns may overlap or touch, so the raw list is compacted before
		// it is returned.
		return Deletion.compactDeletions(deletions);
	}

	/**
	 * Adds deletions for all methods in the C#-sources that are generated, i.e. named InitializeComponent.
	 */
	private static void filterGeneratedCsMethods(String textContent,
			List<Deletion> deletions) {
		// Parsing a file that has InitializeComponent methods costs a full scan and top-level
		// parse on every C# file read.
		List<IToken> tokens = ScannerUtils.getTokens(textContent, ELanguage.CS);

		List<ShallowEntity> entities;
		try {
			entities = ShallowParserFactory.createParser(ELanguage.CS).parseTopLevel(tokens);
		} catch (ShallowParserException e) {
			// ShallowParserException is treated as impossible here, so a failing parse surfaces as
			// an AssertionError, not a StorageException.
			throw new AssertionError("This can not happen, as CS has a shallow parser!", e);
		}

		List<ShallowEntity> csGeneratedMethods = ShallowEntityTraversalUtils.selectEntities(entities,
				RepositoryContentUpdaterFilteringSupport::isCsGeneratedMethod);
		for (ShallowEntity method : csGeneratedMethods) {
			int startOffset = method.getStartOffset();
			int endOffset = method.getEndOffset();

			// Entities whose end lies before their start are skipped instead of producing a
			// deletion with a negative length.
			if (endOffset < startOffset) {
				continue;
			}
			// The entity end offset is inclusive while the deletion end is exclusive, hence the
			// +1: a method at 10..49 becomes deletion 10 to 50.
			deletions.add(new Deletion(startOffset, endOffset + 1, true));
		}
	}

	/**
	 * Returns true if the entity is a generated C# method and should therefore be filtered.
	 */
	private static boolean isCsGeneratedMethod(ShallowEntity entity) {
		// Only methods are matched; a field or property with the same name is kept.
		if (entity.getType() != EShallowEntityType.METHOD) {
			return false;
		}

		return CS_GENERATED_METHOD_NAME.equals(entity.getName());
	}

	/**
	 * If a file matches any of the {@link #contentExcludePatterns} the files content is not used.
	 */
	private boolean isContentExcluded(String content) {
		// Matching is done on the file content, not on its path.
		return contentExcludePatterns.findsAnyIn(content);
	}
}
