package org.solmerio.engine.index.shared;

/** The kind of change of a file in a repository commit. */
public enum ERepositoryChangeType {

	/** The file was added. */
	ADD,

	/** The file was edited. */
	EDIT,

	/** The file was deleted. */
	DELETE,

	/** The origin (copy/move source) of the file changed. */
	ORIGIN_CHANGE
}
