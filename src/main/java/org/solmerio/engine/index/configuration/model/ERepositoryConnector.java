package org.solmerio.engine.index.configuration.model;

/** This enum lists the supported VCS. */
public enum ERepositoryConnector {

	/** Team Foundation Server (TFS). */
	TFS("TFS"),

	/** Git Repo. */
	GIT_REPO("Repo for Git"),

	/** Generic file system. */
	FILE_SYSTEM("File System"),

	/** Git. */
	GIT("Git"),

	/** Gerrit. */
	GERRIT("Gerrit"),

	/** Subversion. */
	SVN("Subversion"),

	/** Artifactory */
	ARTIFACTORY("Artifactory");

	/** The human-readable name of the tool. */
	private final String readableName;

	/** Constructor. */
	private ERepositoryConnector(String readableName) {
		// The readable name is for display only; lookups by valueOf still need the constant name,
		// such as GIT_REPO.
		this.readableName = readableName;
	}

	/** Gets the human-readable name of the tool. */
	public String getReadableName() {
		return readableName;
	}

}
