package com.melnevo.index.repository.git.gerrit.data;

import java.util.Map;

/**
 * POJO class for parsing the gerrit responses regarding changes
 */
public class ChangeInfo {
	public String id;
	public String project;
	public String branch;
	public String change_id;
	/**
	 * Keyed by revision id; callers can pick the latest revision by the largest _number.
	 */
	public Map<String, RevisionInfo> revisions;
}
