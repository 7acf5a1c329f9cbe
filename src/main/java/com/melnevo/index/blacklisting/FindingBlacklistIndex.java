/*
 * Declares a project-level index that stores FindingBlacklistInfo values under the
 * finding-blacklist name, with backup and no-rollback storage options. All storage behaviour is
 * inherited from LastChangeTrackingValueIndexBase, which receives the store through the
 * constructor.
 */
package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.LastChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/**
 * An index which stores {@link FindingBlacklistInfo}s for blacklisted findings.
 */
@AIndex(name = "finding-blacklist", options = {EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK})
public class FindingBlacklistIndex extends LastChangeTrackingValueIndexBase<FindingBlacklistInfo> implements IProjectIndex {

	// Holds the same literal as the AIndex annotation's name, so changing one without the other
	// makes them disagree.
	public static final String INDEX_NAME = "finding-blacklist";

	public FindingBlacklistIndex(IStore store) {
		super(store);
	}
}
