package com.melnevo.index.upload.cppcheck.data;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

/**
 * An error element of a Cppcheck XML report. The first location is the primary one, the others
 * are secondary locations.
 */
@XStreamAlias("error")
public class CppcheckError {

	/** The id of the rule. */
	@XStreamAsAttribute
	private String id;

	/** The message (attribute "msg"). */
	@XStreamAsAttribute
	@XStreamAlias("msg")
	private String message;

	/** All locations, primary first. */
	@XStreamImplicit(itemFieldName = "location")
	private List<CppcheckLocation> locations;

	/** The symbol names some errors list (mapped so that reading does not fail; not used). */
	@XStreamImplicit(itemFieldName = "symbol")
	private List<String> symbols;

	/** Returns the id of the rule. */
	public String getId() {
		return id;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the primary location or null if the error has no location. */
	public CppcheckLocation getPrimaryLocation() {
		// Handles both a null list (no location elements read) and an empty one.
		if (locations == null || locations.isEmpty()) {
			return null;
		}
		return locations.get(0);
	}

	/** Returns the secondary locations (all but the first). */
	public List<CppcheckLocation> getSecondaryLocations() {
		if (locations == null || locations.size() < 2) {
			// Always returns a new list, also when there are no secondary locations, so callers
			// may change it without affecting the error.
			return new ArrayList<>();
		}
		return new ArrayList<>(locations.subList(1, locations.size()));
	}
}
