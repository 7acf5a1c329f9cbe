/*
 * Describes a GitHub issue connector for the descriptor base class. It supplies the display name,
 * homepage and description, names GitHubIssueSynchronizer as the processor that loads issues, and
 * asks for trailing slashes to be stripped from URLs. validateAccountDetails takes the owner and
 * repository from the URL, then requests the first page of issues with the given credentials.
 */
package com.melnevo.index.issues.github;

import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import java.util.Optional;

import org.solmerio.engine.core.core.ISolmeRioProcessor;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.lib.commons.collections.Pair;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.NoSuchPageException;
import org.eclipse.egit.github.core.service.IssueService;

/** Descriptor of {@link GitHubIssueSynchronizer}. */
public class GitHubBugTrackerConnectorDescriptor extends BugTrackerConnectorDescriptorBase {

	/** Default constructor. */
	public GitHubBugTrackerConnectorDescriptor() {
		// Passes null credentials so that both constructors share the same setup.
		this(null);
	}

	/** Constructor. */
	public GitHubBugTrackerConnectorDescriptor(AccountCredentials accountIdentifier) {
		super("Github", "https://github.com", "Loads issues from a Github repository.",
				accountIdentifier);
		autoExpose();
	}

	@Override
	protected boolean shouldStripTrailingSlashFromUrl() {
		return true;
	}

	@Override
	protected Class<? extends ISolmeRioProcessor> getIssueSynchronizerClass() {
		return GitHubIssueSynchronizer.class;
	}

	public void validateAccountDetails(String url, String username, String password)
			throws ConnectorValidationException {
		// The URL must yield the owner (first) and the repository name (second). Otherwise
		// validation fails before any client is built.
		Optional<Pair<String, String>> repositoryData = GitHubUtils.getUserAndRepositoryNameFromUrl(url);
		if (!repositoryData.isPresent()) {
			throw new ConnectorValidationException("Invalid repository url: " + url);
		}
		GitHubClient client = GitHubUtils.createClient(username, password);
		try {
			IssueService issueService = new IssueService(client);
			// Only the first page is fetched. That one request exercises both the URL and the
			// credentials without loading every issue. Only NoSuchPageException is converted here.
			issueService.pageIssues(repositoryData.get().getFirst(), repositoryData.get().getSecond()).next();
		} catch (NoSuchPageException e) {
			throw new ConnectorValidationException(e);
		}
	}
}
