package com.melnevo.service.architecture;

/** This object stores 3 values: uniformPath, changeType and isRepositoryArchitecture */
public class ArchitectureChangeInfo {

	/** States for pending changes to an architecture */
	public enum EArchitecturePendingChangeType {

		/** Archiecture to add */
		ADD,

		/** Architecture to modify */
		MODIFY,

		/** Architecture to delete */
		DELETE,

		/** No pending change */
		NONE
	}

	/** Uniform path of the architecture. */
	String uniformPath;
	/** State of pending change. */
	EArchitecturePendingChangeType changeType;

	/**
	 * Flag that determines if the architecture comes from the repository.
	 * Architectures uploaded by external uploads are not repository
	 * architectures.
	 */
	boolean isRepositoryArchitecture;

	/** Constructor */
	public ArchitectureChangeInfo(String uniformPath, EArchitecturePendingChangeType changeType,
			boolean isRepositoryArchitecture) {
		this.uniformPath = uniformPath;
		this.changeType = changeType;
		this.isRepositoryArchitecture = isRepositoryArchitecture;
	}

	/** Getter for uniform path */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Getter for change type */
	public EArchitecturePendingChangeType getChangeType() {
		return changeType;
	}

	@Override
	public String toString() {
		// Throws if changeType is null.
		return uniformPath + ": " + changeType.name();
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof ArchitectureChangeInfo) {
			ArchitectureChangeInfo otherChangeInfo = (ArchitectureChangeInfo) other;
			// Equality ignores isRepositoryArchitecture, so a repository and an uploaded change
			// for the same path and type count as duplicates. A null uniformPath throws here.
			return uniformPath.equals(otherChangeInfo.uniformPath) && changeType.equals(otherChangeInfo.changeType);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only the two fields compared in equals, so equal objects always get equal hashes. A
		// null field throws NullPointerException.
		return uniformPath.hashCode() + changeType.hashCode();
	}
}
