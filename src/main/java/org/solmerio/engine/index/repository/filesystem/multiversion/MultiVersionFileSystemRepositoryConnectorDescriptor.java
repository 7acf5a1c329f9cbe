/*
 * Describes the multi-version file system connector and checks its input directory before use.
 * Validation lists the visible subdirectories and parses each name with the same commit parser the
 * connection uses. It then requires the earliest timestamp to be greater than 1. The connection
 * also calls getRevisionDirectoryNames to find its revisions.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Descriptor for {@link MultiVersionFileSystemRepositoryConnector}.
 *
 */
public class MultiVersionFileSystemRepositoryConnectorDescriptor
        extends FileSystemRepositoryConnectorDescriptorBase {

    /** Constructor. */
    public MultiVersionFileSystemRepositoryConnectorDescriptor() {
        super("Multi-Version File System", "Reads files from a directory in the local file system. Folder names"
                + " must be numeric and are interpreted as timestamps (milliseconds since January 1, 1970 00:00:00.000 GMT).");
        autoExpose();
    }

    /** {@inheritDoc} */
    @Override
    protected String getChangeRetrieverBlockName() {
        return "org.solmerio.engine.index.filesystem.MultiVersionFileSystemChangeRetriever";
    }

    /** {@inheritDoc} */
    @Override
    protected String getContentUpdaterBlockName() {
        return "org.solmerio.engine.index.filesystem.MultiVersionFileSystemContentUpdater";
    }

    /**
     * Returns a list of names of all non-hidden directories directly under the
     * given base directory.
     */
    static List<String> getRevisionDirectoryNames(File baseDirectory) {
        // Only non-hidden directories count as revisions. Plain files and hidden folders directly
        // under the base are skipped. The order is whatever listFiles returns, unsorted.
        File[] filesInDirectory = baseDirectory
                .listFiles(file -> file.isDirectory() && !file.isHidden());
        // listFiles returns null when the path is not a directory or cannot be read, so that case
        // yields an empty list instead of an exception.
        if (filesInDirectory == null) {
            return Collections.emptyList();
        }
        return CollectionUtils.map(Arrays.asList(filesInDirectory), File::getName);
    }

    /** {@inheritDoc} */
    @Override
    public void validate() throws ConnectorValidationException {
        super.validate();

        // An empty result fails validation, whether it comes from an unreadable path or a
        // directory without subdirectories.
        List<String> directoryNames = getRevisionDirectoryNames(new File(inputDir));
        if (directoryNames.isEmpty()) {
            throw new ConnectorValidationException("No revisions/subdirectories found!");
        }

        List<MultiVersionFileSystemCommit> allCommits = new ArrayList<>();
        for (String name : directoryNames) {
            try {
                allCommits.add(new MultiVersionFileSystemCommit(name));
            } catch (RepositoryException e) {
                // A name that does not match the revision directory pattern, such as abc, becomes
                // a validation error.
                throw new ConnectorValidationException(e);
            }
        }
        // The list is non-empty here. compareTo orders only by timestamp, so with directories 5
        // and feat_3 the minimum is feat_3 with timestamp 3, whatever its branch.
        MultiVersionFileSystemCommit firstCommit = Collections.min(allCommits);
        // Timestamps 0 and 1 are rejected, so a directory named 1 fails and 2 passes.
        if (firstCommit.getTimestamp() < 2) {
            throw new ConnectorValidationException("The timestamp of the directory \"" + firstCommit.getDirectoryName()
                    + "\"must be greater than 1.");
        }
    }
}
