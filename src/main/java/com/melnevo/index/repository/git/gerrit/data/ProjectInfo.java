package com.melnevo.index.repository.git.gerrit.data;

/**
 * POJO class for parsing the gerrit responses regarding projects
 */
public class ProjectInfo {

	/** The URL-encoded project name. */
	public String id;
}
