package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A JavaScript source map (version 3) as read from its JSON form, plus its decoded mappings (one list of segments
 * per generated line).
 */
public class JavaScriptSourceMap implements Serializable {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Name of the generated file. */
	private String file;

	/** Names of the original files. */
	private List<String> sources = new ArrayList<>();

	/** The Base64 VLQ encoded mappings. */
	private String mappings = "";

	/** The decoded mappings, set after reading. */
	private List<List<Base64DecodedSegment>> decodedMapping = new ArrayList<>();

	/** Returns the name of the generated file. */
	public String getFile() {
		// This is null until set; sources and mappings start as an empty list and an empty string.
		return file;
	}

	/** Returns the names of the original files. */
	public List<String> getSources() {
		return sources;
	}

	/** Returns the encoded mappings. */
	public String getMappings() {
		return mappings;
	}

	/** Returns the decoded mappings (one list of segments per generated line). */
	public List<List<Base64DecodedSegment>> getDecodedMapping() {
		// This returns the stored list itself, so changes by callers are seen by every holder of
		// this map.
		return decodedMapping;
	}

	/** Sets the decoded mappings. */
	public void setDecodedMapping(List<List<Base64DecodedSegment>> decodedMapping) {
		this.decodedMapping = decodedMapping;
	}
}
