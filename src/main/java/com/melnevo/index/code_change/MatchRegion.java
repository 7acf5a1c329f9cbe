package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Objects;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/** A region of the source code or in other words a part of a file. */
public class MatchRegion extends ChangeRegion {

	/**
	 * Regions are serialized; content, match and the persistence flags are transient and are lost
	 * after loading.
	 */
	private static final long serialVersionUID = 1L;

	/** Special ID assigned to the entire file region. */
	protected static final String ENTIRE_FILE_ID = "entire file";

	/** The path in Melnevo coordinates of the file */
	private final String uniformPath;

	/** The path in VCS Version coordinates of the file */
	private final String originPath;

	/** The language of the file */
	private final ELanguage language;

	/** An ID for distinguishing this region from other regions with the same name */
	protected String id;

	/** MD5 hash of the contents of this region. */
	protected String contentHash;

	/** The corresponding match to this region in another version of the file. */
	protected transient MatchRegion match;

	/** The contents of this region. */
	protected transient MatchRegionContent content;

	/** whether this region was created by a constructor rather than loaded from an article store */
	private transient boolean wasNotLoadedFromStore = false;

	/** whether this region should be saved during the matching to allow refactoring detection later */
	private transient boolean needsToBeSavedForRefactoringDetection = false;

	/**
	 * Filter deletions taken from the token element info at construction.
	 */
	private final UnmodifiableList<Deletion> filterDeletions;

	/**
	 * Makes an already matched region count as persistable in shouldBePersisted.
	 */
	public void setNeedsToBeSavedForRefactoringDetection(boolean setting) {
		needsToBeSavedForRefactoringDetection = setting;
	}

	/**
	 * Only regions built by a constructor set wasNotLoadedFromStore; deserialized ones keep it
	 * false because the field is transient.
	 */
	protected MatchRegion(
			int start,
			int end,
			long lastChangeTimestamp,
			TokenElementInfo info,
			String originPath) {
		super(start, end, lastChangeTimestamp);
		this.uniformPath = info.getUniformPath();
		this.originPath = originPath;
		this.language = info.getLanguage();
		this.filterDeletions = info.getFilterDeletions();
		wasNotLoadedFromStore = true;
	}

	public UnmodifiableList<Deletion> getFilterDeletions() {
		return filterDeletions;
	}

	/** Constructor for creating a MatchRegion that represents a complete file. */
	public MatchRegion(long lastChangeTimestamp, TokenElementInfo info, String originPath) {
		// End offset is inclusive: a text of 10 characters gives the region 0 to 9. An empty text
		// gives end -1.
		this(0, info.getText().length() - 1, lastChangeTimestamp, info, originPath);
		id = ENTIRE_FILE_ID;
		content = new MatchRegionContent(info.getTokens(), info.getLanguage());
		contentHash = content.calculateContentHash();
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the simple name of this region. */
	public String getSimpleName() {
		return ENTIRE_FILE_ID;
	}

	/** Returns the name of the parent of this region. */
	public String getParentName() {
		return ENTIRE_FILE_ID;
	}

	/** Returns the qualified name for this match region. */
	public String getQualifiedName() {
		// The id keeps regions with the same name apart; for a whole file it is "entire file".
		return uniformPath + UniformPathUtils.SEPARATOR + id;
	}

	/** Returns the qualified name for this match region regarding the VCS link */
	public String getOriginQualifiedName() {
		// Asserts because originPath may be null; check hasOriginInformation first.
		CCSMAssert.isNotNull(originPath);

		return originPath + UniformPathUtils.SEPARATOR + id;
	}

	public boolean hasOriginInformation() {
		return originPath != null;
	}

	/** Returns whether the region is already matched. */
	public boolean isMatched() {
		return match != null;
	}

	/** Matches the two regions with each other. */
	public void match(MatchRegion other) {
		// Matching is one-to-one and symmetric; rematching a region fails the assertion.
		CCSMAssert.isTrue(!isMatched() && !other.isMatched(), "Both regions must be unmatched!");
		this.match = other;
		other.match = this;
	}

	/** Returns the content hash of this region. */
	public String getContentHash() {
		return contentHash;
	}

	/** Returns whether this region has content. */
	public boolean hasContent() {
		return content != null;
	}

	/** Returns the content of this region or null. */
	public MatchRegionContent getContent() {
		return content;
	}

	/** Adds the content to this region. */
	public void setContent(MatchRegionContent content) {
		// Content can be set only once, for example on a region loaded from a store.
		CCSMAssert.isTrue(this.content == null, "May not use this to replace existing content!");
		this.content = content;
	}

	/** Returns the last change timestamp of the matched region. */
	public long getLastChangeTimestampOfMatch() {
		// Valid only for matched regions.
		CCSMAssert.isNotNull(match);
		return match.getLastChangeTimestamp();
	}

	/** Returns the match or null. */
	public MatchRegion getMatch() {
		return match;
	}

	/** Returns whether this region has moved from its match. */
	public boolean hasMoved() {
		if (!isMatched()) {
			// should always be reported as moved
			return true;
		}
		// Offsets, file or origin path differing from the match all count as a move.
		return getEnd() != match.getEnd() || getStart() != match.getStart() ||
		// the file section got moved to another file or its origin got changed
		!Objects.equals(uniformPath, match.uniformPath) || !Objects.equals(originPath, match.originPath);
	}

	/** Returns info whether this region should be persisted in an article store. */
	public boolean shouldBePersisted() {
		// Persisted only if created in this run, with content, and either unmatched or marked for
		// refactoring detection; regions loaded from a store are never written again.
		if (hasContent() && this.wasNotLoadedFromStore)
			return (!this.isMatched() || needsToBeSavedForRefactoringDetection);
		else {
			return false;
		}
	}

	/** Gets the language of this file */
	public ELanguage getLanguage() {
		return language;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Kept consistent with equals: path, id and content hash; offsets and match do not take
		// part.
		return Objects.hash(uniformPath, id, contentHash);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MatchRegion)) {
			return false;
		}
		MatchRegion other = (MatchRegion) obj;
		return Objects.equals(uniformPath, other.uniformPath) && Objects.equals(id, other.id)
				&& Objects.equals(contentHash, other.contentHash);
	}
}
