package com.melnevo.index.precommit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;

/** This class represents data collected to perform a pre-commit status check. */
public class PreCommitUploadData implements Serializable {

    /** Serial version UID. */
    private static final long serialVersionUID = 1L;

    /** builds upon the given commit. */
    private final CommitDescriptor parent;

    /** Path -> Content. */
    private final HashMap<String, String> uniformPathToContentMap;

    /** A list of paths that were deleted */
    private final ArrayList<String> deletedUniformPaths;

    /**
     * Create a new instance from maps similar to {@link #getUniformPathToContentMap()} and {@link #getDeletedUniformPaths()}.
     */
    PreCommitUploadData(CommitDescriptor parent, Map<String, String> uniformPathToContentMap,
                        List<String> deletedUniformPaths) {
        // The parent may be null; getParent wraps it in an Optional.
        this.parent = parent;
        // Both collections are copied, so the caller can change its own map and list afterwards.
        this.uniformPathToContentMap = new HashMap<>(uniformPathToContentMap);
        this.deletedUniformPaths = new ArrayList<>(deletedUniformPaths);
    }

    /** Returns the commit this upload builds on upon. */
    public Optional<CommitDescriptor> getParent() {
        return Optional.ofNullable(parent);
    }

    /** All content updates and insertions since the parent. */
    public UnmodifiableMap<String, String> getUniformPathToContentMap() {
        // Callers get read-only views of the internal collections.
        return CollectionUtils.asUnmodifiable(uniformPathToContentMap);
    }

    /** Returns a list of paths that were deleted in this upload. */
    public UnmodifiableList<String> getDeletedUniformPaths() {
        return CollectionUtils.asUnmodifiable(deletedUniformPaths);
    }

    /**
     * Returns a boolean indicating whether the object contains invalid data.
     * This reflects client communication issues when invalid data is sent to
     * the server.
     */
    public boolean isValid() {
        // The constructor never sets these fields to null. A null here can only come from an
        // instance built some other way, for example by deserialising data sent by a client.
        if (deletedUniformPaths == null || uniformPathToContentMap == null) {
            return false;
        }
        return true;
    }
}
