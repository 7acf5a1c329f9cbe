package com.melnevo.index.upload.cppcheck.data;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/** A location element of a Cppcheck XML report. */
@XStreamAlias("location")
public class CppcheckLocation {

	/** The file path as written by Cppcheck. */
	@XStreamAsAttribute
	private String file;

	/** The 1-based line. */
	@XStreamAsAttribute
	private int line;

	/** Returns the file path as written by Cppcheck. */
	public String getFile() {
		return file;
	}

	/** Returns the 1-based line. */
	public int getLine() {
		// The field is an int, so a missing attribute reads as 0.
		return line;
	}
}
