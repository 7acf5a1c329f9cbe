package org.solmerio.lib.commons.graph;

/** Output formats of the Graphviz "dot" tool. */
public enum EGraphvizOutputFormat {

	/** PNG image. */
	PNG("png");

	/** The file extension, which is also the format name used by dot's "-T" option. */
	private final String fileExtension;

	/** Constructor. */
	EGraphvizOutputFormat(String fileExtension) {
		// The value follows "-T" directly, so it must be a format name that dot accepts.
		this.fileExtension = fileExtension;
	}

	/** Returns the file extension (also the name of the format for dot). */
	public String getFileExtension() {
		return fileExtension;
	}
}
