/*
 * Builds a MultiVersionFileSystemRepositoryConnection from the required base directory parameter
 * and the settings inherited from RepositoryConnectorBase.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import java.io.File;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.RepositoryConnectorBase;

/**
 * Creates a multi-version filesystem repository connection.
 *
 */
@ASolmeRioProcessor(description = "Creates a multi-version filesystem repository connection.")
public class MultiVersionFileSystemRepositoryConnector extends RepositoryConnectorBase {

    /** The base directory. */
    @ASolmeRioFieldParameter(parameter = "base-directory", attribute = "path", optional = false, description = "The base directory")
    public File baseDirectory;

    /** {@inheritDoc} */
    @Override
    protected IRepositoryConnection createConnection() throws RepositoryException {
        // Constructing the connection already lists the base directory and parses every
        // subdirectory name into a commit. An invalid name therefore fails here with a
        // RepositoryException.
        return new MultiVersionFileSystemRepositoryConnection(connectionIdentifier, baseDirectory, codePatternSupport,
                startDateOrRevision, endDateOrRevision, branchingEnabled, branchPatternSupport);
    }
}
