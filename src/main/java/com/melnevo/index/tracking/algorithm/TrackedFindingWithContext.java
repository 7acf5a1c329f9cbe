package com.melnevo.index.tracking.algorithm;

import com.melnevo.index.tracking.FindingDeltaUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.TrackedFinding;

/** A finding with a text region location together with the units of its element it covers. */
public class TrackedFindingWithContext {

	/** The finding. */
	private final TrackedFinding finding;

	/** The element of the finding. */
	private final TrackedElement element;

	/** Index of the first unit covered. */
	private final int contentStartUnitIndex;

	/** Number of units covered (at least 1). */
	private final int contentLength;

	/** Constructor. */
	public TrackedFindingWithContext(TrackedFinding finding, TrackedElement element) {
		this.finding = finding;
		this.element = element;
		// The cast requires a TextRegionLocation; any other location type throws
		// ClassCastException here.
		TextRegionLocation location = (TextRegionLocation) finding.getLocation();
		int lastIndex = element.getUnits().size() - 1;
		contentStartUnitIndex = Math.max(0, Math.min(lastIndex, location.getRawStartLine() - 1));
		int endIndex = Math.max(contentStartUnitIndex, Math.min(lastIndex, location.getRawEndLine() - 1));
		contentLength = endIndex - contentStartUnitIndex + 1;
	}

	/** Returns the finding. */
	public TrackedFinding getFinding() {
		return finding;
	}

	/** Returns the element of the finding. */
	public TrackedElement getElement() {
		return element;
	}

	/** Returns the uniform path of the element. */
	public String getUniformPath() {
		return element.getUniformPath();
	}

	/** Returns the index of the first unit covered. */
	public int getContentStartUnitIndex() {
		return contentStartUnitIndex;
	}

	/** Returns the number of units covered. */
	public int getContentLength() {
		return contentLength;
	}

	/** Returns the units covered by the finding. */
	public List<TrackedUnit> getContent() {
		// A subList view of the element's units, not a copy.
		return element.getUnits().subList(contentStartUnitIndex, contentStartUnitIndex + contentLength);
	}

	/** Returns the normalized message of the finding. */
	public String getNormalizedMessage() {
		return FindingDeltaUtils.getNormalizedFindingMessage(finding);
	}
}
