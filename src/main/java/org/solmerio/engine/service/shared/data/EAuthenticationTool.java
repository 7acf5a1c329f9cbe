package org.solmerio.engine.service.shared.data;

/**
 * The source of an account.
 */
public enum EAuthenticationTool {

	/** Accounts internal to Melnevo */
	MELNEVO("Melnevo", false),
	/** Accounts imported from Atlassian Crowd */
	CROWD("Crowd"),
	/** Accounts imported from an LDAP directory */
	LDAP("LDAP"),
	/** Accounts imported from GitHub */
	GITHUB("GitHub");

	private String displayName;
	private boolean isExternal;

	/** constructor */
	private EAuthenticationTool(String displayName) {
		// Every tool built through this constructor counts as external; only MELNEVO passes
		// false explicitly.
		this(displayName, true);
	}

	/** constructor */
	private EAuthenticationTool(String displayName, boolean isExternal) {
		this.displayName = displayName;
		this.isExternal = isExternal;
	}

	/**
	 * Returns the human-readable name of the authentication tool
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns true if the accounts are managed by a tool other than Melnevo.
	 */
	public boolean isExternal() {
		return isExternal;
	}

	@Override
	public String toString() {
		// The display name, not the constant name, is what string conversion yields, so parsing
		// with valueOf on this text fails for GitHub.
		return getDisplayName();
	}

}
