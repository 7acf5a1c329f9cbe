// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.model.user;

/** Stand-in for the Crowd REST client's User: a user record of the directory. */
public class User {

	/** The user (login) name. */
	private final String name;

	/** The first name. */
	private final String firstName;

	/** The last name. */
	private final String lastName;

	/** The e-mail address. */
	private final String emailAddress;

	/** The id of the user in the directory. */
	private final String externalId;

	/** Creates a user record. */
	public User(String name, String firstName, String lastName, String emailAddress, String externalId) {
		this.name = name;
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.externalId = externalId;
	}

	/** Returns the user name. */
	public String getName() {
		return name;
	}

	/** Returns the first name. */
	public String getFirstName() {
		return firstName;
	}

	/** Returns the last name. */
	public String getLastName() {
		return lastName;
	}

	/** Returns the e-mail address. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** Returns the id of the user in the directory. */
	public String getExternalId() {
		return externalId;
	}
}
