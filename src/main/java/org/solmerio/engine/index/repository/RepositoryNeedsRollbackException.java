package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Exception that a repository needs to be rolled back.
 */
public class RepositoryNeedsRollbackException extends RepositoryException {

    /** Version for serialization. */
    private static final long serialVersionUID = 1L;

    /**
     * Mapping of branches to the timestamps the repository needs to be rolled
     * back to.
     */
    private final Map<String, Long> rollbackTo;

    /** Constructor. */
    public RepositoryNeedsRollbackException(String message,
            Map<String, Long> rollbackTo) {
        super(message);
        // The map is kept as given, not copied.
        this.rollbackTo = rollbackTo;
    }

    /**
     * Returns the rollback data as a list of {@link CommitDescriptor}s to be
     * used as scheduling hints. Note that the resulting commits do not
     * necessarily exist in the repository, but only point in time it needs to
     * be rolled back to.
     */
    public List<CommitDescriptor> getRollbackToAsSchedulingHints() {
        // One hint per branch, using the rollback timestamp of that branch; the ordering follows
        // the map's entry set.
        return CollectionUtils.map(rollbackTo.entrySet(),
                entry -> new CommitDescriptor(entry.getKey(), entry.getValue()));
    }
}
