package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Observers get both storage systems and a logger, so they can update further indexes in reaction
 * to a blacklist change without holding their own references.
 */
public interface IFindingBlacklistObserver {

    /**
     * Called after blacklist entry has been added to the blacklist
     */
    void onFindingAddedToBlacklist(String project, String findingId, FindingBlacklistInfo blacklistInfo, ILogger logger,
                                   SchemaAwareStorageSystem projectStorageSystem,
                                   SchemaAwareStorageSystem globalStorageSystem);

    /**
     * Called after blacklist entry has been removed from the blacklist
     */
    void onFindingRemovedFromBlacklist(String project, String findingId, ILogger logger,
                                       SchemaAwareStorageSystem projectStorageSystem,
                                       SchemaAwareStorageSystem globalStorageSystem);
}
