/*
 * Keeps one process-wide set of blacklist observers and sends each add or remove event to every
 * registered observer. The project, finding id, logger and both project and global storage systems
 * are passed through unchanged. Observers must be registered before an event to receive it.
 * Because the set is a HashSet, the order in which observers are called is not defined.
 */
package com.melnevo.index.blacklisting;

import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.logging.ILogger;

public enum FindingBlacklistObserverRegistry {

    /**
     * The single enum constant makes every caller share one observer set.
     */
    INSTANCE;

    /**
     * Membership follows the observers' equals and hashCode, so an equal observer is stored only
     * once.
     */
    private final Set<IFindingBlacklistObserver> observers = new HashSet<>();

    public void registerObserver(IFindingBlacklistObserver observer) {
        // Registering an observer that is already present returns false from add and leaves the
        // set unchanged, so it is still notified only once per event.
        observers.add(observer);
    }

    public void notifyAllObserversFindingAddedToBlacklist(String project, String findingId,
                                                          FindingBlacklistInfo blacklistInfo, ILogger logger,
                                                          SchemaAwareStorageSystem projectStorageSystem,
                                                          SchemaAwareStorageSystem globalStorageSystem) {
        // An exception thrown by one observer propagates out of forEach, and observers not yet
        // reached are then skipped.
        observers.forEach(
                observer -> observer.onFindingAddedToBlacklist(project, findingId, blacklistInfo, logger, projectStorageSystem,
                        globalStorageSystem));
    }

    /**
     * Removal events carry no FindingBlacklistInfo, only the project and the finding id.
     */
    public void notifyAllObserversFindingRemovedFromBlacklist(String project, String findingId,
                                                              ILogger logger,
                                                              SchemaAwareStorageSystem projectStorageSystem,
                                                              SchemaAwareStorageSystem globalStorageSystem) {
        observers.forEach(
                observer -> observer.onFindingRemovedFromBlacklist(project, findingId, logger, projectStorageSystem,
                        globalStorageSystem));
    }
}
