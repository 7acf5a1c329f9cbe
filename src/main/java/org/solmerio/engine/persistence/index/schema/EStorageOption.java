package org.solmerio.engine.persistence.index.schema;

/**
 * Options of a store in the {@link IndexSchema}.
 */
public enum EStorageOption {

	/** Values are compressed. */
	COMPRESSED,

	/** Values are kept per commit of a branch (see the branched stores). */
	BRANCHED,

	/** Values are kept per timestamp, without branches. */
	HISTORIZED,

	/** The store is not rolled back. */
	NO_ROLLBACK,

	/** The store is part of backups and survives a re-analysis. */
	BACKUP,

	/** Each commit works on its own data, no data is inherited from parents. */
	COMMIT_ISOLATED
}
