/*
 * Holds the input directory shared by file-system connector descriptors. It checks that directory
 * on validation and passes it to the trigger as the "input.dir" block parameter.
 */
package org.solmerio.engine.index.repository.filesystem;

import java.io.File;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for configuration exposed connectors to the file system.
 */
public abstract class FileSystemRepositoryConnectorDescriptorBase extends
		RepositoryConnectorDescriptorBase {

	/** Input directory */
	@AConfigExposed(name = "Input directory", description = "The directory containing the code.")
	protected String inputDir;

	/** Constructor */
	protected FileSystemRepositoryConnectorDescriptorBase(String name,
			String description) {
		super(name, null, description);
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger)
			throws ProjectConfigurationException {

		// The check runs before any parameter is added and before the base class sets its own
		// parameters.
		checkNotEmpty(inputDir, "Input directory");

		trigger.addBlockParameter("input.dir", inputDir);

		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Checks run in order: empty text, then whether the path is a directory, then read access.
		// The first failure throws, so later checks are skipped.
		if (StringUtils.isEmpty(inputDir)) {
			throw new ConnectorValidationException(
					"Please enter an input directory path!");
		}

		File file = new File(inputDir);
		// isDirectory is false both for a missing path and for a path naming a regular file, so
		// both report "Directory does not exist".
		if (!file.isDirectory()) {
			throw new ConnectorValidationException(
					"Directory does not exist: " + inputDir);

		}
		if (!file.canRead()) {
			throw new ConnectorValidationException(
					"Cannot read from directory: " + inputDir);
		}
	}

	/**
	 * {@inheritDoc} Always returns false.
	 */
	@Override
	protected boolean validateRevision(String revision) {
		// Every revision string is rejected here.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		// The configured path is returned unchanged as the repository URL.
		return inputDir;
	}
}
