package com.melnevo.index.repository.git;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.engine.index.repository.base.AccountBasedRepositoryConnectorDescriptorBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidRemoteException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;

/**
 * Describes a git repository.
 */
public class GitRepositoryConnectorDescriptor extends AccountBasedRepositoryConnectorDescriptorBase {

	/** Prefix for head references. */
	private static final String REFERENCE_HEAD_PREFIX = "refs/heads/";

	/** Name of the block that updates the content of this repository. */
	public static final String GIT_CONTENT_UPDATER = "com.melnevo.index.repository.git.GitContentUpdater";

	/** Name of the block that retrieves the changes of this repository. */
	public static final String GIT_CHANGE_RETRIEVER = "com.melnevo.index.repository.git.GitChangeRetriever";

	/** The default branch for fetching commits. */
	private static final String DEFAULT_BRANCH_NAME = "master";

	/** The name of the git branch to use for this repository. */
	@AConfigExposed(name = "Branch Name", description = "The name of the git remote repository branch. If not provided, "
			+ "the master branch will be used.")
	private String branchName = DEFAULT_BRANCH_NAME;

	/** Whether submodules are analyzed transparently. */
	@AConfigExposed(name = "Include Submodules", description = "Whether to transparently analyze submodules.", visibility = EConfigVisibility.EXPERT)
	private boolean includeSubModules = false;

	/** The maximum recursion depth when analyzing submodules. */
	@AConfigExposed(name = "Submodule recursion depth", description = "The maximum recursion depth when analyzing submodules.", visibility = EConfigVisibility.EXPERT)
	private int subModuleRecursionDepth = 10;

	/** Creates a new empty instance. */
	public GitRepositoryConnectorDescriptor() {
		this("Git", "http://git-scm.com/",
				"Reads files from a Git repository. This automatically clones remote repositories. "
						+ "When using with a local repository, a bare repository should be used.");
	}

	/** Creates a new git instance with the specified values. */
	private GitRepositoryConnectorDescriptor(String name, String url, String docs) {
		this(name, url, docs, true);
	}

	/**
	 * Creates a new git instance with the specified values.
	 * <p>
	 * Subclasses calling this constructor have to explicitly call
	 * {@code autoExpose()} at the end of their constructor for this class to
	 * work correctly.
	 */
	protected GitRepositoryConnectorDescriptor(String name, String url, String docs, boolean doAutoExpose) {
		super(name, url, docs, null, null);
		// Branches whose names start with "_anon" are excluded by default; the pattern is added
		// before autoExpose so it is part of the exposed configuration.
		branchExcludePatterns.add("_anon.*");
		// Subclasses pass false so their own fields exist before autoExpose runs; they must then
		// call autoExpose themselves.
		if (doAutoExpose) {
			autoExpose();
		}
	}

	/** Creates a new instance with the specified values. */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier, String branchName) {
		this();
		this.accountIdentifier = accountIdentifier;
		this.branchName = branchName;
	}

	/** Creates a new instance with the specified values and start revision. */
	public GitRepositoryConnectorDescriptor(AccountCredentials accountIdentifier, String branchName,
			String startRevision, String endRevision) {
		this(accountIdentifier, branchName);
		this.startRevision = startRevision;
		this.endRevision = endRevision;
	}

	/** {@inheritDoc} */
	@Override
	public void configureProject(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// Fails before any project structure is created when no URL is configured.
		checkNotEmpty(url, "URL");
		super.configureProject(proxy);
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		// The index name is prefixed with the repository identifier so several git connectors in
		// one project get separate info indexes.
		proxy.createProjectIndex(GitRepositoryInfoIndex.class,
				repositoryIdentifier + "-" + GitRepositoryInfoIndex.BASE_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder builder) throws ProjectConfigurationException {
		builder.addBlockParameter("repository.url", url);
		builder.addBlockParameter("suffix.url-suffix", pathSuffix);
		builder.addBlockParameter("project-id.value", getProjectId());

		// An empty branch name falls back to "master", so the trigger always gets a non-empty
		// branch.
		String finalBranchName = branchName;
		if (StringUtils.isEmpty(branchName)) {
			finalBranchName = DEFAULT_BRANCH_NAME;
		}
		builder.addBlockParameter("git-repository.branch", finalBranchName);
		builder.addBlockParameter("include-sub-modules.value", Boolean.toString(includeSubModules));
		builder.addBlockParameter("sub-module-recursion-depth.value", Integer.toString(subModuleRecursionDepth));

		// rename git repository info index
		builder.renameIndex(GitRepositoryInfoIndex.BASE_NAME,
				repositoryIdentifier + "-" + GitRepositoryInfoIndex.BASE_NAME);

		// Called last so the git-specific parameters and the index rename are in place before the
		// base class adds its own.
		super.setCommonParameters(builder);
	}

	protected String getChangeRetrieverBlockName() {
		return GIT_CHANGE_RETRIEVER;
	}

	protected String getContentUpdaterBlockName() {
		return GIT_CONTENT_UPDATER;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		validateUrl();
		try {
			switch (GitUtils.getProtocolFromUrl(url)) {
			case FILE:
				validateLocalRepository();
				break;
			case HTTP:
				// Plain HTTP validates with a local dummy repository and HTTPS without one.
				validateRemoteRepository(true);
				break;
			case HTTPS:
				validateRemoteRepository(false);
				break;
			default:
				// Any protocol other than FILE, HTTP or HTTPS ends up as a
				// ConnectorValidationException via the catch below.
				CCSMAssert.fail("Unsupported protocol!");
				break;
			}
		} catch (Exception e) {
			// Every failure, including a missing branch or an unreachable remote, surfaces as one
			// validation exception.
			throw new ConnectorValidationException(e);
		}
	}

	/** Validate local git repository. */
	private void validateLocalRepository() throws RepositoryException, MalformedURLException {
		Repository repository = GitUtils.getExistingRepository(new URL(url).getPath());
		validateGitBranchReferenceExist(branchName, repository.getAllRefs().values());
	}

	protected boolean validateRevision(String revision) {
		return GitUtils.isCommitHash(revision);
	}

	/**
	 * Validate remote git repository.
	 *
	 * @param createLocalDummy
	 *            see {@link
	 *            LsRemoteGitProxy#LsRemoteGitProxy(String,boolean) }
	 */
	private void validateRemoteRepository(boolean createLocalDummy) throws Exception {
		// The proxy is closed once the ls-remote check finishes, whether or not it succeeds.
		try (LsRemoteGitProxy proxy = new LsRemoteGitProxy(repositoryIdentifier, createLocalDummy)) {
			validateRemoteRepository(url, proxy);
		}
	}

	/** Validate remote git repository. */
	protected void validateRemoteRepository(String url, LsRemoteGitProxy proxy) throws GitAPIException,
			InvalidRemoteException, TransportException, IOException, MalformedURLException, RepositoryException,
			URISyntaxException, ConnectorValidationException {
		// Only head refs are listed; with an empty user name or password no credentials provider
		// is set.
		Collection<Ref> headReferences = proxy.lsRemote()
				.setCredentialsProvider(GitUtils.createCredentialsProvider(username, password))
				.setRemote(new URL(url).toExternalForm()).setHeads(true).call();
		validateGitBranchReferenceExist(branchName, headReferences);
	}

	/** Validates that a reference to the given branch exist. */
	private void validateGitBranchReferenceExist(String branchName, Collection<Ref> headReferences)
			throws RepositoryException {
		// The configured default does not apply here: an empty branch name is rejected rather than
		// treated as "master".
		if (StringUtils.isEmpty(branchName)) {
			throw new RepositoryException("Main branch name may not be empty!");
		}
		// Matches the full ref name, e.g. branch "develop" must appear as "refs/heads/develop".
		String referenceHeadBranch = REFERENCE_HEAD_PREFIX + branchName;
		for (Ref headReference : headReferences) {
			if (headReference.getName().equals(referenceHeadBranch)) {
				return;
			}
		}
		throw new RepositoryException(
				String.format("The branch '%s' does not exists in the repository '%s'", branchName, url));
	}

	/**
	 * Ensures that the current {@link #url} is either absolute or
	 * with an 'file://' or 'http://' or 'https://' prefix
	 */
	private void validateUrl() throws ConnectorValidationException {
		if (StringUtils.isEmpty(url)) {
			throw new ConnectorValidationException("Please enter a valid URL!");
		}
		if (!isValidProtocol(url)) {
			if (new File(url).exists()) {
				url = "file://" + url;
			} else {
				throw new ConnectorValidationException(
						"URL must be an absolute path or start with file:// or http:// or https://");
			}
		} else if (isEmptyUrl(url)) {
			throw new ConnectorValidationException(
					String.format("No path given after '%1$s'! Format: %1$s//<PATH TO GIT REPOSITORY>", url));
		}
	}

	/** Returns <code>true</code> if the repositoryUrl has no path after the given protocol. */
	private static boolean isEmptyUrl(String repositoryUrl) {
		EGitProtocol[] protocols = EGitProtocol.values();
		for (EGitProtocol gitProtocol : protocols) {
			String urlPrefix = gitProtocol.name().toLowerCase() + "://";
			if (urlPrefix.equals(repositoryUrl.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	/** Returns <code>true</code> if the repositoryUrl has a valid protocol before the path. */
	private static boolean isValidProtocol(String repositoryUrl) {
		EGitProtocol protocol = GitUtils.getProtocolFromUrl(repositoryUrl);
		return protocol != null;
	}
}
