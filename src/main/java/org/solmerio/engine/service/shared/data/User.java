package org.solmerio.engine.service.shared.data;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Holder class for a user within the config service
 */
public class User implements Serializable {

	/** Version */
	private static final long serialVersionUID = 1L;

	/** Unique user name - dependent on authenticationTool. */
	private final String username;

	/** First name of user. */
	private final String firstName;

	/** Last name of user. */
	private final String lastName;

	/** E-Mail address of user (may be <code>null</code>). */
	private String emailAddress;

	/** Hash that is used for getting the avatar image. */
	private String gravatarHash = "dummy";

	/** Are we using gravatar? */
	private boolean useGravatar = false;

	/** List of aliases of user. */
	private List<String> aliases = new ArrayList<String>();

	/** Mechanism, this user was imported from. */
	private String authenticator;

	/** Names of user groups the user is in. */
	private Set<String> groupIds = new HashSet<String>();

	/** Additional details of the user, keyed by field name. */
	@XStreamOmitField
	private HashMap<String, String> additionalDetails = new HashMap<String, String>();

	/**
	 * Constructor.
	 * 
	 * @param username
	 *            must be non-null. The username is converted to lower case.
	 */
	public User(String username, String firstName, String lastName,
			String emailAddress, String authenticator) {
		// The username must be present because it is lowercased right away.
		CCSMAssert.isNotNull(username, "Username must not be null");
		// Lowercasing makes lookups by username case-insensitive, e.g. "JDoe" and "jdoe" end up as
		// the same user.
		this.username = username.toLowerCase();
		this.firstName = firstName;
		this.lastName = lastName;
		this.emailAddress = emailAddress;
		this.authenticator = authenticator;
	}

	/** First name of user. */
	public String getFirstName() {
		return firstName;
	}

	/** Last name of user. */
	public String getLastName() {
		return lastName;
	}

	/** E-Mail address of user. May be <code>null</code>. */
	public String getEmailAddress() {
		return emailAddress;
	}

	/** Sets the email address */
	public void setEmailAdress(String emailAdress) {
		this.emailAddress = emailAdress;
	}

	/** Returns the authenticator. */
	public String getAuthenticator() {
		return authenticator;
	}

	/** Sets the authenticator */
	public void setAuthenticator(String authenticator) {
		this.authenticator = authenticator;
	}

	/**
	 * Unique user name
	 */
	public String getUsername() {
		return username;
	}

	/** Returns the full name (first+last name) of this user */
	public String getFullName() {
		// Null names appear as the text "null", e.g. a missing last name gives "Ann null".
		return getFirstName() + " " + getLastName();
	}

	/** Returns a list of the aliases of this user. */
	public List<String> getAliases() {
		return aliases;
	}

	/** Sets the aliases of this user */
	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	/** Returns gravatar hash */
	public String getGravatarHash() {
		return gravatarHash;
	}

	/** Sets gravatar hash */
	public void setGravatarHash(String gravatarHash) {
		this.gravatarHash = gravatarHash;
	}

	/** returns whether this user uses gravatar */
	public boolean usesGravatar() {
		return useGravatar;
	}

	/** Sets whether the image should be loaded from Gravatar or not */
	public void setUsesGravatar(boolean useGravatar) {
		this.useGravatar = useGravatar;
	}

	/**
	 * Adds a group to this user.
	 */
	public void addGroup(UserGroup group) {
		// Groups are tracked by name only, so two groups with the same name count as one
		// membership.
		groupIds.add(group.getName());
	}

	/**
	 * Remove a group from this user.
	 */
	public void removeGroup(UserGroup group) {
		groupIds.remove(group.getName());
	}

	/**
	 * Returns the ids of user groups this user is in.
	 */
	public Set<String> getGroupIds() {
		return groupIds;
	}

	/** Sets the ids of the user groups this user is in */
	public void setGroupIds(Set<String> groupIds) {
		this.groupIds = groupIds;
	}

	@Override
	public String toString() {
		return username + " (" + firstName + " " + lastName + ")";
	}

	/** Retrieves a value of an additional field */
	public String getAdditionalField(String fieldName) {
		return getAdditionalDetailsMap().get(fieldName);
	}

	/** Set a value for an additional field */
	public void setAdditionalField(String key, String value) {
		getAdditionalDetailsMap().put(key, value);
	}

	/**
	 * Returns the map of additional details, creating it if missing.
	 */
	public HashMap<String, String> getAdditionalDetailsMap() {
		// The field is excluded from XStream serialization, so after deserialization it can be
		// null and is rebuilt here.
		if (additionalDetails == null) {
			additionalDetails = new HashMap<String, String>();
		}
		return additionalDetails;
	}

	/**
	 * Sets the additional details.
	 */
	public void setAdditionalDetailsMap(
			HashMap<String, String> additionalDetailsMap) {
		this.additionalDetails = additionalDetailsMap;
	}
}
