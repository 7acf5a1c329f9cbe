/*
 * Describes a TFS repository in the project configuration and turns its exposed settings into
 * parameters for the TFS blocks. createIndexes creates a repository info index whose name is
 * prefixed with the repository identifier, and setCommonParameters renames the blocks'
 * "tfs-repository-infos" index to that same name. Both methods must therefore build the name the
 * same way. validate checks the base settings, then a live server login, then the path suffix
 * format.
 */
package com.melnevo.index.repository.tfs;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.string.StringUtils;

/** Descriptor for the {@link TFSRepositoryConnector}. */
public class TFSRepositoryConnectorDescriptor extends AccountBasedIntegerRevisionRepositoryConnectorDescriptorBase
{
	/** The homepage of TFS. */
	public static final String TFS_WEBSITE = "http://www.visualstudio.com/en-us/products/tfs-overview-vs.aspx";

	/** The subfolder to analyze within each branch. */
	@AConfigExposed(name = "Branch path suffix", visibility = EConfigVisibility.ADVANCED, description = "The subfolder to analyze within each branch. If empty all folders beneath the branch folder are analyzed.")
	protected String branchPathSuffix;

	/** Branch Lookup Paths relative to the base path suffix */
	@AConfigExposed(name = "Branch lookup paths", visibility = EConfigVisibility.ADVANCED, description = "Sub paths (relative to the directory denoted by Path suffix) in which to look for branches", multilineText = true)
	public final List<String> branchLookupPaths = new ArrayList<>();

	/** The name of the main branch. */
	@AConfigExposed(name = "Main branch", visibility = EConfigVisibility.ADVANCED, description = "The name of the main branch. This is used as the default branch in the Web UI if none is chosen/specified.")
	protected String mainBranch;

	/** Whether or not to disable the association between commits and TFS work items. */
	@AConfigExposed(name = "Disable work item associations for commits", visibility = EConfigVisibility.EXPERT, description = "Disables the association between commits and TFS work items."
			+ " If no linking between commits and TFS work items is needed, this can be set to improve analysis performance.")
	protected boolean disableWorkItemAssocation = false;

	/** Constructor. */
	public TFSRepositoryConnectorDescriptor() {
		// With no arguments, both the credentials and the path suffix start as null.
		this(null);
	}

	/** Constructor. */
	public TFSRepositoryConnectorDescriptor(AccountCredentials credentials) {
		this(credentials, null);
	}

	/** Constructor. */
	public TFSRepositoryConnectorDescriptor(AccountCredentials credentials, String pathSuffix) {
		super("TFS", TFS_WEBSITE, "Reads files from a Team Foundation Server (TFS) repository.", credentials,
				pathSuffix);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return "com.melnevo.index.repository.tfs.TFSChangeRetriever";
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return "com.melnevo.index.repository.tfs.TFSContentUpdater";
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// For a repository identifier "repo1", this creates the index
		// "repo1-tfs-repository-infos", which gives each repository its own info index.
		proxy.createProjectIndex(TfsRepositoryInfoIndex.class, repositoryIdentifier + "-" + "tfs-repository-infos");
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		// An empty server URL fails before any block parameter is added.
		checkNotEmpty(url, "Server");
		trigger.addBlockParameter("base-path.value", getPathSuffix());
		// An empty branch suffix is left out entirely rather than passed as an empty string.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			trigger.addBlockParameter("branch-suffix.value", branchPathSuffix);
		}
		// The flag is always passed, as the text "true" or "false".
		trigger.addBlockParameter("disable-work-item-association.value", String.valueOf(disableWorkItemAssocation));
		// The whole list goes under one parameter name, which matches the connector's repeatable
		// branch-lookup-path parameter.
		trigger.addBlockParameters("branch-lookup-path.value", branchLookupPaths);
		if (!StringUtils.isEmpty(mainBranch)) {
			// The "name" attribute matches the attribute of the connector's main-branch parameter.
			trigger.addBlockParameter("main-branch.name", mainBranch);
		}
		// This must produce the same name as createIndexes; otherwise the connector's rw-index
		// parameter would refer to an index that was never created.
		trigger.renameIndex("tfs-repository-infos", repositoryIdentifier + "-" + "tfs-repository-infos");

		super.setCommonParameters(trigger);
	}

	/** {@inheritDoc} */
	@Override
	public void handlePathSuffix() {
		// This repository can handle path suffixes.
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * The path suffix is not appended to the URL in {@link #handlePathSuffix()}, so it is appended here.
	 */
	@Override
	protected String getRepositoryUrl() {
		return getConcatenatedUrl();
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// This contacts the server and logs in with the entered credentials, so validation fails
		// for an unreachable server or wrong credentials.
		TFSUtils.validateTFSConnection(this.url, this.username, this.password);
		String pathSuffix = getPathSuffix();
		// "$/Project/src" is accepted, while "Project/src", "/Project" or an empty suffix is
		// rejected.
		if (StringUtils.isEmpty(pathSuffix) || !pathSuffix.startsWith("$/")) {
			throw new ConnectorValidationException("Please enter the project path into path suffix. The format is: $/<PROJECT_NAME>/ followed by a path in the project if you want to limit the analysis to a specific path.");
		}
	}
}
