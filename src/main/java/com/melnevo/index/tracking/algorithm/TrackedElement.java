package com.melnevo.index.tracking.algorithm;

import java.util.List;

/** An element (file) whose findings are tracked, split into units, with its peer in the other revision. */
public class TrackedElement {

	/** The uniform path. */
	private final String uniformPath;

	/** The content units. */
	private final List<TrackedUnit> units;

	/** The corresponding element of the other revision (or null). */
	private TrackedElement peerElement;

	/** Constructor. */
	public TrackedElement(String uniformPath, List<TrackedUnit> units) {
		this.uniformPath = uniformPath;
		this.units = units;
	}

	/** Returns the uniform path. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the content units. */
	public List<TrackedUnit> getUnits() {
		return units;
	}

	/** Returns the corresponding element of the other revision (or null). */
	public TrackedElement getPeerElement() {
		return peerElement;
	}

	/** Links this element and the given one as peers of each other. */
	public void setPeerElement(TrackedElement peerElement) {
		// The link is set in both directions, so calling this on either element is enough. The
		// argument must not be null, because the back link dereferences it.
		this.peerElement = peerElement;
		peerElement.peerElement = this;
	}
}
