package com.melnevo.index.simulink.tracing;

import com.melnevo.index.simulink.content.SimulinkModelInfoIndex;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.text.comments.utils.CommentUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/** Maps line numbers from converted MATLAB source files to target paths from the model. */
public class SimulinkSourceFileMapper {

	/**
	 * Regex to extract the target path from a code link. We accept an opening single quote followed by either
	 * 1. a normal path beginning without < (e.g. project/path), or
	 * 2. a abbreviated path like <ABR>/path, where ABR is sequence of any of the characters in the
	 *    CODE_LINK_ELEMENT_REGEX, which must be resolved to the full path
	 * Thereafter, one or several chunks of one "/" or ":" that are respectively following by an allowed character
	 * sequence are accepted. Last, we accept just a closing single quote to finish the path.
	 */
	private static final String CODE_LINK_ELEMENT_REGEX = "[ A-Za-z0-9_-]+";
	public static final Pattern CODE_LINK_PATTERN = Pattern
			.compile("'((<" + CODE_LINK_ELEMENT_REGEX + ">|" + CODE_LINK_ELEMENT_REGEX + ")([/:]" + CODE_LINK_ELEMENT_REGEX + ")+)'");
	private static final Set<String> IF_SUBTYPES = CollectionUtils.asHashSet("if", "else", "else if");
	private final List<TracingBeacon> beacons = new ArrayList<>();

	/**
	 * Creates the mapper by collecting tracing beacons from the code-link comments of the given source element.
	 *
	 * @throws StorageException if there an error communicating with the storage
	 */
	public SimulinkSourceFileMapper(TokenElementInfo sourceElement,
									Pair<String, String> modelNameAndPath,
									SimulinkModelInfoIndex modelInfoIndex,
									TracelinkAbbreviationIndex tracelinkAbbreviationIndex,
									ILogger logger) throws StorageException {
		String uniformPath = modelNameAndPath.getSecond();
		ElementLocation baseLocation = new ElementLocation(uniformPath, uniformPath);
		// Catch-all beacon mapping every line to the model itself. It sits at index 0 and
		// guarantees that resolveLocationsForLine finds a match for any non-negative line.
		beacons.add(new TracingBeacon(0, Integer.MAX_VALUE, Collections.singletonList(baseLocation)));
		List<ShallowEntity> entities = sourceElement.getShallowEntities();
		for (IToken comment : CommentUtils.getCommentTokens(sourceElement.getTokens())) {
			List<String> targetIds = extractTargetIds(comment.getText(), modelNameAndPath.getFirst(), tracelinkAbbreviationIndex, logger);
			if (targetIds.isEmpty()) {
				continue;
			}
			List<ElementLocation> targetLocations = CollectionUtils.mapWithException(targetIds,
					targetId -> resolveElementLocation(targetId, baseLocation, modelInfoIndex));
			// The code link applies from the line after the comment onwards, up to the end of the
			// enclosing entity, or to the end of the file if no entity encloses that line.
			int startLine = comment.getLineNumber() + 1;
			int endLine = Integer.MAX_VALUE;
			Optional<ShallowEntity> scopeEntity = ShallowEntityTraversalUtils
					.findEntityForLine(comment.getLineNumber() + 1, entities);
			if (scopeEntity.isPresent()) {
				endLine = scopeEntity.get().getEndLine();
				// When the comment opens an if/else block, the range is widened to the whole
				// statement. That way both tokenizer attributions yield the same range.
				if (isFirstCommentInIfStatement(comment, scopeEntity.get())) {
					startLine = scopeEntity.get().getStartLine();
				}
			}

			this.beacons.add(new TracingBeacon(startLine, endLine, targetLocations));
		}
	}

	/**
	 * For comments in if statement blocks, CCSMTokenizers may either assign the comment to the if statement or
	 * to the inner block. The first case happens in the simple case where the comment is directly followed by the
	 * first statement in the if block. The second case happens when there is at least one empty line between comment
	 * and block. This behavior is apparently not aligned between Matlab and JavaScript/TypeScript, but we want to
	 * handle both cases equally.
	 */
	private static boolean isFirstCommentInIfStatement(IToken comment, ShallowEntity entity) {
		if (entity.getType() != EShallowEntityType.STATEMENT || !IF_SUBTYPES.contains(entity.getSubtype())) {
			return false;
		}
		if (entity.hasChildren()) {
			List<IToken> ownStartTokens = entity.ownStartTokens();
			// The comment counts as first in the block when it sits on the line right after the
			// header tokens, e.g. header ending on line 10 and comment on line 11.
			return !ownStartTokens.isEmpty() && CollectionUtils.getLast(ownStartTokens).getLineNumber() + 1 == comment.getLineNumber();
		}
		// For a childless entity, the comment must end exactly one line before the entity's end
		// line.
		return comment.getLineNumber() + StringUtils.countLines(comment.getText()) == entity.getEndLine();
	}

	/**
	 * Looks up actual block names for the given code-link target id and produces a corresponding {@link ElementLocation}.
	 * For root blocks, we need to use the block ID from {@link SimulinkModelInfoIndex}. This is because characters in
	 * the block name can be escaped making it unusable as a stable identifier for root blocks.
	 */
	public static ElementLocation resolveElementLocation(String targetElementId, ElementLocation baseLocation, SimulinkModelInfoIndex modelInfoIndex) throws StorageException {
		// Strips one trailing segment per iteration until exactly one block matches. If no prefix
		// containing a separator matches uniquely, the whole model location is used.
		while (targetElementId.contains(UniformPathUtils.SEPARATOR)) {
			List<String> found = modelInfoIndex.getUniformPathsForBlockId(targetElementId);
			if (found.size() == 1) {
				return new QualifiedNameLocation(targetElementId, baseLocation.getLocation(), baseLocation.getUniformPath());
			}
			targetElementId = UniformPathUtils.getParentPath(targetElementId);
		}
		return baseLocation;
	}

	/**
	 * Searches for code link matches in the comment and extracts relevant data
	 */
	private static List<String> extractTargetIds(String commentText, String modelName, TracelinkAbbreviationIndex tracelinkAbbreviationIndex, ILogger logger) throws StorageException {
		List<String> resolvedLinks = new ArrayList<>();
		Matcher matcher = CODE_LINK_PATTERN.matcher(commentText);
		while (matcher.find()) {
			Optional<String> codeLink = resolveCodeLink(matcher.group(1), modelName, tracelinkAbbreviationIndex);
			if (codeLink.isPresent()) {
				resolvedLinks.add(codeLink.get());
			} else {
				// Unresolvable abbreviations are skipped with a warning rather than failing. A
				// comment whose links all fail yields no beacon.
				logger.warn("Encountered abbreviated path " + matcher.group(1) + " for model " + modelName
						+ ", which can not be resolved using the abbreviation index.");
			}
		}
		return resolvedLinks;
	}

	/**
	 * Resolves the abbreviated code link to it's full path, e.g., internally represented as <TM>/path/to/class
	 * by going to the abbreviation index and getting the full path '/full/path/to/' which results in:
	 * '/full/path/to/class'. We use this normalized representation of code links as an intermediate step, as if
	 * there was no abbreviated link to begin with.
	 */
	public static Optional<String> resolveCodeLink(String codeLink, String modelName,
			TracelinkAbbreviationIndex tracelinkAbbreviationIndex) throws StorageException {
		// Normalizes first so that 'proj:file' and 'proj/file' split the same way. For example
		// 'a/b:c' becomes 'a/b/c', while 'a:b/c' is left unchanged.
		String normalizedLink = replaceLastColonWithSlash(codeLink);
		String firstPart = UniformPathUtils.extractProject(normalizedLink);
		// Only links whose first segment is in angle brackets are abbreviations. Any other link is
		// returned unresolved.
		if (!firstPart.startsWith("<")) {
			return Optional.of(normalizedLink);
		}

		//Strip brackets to get abbreviation
		String abbreviation = firstPart.substring(1, firstPart.length() - 1);
		return tracelinkAbbreviationIndex.replaceAbbreviation(normalizedLink, modelName, abbreviation);
	}

	/**
	 * As we use the uniform path as a combination of the former project and file path, most code links
	 * naturally follow this format using a single slash. But some of them use a colon instead which we replace
	 * here with a forward slash to ensure consistency for processing later.
	 */
	private static String replaceLastColonWithSlash(String codeLink) {
		int colonIndex = codeLink.lastIndexOf(':');
		int slashIndex = codeLink.lastIndexOf('/');
		// Also covers the case with neither character, where both indices are -1.
		if (slashIndex >= colonIndex) {
			// Either no colon occurs or it is already normalized using a slash
			return codeLink;
		}
		return codeLink.substring(0, colonIndex) + "/" + codeLink.substring(colonIndex + 1);
	}

	/**
	 * Resolves the element locations for the given line number
	 */
	public List<ElementLocation> resolveLocationsForLine(int line) {
		CCSMAssert.isFalse(beacons.isEmpty(), "Beacons may not be empty at this point.");
		// A probe with the queried line as start is searched. On a miss the insertion point is
		// reduced by one, giving the last beacon starting before the line. On a hit the match is
		// used as is. Beacons are added in comment order, so this relies on their start lines
		// being ascending.
		int index = Collections.binarySearch(beacons, new TracingBeacon(line, 0, null));
		if (index < 0) {
			index = -index - 1;
			index = Math.max(0, index - 1);
		}
		// Walks back to the nearest earlier beacon whose range covers the line. This always
		// terminates because the base beacon at index 0 spans 0 to Integer.MAX_VALUE.
		while (!beacons.get(index).containsLine(line)) {
			--index;
		}
		return beacons.get(index).targetLocations;
	}

	/**
	 * Class to store relevant information and map comments to actual lines of code.
	 */
	private static class TracingBeacon implements Comparable<TracingBeacon> {
		/** Inclusive start line from which the target locations are valid */
		private final int startLine;

		/** Inclusive end line up until which the target locations are valid */
		private final int endLine;

		/** List of target locations for the mapping */
		private final List<ElementLocation> targetLocations;

		public TracingBeacon(int startLine, int endLine, List<ElementLocation> targetLocations) {
			super();
			this.startLine = startLine;
			this.endLine = endLine;
			this.targetLocations = targetLocations;
		}

		/**
		 * Orders beacons by start line only, as required by the binary search. End lines are
		 * ignored.
		 */
		@Override
		public int compareTo(TracingBeacon other) {
			return Integer.compare(startLine, other.startLine);
		}

		/** Returns whether the given line is contained in the beacon range */
		public boolean containsLine(int line) {
			return startLine <= line && line <= endLine;
		}
	}

}
