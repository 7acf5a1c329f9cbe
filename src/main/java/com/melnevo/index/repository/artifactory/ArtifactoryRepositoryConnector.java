/*
 * Builds Artifactory connections. The repository settings are a parameter object that
 * createConnection first completes with the account credentials, path suffix and option index. It
 * then passes them, together with the base connector's pattern, date and branch settings, to a new
 * ArtifactoryRepositoryConnection.
 */
package com.melnevo.index.repository.artifactory;

import org.solmerio.engine.core.core.ASolmeRioParameterObject;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorBase;

/** Artifactory repository connector. */
@ASolmeRioProcessor(description = "Creates an Artifactory repository connection.")
public class ArtifactoryRepositoryConnector extends AccountBasedRepositoryConnectorBase {

	/** Information about the repository. */
	@ASolmeRioParameterObject
	public ArtifactoryRepositoryInfo repositoryInfo = new ArtifactoryRepositoryInfo();

	/** {@inheritDoc} */
	@Override
	protected IRepositoryConnection createConnection() throws RepositoryException {
		repositoryInfo.completeInfo(getAccountCredentials(), pathSuffix, optionIndex);
		return new ArtifactoryRepositoryConnection(connectionIdentifier, codePatternSupport, startDateOrRevision,
				endDateOrRevision, branchingEnabled, branchPatternSupport, repositoryInfo);
	}

}
