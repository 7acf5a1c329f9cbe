// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.model.group;

/** Stand-in for the Crowd REST client's Group: a named group of the directory. */
public class Group {

	/** The group name. */
	private final String name;

	/** Creates a group. */
	public Group(String name) {
		this.name = name;
	}

	/** Returns the group name. */
	public String getName() {
		return name;
	}
}
