package eu.galriro.solmerio.engine.testgap.melnevo;

import java.io.Serializable;

import org.solmerio.lib.commons.region.LineBasedRegion;

/** The lines (inclusive region) of a file, given by its uniform path, where a method is defined. */
public class SourceLocation implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** The lines. */
	private final LineBasedRegion region;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** Constructor. */
	public SourceLocation(LineBasedRegion region, String uniformPath) {
		// Neither argument is checked, so either may be null and the getters then return null.
		this.region = region;
		this.uniformPath = uniformPath;
	}

	/** Returns the lines. */
	public LineBasedRegion getRegion() {
		return region;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}
}
