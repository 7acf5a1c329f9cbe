package com.melnevo.index.architecture.external;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An upload of architectures (added/changed and deleted ones) by a user,
 * stored as an artificial commit.
 */
public class ArchitectureUploadInfo implements Serializable {

	/**
	 * Instances are serialized, so any change to the fields must stay readable for data stored
	 * under this version.
	 */
	private static final long serialVersionUID = 1L;

	/** The uploading user. */
	private final String username;

	/** The commit message. */
	private final String message;

	/** The uniform paths of the uploaded architectures. */
	private final ArrayList<String> uniformPaths;

	/** The contents of the uploaded architectures (parallel to the paths). */
	private final ArrayList<String> architectures;

	/** The uniform paths of the deleted architectures. */
	private final ArrayList<String> deletedArchitectures;

	/** Constructor. */
	public ArchitectureUploadInfo(String username, String message, List<String> uniformPaths,
			List<String> architectures, List<String> deletedArchitectures) {
		this.username = username;
		this.message = message;
		// The lists are copied into ArrayList fields, so later changes by the caller do not reach
		// this object and the fields stay Serializable whatever list type was passed in.
		this.uniformPaths = new ArrayList<>(uniformPaths);
		this.architectures = new ArrayList<>(architectures);
		this.deletedArchitectures = new ArrayList<>(deletedArchitectures);
	}

	/** Returns the uploading user. */
	public String getUsername() {
		return username;
	}

	/** Returns the commit message. */
	public String getMessage() {
		return message;
	}

	/** Returns the uniform paths of the uploaded architectures. */
	public List<String> getUniformPaths() {
		return uniformPaths;
	}

	/** Returns the contents of the uploaded architectures (parallel to {@link #getUniformPaths()}). */
	public List<String> getArchitectures() {
		// Entry i is the content of the path at entry i of getUniformPaths(), so both lists must
		// keep the same length and order.
		return architectures;
	}

	/** Returns the uniform paths of the deleted architectures. */
	public List<String> getDeletedArchitectures() {
		return deletedArchitectures;
	}
}
